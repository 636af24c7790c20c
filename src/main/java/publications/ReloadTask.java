/*
 * Runnable that reloads the adapter without filters. On the calling thread it clears the list and
 * notifies. It then filters and sorts on a background thread through PSCHelper, and back on the UI
 * thread it assigns the sorted list, notifies again and runs the optional callback.
 */
package publications;

import com.dratazo.sdk.external.PSCHelper;

import java.util.Collections;
import java.util.List;

public final class ReloadTask implements Runnable {
    public final PublicationListAdapter adapter;
    public final Runnable callback;

    public ReloadTask(PublicationListAdapter publicationListAdapter, Runnable runnable) {
        this.adapter = publicationListAdapter;
        this.callback = runnable;
    }

    @Override
    public final void run() {
        // Empties the list first; the sorted list is built on a background thread and assigned on
        // the UI thread.
        this.adapter.publications = Collections.emptyList();
        // Notifying right after clearing keeps the RecyclerView's item count in step with the
        // empty list while the reload runs.
        this.adapter.notifyDataSetChanged();
        PSCHelper.THREAD().runOnBackgroundThread(new Runnable() {
            @Override
            public final void run() {
                final PublicationListAdapter publicationListAdapter = ReloadTask.this.adapter;
                // With false, the result is a sorted copy of the user's publications with no
                // preference filters. It is null when there is no current user.
                final List sorted = PublicationListAdapter.filterPublications(publicationListAdapter, false);
                PSCHelper.THREAD().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        publicationListAdapter.publications = sorted;
                        ReloadTask.this.adapter.notifyDataSetChanged();
                        if (ReloadTask.this.callback != null) {
                            ReloadTask.this.callback.run();
                        }
                    }
                });
            }
        });
    }
}
