package uc;

import android.view.MenuItem;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.menu.NavigationMenuFragment;

/**
 * Brings the drawer menu up to date with the current user: sign-out is offered only to a signed-in
 * user. Touches views, so it runs on the UI thread.
 */
public final class NavigationRunnable implements Runnable {

    public final NavigationMenuFragment fragment;

    public NavigationRunnable(NavigationMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.navigationView == null) {
            return;
        }
        MenuItem signOut = fragment.navigationView.getMenu().findItem(R.id.nav_sign_out);
        if (signOut != null) {
            PSCUser user = PSCViewer.getInstance().getCurrentUser();
            signOut.setVisible(user != null && user.isLogged());
        }
    }
}
