/*
 * Runs the publication player end to end under Robolectric with native graphics, so views really
 * draw into bitmaps. Most tests go through openFromTheList: sign in with StandIn, tap a row until
 * the download finishes, tap it again, let PublicationActivity start PSCProjectFolderActivity,
 * then build the player from that intent. The tests then check what the publication's script draws
 * and how it answers a tap, the local file server and content provider, the screens drawer, back
 * navigation and teardown, and the banner that reloads a newer version. The last player built is
 * kept in a field so that the After method can hand it to StandIn.stop.
 */
package com.dratazo.sdk.core.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import app.files.FileRequestHandler;
import app.publication2.StandIn;
import app.util.AssetFiles;
import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import devices.AnalyticsTest;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {
    StandIn standIn;

    @Before
    public void start() throws Exception {
        standIn = new StandIn();
    }

    /** The player built last: destroyed after the test, so that its delegates hear nothing of the next. */
    ActivityController<PSCProjectFolderActivity> player;

    @After
    public void stop() {
        // Runs after every test, including failed ones; player is only assigned inside the tests,
        // so it may still be null when a test fails before building one.
        standIn.stop(player);
    }

    /**
     * Renders the whole view tree into an ARGB_8888 bitmap; each side is clamped to at least 1
     * because createBitmap rejects a zero width or height, which a view that is not laid out yet
     * reports.
     */
    static Bitmap draw(View root) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Quality 100 has no effect for lossless PNG; the path is relative to the working directory,
     * and the stream is closed even if compress throws.
     */
    static void savePng(View root, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** From the list: a tap downloads the publication, a second tap opens it through PublicationActivity. */
    ActivityController<PSCProjectFolderActivity> openFromTheList() throws Exception {
        // The reader's list includes Welcome Tour, which is publication pub-2001.
        PublicationsActivity list = StandIn.startSignedIn("reader@example.com", "reader-pass");
        StandIn.tapRow(list, "Welcome Tour");
        PSCPublication publication = PSCViewer.getInstance().getPublication("pub-2001");
        // The first tap only starts the download, so the second tap, which opens the publication,
        // must wait until it is downloaded.
        StandIn.await("download", publication::isDownloaded);
        StandIn.tapRow(list, "Welcome Tour");
        // The loading screen is built from the intent the second tap queued; nextStarted takes
        // that intent off the queue, and its label names what is awaited.
        ActivityController<PublicationActivity> loading = Robolectric.buildActivity(PublicationActivity.class, StandIn.nextStarted("PublicationActivity")).setup();
        // The loading screen starts the player; its intent is taken before the loading screen is
        // allowed to finish.
        Intent player = StandIn.nextStarted("the player");
        StandIn.await("loading screen done", loading.get()::isFinishing);
        // The finished loading screen goes through the rest of its lifecycle, so it does not stay
        // alive next to the player.
        loading.pause().stop().destroy();
        assertEquals(PSCProjectFolderActivity.class.getName(), player.getComponent().getClassName());
        // The player is told which folder of pub-2001 to show through the psc_p_id extra.
        assertEquals("fold-3001", player.getStringExtra("psc_p_id"));
        // Stored in the field before any later assertion, so stop still tears it down if the test
        // fails afterwards.
        this.player = Robolectric.buildActivity(PSCProjectFolderActivity.class, player).setup();
        // setup has run create, start and resume, so by now the session has to exist.
        assertNotNull(this.player.get().session);
        return this.player;
    }

    @Test
    public void thePublicationsScriptShowsItsUnitsAndAnswersATap() throws Exception {
        PSCProjectFolderActivity activity = openFromTheList().get();
        // The script's units appear asynchronously; the proxy for banner is null until the script
        // has created it.
        StandIn.await("units", () -> activity.session.scriptManager.proxyFor("banner") != null);
        View banner = (View) activity.session.scriptManager.proxyFor("banner");
        StandIn.await("banner shown", () -> banner.isShown() && banner.getWidth() > 0);
        View root = activity.getWindow().getDecorView();
        // The pixel at (180, 120) of the window's decor view must be the script's red before the
        // tap.
        assertEquals(280, banner.getWidth());
        assertEquals(Color.rgb(220, 40, 40), draw(root).getPixel(180, 120));

        View button = (View) activity.session.scriptManager.proxyFor("button");
        // Down and up share the down time t, with the up 50 ms later; (20, 20) is in the button's
        // own coordinates because the events go straight to that view.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        // The whole window is redrawn on every poll until that same pixel turns green.
        StandIn.await("the script's answer to the tap", () -> draw(root).getPixel(180, 120) == Color.rgb(40, 180, 80));
        // FileOutputStream fails if the target directory does not exist, so this assumes the
        // build's target directory.
        savePng(root, "target/player.png");
        // The analytics queue must hold the Viewer Launched event with this publication's name and
        // id; the text is a fragment of the queued JSON and is matched as written.
        AnalyticsTest.awaitQueued("\"event\":\"Viewer Launched\",\"properties\":{\"name\":\"Welcome Tour\",\"id\":\"pub-2001\"");
    }

    @Test
    public void thePlayerServesItsFilesListsItsScreensAndBackReturnsToTheList() throws Exception {
        ActivityController<PSCProjectFolderActivity> controller = openFromTheList();
        PSCProjectFolderActivity activity = controller.get();
        // The local file server is reached by its static port followed by the cache path of the
        // extracted page archive and index.html.
        URL page = new URL("http://127.0.0.1:" + FileRequestHandler.port
                + AssetFiles.getCacheFile("fold-3001/extracts/page.zip").getPath() + "/index.html");
        try (InputStream in = page.openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Welcome aboard"));
        }

        // The same page is read again through the app's content provider, whose authority is the
        // package name.
        try (InputStream in = activity.getContentResolver().openInputStream(android.net.Uri.parse(
                "content://" + activity.getPackageName() + "/10/fold-3001/extracts/page-extract/index.html"))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Welcome aboard"));
        }

        DrawerLayout drawer = activity.findViewById(R.id.psc_project_folder_drawer_layout);
        // The drawer is opened first, because the first back press below is expected to close it.
        drawer.openDrawer(GravityCompat.START);
        ListView screens = activity.findViewById(R.id.psc_project_folder_menu_list);
        // The drawer lists exactly two screens once it is filled.
        StandIn.await("screens list", () -> screens.getCount() == 2);
        assertEquals("[Welcome Tour]", StandIn.texts(activity.findViewById(R.id.psc_project_folder_menu_title)).toString());

        // The first back press only closes the drawer; the player stays open.
        activity.onBackPressed();
        assertTrue(!drawer.isDrawerOpen(GravityCompat.START));
        // Captured now, so that its scheduler can still be checked after the player has been
        // destroyed.
        PSCV8Manager manager = (PSCV8Manager) activity.session.scriptManager;
        // The second back press leaves the player and starts the list again.
        activity.onBackPressed();
        assertEquals(PublicationsActivity.class.getName(), StandIn.nextStarted("the list").getComponent().getClassName());
        StandIn.await("player closed", activity::isFinishing);
        controller.pause().stop().destroy();
        // Disposing the script runtime clears the manager's scheduler.
        StandIn.await("script runtime disposed", () -> manager.scheduler == null);
        StandIn.await("publication closed", () -> PSCViewer.getInstance().getCurrentDisplayingPublication() == null);
        // Once the player is closed, the file server must refuse connections; a successful open
        // fails the test, and any other IOException propagates and fails it too.
        try (InputStream in = page.openStream()) {
            throw new AssertionError("the file server still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void aNewerVersionOnTheServerReachesThePlayer() throws Exception {
        PublicationsActivity list = StandIn.startSignedIn("reader@example.com", "reader-pass");
        StandIn.tapRow(list, "Welcome Tour");
        PSCPublication publication = PSCViewer.getInstance().getPublication("pub-2001");
        // The publication is downloaded here but not opened, so the republish below comes after
        // the download.
        StandIn.await("download", publication::isDownloaded);
        // The server now offers fold-3001 with a later update time than the one that was
        // downloaded.
        standIn.republish("fold-3001", "2024-06-01T10:00:00.000Z");
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals.
        final boolean[] synced = {false};
        PSCViewer.getInstance().getCurrentUser().synchronize(new com.dratazo.sdk.external.PSCUser.PSCUserSynchronizeCallback() {
            @Override public void onComplete() { synced[0] = true; }
        }, true);
        StandIn.await("list refreshed", () -> synced[0]);
        // After the forced sync, the publication marks the newer version as waiting to download.
        assertTrue(publication.isUpdateWaitingToDownload());

        StandIn.tapRow(list, "Welcome Tour");
        ActivityController<PublicationActivity> loading = Robolectric.buildActivity(PublicationActivity.class, StandIn.nextStarted("PublicationActivity")).setup();
        Intent player = StandIn.nextStarted("the player");
        // The player still opens the version already on the device: psc_p_time holds the epoch
        // seconds of the downloaded update time, not of the republished one.
        assertEquals(java.time.Instant.parse("2024-05-01T10:00:00.000Z").getEpochSecond(), player.getLongExtra("psc_p_time", 0));
        StandIn.await("loading screen done", loading.get()::isFinishing);
        loading.pause().stop().destroy();
        ActivityController<PSCProjectFolderActivity> controller = this.player = Robolectric.buildActivity(PSCProjectFolderActivity.class, player).setup();
        PSCProjectFolderActivity activity = controller.get();
        View content = activity.findViewById(R.id.psc_project_folder_content);
        String updated = activity.getString(R.string.updated_notification_message);
        // The player shows a banner carrying the updated-notification text; the wait polls the
        // content view's texts until it appears.
        StandIn.await("updated banner", () -> StandIn.texts(content).contains(updated));
        View banner = StandIn.withText(content, updated);
        // The text view itself has no click listener, so the loop climbs through parents until it
        // reaches the clickable banner.
        while (!banner.hasOnClickListeners()) {
            banner = (View) banner.getParent();
        }
        banner.performClick();
        Intent reloading = StandIn.nextStarted("loading screen");
        assertEquals(PublicationActivity.class.getName(), reloading.getComponent().getClassName());
        // The old player is paused before the new loading screen starts, in the order a device
        // would use.
        controller.pause();
        Robolectric.buildActivity(PublicationActivity.class, reloading).setup();
        StandIn.await("old player closed", activity::isFinishing);
        // Only once the old player has finished is it stopped and destroyed.
        controller.stop().destroy();
        Intent reopened = StandIn.nextStarted("the player, reopened");
        assertEquals(PSCProjectFolderActivity.class.getName(), reopened.getComponent().getClassName());
        // The reopened player carries the epoch seconds of the republished version.
        assertEquals(java.time.Instant.parse("2024-06-01T10:00:00.000Z").getEpochSecond(), reopened.getLongExtra("psc_p_time", 0));
    }
}
