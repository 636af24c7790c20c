/*
 * Chooses the screen to show after a publication has been deleted, from the user's login state and
 * remaining publications.
 */
package com.dratazo.viewer.activity.settings;

import com.dratazo.sdk.external.PSCUser;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.activity.user.SignInActivity;

import java.util.ArrayList;

public final class PublicationsRedirectTask implements Runnable {

    public final PSCUser user;
    public final ArrayList publications;

    public PublicationsRedirectTask(PSCUser user, ArrayList publications) {
        this.user = user;
        this.publications = publications;
    }

    @Override
    public void run() {
        // Only a user who is not logged in and has no publications left is sent to sign-in; a null
        // user and every other case reload the publications list.
        if (this.user != null && !this.user.isLogged()) {
            if (this.publications == null || this.publications.size() == 0) {
                SignInActivity.startSignInActivity();
                return;
            }
        }
        PublicationsActivity.launchWithReload();
    }
}
