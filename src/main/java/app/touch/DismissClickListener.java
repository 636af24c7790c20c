/*
 * Handles a click by finishing the owning Sheet and then logging the dismissal with that sheet's
 * source value.
 */
package app.touch;

import android.view.View;

import common.Tracker;

public final class DismissClickListener implements View.OnClickListener {
    public final Sheet owner;

    @Override
    public final void onClick(View v) {
        final Sheet owner = this.owner;
        owner.finish();
        final String logDismiss = owner.source;
        Tracker.logDismiss(logDismiss);
    }

    public DismissClickListener(final Sheet owner) {
        super();
        this.owner = owner;
    }
}
