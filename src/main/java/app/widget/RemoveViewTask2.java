package app.widget;

import android.view.ViewGroup;

/**
 * Runnable that removes a page from its parent when it is executed rather than when it is created.
 */
public final class RemoveViewTask2 implements Runnable {

    /**
     * A reference to the {@link StackPage} to remove.
     */
    public final StackPage child;

    /**
     * A reference to the {@link ViewGroup} to remove the {@link #child} from.
     */
    public final ViewGroup parent;

    /**
     * Creates an instance of {@link Runnable} removing the `child` {@link StackPage}
     * from its underlying `parent` {@link ViewGroup}.
     *
     * @param parent The {@link ViewGroup} to remove the `child` from
     * @param child  The {@link StackPage} to remove
     */
    public RemoveViewTask2(ViewGroup parent, StackPage child) {
        this.parent = parent;
        this.child = child;
    }

    /**
     * Removes the {@link #child} {@link StackPage page} from its {@link #parent} {@link ViewGroup}.
     */
    @Override
    public final void run() {
        // Removes only this child; the parent is kept and may still hold other pages.
        this.parent.removeView(this.child);
    }
}
