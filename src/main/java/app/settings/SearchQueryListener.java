package app.settings;

import androidx.appcompat.widget.SearchView;

import app.sync.Prefs;
import events.EventTypes;
import events.ObserverRegistry;

/**
 * Every text change stores the query as the search filter and fires a filter-search event.
 */
public final class SearchQueryListener implements SearchView.OnQueryTextListener {

    @Override
    public final boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        if (Prefs.prefs != null) {
            Prefs.prefs.edit().putString("filter_search_key", query).apply();
        }
        ObserverRegistry.getInstance().dispatcher.dispatch(EventTypes.EventType.FILTER_SEARCH_NOTIFICATION);
        return false;
    }

}
