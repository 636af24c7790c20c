package publications;

import com.dratazo.sdk.external.PSCHelper;

import java.util.Collections;

public final class ReloadTask implements Runnable {
    public final PublicationListAdapter adapter;
    public final Runnable callback;

    public ReloadTask(PublicationListAdapter publicationListAdapter, Runnable runnable) {
        this.adapter = publicationListAdapter;
        this.callback = runnable;
    }

    @Override
    public final void run() {
        // Empties the list first; the sorted list is assigned later from a background thread.
        this.adapter.publications = Collections.emptyList();
        this.adapter.notifyDataSetChanged();
        PSCHelper.THREAD().runOnBackgroundThread(new Runnable() {
            @Override
            public final void run() {
                PublicationListAdapter publicationListAdapter = ReloadTask.this.adapter;
                // Passing false skips the saved filters, so every publication of the current user
                // is kept, only sorted. Null when there is no user.
                publicationListAdapter.publications = PublicationListAdapter.filterPublications(publicationListAdapter, false);
                PSCHelper.THREAD().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ReloadTask.this.adapter.notifyDataSetChanged();
                        // The callback is optional and runs on the UI thread after the list has
                        // been reloaded.
                        if (ReloadTask.this.callback != null) {
                            ReloadTask.this.callback.run();
                        }
                    }
                });
            }
        });
    }
}
