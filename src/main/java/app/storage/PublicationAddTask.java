/*
 * Adds a publication delegate to the registry's list when run, unless an equal one is already
 * there, so no delegate receives an event twice.
 */
package app.storage;

import com.dratazo.sdk.external.PSCViewer;

public final class PublicationAddTask implements Runnable {
    public final DelegateRegistry owner;
    public final PSCViewer.PSCPublicationDelegate delegate;

    public PublicationAddTask(DelegateRegistry registry, PSCViewer.PSCPublicationDelegate delegate) {
        this.owner = registry;
        this.delegate = delegate;
    }

    @Override
    public final void run() {
        if (!this.owner.publicationDelegates.contains(this.delegate)) {
            this.owner.publicationDelegates.add(this.delegate);
        }
    }
}
