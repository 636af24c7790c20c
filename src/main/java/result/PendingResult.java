package result;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import logging.EventLogger;

/**
 * A camera result still being produced, with the executor its follow-up work runs on.
 */
public final class PendingResult<T> {
    public final Future<T> future;
    public final EventLogger logger;
    public final Executor executor;

    public PendingResult(Future<T> future, EventLogger logger, Executor executor) {
        this.future = future;
        this.logger = logger;
        this.executor = executor;
    }
}
