package app.coroutine;

/**
 * Holds the result of a job once it is known.
 */
public final class ResultHolder<T> {
    public volatile T value;
}
