/*
 * Comparator that filterPublications uses to sort the filtered list. It defers to
 * PublicationListAdapter.comparePublications, so the order follows the adapter's sortKey at the
 * moment of comparison.
 */
package publications;

import com.dratazo.sdk.external.PSCPublication;

import java.util.Comparator;

public final class FilterComparator implements Comparator<PSCPublication> {
    public final PublicationListAdapter adapter;

    public FilterComparator(PublicationListAdapter publicationListAdapter) {
        this.adapter = publicationListAdapter;
    }

    @Override
    public final int compare(PSCPublication publication, PSCPublication otherPublication) {
        return PublicationListAdapter.comparePublications(this.adapter, publication, otherPublication);
    }
}
