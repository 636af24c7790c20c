package a8;

/** A per-thread scratch buffer for escaping. */
public final class b_2 {
    public static final ThreadLocal<char[]> a = new ThreadLocal<char[]>() {
        @Override
        protected char[] initialValue() {
            return new char[1024];
        }
    };
}
