/*
 * Creates threads at normal priority, each given the same configured name.
 */
package app.tiles;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory with ability to name generated threads
 *
 */
public final class NamedThreadFactory implements ThreadFactory {


    public final String threadName;

    public NamedThreadFactory(String name) {
        threadName = name;
    }

    @Override
    public final Thread newThread(final Runnable runnable) {
        Thread t = new Thread(runnable);
        t.setPriority(Thread.NORM_PRIORITY);
        // A null name keeps each thread's default name; a non-null name is shared by every thread
        // created here.
        if (threadName != null) {
            t.setName(threadName);
        }
        return t;
    }
}
