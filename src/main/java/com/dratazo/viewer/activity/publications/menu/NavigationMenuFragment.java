/*
 * Inflates the main-menu navigation layout, fills in a version label and reacts to taps on its
 * navigation items. The first view creation builds the label from a localized prefix and the
 * installed package's versionName, then stores it on Application so later views reuse it. Every
 * resume posts a NavigationRunnable built with this fragment to the UI thread. Picking the
 * sign-out item posts a sign-out dialog runnable, and every other item is reported as not handled.
 */
package com.dratazo.viewer.activity.publications.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.beingenious.pandaviewer.R;
import com.google.android.material.navigation.NavigationView;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.viewer.application.Application;

import app.dialog.SignOutDialogRunnable;
import uc.NavigationRunnable;

/**
 * Handles item selections for the navigation view that onViewCreated wires up.
 */
public class NavigationMenuFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Null until onViewCreated has run, so it is only usable after the view exists.
     */
    public NavigationView navigationView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_main_menu_navigation_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        final AppCompatTextView versionView = view.findViewById(R.id.main_menu_version);
        // The version label is built once and cached on the application
        if (Application.versionLabel == null) {
            Context applicationContext = Application.instance.getApplicationContext();
            String versionLabel;
            try {
                // The label is the prefix, one space, then versionName; with a prefix P and
                // versionName 2.1 the label is "P 2.1".
                versionLabel = PSCHelper.RESOURCE().getString(R.string.nav_menu_version) + " "
                        + applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
            } catch (Exception e) {
                // If the package lookup or name read throws, the label falls back to the prefix
                // alone, with no trailing space.
                versionLabel = PSCHelper.RESOURCE().getString(R.string.nav_menu_version);
            }
            // Stored in a static field, so the package lookup runs once per process and not on
            // each view creation.
            Application.versionLabel = versionLabel;
        }
        versionView.setText(Application.versionLabel);

        navigationView = view.findViewById(R.id.layout_main_menu_navigation_view);
        // Routes navigation taps to onNavigationItemSelected below.
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted on every resume, not only the first, so whatever NavigationRunnable does is
        // repeated each time the fragment returns to the foreground.
        PSCHelper.THREAD().runOnUiThread(new NavigationRunnable(this));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_sign_out) {
            PSCHelper.THREAD().runOnUiThread(new SignOutDialogRunnable(requireActivity()));
            // Returning true tells NavigationView the selection was handled.
            return true;
        }
        // Any item other than sign-out is left unhandled.
        return false;
    }

}
