/*
 * Runnable that detaches one StackPage from the given ViewGroup when run, so the removal can be
 * deferred or posted to a view's queue.
 */
package app.widget;

import android.view.ViewGroup;

public final class RemoveViewTask implements Runnable {
    public final ViewGroup group;
    public final StackPage page;

    public RemoveViewTask(ViewGroup group, StackPage page) {
        super();
        this.group = group;
        this.page = page;
    }

    @Override
    public final void run() {
        group.removeView(page);
    }
}
