/*
 * Refreshes the sort list after a change: it rebuilds the rows from the stored sort_by_key, swaps
 * them into the adapter, redraws, then dispatches SORT_NOTIFICATION.
 */
package app.settings;

import events.EventTypes;
import events.ObserverRegistry;

public final class SortRefreshTask implements Runnable {
    public final MainSettingsPopup owner;

    @Override
    public final void run() {
        MainSettingsPopup popup = this.owner;
        popup.sortAdapter.items = popup.buildSortItems();
        popup.sortAdapter.notifyDataSetChanged();
        ObserverRegistry.getInstance().dispatcher.dispatch(EventTypes.EventType.SORT_NOTIFICATION);
    }

    public SortRefreshTask(MainSettingsPopup owner) {
        this.owner = owner;
    }
}
