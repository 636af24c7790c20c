/*
 * Carries one publication event and, when run, calls the matching callback on every registered
 * publication delegate. DelegateRegistry.notifyPublicationEvent creates it with a 1-based event
 * kind and an exception for the error kinds, then hands it to the serial executor.
 */
package app.storage;

import app.config.AppGlobals;

import app.reporting.ErrorReporter;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import java.util.Objects;


import style.BorderStyleUtils;

public final class PublicationEventTask implements Runnable {
    public final DelegateRegistry owner;
    public final PSCPublication publication;
    public final int kind;
    public final PSCException error;

    public PublicationEventTask(DelegateRegistry registry, PSCPublication publication, int kind, PSCException error) {
        this.owner = registry;
        this.publication = publication;
        this.kind = kind;
        this.error = error;
    }

    @Override
    public final void run() {
        // The name and event-name lookups discard their results. The publication must be non-null,
        // since getName is called on it, and ErrorReporter.current() must return non-null; either
        // failure throws before any delegate runs.
        AppGlobals reporter = ErrorReporter.current();
        this.publication.getName();
        BorderStyleUtils.eventName(this.kind);
        Objects.requireNonNull(reporter);

        // Kind maps 1 download start, 2 progress, 3 finish, 4 download error, 5 updated, 6
        // displayed, 7 display error, 8 reloading, 9 reloaded, 10 back pressed, 11 closed; for
        // example, kind 3 becomes case 2 and calls onPublicationDownloadFinish.
        switch (this.kind - 1) {
            case 0:
                // Delegates are called in registration order on the running thread; one that
                // throws stops the rest from being notified.
                for (PSCViewer.PSCPublicationDelegate delegate : this.owner.publicationDelegates) {
                    delegate.onPublicationDownloadStart(this.publication);
                }

                return;
            case 1:
                for (PSCViewer.PSCPublicationDelegate delegate : this.owner.publicationDelegates) {
                    delegate.onPublicationDownloadProgress(this.publication);
                }

                return;
            case 2:
                for (PSCViewer.PSCPublicationDelegate delegate : this.owner.publicationDelegates) {
                    delegate.onPublicationDownloadFinish(this.publication);
                }

                return;
            case 3:
                for (PSCViewer.PSCPublicationDelegate delegate : this.owner.publicationDelegates) {
                    // Only the two error kinds, 4 and 7, pass the stored exception on.
                    delegate.onPublicationDownloadError(this.publication, this.error);
                }

                return;
            case 4:
                for (PSCViewer.PSCPublicationDelegate delegate : this.owner.publicationDelegates) {
                    delegate.onPublicationUpdated(this.publication);
                }

                return;
            case 5:
                for (PSCViewer.PSCPublicationDelegate delegate : this.owner.publicationDelegates) {
                    delegate.onPublicationDisplayed(this.publication);
                }

                return;
            case 6:
                for (PSCViewer.PSCPublicationDelegate delegate : this.owner.publicationDelegates) {
                    delegate.onPublicationDisplayError(this.publication, this.error);
                }

                return;
            case 7:
                for (PSCViewer.PSCPublicationDelegate delegate : this.owner.publicationDelegates) {
                    delegate.onPublicationReloading(this.publication);
                }

                return;
            case 8:
                for (PSCViewer.PSCPublicationDelegate delegate : this.owner.publicationDelegates) {
                    delegate.onPublicationReloaded(this.publication);
                }

                return;
            case 9:
                for (PSCViewer.PSCPublicationDelegate delegate : this.owner.publicationDelegates) {
                    delegate.onPublicationBackPressed(this.publication);
                }

                return;
            case 10:
                for (PSCViewer.PSCPublicationDelegate delegate : this.owner.publicationDelegates) {
                    delegate.onPublicationClosed(this.publication);
                }

                return;
            // Kinds outside 1 to 11 notify nobody.
            default:
                break;
        }
    }
}
