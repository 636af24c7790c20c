/*
 * Runs tasks on a single lazily created worker thread, or inline when already on that thread. A
 * shared counter tracks pending tasks. When it drops to zero the executor is shut down and
 * cleared, so the next task starts a fresh executor and thread. The thread factory records the
 * worker in a static field so callers can detect that they are on it.
 */
package app.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EventThread extends Thread {

    public static final Logger log = Logger.getLogger(EventThread.class.getName());

    public static EventThread eventThread;
    public static ExecutorService executor;
    public static int taskCount = 0;
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // Recording the thread here is what lets runOnEventThread recognize the worker.
            eventThread = new EventThread(runnable);
            eventThread.setName("EventThread");
            eventThread.setDaemon(Thread.currentThread().isDaemon());
            return eventThread;
        }
    };

    public EventThread(Runnable target) {
        super(target);
    }

    public static void runOnEventThread(Runnable r) {
        boolean runInline = (Thread.currentThread() == eventThread);
        // Inline runs skip the counter and the queue, so nested calls run at once instead of after
        // queued tasks.
        if (runInline) {
            r.run();
        } else {
            executeTask(r);
        }
    }

    public static void executeTask(final Runnable task) {
        Executor e;
        synchronized (EventThread.class) {
            taskCount++;
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(threadFactory);
            }
            e = executor;
        }
        e.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable ex) {
                    log.log(Level.SEVERE, "Task threw exception", ex);

                    throw ex;
                 } finally {
                    // Shuts the executor down once no task is pending
                    synchronized (EventThread.class) {
                        taskCount--;
                        // Example: two queued tasks raise the count to 2; the executor survives
                        // the first finishing and shuts down after the second.
                        if (taskCount == 0) {
                            executor.shutdown();
                            executor = null;
                            eventThread = null;
                        }
                    }
                 }
            }

        });
    }
}
