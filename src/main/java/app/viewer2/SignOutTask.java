/*
 * Signs the user out by removing each publication model held in PublicationManager, clearing
 * UserManager and then calling the callback with null.
 */
package app.viewer2;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import app.publication2.PublicationManager;

import app.account.UserManager;

final class SignOutTask implements Runnable {
    private final PSCUser.PSCUserCallback callback;

    public SignOutTask(PSCUser.PSCUserCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        PublicationManager pubManager = PublicationManager.getInstance();
        HashMap<String, PSCPublicationModel> models = pubManager.modelsById;
        Collection<PSCPublicationModel> projects;
        if (models != null) {
            projects = models.values();
        } else {
            projects = null;
        }

        if (projects != null) {
            // Iterating over a copy keeps the loop valid even if removePublication changes
            // modelsById while it runs.
            for (PSCPublicationModel project : new ArrayList<>(projects)) {
                PSCPublication publication = pubManager.publicationsByModel.get(project);
                pubManager.removePublication(publication);
            }

            // One change notification follows all the removals; it is skipped when modelsById is
            // null, but the user is still cleared.
            pubManager.notifyChanged();
        }
        UserManager.getInstance().clear();
        if (callback != null) {
            callback.onComplete(null);
        }
    }

}
