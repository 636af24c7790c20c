/*
 * Provides a loading screen that downloads the publication named in its intent, hands it to the
 * viewer, and finishes once the viewer displays it. onLoadingReady registers this activity as a
 * publication delegate and calls loadCurrentPublication. The viewer then reports back through the
 * delegate methods, which ignore events for any publication other than currentPublication.
 * Download progress updates the bar and label on the UI thread. A finished download either
 * displays the publication or first closes a different one that is being displayed. Download and
 * display errors open a dialog whose actions are to reload or to restart the launcher. The
 * delegate is removed in onDestroy.
 */
package com.dratazo.viewer.activity.publication;

import android.content.Context;
import android.content.Intent;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.application.Application;

import fullscreen.loading.FullscreenLoadingActivity;
import fullscreen.loading.ProgressRunnable;
import app.dialog.ErrorDialogRunnable;
import app.sync.ErrorMessages;

import java.util.Locale;

public class PublicationActivity extends FullscreenLoadingActivity implements PSCViewer.PSCPublicationDelegate {

    /* =============================================
     = PUBLIC STATIC PUBLICATION LAUNCHER =
     ============================================= */

    public static void launch(final PSCPublication publication, final boolean animated) {
        // Starts from the application context. With a null publication, no id extra is added to
        // the intent.
        Context context = Application.shared.getContext();
        Intent intent = new Intent(context, PublicationActivity.class);
        if (publication != null) {
            intent.putExtra(PSCHelper.RESOURCE().getString(R.string.ext_publication_id), publication.getId());
        }
        if (!animated) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        context.startActivity(intent);
    }

