/*
 * Runs the viewer against a local ApiServer serving stubs/api-data, whose address is set in
 * psc.api.url before each test and cleared after, and checks that user actions reach the analytics
 * client's disk queue. await advances the main looper while background network work completes, so
 * callbacks get delivered. segmentQueue joins every queued file as text, so the checks are
 * substring matches on the queued JSON.
 */
package devices;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import analytics.AnalyticsManager;
import app.dialog.SignOutDialogHolder;
import app.dialog.SignOutDialogRunnable;

import com.afollestad.materialdialogs.DialogAction;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.user.SignInActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    final ApiServer server = new ApiServer();

    @Before
    public void startServer() throws Exception {
        // a normal permission, granted on install
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Port 0 picks a free port, read back with getPort for the API URL.
        server.start(0, new File("stubs/api-data"));
        System.setProperty("psc.api.url", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("psc.api.url");
    }

    /**
     * Up to 300 rounds of 50 ms looper time and 25 ms real sleep, so about 7.5 seconds of real
     * time before the assertion fails with the label.
     */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    /** What Segment's client holds queued for upload, as text. */
    public static String segmentQueue() {
        File dir = AnalyticsManager.getInstance().client.getApplication().getDir("segment-disk-queue", Context.MODE_PRIVATE);
        StringBuilder all = new StringBuilder();
        // listFiles gives null while the queue directory is missing; that yields an empty string,
        // so awaitQueued keeps polling.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                try {
                    // ISO-8859-1 maps every byte to one char, so decoding never fails whatever the
                    // files hold.
                    all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return all.toString();
    }

    public static void awaitQueued(String part) throws Exception {
        await(part + " queued", () -> segmentQueue().contains(part));
    }

    @Test
    public void aFinishedDownloadIsTrackedWithThePublication() throws Exception {
        // Single-element arrays carry results out of the anonymous callbacks, which can capture
        // only effectively final locals; onError throws so a failed call shows up as an error.
        final PSCUser[] user = {null};
        PSCViewer.getInstance().signIn("reader@example.com", "reader-pass", new PSCUser.PSCUserCallback() {
            @Override public void onComplete(PSCUser u) { user[0] = u; }
            @Override public void onError(PSCException e) { throw new AssertionError(e.getType()); }
        });
        await("sign-in", () -> user[0] != null);
        final boolean[] listed = {false};
        user[0].synchronize(new PSCUser.PSCUserSynchronizeCallback() {
            @Override public void onComplete() { listed[0] = true; }
            @Override public void onError(PSCException e) { throw new AssertionError(e.getType()); }
        }, true);
        await("publications list", () -> listed[0]);
        PSCPublication publication = PSCViewer.getInstance().getPublication("pub-2001");
        final boolean[] done = {false};
        publication.download(new PSCPublication.PSCPublicationDownloadCallback() {
            // Both outcomes end the wait; whether a download was tracked is decided by the queue
            // checks below.
            @Override public void onError(PSCPublication p, PSCException e) { done[0] = true; }
            @Override public void onComplete(PSCPublication p) { done[0] = true; }
        }, false);
        await("download", () -> done[0]);
        // The event name is awaited first, then the queued data must also carry the publication
        // id.
        awaitQueued("\"event\":\"Viewer Publication Downloaded\"");
        assertTrue(segmentQueue().contains("\"id\":\"pub-2001\""));
    }

    @Test
    public void signingInThroughTheFormIdentifiesTheUserAndTracksIt() throws Exception {
        SignInActivity form = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // the launcher's start, which the form follows
        final boolean[] started = {false};
        // The viewer is initialized with the form as context and a completion callback, and the
        // form is used only once it has started.
        PSCViewer.getInstance().initialize(form, () -> started[0] = true);
        await("viewer started", () -> started[0]);
        form.emailField.setText("author@example.com");
        form.passwordField.setText("author-pass");
        form.signInButton.performClick();
        awaitQueued("\"event\":\"User Signed In\"");
        awaitQueued("\"type\":\"identify\"");
        assertTrue(segmentQueue().contains("\"source\":\"Android\""));

        // Shows the sign-out dialog, idles the looper so it is built, then confirms with its
        // positive button, which must queue the sign-out event.
        new SignOutDialogRunnable(form).run();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        SignOutDialogHolder.signOutDialog.get().getActionButton(DialogAction.POSITIVE).performClick();
        awaitQueued("\"event\":\"User Signed Out\"");
    }
}
