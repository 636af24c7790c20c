package app.settings;

import androidx.appcompat.widget.SearchView;

import events.EventTypes;
import events.ObserverRegistry;

/**
 * Every text change fires a filter-search event; the query string itself is not passed along.
 */
public final class SearchQueryListener implements SearchView.OnQueryTextListener {

    @Override
    public final boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        ObserverRegistry.getInstance().dispatcher.dispatch(EventTypes.EventType.FILTER_SEARCH_NOTIFICATION);
        return false;
    }

}
