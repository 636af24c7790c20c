/*
 * Runs the main publications screen, which has a toolbar, a start-side navigation drawer and a
 * list fragment. onCreate sets up the toolbar and the drawer toggle with a theme-tinted menu icon,
 * registers for theme changes, and asks the list fragment to refresh; onDestroy undoes the
 * registration. While the drawer is open, the list's recycler view is disabled, and it is enabled
 * again when the drawer closes. The search menu item opens a settings popup over a dim overlay.
 * Refresh synchronizes the current user or, when there is none, tells the fragment directly that
 * synchronization has finished. launchWithReload and onNewIntent let other code ask an existing
 * instance to refresh its list.
 */
package com.dratazo.viewer.activity.publications;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;
import com.dratazo.viewer.application.Application;

import app.settings.MainSettingsPopup;
import fullscreen.loading.BaseActivity;
import events.ObserverRegistry;
import observers.ThemeObserver;
import theme.ThemeManager;
import toolbar.ToolbarUpdater;

public class PublicationsActivity extends BaseActivity implements ThemeObserver {

    /* =============================================
     = PUBLIC STATIC LAUNCHERS =
     ============================================= */

    public static void launchWithReload() {
        Context context = Application.shared.getContext();
        Intent intent = new Intent(context, PublicationsActivity.class);
        // The extra is read only in onNewIntent. A newly created activity refreshes its list in
        // onCreate whether or not the extra is set.
        intent.putExtra(PSCHelper.RESOURCE().getString(R.string.ext_need_reload), true);
        context.startActivity(intent);
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        boolean reload = intent.getBooleanExtra(PSCHelper.RESOURCE().getString(R.string.ext_need_reload), false);

        // Only a reload request refreshes the list; any other new intent just replaces the stored
        // intent.
        if (reload) {
            PublicationsListFragment publicationsListFragment = (PublicationsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_publications_list);

            if (publicationsListFragment != null) {
                publicationsListFragment.refreshPublications();
            }
        }

        setIntent(intent);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int flags = getIntent().getFlags();
        // Honours a no-animation flag on the starting intent by requesting no transition (0, 0).
        if ((flags & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0) {
            overridePendingTransition(0, 0);
        }

        setContentView(R.layout.layout_main_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayShowTitleEnabled(false);
            }
        }

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle also serves as the drawer listener. Its overrides disable the fragment's
        // recycler view while the drawer is fully open and enable it again once the drawer is
        // fully closed.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                PublicationsListFragment publicationsListFragment = (PublicationsListFragment) PublicationsActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_publications_list);

                if (publicationsListFragment != null) {
                    View recyclerView = publicationsListFragment.recyclerView;

                    if (recyclerView != null) {
                        recyclerView.setEnabled(true);
                    }
                }
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                PublicationsListFragment publicationsListFragment = (PublicationsListFragment) PublicationsActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_publications_list);

