// Stand-in for Fotoapparat's Orientation (not served): a rotation in degrees, 0, 90, 180 or 270.
package orientation;

public final class PreviewOrientation {
    public final int degrees;

    public PreviewOrientation(int degrees) {
        this.degrees = degrees;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PreviewOrientation && ((PreviewOrientation) other).degrees == degrees;
    }

    @Override
    public int hashCode() {
        return degrees;
    }

    @Override
    public String toString() {
        return "Orientation(" + degrees + ")";
    }
}
