/*
 * Predicate built from the saved filter preferences that decides whether a publication is listed.
 * A publication must match the name query and then pass both a download-state test and an
 * ownership test.
 */
package publications;

import com.dratazo.sdk.external.PSCPublication;

public final class SearchFilter {
    public final String query;
    public final Boolean showDownloaded;
    public final Boolean showMine;
    public final Boolean showNotDownloaded;
    public final Boolean showShared;

    public SearchFilter(String query, Boolean showDownloaded, Boolean showNotDownloaded, Boolean showMine, Boolean showShared) {
        this.query = query;
        this.showDownloaded = showDownloaded;
        this.showNotDownloaded = showNotDownloaded;
        this.showMine = showMine;
        this.showShared = showShared;
    }

    /**
     * Takes Object because it is called with elements of a raw list, and the cast expects a
     * PSCPublication.
     */
    public final boolean c(Object o) {
        PSCPublication publication = (PSCPublication) o;

        // Both the name and the query are lowercased, so matching ignores case. An empty query
        // matches every name.
        if (this.query.length() > 0 && !publication.getName().toLowerCase().contains(this.query.toLowerCase())) {
            return false;
        }
        PSCPublication.PSCPublicationDownloadState downloadState = publication.getDownloadState();
        // Any state other than None counts as downloaded here, so with showDownloaded false those
        // publications are dropped.
        if (!(this.showDownloaded || downloadState == PSCPublication.PSCPublicationDownloadState.None)) {
            return false;
        }
        // showNotDownloaded false drops state None, showMine false drops publications where isMy
        // is true, and showShared false drops the rest. For example, showMine true with showShared
        // false keeps only the user's own publications.
        if ((this.showNotDownloaded || downloadState != PSCPublication.PSCPublicationDownloadState.None) && (this.showMine || !publication.isMy())) {
            return this.showShared || publication.isMy();
        }
        return false;
    }
}
