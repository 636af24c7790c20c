package math;

public final class Interpolator2 {
    /** Returns d + (a - b) * c: a linear step from b towards a by c, offset by d. */
    public static float interpolate(float a, float b, float c, float d) {
        return d + (a - b) * c;
    }
}
