package android.support.v4.media;

/** String helpers: a builder started with a text, and a plain concatenation. */
public final class d_2 {
    public static StringBuilder a(String start) {
        return new StringBuilder(start);
    }

    public static String b(String a, String b, String c) {
        return a + b + c;
    }
}
