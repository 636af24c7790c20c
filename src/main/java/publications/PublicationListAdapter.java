/*
 * RecyclerView adapter over the current user's publications. filterPublications fetches the list
 * from the viewer SDK and then either filters it with SearchFilter by saved preferences and sorts
 * it, or copies it and sorts it. Both comparators call comparePublications, which orders by the
 * saved sortKey and then by name. FilterSortTask and ReloadTask call filterPublications and
 * replace publications on the UI thread, the first with a DiffCallback diff and the second with
 * notifyDataSetChanged. Binding fully updates a holder when its publication changes, and otherwise
 * only refreshes its theme and state.
 */
package publications;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;

import app.publications.ApplyThemeTask;
import app.publications.PublicationViewHolder;

import app.sync.Prefs;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PublicationListAdapter extends RecyclerView.Adapter<PublicationViewHolder> {
    public Listener listener;
    public RecyclerView recyclerView;
    /**
     * Starts empty. getItemCount and onBindViewHolder read it directly, and both tasks replace it
     * on the UI thread.
     */
    public List<PSCPublication> publications;
    /**
     * Read from preferences once, in the constructor. Null or "sort_by_update" sorts newest first,
     * "sort_by_status" sorts by download state, and any other value sorts by name only.
     */
    public String sortKey;

    public interface Listener {
        void onItemClick(PSCPublication publication, Boolean autoDownload);
    }

    public static List filterPublications(PublicationListAdapter publicationListAdapter, boolean applyFilters) {
        List publications;
        PSCViewer instance = PSCViewer.getInstance();
        PSCUser currentUser = instance.getCurrentUser();
        if (currentUser != null) {
            publications = currentUser.getPublications();
        } else {
            publications = null;
        }
        if (publications != null) {
            if (applyFilters) {
                // An unset search preference gives an empty query, which matches every name.
                String query = Prefs.getString("filter_search_key", "").toLowerCase();
                Boolean showDownloaded = Prefs.getBoolean("filter_downloaded_key");
                Boolean showNotDownloaded = Prefs.getBoolean("filter_not_downloaded_key");
                Boolean showMine = Prefs.getBoolean("filter_my_key");
                Boolean showShared = Prefs.getBoolean("filter_shared_key");
                SearchFilter searchFilter = new SearchFilter(query, showDownloaded, showNotDownloaded, showMine, showShared);
                List filtered = new ArrayList();
                for (Object publication : publications) {
                    if (searchFilter.c(publication)) {
                        filtered.add(publication);
                    }
                }
                // filtered is a new list, so sorting it in place leaves the user's list untouched.
                Collections.sort(filtered, new FilterComparator(publicationListAdapter));
                publications = filtered;
            } else {
                // Sorting a copy leaves the list returned by getPublications in its original
                // order.
                publications = new ArrayList(publications);
                Collections.sort(publications, new SortComparator(publicationListAdapter));
            }
        }

        return publications;
    }

    public PublicationListAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.publications = new ArrayList();
        this.sortKey = Prefs.getString("sort_by_key", (String) null);
    }

    @Override
    public final PublicationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        return new PublicationViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_main_publication_list_item, viewGroup, false), this);
    }

    @Override
    public final void onBindViewHolder(PublicationViewHolder publicationViewHolder, int position) {
        PSCPublication publication = this.publications.get(position);
        // This is an identity check: a holder that held a different publication object gets a full
        // updateView. Rebinding the same object only reposts the theme task and refreshes state.
        if (publicationViewHolder.publication != publication) {
            publicationViewHolder.publication = publication;
            publicationViewHolder.updateView();
            return;
        }
        // The theme task is posted to the container's message queue, so it runs later on the UI
        // thread. It is skipped when the holder has no container.
        if (!(publicationViewHolder.publication == null || publicationViewHolder.container == null)) {
            publicationViewHolder.container.post(new ApplyThemeTask(publicationViewHolder));
        }
        publicationViewHolder.refreshState();
    }

    @Override
    public final int getItemCount() {
        return this.publications.size();
    }

    public static int comparePublications(PublicationListAdapter publicationListAdapter, PSCPublication publication, PSCPublication otherPublication) {
        String str = publicationListAdapter.sortKey;
        // Update dates are compared other-to-this, which gives descending order: with dates 200
        // and 100, the 200 publication sorts first. Equal dates fall through to the name
        // comparison.
        if (str == null || str.equals("sort_by_update")) {
            Long updatedDate = publication.getUpdatedDate();
            Long otherUpdatedDate = otherPublication.getUpdatedDate();
            if (!otherUpdatedDate.equals(updatedDate)) {
                return otherUpdatedDate.compareTo(updatedDate);
            }
        } else if (publicationListAdapter.sortKey.equals("sort_by_status")) {
            PSCPublication.PSCPublicationDownloadState downloadState = publication.getDownloadState();
            PSCPublication.PSCPublicationDownloadState otherDownloadState = otherPublication.getDownloadState();
            if (!otherDownloadState.equals(downloadState)) {
                // The enum order is reversed the same way, so states declared later in
                // PSCPublicationDownloadState come first.
                return otherDownloadState.compareTo(downloadState);
            }
        }
        // Tie-breaker for every key: names are lowercased and compared, so the order is ascending
        // and ignores case.
        return publication.getName().toLowerCase().compareTo(otherPublication.getName().toLowerCase());
    }

    /**
     * Items are matched with the SDK's isEqual. Contents count as unchanged only when both lists
     * hold the very same object, so a publication replaced by a new instance is reported as
     * changed and rebound.
     */
    public static final class DiffCallback extends DiffUtil.Callback {
        public final List<PSCPublication> newList;
        public final List<PSCPublication> oldList;

        /**
         * The first argument is the old list and the second the new one.
         */
        public DiffCallback(List<PSCPublication> list, List<PSCPublication> list2) {
            this.oldList = list;
            this.newList = list2;
        }

        @Override
        public final int getOldListSize() {
            return this.oldList.size();
        }

        @Override
        public final int getNewListSize() {
            return this.newList.size();
        }

        @Override
        public final boolean areItemsTheSame(int oldPosition, int newPosition) {
            return this.oldList.get(oldPosition).isEqual(this.newList.get(newPosition));
        }

        @Override
        public final boolean areContentsTheSame(int oldPosition, int newPosition) {
            return this.oldList.get(oldPosition) == this.newList.get(newPosition);
        }
    }
}
