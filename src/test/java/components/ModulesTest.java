/*
 * Opens the "Modules" publication in the player through StandIn, signed in, and checks what its
 * script units do, mostly by reading view alpha values. A tracker handler stored under "test" in
 * ChangeTracker records screens and events so they can be checked. The one test runs its steps in
 * order on the same player: listeners, data provider, module download and delete, a download
 * cancelled mid-transfer, media cleanup, drag and drop, the idle timer and the deep-zoom map. Some
 * steps reset an alpha before waiting for it again, so each wait sees a new change rather than an
 * old one.
 */
package components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.publication.PublicationManager;
import app.publication2.StandIn;
import app.registry.ItemRegistry;
import app.util.AssetFiles;
import app.util.FileResources;
import app.widget.AttributeContainer;
import app.widget.DraggableNode;
import app.widget.MarkerMapView;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import geo.GeoBounds;
import geo.GeoPoint;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The stand-in's "Modules" (folders/modules): a data provider, a module, a drag and drop, the listeners and a deep-zoom map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModulesTest {
    StandIn standIn;
    ActivityController<PSCProjectFolderActivity> player;

    /**
     * Tears down the player activity only when it was opened and is still alive, then removes the
     * "test" tracker handler from the shared ChangeTracker so its list stops collecting, then
     * stops StandIn.
     */
    @After
    public void stop() {
        if (player != null && !player.get().isDestroyed()) {
            player.pause().stop().destroy();
        }
        analytics2.ChangeTracker.getInstance().handlers.remove("test");
        standIn.stop();
    }

    /**
     * Builds one event whose down time and event time are both now, with no meta state, and
     * dispatches it straight to the view, so x and y are in that view's own coordinates.
     */
    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * A click made of a down and an up at the same point near the top-left corner, handled by the
     * view's own touch processing.
     */
    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    /**
     * Each step's outcome is read from a unit's alpha, which the checks below compare with exact
     * values the publication's script sets for each event.
     */
    static float alpha(ScriptManager units, String id) {
        return ((View) units.proxyFor(id)).getAlpha();
    }

    @Test
    public void eachUnitDoesWhatItsScriptAsksAndItsEventsReachTheScript() throws Exception {
        standIn = new StandIn();
        // Tracker calls may arrive off the test thread, hence the synchronized list; an event is
        // stored as screen/category/action and a screen view as the screen name alone.
        List<String> tracked = Collections.synchronizedList(new ArrayList<>());
        analytics2.ChangeTracker.getInstance().handlers.put("test", new app.analytics.Tracker() {
            public void clear() {}
            public void resume() {}
            public void sendEvent(String screen, String category, String action, Map attrs) { tracked.add(screen + "/" + category + "/" + action); }
            public void sendScreenView(String screen) { tracked.add(screen); }
            public void setReferrerUrl(String url) {}
        });
        // Signs in through the publications list, then opens publication pub-2008 from the Modules
        // folder in the player activity.
        PublicationsActivity list = StandIn.startSignedIn("maker@example.com", "maker-pass");
        player = StandIn.openPlayer(list, "Modules", "pub-2008");
        ScriptManager units = player.get().session.scriptManager;
        // Units are created while the script loads, and proxyFor returns null before then, so
        // every lookup below waits for b-marker to exist first.
        StandIn.await("units", () -> units.proxyFor("b-marker") != null);

        // listeners: links kept, views and events logged
        assertEquals(Collections.singletonMap("home", "world-1"), ((AttributeContainer) units.proxyFor("synchroListener")).attributes);
        assertTrue(tracked.toString(), tracked.containsAll(Arrays.asList("Modules", "Modules/Display/opened")));

        // the data provider refreshed from the stand-in
        StandIn.await("schema refreshed", () -> alpha(units, "schema") == 0.5f && alpha(units, "notified") == 0.4f);
        // The refreshed data of hours-1 must already be in PublicationManager, checked through the
        // title in its base map.
        assertEquals("Opening hours", ((Map) PublicationManager.getInstance().getDataMap("hours-1", false).get("base")).get("title"));

        // the module downloads, then deletes
        File module = AssetFiles.getCacheFile("module3009");
        // The module's cache file must exist once progress and downloaded both reach 0.5.
        StandIn.await("module downloaded", () -> alpha(units, "progress") == 0.5f && alpha(units, "downloaded") == 0.5f);
        assertTrue(module.exists());
        tap((View) units.proxyFor("b-delete"));
        // Deleting sets downloaded back to 1 and modules to 0.5, and removes the cache file.
        StandIn.await("module deleted", () -> alpha(units, "downloaded") == 1f && alpha(units, "modules") == 0.5f && !module.exists());

        // a download cancelled while its first file is on its way: no OBJECT_DOWNLOADED, the modules told
        ((View) units.proxyFor("modules")).setAlpha(1f);
        // A loopback socket on a free port with a backlog of 1 receives the download's request and
        // holds back the answer, so the cancel lands while the first file is in flight.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String api = System.getProperty("psc.api.url");
            // Download requests go to the API URL held in this system property; it is restored
            // once the held connection is closed.
            System.setProperty("psc.api.url", "http://127.0.0.1:" + slow.getLocalPort());
            // The accept gives up after 20 seconds, so a download that never connects fails the
            // test instead of hanging it.
            slow.setSoTimeout(20000);
            tap((View) units.proxyFor("b-download"));
            // The registry key names the first file of the module; its item appears once the
            // download has started.
            StandIn.await("download started", () -> ItemRegistry.getInstance().find("module3009,module3009b_0") != null);
            try (Socket held = slow.accept(); BufferedReader request = new BufferedReader(new InputStreamReader(held.getInputStream()))) {
                // Reads request lines up to the blank line that ends the headers, so the cancel
                // follows a complete request.
                while (!request.readLine().isEmpty()) {
                }
                tap((View) units.proxyFor("b-cancel"));
                StandIn.await("cancelled", () -> ItemRegistry.getInstance().find("module3009,module3009b_0").cancelled);
                // A one-byte reply with Connection: close lets the cancelled transfer finish its
                // read and end.
                held.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1\r\nConnection: close\r\n\r\nx".getBytes());
            }
            System.setProperty("psc.api.url", api);
        }
        StandIn.await("modules told", () -> alpha(units, "modules") == 0.5f);
        // downloaded stays at 1, so no OBJECT_DOWNLOADED reached the script, and the partial file
        // is gone.
        assertEquals(1f, alpha(units, "downloaded"), 0);
        assertFalse(AssetFiles.getCacheFile("module3009b").exists());

        // two photos saved earlier: the one no data provider's schema uses is deleted
        File files = new File(FileResources.getFilesDirPath());
        // The folder's local resources list two images; the clean step below must delete photo-old
        // and keep photo-kept.
        Files.write(new File(files, ".__psc_fold-3009-localResources").toPath(), ("{\"photo-kept\":{\"url\":\"/photo-kept.jpg\",\"type\":\"image\"},"
                + "\"photo-old\":{\"url\":\"/photo-old.jpg\",\"type\":\"image\"}}").getBytes());
        Files.write(new File(files, "photo-kept.jpg").toPath(), new byte[] {1});
        Files.write(new File(files, "photo-old.jpg").toPath(), new byte[] {1});
        tap((View) units.proxyFor("b-clean"));
        StandIn.await("unreferenced media deleted", () -> !new File(files, "photo-old.jpg").exists());
        assertTrue(new File(files, "photo-kept.jpg").exists());

        // a drag onto the target
        DraggableNode d = (DraggableNode) units.proxyFor("d");
        // Down at (40, 40) and a move to (250, 50); the wait confirms the node has moved right.
        touch(d, MotionEvent.ACTION_DOWN, 40, 40);
        touch(d, MotionEvent.ACTION_MOVE, 250, 50);
        StandIn.await("moved", () -> d.getX() > 200);
        // A second move at the same point, once the node has moved, is what brings drag-enter to t
        // (alpha 0.8); the up then drops (0.6).
        touch(d, MotionEvent.ACTION_MOVE, 250, 50);
        StandIn.await("drag enter", () -> alpha(units, "t") == 0.8f);
        touch(d, MotionEvent.ACTION_UP, 250, 50);
        StandIn.await("drop", () -> alpha(units, "t") == 0.6f);

        // idle extras: a user interaction restarts the timer, whose marker reaches the script again
        StandIn.await("timer marker", () -> alpha(units, "timer") == 0.7f);
        ((View) units.proxyFor("timer")).setAlpha(1f);
        // Alpha was reset to 1 first, so reaching 0.7 again proves the restarted timer fired its
        // marker anew.
        player.get().onUserInteraction();
        StandIn.await("timer restarted", () -> alpha(units, "timer") == 0.7f);

        // the deep-zoom map: its tiles, its zoom limits, a marker selected, a new limit
        MarkerMapView map = (MarkerMapView) units.proxyFor("map");
        // Tiles count as drawn when the quarter point (1/4, 1/4) is red and (3/4, 3/4) is yellow.
        StandIn.await("tiles", () -> map.tileView != null && quarter(draw(map), 1, 1) == Color.RED && quarter(draw(map), 3, 3) == Color.YELLOW);
        assertEquals(1f, map.tileView.getMinZoomLevel(), 0.01);
        // the area shown, which the map's syncing reads, lies around the centre
        GeoBounds shown = map.tileView.getBoundingBox();
        GeoPoint centre = map.tileView.getCenter();
        // The centre's longitude is the midpoint of west and east, within half a degree.
        assertEquals(centre.longitude, (shown.west + shown.east) / 2, 0.5);
        assertTrue(shown.south < centre.latitude && centre.latitude < shown.north);
        // Asking for zoom 12 is clamped to 3.99; after the marker is selected the same request
        // gives 2.99, the new limit.
        map.tileView.setZoomLevel(12);
        assertEquals(3.99f, map.tileView.getZoomLevel(), 0.01);
        tap((View) units.proxyFor("b-marker"));
        StandIn.await("marker selected", () -> map.getAlpha() == 0.9f);
        map.tileView.setZoomLevel(12);
        assertEquals(2.99f, map.tileView.getZoomLevel(), 0.01);
    }

    /**
     * Samples at x/4 and y/4 of the size; on a 400 by 400 picture, (3, 3) reads pixel (300, 300).
     */
    static int quarter(Bitmap picture, int x, int y) {
        return picture.getPixel(picture.getWidth() * x / 4, picture.getHeight() * y / 4);
    }

    static Bitmap draw(View view) {
        // Width and height are at least 1, since createBitmap rejects a zero size when the view
        // has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