                if (publicationsListFragment != null) {
                    View recyclerView = publicationsListFragment.recyclerView;

                    if (recyclerView != null) {
                        recyclerView.setEnabled(false);
                    }
                }
            }
        };

        Drawable menuIcon = PSCHelper.RESOURCE().getDrawable(R.drawable.app_bar_icon_menu24dp);
        Drawable iconDrawable = PSCHelper.RESOURCE().colorDrawable(menuIcon, ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.SECONDARY));

        if (drawerLayout != null) {
            // Without a drawer layout, the toggle is still configured below but receives no drawer
            // events.
            drawerLayout.addDrawerListener(drawerToggle);
        }

        // Disable the drawer indicator and use the tinted menu icon (or the default one) instead,
        // then sync the indicator with the drawer state
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(iconDrawable);
        drawerToggle.syncState();

        // Because the drawer indicator is disabled, the navigation button uses this listener,
        // which opens the drawer.
        drawerToggle.setToolbarNavigationClickListener(new DrawerCloseClickListener(drawerLayout));


        // Called from onCreate on the UI thread, so runOnUiThread runs the updater immediately
        // instead of queuing it.
        runOnUiThread(new ToolbarUpdater(this));

        // Registers for theme callbacks; the matching unregister is in onDestroy.
        ObserverRegistry.getInstance().register(this);

        PublicationsListFragment publicationsListFragment = (PublicationsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_publications_list);

        if (publicationsListFragment != null) {
            publicationsListFragment.refreshPublications();
        }
    }


    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        ThemeManager theme = ThemeManager.getInstance();
        // Despite its name, this holds the SECONDARY theme colour, which is the same colour used
        // to tint the search and drawer icons.
        int primaryColor = theme.getColor(ThemeManager.ThemeColor.SECONDARY);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        Drawable menuIcon = PSCHelper.RESOURCE().getDrawable(R.drawable.app_bar_icon_search24dp);
        Drawable iconDrawable = PSCHelper.RESOURCE().colorDrawable(menuIcon, ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.SECONDARY));
        searchItem.setIcon(iconDrawable);

        // Colours the whole menu in that colour after the search icon has been tinted on its own.
        PSCHelper.RESOURCE().colorMenu(this, menu, primaryColor);

        return true;
    }


    @Override
    public final void onResume() {
        super.onResume();
    }


    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Clears notifications and drops the theme registration before the base teardown runs.
        PSCHelper.NOTIFICATION().clear(this);
        ObserverRegistry.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // When the drawer exists and is open, back closes it. Otherwise the application's handler
        // takes it.
        if ((drawer != null) && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else {
            Application.shared.handleBackPressed();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Handle menu item selection
        int id = item.getItemId();

        if (id == R.id.action_search) {
            // The search item opens MainSettingsPopup over a dim overlay, and DimDismissListener
            // hides the overlay again when the popup is dismissed.
            FrameLayout dimLayout = (FrameLayout) findViewById(R.id.publications_background_dim);

            View itemView = findViewById(id);

            PopupWindow actionPopupWindow = new MainSettingsPopup(this);

            actionPopupWindow.setOnDismissListener(new DimDismissListener(dimLayout));

            View contentView = actionPopupWindow.getContentView();
            // Measuring with UNSPECIFIED specs gives the content's natural width before the popup
            // is shown, which the offset below depends on.
            contentView.measure(
                    View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED
            );

            int popupWidth = contentView.getMeasuredWidth();

            final int actionMenuWidth = 40;
            final int shadowSlider = 100 + actionMenuWidth;
            // The requested position puts the popup's right edge 140 px past the item's right
            // edge. For example, a 300 px popup gives xOffset 160, and a 48 px item then gives
            // showXOffset 48 - 160 = -112.
            final int xOffset = popupWidth - shadowSlider;

            // If the menu item has no view in the toolbar, the popup is not shown and the overlay
            // stays hidden.
            if (null != itemView) {
                int showXOffset = itemView.getWidth() - xOffset;
                actionPopupWindow.showAsDropDown(itemView, showXOffset, 0);
            }

            if (null != itemView && null != dimLayout) {
                dimLayout.setVisibility(View.VISIBLE);
            }

            return true;
        }

        if (id == R.id.action_refresh) {
            PublicationsListFragment fragment = (PublicationsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_publications_list);

            if (fragment != null) {
                // With no current user, the fragment's completion handler is called directly with
                // null. Nothing happens when the fragment is missing.
                PSCUser currentUser = PSCViewer.getInstance().getCurrentUser();
                if (currentUser != null) {
                    currentUser.synchronize();
                } else {
                    fragment.onChannelSynchronizationFinish(null);
                }
            }

            return true;
        }

        // Any other item falls through to the base class.
        return super.onOptionsItemSelected(item);
    }

    /* =============================================
     = STATE MANAGEMENT =
     ============================================= */

    public ActionBarDrawerToggle drawerToggle = null;
}
