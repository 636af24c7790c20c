package executor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the operations of one camera in order on its own thread.
 */
public final class CameraExecutor {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final <T> Future<T> execute(Operation<T> operation) {
        return executor.submit(operation.callable);
    }

    public final void shutdown() {
        executor.shutdownNow();
    }

    public static final class Operation<T> {
        public final boolean cancellable;
        public final Callable<T> callable;

        public Operation(boolean cancellable, Callable<T> callable) {
            this.cancellable = cancellable;
            this.callable = callable;
        }
    }
}
