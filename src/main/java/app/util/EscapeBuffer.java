package app.util;

/** A per-thread scratch buffer for escaping. */
public final class EscapeBuffer {
    public static final ThreadLocal<char[]> PER_THREAD = new ThreadLocal<char[]>() {
        @Override
        protected char[] initialValue() {
            return new char[1024];
        }
    };
}
