/*
 * Adapts a PendingResult to a Callable: call blocks until the future completes, then returns the
 * transform's output. A failed or cancelled future throws from get, and the transform never runs.
 */
package result;

import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * Waits for a pending result and transforms it.
 */
public final class PendingCallable<T, R> implements Callable<R> {
    private final PendingResult<T> source;
    private final Function<T, R> transform;

    public PendingCallable(PendingResult<T> source, Function<T, R> transform) {
        this.source = source;
        this.transform = transform;
    }

    @Override
    public final R call() throws Exception {
        return transform.apply(source.future.get());
    }
}
