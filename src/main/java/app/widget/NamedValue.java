package app.widget;

/**
 * Wraps one string as an s1.b_2.
 */
public final class NamedValue implements s1.b_2 {
    public final String value;

    public NamedValue(String str) {
        this.value = str;
    }
}
