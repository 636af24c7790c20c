/*
 * Creates the shared executor once, at class load, for background work such as processing stored
 * errors, with threads named by a running counter.
 */
package bugsnag;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPool {

    public static final LinkedBlockingQueue<Runnable> blockingQueue;
    public static final NamedThreadFactory threadFactory;
    public static final ThreadPoolExecutor executor;

    static {
        // Setup the thread pool
        int cpuCount = Runtime.getRuntime().availableProcessors();
        // Core threads are one fewer than the processor count, capped at 4 and at least 1; with 8
        // processors that is 4, and with 2 it is 1.
        int corePoolSize = Math.max(1, Math.min(cpuCount - 1, 4));
        // The maximum is twice the processor count plus one, 17 with 8 processors;
        // ThreadPoolExecutor only grows past the core size once the queue is full.
        int maxPoolSize = (cpuCount * 2) + 1;
        long keepAliveTime = 30L;
        TimeUnit keepAliveTimeUnit = TimeUnit.SECONDS;

        // At most 128 tasks can wait; when the queue and the pool are both full, the executor's
        // default policy rejects new tasks with RejectedExecutionException.
        blockingQueue = new LinkedBlockingQueue<Runnable>(128);
        threadFactory = new NamedThreadFactory();

        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime,
                keepAliveTimeUnit, blockingQueue, threadFactory);
    }

    private static final class NamedThreadFactory implements ThreadFactory {

        /**
         * Starts at 1, so the first thread is named Bugsnag Thread #1.
         */
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "Bugsnag Thread #"
                    + counter.getAndIncrement());
        }
    }
}
