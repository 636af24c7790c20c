/*
 * Runnable that applies a stored content size list to a SnapScrollContainer when run, so the call
 * can be deferred or posted.
 */
package app.widget;

import java.util.ArrayList;

public final class SetContentSizeTask implements Runnable {
    public final SnapScrollContainer view;
    public final ArrayList size;

    public SetContentSizeTask(SnapScrollContainer view, ArrayList size) {
        super();
        this.view = view;
        this.size = size;
    }

    @Override
    public final void run() {
        view.setContentSize(size);
    }
}
