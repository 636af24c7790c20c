/*
 * Removes the first publication delegate equal to the stored one from the registry's list when
 * run; an absent delegate leaves the list unchanged.
 */
package app.storage;

import com.dratazo.sdk.external.PSCViewer;

public final class PublicationRemoveTask implements Runnable {
    public final DelegateRegistry owner;
    public final PSCViewer.PSCPublicationDelegate delegate;

    public PublicationRemoveTask(DelegateRegistry registry, PSCViewer.PSCPublicationDelegate delegate) {
        this.owner = registry;
        this.delegate = delegate;
    }

    @Override
    public final void run() {
        this.owner.publicationDelegates.remove(this.delegate);
    }
}
