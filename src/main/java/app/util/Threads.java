package app.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Centralized wrapper around executors. Keeps a pool sized to the processor count,
 * a single-threaded pool (serialized work) and helpers to post to the main thread
 * or Android's serial executor.
 */
public final class Threads {

    /**
     * Thread factory creating named, maximum-priority threads.
     */
    public static final class NamedThreadFactory implements ThreadFactory {

        /**
         * Here only singlePool uses this factory, so threads are named single:thread-1 and onward.
         */
        public int nextId = 1;
        public String namePrefix = "single";

        @Override
        public final Thread newThread(final Runnable r) {
            final Thread t = new Thread(r);
            final String threadName = String.format(Locale.ENGLISH, "%s:thread-%d", namePrefix, nextId++);
            t.setName(threadName);
            // Every thread this factory creates runs at maximum priority.
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        }

    }

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Filled in lazily. Racing writers all store the same main thread, so the value is the same
     * whoever wins.
     */
    public static volatile Thread mainThread;

    /**
     * A scheduled pool keeps a fixed set of core threads, one per available processor.
     */
    public static final ScheduledExecutorService cachedPool = Executors
            .newScheduledThreadPool(Runtime.getRuntime().availableProcessors());

    public static final ScheduledExecutorService singlePool = Executors
            .newSingleThreadScheduledExecutor(new NamedThreadFactory());

    /** Posts a runnable to the main (UI) thread, executing it immediately if already on it. */
    public static void runOnUiThread(final Runnable runnable) {
        if (mainThread == null) {
            mainThread = Looper.getMainLooper().getThread();
        }

        // Running inline means the runnable runs before anything already posted to mainHandler.
        if (Thread.currentThread() == mainThread) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** Executes a runnable on the pool sized to the processor count. */
    public static void runOnCachedPool(final Runnable runnable) {
        cachedPool.execute(runnable);
    }

    /** Executes a runnable on the single-threaded pool. */
    public static void runOnSinglePool(final Runnable runnable) {
        // Tasks run one at a time, in submission order.
        singlePool.execute(runnable);
    }

    /** Executes a runnable on Android's shared serial executor. */
    public static void runOnSerialExecutor(final Runnable runnable) {
        // This executor is process-wide and shared with every other AsyncTask user, so long tasks
        // delay theirs.
        AsyncTask.SERIAL_EXECUTOR.execute(runnable);
    }

}
