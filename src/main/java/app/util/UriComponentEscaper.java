package app.util;

/** The escaper of a URI component, as JavaScript's decodeURIComponent reads it back. */
public final class UriComponentEscaper {
    public static final PercentEscaper ESCAPER = new PercentEscaper("-_.!~*'()", false);
}
