package eh;

/**
 * Holds the result of a job once it is known.
 */
public final class d_2<T> {
    public volatile T value;
}
