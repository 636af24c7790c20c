package publications;

import com.dratazo.sdk.external.PSCPublication;

import java.util.Comparator;

/**
 * Same ordering as FilterComparator; this one is used when no filters apply.
 */
public final class SortComparator implements Comparator<PSCPublication> {
    public final PublicationListAdapter adapter;

    public SortComparator(PublicationListAdapter publicationListAdapter) {
        this.adapter = publicationListAdapter;
    }

    @Override
    public final int compare(PSCPublication publication, PSCPublication otherPublication) {
        return PublicationListAdapter.comparePublications(this.adapter, publication, otherPublication);
    }
}
