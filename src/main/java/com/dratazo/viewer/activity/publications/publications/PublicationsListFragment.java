/*
 * Shows the publication list in a grid recycler view with a progress bar, and turns list taps,
 * viewer SDK callbacks and registry notifications into UI changes. onCreateView builds the adapter
 * and tap listener, then subscribes as channel delegate, publication delegate and registry
 * observer; onDestroyView undoes all of those. A channel sync start shows a sync dialog through
 * setLoading(true). Its finish goes through refreshPublications, which re-filters the adapter on a
 * background thread and then refreshes the visible holders and clears loading on the UI thread.
 * Download callbacks redraw only the visible holders for that publication. The recycler view's
 * enabled flag is switched off by a tap and switched back on when no launch happens or when a
 * display callback arrives.
 */
package com.dratazo.viewer.activity.publications.publications;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCPublication.PSCPublicationDownloadState;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import com.dratazo.viewer.activity.publications.publications.view.PublicationsRecyclerView;

import theme.ThemeManager;

import ed.UnitManager;
import events.EventTypes;
import events.ObserverRegistry;
import observers.ThemeObserver;

import app.sync.ErrorMessages;
import app.sync.Prefs;

import java.util.Locale;

import publications.FilterSortTask;
import publications.PublicationListAdapter;
import publications.ReloadTask;

import app.dialog.ClearSynchronizeDialogRunnable;
import app.dialog.SynchronizeDialogRunnable;

public class PublicationsListFragment extends Fragment implements PSCViewer.PSCChannelDelegate, PSCViewer.PSCPublicationDelegate, ThemeObserver, UnitManager {

