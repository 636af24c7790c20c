package common;

/**
 * The colours of a touchable surface: defaultColor is the one it shows when not pressed.
 */
public final class Theme {
    public final int defaultColor;

    public Theme(int defaultColor) {
        this.defaultColor = defaultColor;
    }
}
