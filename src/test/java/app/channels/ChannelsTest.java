/*
 * Robolectric tests of channel handling under resource qualifiers that select test channel values.
 * start resets ChannelManager's singleton and the viewer's initialized flag, runs initialize on a
 * fresh activity, and pumps the main looper until the completion callback fires. @After clears the
 * singleton so tests do not share channel state. The tests cover storing and restoring the default
 * channel across two starts, the choice of channel parameters by screen size, the single or
 * multiple channel type, and a kiosk channel's analytics and player drawer.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import android.view.View;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import app.publication2.PublicationManager;
import app.publication2.StandIn;
import app.storage.LocalStorage;
import app.util.DeviceInfo;
import app.util.PrefsStore;
import app.viewer2.SdkViewer;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.PublicationsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The channel the resources name (values-mcc999) is the default channel, stored and reloaded by the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class ChannelsTest {

    private static void start() throws InterruptedException {
        // Both resets are needed for a later start in the same test to run initialization again.
        ChannelManager.instance = null;
        SdkViewer viewer = (SdkViewer) PSCViewer.getInstance();
        viewer.initialized = false;
        AtomicBoolean done = new AtomicBoolean();
        viewer.initialize(Robolectric.buildActivity(Activity.class).setup().get(), () -> done.set(true));
        // Up to 50 rounds, each a 100 ms real sleep plus 100 ms of looper time (about 5 s in all),
        // let background work finish and main-thread posts run.
        for (int i = 0; i < 50 && !done.get(); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("the start did not finish", done.get());
    }

    @After
    public void forgetTheChannels() {
        ChannelManager.instance = null;
    }

    @Test
    public void theResourcesChannelIsStoredAndCurrentAfterTheNextStart() throws Exception {
        start();
        PSCChannel channel = PSCViewer.getInstance().getDefaultChannel();
        assertEquals("ch-5001", channel.getId());
        assertTrue(channel.isDefault());
        // The first start stores the channel list under "_c" off the calling thread; polling for
        // up to 3 s lets the second start read it back.
        for (int i = 0; i < 30 && LocalStorage.getInstance().load("_c", ArrayList.class) == null; i++) {
            Thread.sleep(100);
        }

        // The second start must take the stored channel as current, record its id in the "_c_c"
        // pref and still treat it as the default.
        start();
        PSCChannel current = PSCViewer.getInstance().getCurrentChannel();
        assertEquals("ch-5001", current.getId());
        assertEquals("ch-5001", PrefsStore.getPref("_c_c"));
        assertTrue(current.isDefault());
        assertEquals(current, PSCViewer.getInstance().getDefaultChannel());
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void smallScreensTakeTheMobileChannelsIdAndToken() {
        // Reset before each ChannelManager is built so the current qualifiers decide the size; the
        // last reset keeps later tests from inheriting the large layout.
        DeviceInfo.screenLayoutSize = -1;
        HashMap<String, String> small = new ChannelManager().channelParams;
        assertEquals(Arrays.asList("ch-5002", "ch-5002-token", "Sample channel"),
                Arrays.asList(small.get("channel_id"), small.get("channel_token"), small.get("channel_name")));
        // Adding large-screen qualifiers switches the same resources to the channel id that large
        // screens use.
        RuntimeEnvironment.setQualifiers("+sw720dp-w720dp-h960dp-xlarge");
        DeviceInfo.screenLayoutSize = -1;
        assertEquals("ch-5001", new ChannelManager().channelParams.get("channel_id"));
        DeviceInfo.screenLayoutSize = -1;
    }

    /**
     * Pairs alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void aChannelIsMultipleWithMoreThanOneKnownPublicationOrAsAKiosk() {
        // A fresh PublicationManager, so only the publications added here are known.
        PublicationManager.instance = null;
        PublicationManager.getInstance().addModel(new PSCPublicationModel(map("id", "pub-2001", "name", "Welcome Tour")));
        ChannelManager channels = ChannelManager.getInstance();
        channels.registerModel(new PSCChannelModel(map("id", "ch-1", "type", "publications",
                "publicationsIds", new ArrayList<>(Arrays.asList("pub-2001", "pub-2002")))));
        // Only pub-2001 is known, so a channel listing two ids is still Single; once pub-2002 is
        // added, two are known and the type becomes Multiple.
        assertEquals(PSCChannel.PSCChannelType.Single, channels.findChannel("ch-1").getType());
        PublicationManager.getInstance().addModel(new PSCPublicationModel(map("id", "pub-2002", "name", "Author Draft")));
        assertEquals(PSCChannel.PSCChannelType.Multiple, channels.findChannel("ch-1").getType());
        // A kiosk is Multiple even with no publications.
        channels.registerModel(new PSCChannelModel(map("id", "ch-2", "type", "kiosk")));
        assertEquals(PSCChannel.PSCChannelType.Multiple, channels.findChannel("ch-2").getType());
    }

    /** An app of channels (not of users), its current channel a kiosk: its tracker hears the download, the player's drawer opens on its back row. */
    @Test
    public void aKioskChannelTracksTheDownloadAndUnlocksThePlayersDrawer() throws Exception {
        // Runs the app in channel mode rather than with user accounts; the property is cleared in
        // finally for other tests.
        System.setProperty("psc.user.mode", "false");
        // stored by an earlier start of this version
        RuntimeEnvironment.getApplication().getSharedPreferences("psc_prefs", Context.MODE_PRIVATE).edit().putInt("psc_sdk_version", 6).commit();
        // Seeding "_c" as an earlier start would have stored it, under the matching SDK version
        // saved above, makes this start load a kiosk channel that carries an analytics entry.
        LocalStorage.getInstance().save("_c", Collections.singletonList(
                map("id", "ch-5001", "token", "ch-5001-token", "name", "Sample channel", "type", "kiosk",
                        "analytics", map("PSCFirebaseAndroid", Collections.singletonList(map("code", "G-STANDIN"))))));
        StandIn standIn = new StandIn();
        try {
            PublicationsActivity list = StandIn.startSignedIn("reader@example.com", "reader-pass");
            PSCProjectFolderActivity player = StandIn.openPlayer(list, "Welcome Tour", "pub-2001").get();
            // The tracker's log lines must show a Download event labelled with the opened
            // publication's name.
            assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(
                    log -> log.msg.startsWith("event Download ") && log.msg.contains("label=Welcome Tour")));
            DrawerLayout drawer = player.findViewById(R.id.psc_project_folder_drawer_layout);
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
            assertEquals(View.VISIBLE, player.findViewById(R.id.psc_project_folder_menu_toolbar).getVisibility());
        } finally {
            // In finally, so the app is stopped and the mode property cleared even when an
            // assertion fails.
            standIn.stop();
            System.clearProperty("psc.user.mode");
        }
    }
}
