/*
 * Handles clicks on the toolbar navigation button by opening the drawer at the start edge;
 * PublicationsActivity closes the drawer on back press. With a null layout, the click does
 * nothing.
 */
package com.dratazo.viewer.activity.publications;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public final class DrawerCloseClickListener implements View.OnClickListener {

    /* =============================================
     = CLICK LISTENER IMPLEMENTATION =
     ============================================= */

    @Override
    public void onClick(final View view) {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public DrawerCloseClickListener(final DrawerLayout layout) {
        drawerLayout = layout;
    }

    public final DrawerLayout drawerLayout;

}
