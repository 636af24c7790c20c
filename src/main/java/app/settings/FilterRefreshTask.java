/*
 * Refreshes the filter list on demand: it rebuilds the rows from Prefs, swaps them into the
 * adapter, asks the list to redraw, then dispatches FILTER_NOTIFICATION to observers.
 */
package app.settings;

import events.EventTypes;
import events.ObserverRegistry;

public final class FilterRefreshTask implements Runnable {
    public final MainSettingsPopup owner;

    @Override
    public final void run() {
        MainSettingsPopup popup = this.owner;
        popup.filterAdapter.items = popup.buildFilterItems();
        popup.filterAdapter.notifyDataSetChanged();
        ObserverRegistry.getInstance().dispatcher.dispatch(EventTypes.EventType.FILTER_NOTIFICATION);
    }

    public FilterRefreshTask(MainSettingsPopup owner) {
        this.owner = owner;
    }
}
