/*
 * Runnable that rebuilds the adapter's list with filters applied and computes a DiffUtil diff
 * against the current list on whatever thread runs it. It then switches to the UI thread to swap
 * in the new list, dispatch the diff and run the optional callback.
 */
package publications;

import androidx.recyclerview.widget.DiffUtil;

import com.dratazo.sdk.external.PSCHelper;

import java.util.ArrayList;
import java.util.List;

public final class FilterSortTask implements Runnable {
    public final PublicationListAdapter adapter;
    public final boolean filtering;
    public final Runnable onDone;

    public FilterSortTask(PublicationListAdapter publicationListAdapter, Runnable runnable) {
        this.adapter = publicationListAdapter;
        // Always true, so run takes the filter-and-sort branch of filterPublications.
        this.filtering = true;
        this.onDone = runnable;
    }

    @Override
    public final void run() {
        List filtered = PublicationListAdapter.filterPublications(this.adapter, this.filtering);
        // filterPublications returns null when there is no current user or that user's publication
        // list is null. An empty list instead makes the diff remove every row.
        if (filtered == null) {
            filtered = new ArrayList();
        }
        // The diff is taken against adapter.publications as it is now, so its positions only match
        // if the list is not replaced before the UI-thread block applies it.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new PublicationListAdapter.DiffCallback(this.adapter.publications, filtered));
        final List list = filtered;
        PSCHelper.THREAD().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                PublicationListAdapter publicationListAdapter = FilterSortTask.this.adapter;
                // The list is assigned before dispatchUpdatesTo so getItemCount and binding
                // already see the new data when the notifications arrive.
                publicationListAdapter.publications = list;
                diffResult.dispatchUpdatesTo(FilterSortTask.this.adapter);
                if (FilterSortTask.this.onDone != null) {
                    FilterSortTask.this.onDone.run();
                }
            }
        });
    }
}
