package b8;

/** The escaper of a URI component, as JavaScript's decodeURIComponent reads it back. */
public final class b_2 {
    public static final a_2 a = new a_2("-_.!~*'()", false);
}