    public final void loadCurrentPublication() {
        String publicationId = getIntent().getStringExtra(PSCHelper.RESOURCE().getString(R.string.ext_publication_id));
        PSCPublication publication = PSCViewer.getInstance().getPublication(publicationId);

        // The previous publication's download is cancelled before currentPublication is replaced.
        if (currentPublication != null) {
            currentPublication.cancelDownload();
        }

        currentPublication = publication;

        if (currentPublication != null) {
            // An already downloaded publication goes straight to the finish step, without waiting
            // for a delegate callback.
            if (currentPublication.isDownloaded()) {
                onPublicationDownloadFinish(currentPublication);
            } else {
                currentPublication.download();
            }
        }
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        String pid = intent.getStringExtra(PSCHelper.RESOURCE().getString(R.string.ext_publication_id));
        PSCPublication publication = PSCViewer.getInstance().getPublication(pid);

        // A new intent for the publication already being loaded is ignored. A different
        // publication, or an id that matches none, replaces the intent and restarts loading.
        if ((publication == null) || (!publication.isEqual(currentPublication))) {
            setIntent(intent);
            loadCurrentPublication();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onLoadingReady() {
        // The delegate is added before loading starts, so display callbacks caused by loading
        // reach this activity.
        PSCViewer.getInstance().addPublicationDelegate(this);
        loadCurrentPublication();
    }

    @Override
    public final void onDestroy() {
        PSCViewer.getInstance().removePublicationDelegate(this);
        super.onDestroy();
    }

    public final void showError(final String errorMessage) {
        // Resets the progress to a hidden, indeterminate, unlabelled state under the dialog. The
        // reload action shows it again and repeats loadCurrentPublication.
        setProgressVisible(false);
        setProgressIndeterminate(true);
        setProgressLabel("");

        Runnable reloadRunnable = new Runnable() {
            @Override
            public void run() {
                setProgressVisible(true);
                loadCurrentPublication();
            }
        };

        PSCHelper.THREAD().runOnUiThread(new ErrorDialogRunnable(
            this, errorMessage, reloadRunnable, new LauncherRestartRunnable()
        ));
    }

    /* =============================================
     = PSCViewer.PSCPublicationDelegate implementation =
     ============================================= */

    @Override
    public void onPublicationReloading(final PSCPublication publication) {

    }

    @Override
    public void onPublicationReloaded(final PSCPublication publication) {

    }

    @Override
    public void onPublicationDownloadStart(final PSCPublication publication) {

    }

    @Override
    public void onPublicationDownloadError(final PSCPublication publication, final PSCException pscException) {
        if ((currentPublication == null) || (!currentPublication.isEqual(publication))) {
            return;
        }

        // A null exception is still reported; only a cancellation by the user stays silent.
        if ((pscException == null) || (pscException.getType() != com.dratazo.sdk.external.PSCException.PSCExceptionType.CanceledByUser)) {
            String downloadFailedMsg = PSCHelper.RESOURCE().getString(R.string.notification_download_failed_message);
            // For example, a base message "Download failed" and an error text "timeout" produce
            // "Download failed (timeout)".
            String errorMsg = String.format(Locale.getDefault(), "%s (%s)", downloadFailedMsg, ErrorMessages.getErrorMessage(pscException));

            showError(errorMsg);
        }
    }

    @Override
    public void onPublicationDownloadProgress(final PSCPublication publication) {
        if ((currentPublication == null) || (!currentPublication.isEqual(publication))) {
            return;
        }

        PSCHelper.THREAD().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the posted runnable because loadCurrentPublication may have
                // replaced currentPublication, or set it to null, after posting.
                if (currentPublication == null) {
                    return;
                }
                PSCPublication.PSCPublicationDownloadState downloadState = currentPublication.getDownloadState();
                if (downloadState == PSCPublication.PSCPublicationDownloadState.Downloading) {
                    float progress = currentPublication.getDownloadingProgress();

                    String progressText = PSCHelper.RESOURCE().getString(R.string.download_state_downloading);
                    String text = String.format(Locale.getDefault(), "%s (%.1f%%)", progressText, progress);

                    setProgressIndeterminate(false);
                    // For example, a progress of 42.36 gives the label suffix "(42.4%)" and the
                    // bar value 42.
                    int roundedProgress = Math.round(progress);
                    // Only post an update when the displayed value changes
                    if (progressBar.getProgress() != roundedProgress) {
                        PSCHelper.THREAD().runOnUiThread(new ProgressRunnable(PublicationActivity.this, roundedProgress));
                    }
                    setProgressLabel(text);
                } else if (downloadState == PSCPublication.PSCPublicationDownloadState.Preparing) {
                    setProgressIndeterminate(true);
                    setProgressLabel(PSCHelper.RESOURCE().getString(R.string.download_state_synchronizing));
                } else if (downloadState == PSCPublication.PSCPublicationDownloadState.Caching) {
                    setProgressIndeterminate(true);
                    setProgressLabel(PSCHelper.RESOURCE().getString(R.string.download_state_caching));
                }
            }
        });
    }

    @Override
    public void onPublicationDownloadFinish(final PSCPublication publication) {
        if ((currentPublication == null) || (!currentPublication.isEqual(publication))) {
            return;
        }

        // Three cases follow. If nothing is displayed, the publication is displayed with false. If
        // another publication is displayed, it is closed first, and onPublicationClosed re-enters
        // this method to retry. If this same publication is displayed, it is displayed again with
        // true and the screen finishes immediately through onPublicationDisplayed.
        PSCPublication currentDisplayingPublication = PSCViewer.getInstance().getCurrentDisplayingPublication();

        setProgressIndeterminate(true);
        setProgressLabel("");

        if (currentDisplayingPublication == null) {
            PSCViewer.getInstance().displayPublication(currentPublication, false);
        } else if (!currentDisplayingPublication.isEqual(currentPublication)) {
            PSCViewer.getInstance().closeCurrentPublication(false);
        } else {
            PSCViewer.getInstance().displayPublication(currentPublication, true);
            onPublicationDisplayed(currentPublication);
        }
    }

    @Override
    public void onPublicationDisplayed(final PSCPublication publication) {
        if ((currentPublication != null) && currentPublication.isEqual(publication)) {
            // Finishing closes this loading screen once its publication is shown, and onDestroy
            // then removes the delegate.
            finish();
        }
    }

    @Override
    public void onPublicationDisplayError(final PSCPublication publication, final PSCException pscException) {
        if ((currentPublication != null) && currentPublication.isEqual(publication)) {
            String errorMsg = ErrorMessages.getErrorMessage(pscException);
            showError(errorMsg);
        }
    }

    @Override
    public void onPublicationClosed(final PSCPublication publication) {
        // Ignores which publication closed and retries the finish step for currentPublication,
        // which completes the close-then-display path. A null currentPublication is stopped by the
        // first check there.
        onPublicationDownloadFinish(currentPublication);
    }

    @Override
    public void onPublicationUpdated(final PSCPublication publication) {

    }

    @Override
    public void onPublicationBackPressed(final PSCPublication publication) {

    }

    /* =============================================
     = STATE MANAGEMENT =
     ============================================= */

    public PSCPublication currentPublication = null;
}
