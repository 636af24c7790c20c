package geometry;

/**
 * A rotation quaternion: scalar part w and vector part (x, y, z).
 */
public final class Quaternion {
    public final double w;
    public final double x;
    public final double y;
    public final double z;

    public Quaternion(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double[] getVector() {
        return new double[]{x, y, z};
    }
}
