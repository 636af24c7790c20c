/*
 * Runnable that forwards run to a wrapped Runnable and adds no behaviour of its own.
 */
package app.widget;

public final class RunnableDelegate implements Runnable {
    public final Runnable target;

    @Override
    public final void run() {
        this.target.run();
    }

    public RunnableDelegate(Runnable target) {
        this.target = target;
    }
}
