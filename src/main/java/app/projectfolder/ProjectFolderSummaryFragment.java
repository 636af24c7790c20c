/*
 * Shows the displayed publication's icon, title and download state above a numbered list of its
 * screens, and keeps them in step with viewer events. onCreateView binds the widgets and reads the
 * publication from PublicationManager once. onViewCreated then wires the button and progress-bar
 * taps, fills SummaryAdapter from the hosting activity's session, posts PublicationIconLoader,
 * refreshes the panel and registers as delegate last. Later updates go through refreshState, which
 * posts a UI-thread runnable that maps the download state onto the shared widget fields and uses
 * setProgressState for the bar. A finished download or an update also raises a notification; only
 * the finished-download one gets ReloadClickListener as its tap action.
 */
package app.projectfolder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.beingenious.pandaviewer.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.button.MaterialButton;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.sdk.misc.controls.progressbars.PSCCircularProgressBar;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import app.config.AppPaths;
import app.image.RoundedCornerTransform;
import app.publication.FolderState;
import app.publication2.PublicationManager;
import app.util.NotificationUtils;
import app.util.Threads;
import androidx.core.graphics.drawable.DrawableCompat;
import theme.ThemeColors;

/**
 * Summary panel for the displayed publication. It shows the publication's icon, title, download
 * state and a list of screens. It registers as viewer delegate at the end of onViewCreated, unregisters in onDestroyView,
 * and reacts only to events for its own publication.
 */
public class ProjectFolderSummaryFragment extends Fragment implements PSCViewer.PSCPublicationDelegate {

    /**
     * Read by both click listeners, by refreshState's runnable and by the delegate filters. Once
     * onDestroyView sets it to null, each of them does nothing.
     */
    public PSCPublication publication;

    /**
     * Shows SummaryAdapter's rows, one per screen info found in the activity session.
     */
    public ListView menuList;
    public SummaryAdapter adapter;

    /**
     * Starts true so the first onResume after onViewCreated skips a second refresh. Every later onResume refreshes.
     */
    public Boolean skipNextResume = true;

