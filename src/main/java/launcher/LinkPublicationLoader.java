/*
 * Starts the next screen and then finishes the launcher. If the launcher is already finishing, it
 * returns without doing anything, so a run after the launcher has finished opens nothing more.
 */
package launcher;

import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.activity.user.SignInActivity;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Leaves the launcher: the publication the link names opens; without one, the list opens for a
 * user who is signed in or has publications, and the sign-in form otherwise.
 */
public final class LinkPublicationLoader implements Runnable {

    public final LauncherActivity activity;
    public final JSONObject linkMetadata;
    public final PSCUser user;

    public LinkPublicationLoader(LauncherActivity activity, JSONObject linkMetadata, PSCUser user) {
        this.activity = activity;
        this.linkMetadata = linkMetadata;
        this.user = user;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        PSCPublication publication = null;
        // Null or empty metadata, which the fetcher gives when there is no link or the lookup
        // fails, skips the lookup; a link that names no publication also falls through to the user
        // check.
        if (linkMetadata != null && linkMetadata.length() > 0) {
            publication = PSCViewer.getInstance().getPublication(linkMetadata);
        }
        if (publication != null) {
            PublicationActivity.launch(publication, false);
        } else {
            ArrayList<PSCPublication> publications = user != null ? user.getPublications() : null;
            // A signed-in user gets the list even with no publications, and a signed-out user gets
            // it with at least one; a null user always goes to sign-in.
            if (user != null && (user.isLogged() || (publications != null && !publications.isEmpty()))) {
                PublicationsActivity.launchWithReload();
            } else {
                SignInActivity.startSignInActivity();
            }
        }
        // Reached on every branch once the next screen has been started.
        activity.finish();
    }
}
