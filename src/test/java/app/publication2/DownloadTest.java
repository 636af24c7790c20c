package app.publication2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import app.registry.ItemRegistry;
import app.util.AssetFiles;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCPublication.PSCPublicationDownloadState;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    StandIn standIn;

    @Before
    public void start() throws Exception {
        // Resets the app's singletons and starts the API server for this test alone.
        standIn = new StandIn();
    }

    @After
    public void stop() {
        standIn.stop();
    }

    @Test
    public void tappingARowDownloadsItsFilesIntoTheCache() throws Exception {
        com.dratazo.viewer.activity.publications.PublicationsActivity list = StandIn.startSignedIn("reader@example.com", "reader-pass");
        // Looked up before the tap so the polling below can begin as soon as the download does.
        PSCPublication publication = PSCViewer.getInstance().getPublication("pub-2001");
        StandIn.tapRow(list, "Welcome Tour");
        List<PSCPublicationDownloadState> states = new ArrayList<>();
        // The loop busy-polls without idling the main looper, and records a state only when it
        // differs from the last recorded one, giving a list such as [None, Preparing, Downloading,
        // Finished].
        long end = System.currentTimeMillis() + 15000;
        // Because && binds tighter than ||, an empty list always loops; otherwise the loop ends at
        // Finished or after 15 s.
        while (states.isEmpty() || states.get(states.size() - 1) != PSCPublicationDownloadState.Finished && System.currentTimeMillis() < end) {
            PSCPublicationDownloadState state = publication.getDownloadState();
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
        }
        // indexOf gives -1 for a missing state, so Preparing must be checked for -1 itself; a
        // missing Finished makes the last comparison fail.
        int preparing = states.indexOf(PSCPublicationDownloadState.Preparing);
        assertTrue(states.toString(), preparing >= 0 && preparing < states.indexOf(PSCPublicationDownloadState.Downloading)
                && states.indexOf(PSCPublicationDownloadState.Downloading) < states.indexOf(PSCPublicationDownloadState.Finished));
        assertTrue(AssetFiles.getCacheFile("fold-3001.js").isFile());
        // The archive page.zip is looked up as a directory, with its extracted index.html inside.
        assertTrue(new File(AssetFiles.getCacheFile("fold-3001/extracts/page.zip"), "index.html").isFile());
        // The size is written to the project after the files, so it is waited for rather than read
        // at once.
        StandIn.await("its size", () -> publication.getCurrentProject().get("d_size") != null);
        assertTrue(((Number) publication.getCurrentProject().get("d_size")).longValue() > 0);
    }

    @Test
    public void aPublicationTheUserMayNotGetEndsInTheErrorDialog() throws Exception {
        StandIn.startSignedIn("reader@example.com", "reader-pass");
        // Built from JSON rather than fetched by id, with the publication id and its link;
        // pub-2002 is one this reader may not get.
        PSCPublication forbidden = PSCViewer.getInstance().getPublication(new JSONObject()
                .put("publication_id", "pub-2002").put("link", "https://links.example.org/welcome"));
        // Robolectric only records the start, so the intent is taken from the queue and the
        // activity is built from it by hand.
        PublicationActivity.launch(forbidden, false);
        Intent loading = StandIn.nextStarted("PublicationActivity");
        PublicationActivity activity = Robolectric.buildActivity(PublicationActivity.class, loading).setup().get();
        StandIn.await("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = StandIn.texts(dialog.getWindow().getDecorView());
        // The dialog must hold the server's refusal text inside the download-failed message, and a
        // Retry button.
        assertTrue(texts.toString(), texts.contains("Download failed (You are not allowed to access this publication.)"));
        assertTrue(texts.toString(), texts.contains("Retry"));
        assertFalse(forbidden.isDownloaded());
        assertEquals(PSCPublicationDownloadState.None, forbidden.getDownloadState());

        // Each later error replaces the dialog, though a replaced one hears of its dismissal late.
        activity.showError("second");
        activity.showError("third");
        // Idling the looper here lets the replaced dialogs' late dismissal callbacks run before
        // the next error, and again before counting.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        activity.showError("fourth");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Exactly one dialog still showing may carry Retry after four errors.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && StandIn.texts(d.getWindow().getDecorView()).contains("Retry")).count());
    }

    @Test
    public void aCancelledDownloadGoesBackToNone() throws Exception {
        StandIn.startSignedIn("reader@example.com", "reader-pass");
        PSCPublication publication = PSCViewer.getInstance().getPublication("pub-2001");
        // A one-element array lets the anonymous callback store the error for the test thread.
        final PSCException[] error = {null};
        publication.download(new PSCPublication.PSCPublicationDownloadCallback() {
            @Override public void onError(PSCPublication p, PSCException e) { error[0] = e; }
            @Override public void onComplete(PSCPublication p) { }
        }, false);
        long end = System.currentTimeMillis() + 15000;
        // An item in the registry is taken as the sign that the download has started, so the
        // cancel below hits it mid-way; the wait gives up after 15 s.
        while (ItemRegistry.getInstance().items.isEmpty() && System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
        publication.cancelDownload();
        // The cancel reaches the test through onError, not onComplete.
        StandIn.await("cancelled", () -> error[0] != null);
        assertEquals(PSCException.PSCExceptionType.CanceledByUser, error[0].getType());
        assertEquals(PSCPublicationDownloadState.None, publication.getDownloadState());
        assertFalse(publication.isDownloaded());
    }
}