    public FrameLayout frameLayout;
    public ProgressBar progressBar;
    public PublicationsRecyclerView recyclerView;
    /**
     * Shared with the FilterSortTask and ReloadTask runs, which work on this adapter instance.
     */
    public PublicationListAdapter adapter;
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_main_publication_list_fragment, container, false);

        int accentColor = ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.ACCENT);

        frameLayout = view.findViewById(R.id.publications_fragment_layout);
        progressBar = view.findViewById(R.id.publications_progress_bar);
        recyclerView = view.findViewById(R.id.publications_recycler_view);
        adapter = new PublicationListAdapter(recyclerView);
        recyclerView.setAdapter(adapter);

        // SRC_IN keeps the spinner's shape and alpha but paints it entirely in the theme accent
        // color.
        progressBar.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        adapter.listener = new PublicationListAdapter.Listener() {
            @Override
            public void onItemClick(PSCPublication publication, Boolean autoDownload) {
                // Ignore taps while the list is scrolling
                if (recyclerView.getScrollState() != 0) {
                    return;
                }

                // Disabled before any decision is made. Every branch that does not launch the
                // publication enables it again. After a launch it stays disabled until
                // onPublicationDisplayed or onPublicationDisplayError enables it again.
                recyclerView.setEnabled(false);

                PSCPublicationDownloadState state = publication.getDownloadState();
                boolean isUpdateWaitingToDownload = publication.isUpdateWaitingToDownload();

                // Opens when the download is Finished and either no update is waiting or
                // autoDownload is false. Finished with a waiting update and autoDownload true
                // falls to the next branch and downloads. None also downloads. Any other state
                // only enables the list again.
                if (state == PSCPublicationDownloadState.Finished && (isUpdateWaitingToDownload == false || autoDownload == false)) {
                    // Launches only when no publication is on screen yet; otherwise the tap is
                    // dropped.
                    if (PSCViewer.getInstance().getCurrentDisplayingPublication() == null) {
                        PublicationActivity.launch(publication, true);
                    } else {
                        recyclerView.setEnabled(true);
                    }
                } else if (state == PSCPublicationDownloadState.None || state == PSCPublicationDownloadState.Finished) {
                    recyclerView.setEnabled(true);

                    // The list is enabled before the download starts; download progress then
                    // arrives through the PSCPublicationDelegate callbacks below.
                    publication.download();
                } else {
                    recyclerView.setEnabled(true);
                }
            }
        };

        // These three registrations are paired with the removals in onDestroyView.
        PSCViewer.getInstance().addChannelDelegate(this);
        PSCViewer.getInstance().addPublicationDelegate(this);
        ObserverRegistry.getInstance().register(this);
        // The fragment is also put on the registry's listeners list directly, once only; the
        // contains check avoids a duplicate entry. onDestroyView removes it from both.
        ObserverRegistry registry = ObserverRegistry.getInstance();
        if (!registry.listeners.contains(this)) {
            registry.listeners.add(this);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Undoes every registration made in onCreateView, so no callback reaches this fragment after onDestroyView.
        PSCViewer.getInstance().removeChannelDelegate(this);
        PSCViewer.getInstance().removePublicationDelegate(this);

        ObserverRegistry.getInstance().listeners.remove(this);
        ObserverRegistry.getInstance().unregister(this);

        // The super call comes last, after every callback that could touch the views has been
        // removed.
        super.onDestroyView();
    }

    @Override
    public void onNotification(EventTypes.EventType notification) {
        // Shows the spinner and disables the list before the task starts; onDone below reverses
        // both on the UI thread once the task calls it.
        PSCHelper.THREAD().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        Runnable onDone = new Runnable() {
            @Override
            public void run() {
                PSCHelper.THREAD().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        };

        if (notification == EventTypes.EventType.SORT_NOTIFICATION) {
            PublicationListAdapter adapter = this.adapter;
            // The sort key is read from preferences, with null when unset, before the reload, so
            // ReloadTask sorts with the current choice.
            adapter.sortKey = Prefs.getString("sort_by_key", null);
            // A sort runs ReloadTask on the UI thread, while filter and search changes run
            // FilterSortTask on a background thread.
            PSCHelper.THREAD().runOnUiThread(new ReloadTask(adapter, onDone));
        } else if (notification == EventTypes.EventType.FILTER_NOTIFICATION || notification == EventTypes.EventType.FILTER_SEARCH_NOTIFICATION) {
            PublicationListAdapter adapter = this.adapter;
            PSCHelper.THREAD().runOnBackgroundThread(new FilterSortTask(adapter, onDone));
        }
    }

    public void showErrorNotification(String message) {
        // Does nothing until onCreateView has set frameLayout, since the notification is placed
        // inside that layout.
        if (frameLayout != null) {
            PSCHelper.NOTIFICATION().show(
                    getActivity(),
                    PSCHelper.PSCNotificationType.Error,
                    message,
                    3000,
                    frameLayout
            );
        }
    }

    //
    // PSCChannelDelegate
    //

    @Override
    public void onChannelSynchronizationStart(PSCChannel pscChannel) {
        setLoading(true);
    }

    @Override
    public void onChannelSynchronizationFinish(PSCChannel pscChannel) {
        // Loading is not cleared here; refreshPublications clears it only after re-filtering and
        // redrawing the visible holders.
        refreshPublications();
    }

    @Override
    public void onChannelSynchronizationError(PSCChannel pscChannel, PSCException pscException) {
        setLoading(false);

        // Formats as "message (detail)": with message M and error text E the text is "M (E)".
        showErrorNotification(String.format(
                Locale.getDefault(),
                "%s (%s)",
                PSCHelper.RESOURCE().getString(R.string.notification_synchronization_failed_message),
                ErrorMessages.getErrorMessage(pscException))
        );
    }

    //
    // PSCPublicationDelegate
    //

    @Override
    public void onPublicationDownloadStart(PSCPublication pscPublication) {
        // Each download callback redraws only the visible holders whose publication matches.
        recyclerView.updatePublicationState(pscPublication);
    }

    @Override
    public void onPublicationDownloadProgress(PSCPublication pscPublication) {
        recyclerView.updatePublicationState(pscPublication);
    }

    @Override
    public void onPublicationDownloadFinish(PSCPublication pscPublication) {
        recyclerView.updatePublicationState(pscPublication);
    }

    @Override
    public void onPublicationUpdated(PSCPublication pscPublication) {
        recyclerView.updatePublicationState(pscPublication);
    }

    @Override
    public void onPublicationDownloadError(PSCPublication pscPublication, PSCException pscException) {
        recyclerView.updatePublicationState(pscPublication);

        // A download the user cancelled shows no error; a null exception still shows one.
        if (pscException == null || pscException.getType() != PSCException.PSCExceptionType.CanceledByUser) {
            showErrorNotification(String.format(Locale.getDefault(), "%s (%s)",
                    PSCHelper.RESOURCE().getString(R.string.notification_download_failed_message),
                    ErrorMessages.getErrorMessage(pscException)
            ));
        }
    }

    @Override
    public void onPublicationDisplayed(final PSCPublication pscPublication) {
        // Enables the list again after the tap listener disabled it for the launch; post runs this
        // on the view's UI thread.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setEnabled(true);
            }
        });
    }

    /**
     * This callback and the next three are empty because the list has nothing to change for them.
     */
    @Override
    public void onPublicationReloading(PSCPublication pscPublication) {

    }

    @Override
    public void onPublicationReloaded(PSCPublication pscPublication) {

    }

    @Override
    public void onPublicationClosed(PSCPublication pscPublication) {

    }

    @Override
    public void onPublicationBackPressed(PSCPublication pscPublication) {

    }

    @Override
    public void onPublicationDisplayError(PSCPublication pscPublication, PSCException pscException) {
        // Like onPublicationDisplayed, this enables the list again so the user can tap after the
        // failed open.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setEnabled(true);
            }
        });
        showErrorNotification(ErrorMessages.getErrorMessage(pscException));
    }

    /**
     * The spinner is shown on the UI thread, the adapter is re-filtered and sorted on a background
     * thread, and the result goes back to the UI thread to redraw the visible holders and clear
     * loading. Each hop waits for the one before it.
     */
    public void refreshPublications() {
        PSCHelper.THREAD().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                PSCHelper.THREAD().runOnBackgroundThread(new FilterSortTask(adapter, new Runnable() {
                    @Override
                    public void run() {
                        PSCHelper.THREAD().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The null check keeps the completion from touching a recycler
                                // view that is not there.
                                if (recyclerView != null) {
                                    recyclerView.refreshVisibleHolders();
                                }
                                setLoading(false);
                            }
                        });
                    }
                }));
            }
        });
    }

    /**
     * true only shows the sync dialog and leaves the list and spinner alone. false clears the
     * dialog, enables the list and hides the spinner.
     */
    public void setLoading(final Boolean loading) {
        PSCHelper.THREAD().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    PSCHelper.THREAD().runOnUiThread(new SynchronizeDialogRunnable(getContext()));
                } else {
                    PSCHelper.THREAD().runOnUiThread(new ClearSynchronizeDialogRunnable());
                    recyclerView.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }
}