    /**
     * Bound in onCreateView and written by refreshState, setProgressState and
     * PublicationIconLoader, so those may only run while the view exists.
     */
    public AppCompatImageView iconView;
    public AppCompatTextView statusView;
    public MaterialButton actionButton;
    public AppCompatTextView titleView;
    public PSCCircularProgressBar progressBar;
    public AppCompatImageView cancelView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.psc_project_folder_summary_fragment, container, false);

        Drawable backIcon = app.config.AppResources.getDrawable(R.drawable.psc_icon_back24dp, false);
        // The stop icon is tinted grey and becomes cancelView's image below. cancelView is shown
        // next to the progress bar only when progress is determinate.
        Drawable closeIcon = app.config.AppResources.getDrawable(R.drawable.psc_icon_stop28dp, false);
        DrawableCompat.setTint(backIcon, ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.PRIMARY));
        DrawableCompat.setTint(closeIcon, Color.parseColor("#CCCCCC"));

        // Read once here. onDestroyView clears it, and every handler checks for null before using it.
        this.publication = PublicationManager.getInstance().displayed;

        menuList = v.findViewById(R.id.psc_project_folder_menu_list);

        this.iconView = v.findViewById(R.id.psc_project_folder_menu_image);
        this.titleView = v.findViewById(R.id.psc_project_folder_menu_title);
        this.statusView = v.findViewById(R.id.psc_project_folder_menu_status);
        this.actionButton = v.findViewById(R.id.psc_project_folder_menu_action_button);
        this.progressBar = v.findViewById(R.id.psc_project_folder_menu_progress_bar);
        this.cancelView = v.findViewById(R.id.psc_project_folder_menu_progress_bar_cancel_icon);

        // Items stay null until onViewCreated finds screen infos, so the list starts with zero rows.
        this.adapter = new SummaryAdapter(this.getActivity());

        // The status line is drawn at 60% opacity whenever refreshState makes it visible.
        this.statusView.setAlpha(0.6f);

        // Both the determinate bar and the spinning bar use the theme's primary colour.
        this.progressBar.setBarColor(ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.PRIMARY));
        this.progressBar.setSpinBarColor(ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.PRIMARY));
        this.cancelView.setImageDrawable(closeIcon);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Cleared before unregistering. Any callback or queued refresh that arrives in between
        // finds null and leaves the views alone.
        this.publication = null;
        PSCViewer.getInstance().removePublicationDelegate(this);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume follows onViewCreated(), which already refreshes the state
        if(skipNextResume) {
            skipNextResume = false;
        } else {
            refreshState();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Captured once for the session lookup below. The row click listener fetches the activity
        // again when it is tapped.
        final FragmentActivity activity = getActivity();

        // The button acts only when the download state is Finished. A waiting update is downloaded
        // first; if the update is already downloaded but not shown, the viewer reloads the current
        // publication instead. In the plain ready case the tap does nothing, and refreshState also
        // hides the button there.
        this.actionButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(publication != null) {

                        if (publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Finished) {

                            if (publication.isUpdateWaitingToDownload()) {
                                publication.download();
                            } else if (publication.isUpdateWaitingToDisplay()) {
                                PSCViewer.getInstance().reloadCurrentPublication(false);
                            }
                        }
                    }
                }
            }
        );

        // Taps cancel only while Downloading. During Preparing and Caching the bar is visible but
        // spinning, and a tap does nothing.
        this.progressBar.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(publication != null) {

                        if (publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Downloading) {
                            publication.cancelDownload();
                        }
                    }
                }
            }
        );

        // The adapter is attached before its items are set, so the notifyDataSetChanged below
        // redraws the attached list.
        this.menuList.setAdapter(this.adapter);

        // The list gets rows only inside PSCProjectFolderActivity with a session whose
        // viewFolderIds and worldIds are both non-empty. For example, if viewFolderIds is empty,
        // the list shows zero rows even when screenInfos has entries.
        if(activity instanceof PSCProjectFolderActivity) {

            PSCProjectFolderActivity projectFolderActivity = (PSCProjectFolderActivity)activity;

            FolderState session = projectFolderActivity.session;

            if(session != null) {

                // These are raw casts. A value of another type stored under these keys throws
                // ClassCastException here.
                ArrayList viewFolderIds = (ArrayList)session.data.get("viewFolderIds");

                Map worldIds = (Map)session.data.get("worldIds");

                if(viewFolderIds != null && viewFolderIds.size() > 0 && worldIds != null && worldIds.size() > 0) {

                    @SuppressWarnings("unchecked")
                    ArrayList<Map> screenInfos = (ArrayList<Map>) session.data.get("screenInfos");

                    if (screenInfos != null && screenInfos.size() > 0) {
                        // Only a reference to the session's list is stored; no copy is made, so
                        // the adapter and the session share the same list object.
                        this.adapter.items = screenInfos;
                        this.adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // PublicationIconLoader reads the publication without a null check, so it is only posted
        // when one is present.
        if(this.publication != null) {

            Threads.runOnUiThread(new PublicationIconLoader(this));
        }

        // The first refresh happens here, which is why onResume skips its first call.
        this.refreshState();

        // Registration comes after the widgets, listeners and first refresh are in place, because
        // each callback may call refreshState right away.
        PSCViewer.getInstance().addPublicationDelegate(this);
    }

    /**
     * Posts the work to the UI thread, because delegate callbacks call this method too. Finished
     * hides the status and bar and sets up the button from the update flags. Downloading shows a
     * percentage with a determinate bar and cancel icon. Preparing and Caching show a spinning bar
     * without the cancel icon. The title is 40dp tall whenever a button or status is shown, and
     * 80dp otherwise.
     */
    public void refreshState() {

        if(this.publication != null) {

            Threads.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        // Checked again inside the runnable because onDestroyView may clear the
                        // field between posting and running.
                        if (publication != null) {

                            PSCPublication.PSCPublicationDownloadState downloadState = publication.getDownloadState();

                            switch (downloadState) {

                                // Case ready to display
                                case Finished: {

                                    iconView.setAlpha(1f);
                                    statusView.setVisibility(View.INVISIBLE);

                                    // Hides the bar and the cancel icon together. The -1 progress
                                    // goes only to the hidden bar.
                                    setProgressState(ProjectFolderSummaryFragment.this, View.INVISIBLE, false, -1);

                                    actionButton.setVisibility(View.VISIBLE);

                                    // If update available
                                    if (publication.isUpdateWaitingToDownload()) {

                                        // Converts 40dp to pixels for the screen density; at
                                        // density 2.0 this gives 80 px.
                                        titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, getResources().getDisplayMetrics()));

                                        actionButton.setVisibility(View.VISIBLE);
                                        actionButton.setText(getResources().getString(R.string.global_update).toUpperCase());
                                        // The accent colour marks a pending update; relaunch and
                                        // open use the primary colour.
                                        actionButton.setBackgroundColor(ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.ACCENT));
                                    }

                                    // If download is OK but update needs to be displayed
                                    else if (publication.isUpdateWaitingToDisplay()) {

                                        titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, getResources().getDisplayMetrics()));

                                        actionButton.setVisibility(View.VISIBLE);
                                        actionButton.setText(getResources().getString(R.string.global_relaunch).toUpperCase());
                                        actionButton.setBackgroundColor(ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.PRIMARY));
                                    }

                                    // If ready to display
                                    else {

                                        // INVISIBLE keeps the button's layout space. The title
                                        // grows to 80dp because no status or action is offered.
                                        titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, getResources().getDisplayMetrics()));

                                        actionButton.setVisibility(View.INVISIBLE);
                                        actionButton.setText(getResources().getString(R.string.global_open).toUpperCase());
                                        actionButton.setBackgroundColor(ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.PRIMARY));
                                    }

                                    break;
                                }

                                // Case downloading
                                case Downloading: {

                                    titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, getResources().getDisplayMetrics()));

                                    iconView.setAlpha(1f);

                                    // The same float is formatted as a percentage and passed to
                                    // the bar. For example, 42.36 gives "(42.4%)" after the
                                    // downloading text, with the decimal separator taken from the
                                    // default locale.
                                    float downloadProgress = publication.getDownloadingProgress();

                                    actionButton.setVisibility(View.INVISIBLE);
                                    statusView.setVisibility(View.VISIBLE);

                                    statusView.setText(String.format(Locale.getDefault(), "%s (%.1f%%)", getResources().getString(R.string.download_state_downloading), downloadProgress));

                                    // Determinate mode, so setProgressState also shows the cancel
                                    // icon that the progress-bar tap listener serves.
                                    setProgressState(ProjectFolderSummaryFragment.this, View.VISIBLE, false, downloadProgress);

                                    break;
                                }

                                // Case waiting
                                case Preparing: {

                                    titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, getResources().getDisplayMetrics()));

                                    iconView.setAlpha(1f);
                                    actionButton.setVisibility(View.INVISIBLE);
                                    statusView.setVisibility(View.VISIBLE);
                                    statusView.setText(getResources().getString(R.string.download_state_waiting));
                                    // Indeterminate mode hides the cancel icon; taps on the bar do
                                    // nothing in this state.
                                    setProgressState(ProjectFolderSummaryFragment.this, View.VISIBLE, true, -1);

                                    break;
                                }

                                // Case caching
                                case Caching: {

                                    titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, getResources().getDisplayMetrics()));

                                    iconView.setAlpha(1f);
                                    actionButton.setVisibility(View.INVISIBLE);
                                    statusView.setVisibility(View.VISIBLE);
                                    statusView.setText(getResources().getString(R.string.download_state_caching));
                                    setProgressState(ProjectFolderSummaryFragment.this, View.VISIBLE, true, -1);

                                    break;
                                }

                                // Any other state leaves every widget as the previous refresh left
                                // it.
                                default:
                                    break;
                            }
                        }
                    }
                }
            );
        }
    }

    /**
     * The cancel icon follows visibility only when progress is determinate; in indeterminate mode
     * it is always invisible. For example, (VISIBLE, false, 42f) shows the icon with the bar at
     * 42, and (VISIBLE, true, -1) shows only a spinning bar. In the shown code it is called only
     * from refreshState's UI-thread runnable.
     */
    public static void setProgressState(final ProjectFolderSummaryFragment fragment, final int visibility, final Boolean isIndeterminate, final float progress) {

        fragment.cancelView.setVisibility(isIndeterminate ? View.INVISIBLE: visibility);

        fragment.progressBar.setVisibility(visibility);
        fragment.progressBar.setIndeterminate(isIndeterminate);
        fragment.progressBar.setProgress(progress);
    }

    /**
     * Reload, display, close and back-press events have empty bodies here, so they leave the panel
     * unchanged.
     */
    @Override
    public void onPublicationReloading(PSCPublication publication) {

    }

    @Override
    public void onPublicationReloaded(PSCPublication publication) {

    }

    @Override
    public void onPublicationDownloadStart(PSCPublication publication) {

        // Each download callback refreshes only when both publications are non-null and isEqual
        // matches, so events for other publications are ignored.
        if(this.publication != null && publication != null && this.publication.isEqual(publication)) {

            this.refreshState();
        }
    }

    @Override
    public void onPublicationDownloadProgress(PSCPublication publication) {

        if(this.publication != null && publication != null && this.publication.isEqual(publication)) {

            this.refreshState();
        }
    }

    @Override
    public void onPublicationDownloadError(final PSCPublication publication, final PSCException exception) {

        // No error text is shown here. The refresh simply shows whatever download state the
        // publication reports after the failure.
        if(this.publication != null && publication != null && this.publication.isEqual(publication)) {

            this.refreshState();
        }
    }

    @Override
    public void onPublicationDownloadFinish(final PSCPublication publication) {

        if(this.publication != null && publication != null && this.publication.isEqual(publication)) {

            this.refreshState();

            // Passes -1 and a ReloadClickListener, so tapping this notice reloads the current
            // publication. The update notice below passes 3000 and no click action.
            NotificationUtils.showNotification(
                this.getActivity(),
                PSCHelper.PSCNotificationType.Success,
                this.requireContext().getString(R.string.updated_notification_message),
                -1,
                (ViewGroup) this.getActivity().findViewById(R.id.psc_project_folder_content),
                new ReloadClickListener()
            );
        }
    }

    @Override
    public void onPublicationUpdated(final PSCPublication publication) {

        if(this.publication != null && publication != null && this.publication.isEqual(publication)) {

            // A newly found update starts downloading at once unless a download is already
            // running. The refresh that follows then shows the new download state, not the update
            // button.
            if(!this.publication.isDownloading() && this.publication.isUpdateWaitingToDownload()) {
                this.publication.download();
            }

            this.refreshState();

            NotificationUtils.showNotification(
                this.getActivity(),
                PSCHelper.PSCNotificationType.Notify,
                this.requireContext().getString(R.string.update_available_notification_message),
                3000,
                (ViewGroup) this.getActivity().findViewById(R.id.psc_project_folder_content),
                null
            );
        }
    }

    @Override
    public void onPublicationDisplayed(PSCPublication publication) {

    }

    @Override
    public void onPublicationDisplayError(PSCPublication publication, PSCException error) {

    }

    @Override
    public void onPublicationClosed(PSCPublication publication) {

    }

    @Override
    public void onPublicationBackPressed(PSCPublication publication) {

    }

    /**
     * An inner class, so getView can use the fragment's getContext and getActivity. Each row reads
     * the keys id, name and thumb from one screen-info map.
     */
    public final class SummaryAdapter extends BaseAdapter {

        public LayoutInflater inflater;

        /**
         * Stays null until onViewCreated assigns the session's screen infos. getCount then reports
         * 0, so getView is never asked for a row.
         */
        public ArrayList<Map> items = null;

        public SummaryAdapter(final Context context) {

            super();

            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            if(items != null) {
                return items.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no ids of their own, so the position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Unchecked casts. A missing key yields null, and a null thumb turns into the text
            // null when the URL is built below.
            Map menuEntry = this.items.get(position);

            final String id = (String)menuEntry.get("id");
            String name = (String)menuEntry.get("name");
            final String thumb = (String)menuEntry.get("thumb");

            // A recycled row view is reused; a new one is inflated only when the list has none to
            // offer.
            if(view == null) {
                view = inflater.inflate(R.layout.psc_project_folder_summary_item, null);
            }

            AppCompatTextView indexView = view.findViewById(R.id.psc_project_folder_menu_list_item_index);
            AppCompatImageView imageView = view.findViewById(R.id.psc_project_folder_menu_list_item_image);
            AppCompatTextView nameView = view.findViewById(R.id.psc_project_folder_menu_list_item_name);

            // Display numbers start at 1, so position 0 shows "1".
            indexView.setText(String.format(Locale.getDefault(), "%d", position + 1));

            nameView.setText(name);

            // A resource id gets Glide's signature of the app version and night mode, so the
            // cached placeholder follows both.
            RequestBuilder<Drawable> thumbnail = Glide.with(getContext()).load(R.drawable.psc_summary_placeholder60dp)
                    .apply(RequestOptions.bitmapTransform(new RoundedCornerTransform(getContext(), 5, "#CCCCCC")));

            // Builds the thumbnail address from the base URL, the "/resource/" path, the thumb
            // value and a fixed suffix. For example, thumb "abc" yields
            // "<baseUrl>/resource/abc-2x_fit_97_97". The local placeholder is shown until this
            // image loads.
            Uri thumbUri = Uri.parse(AppPaths.baseUrl() + "/resource/" + thumb + "-2x_fit_97_97");
            Glide.with(getContext()).load(thumbUri).thumbnail(thumbnail)
                    .apply(RequestOptions.bitmapTransform(new RoundedCornerTransform(getContext(), 5, "#CCCCCC"))).into(imageView);

            // A new listener is set on each bind and captures this row's id, so a recycled view
            // always opens its current screen. It closes the drawer and panels before selecting
            // the world, and does nothing outside PSCProjectFolderActivity.
            view.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        FragmentActivity activity = getActivity();

                        if(activity instanceof PSCProjectFolderActivity) {

                            PSCProjectFolderActivity projectFolderActivity = (PSCProjectFolderActivity)activity;

                            DrawerLayout drawerLayout = (DrawerLayout) projectFolderActivity.findViewById(R.id.psc_project_folder_drawer_layout);
                            if (drawerLayout != null) {
                                drawerLayout.closeDrawers();
                            }

                            projectFolderActivity.closeAllPanels();
                            projectFolderActivity.selectWorldPosition(id);
                        }
                    }
                }
            );

            return view;
        }

    }
}
