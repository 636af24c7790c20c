package app.messaging;

import static app.publication2.StandIn.await;

import android.Manifest;
import app.publication2.StandIn;
import app.storage.BeaconScanner;
import com.dratazo.sdk.external.PSCViewer;
import engineio.EngineSocket;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stubs.hub.HubServer;

@RunWith(RobolectricTestRunner.class)
public class HubTest {
    /**
     * Made anew in start, since its constructor clears the singletons an earlier test's app left
     * behind.
     */
    StandIn standIn;
    HubServer hub = new HubServer();
    List<String> received = new ArrayList<>();
    /**
     * Joins the three parts with spaces so a test can match by prefix, as in "u-1001 echo {...}".
     */
    MessageChannel.Listener listener = (channel, event, message) -> received.add(channel + " " + event + " " + message);

    @Before
    public void start() throws Exception {
        standIn = new StandIn();
        // Port 0 lets the system pick a free port; getPort then gives the one chosen.
        hub.start(0);
        System.setProperty("psc.hub.url", "http://127.0.0.1:" + hub.getPort());
        ChannelHub.getChannel().addListener(listener);
    }

    @After
    public void stop() {
        // The channel outlives the test, so without this removal it would keep adding a later
        // test's messages to this instance's list.
        ChannelHub.getChannel().removeListener(listener);
        System.clearProperty("psc.hub.url");
        hub.stop();
        standIn.stop();
    }

    @Test
    public void downloadsAndTheUserReachTheHubAndItsBeaconActionsReachTheScanner() throws Exception {
        // Granted on the application shadow before the flow starts, as beacon detection is part of
        // what this test drives.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN);
        StandIn.tapRow(StandIn.startSignedIn("author@example.com", "author-pass"), "Welcome Tour");
        // containsAll passes whatever the order and whatever other subscriptions exist: the user's
        // id and the publication's id must both be there.
        await("the hub's subscriptions", () -> hub.subscriptions().containsAll(Arrays.asList("u-1001", "pub-2001")));

        beacon("startDetect");
        // The scanner's instance can still be null until the published action arrives, so it is
        // checked before its detector.
        await("detection", () -> BeaconScanner.instance != null && BeaconScanner.instance.detector.listening);
        Beacon beacon = new Beacon.Builder().setId1("0x00112233445566778899").setId2("0xaabbccddeeff")
                .setServiceUuid(0xfeaa).setBeaconTypeCode(0).setTxPower(-59).setRssi(-59).build();
        // The range listener is called by hand, standing in for a Bluetooth scan that Robolectric
        // cannot perform.
        BeaconScanner.instance.detector.resultListener.didRangeBeaconsInRegion(Arrays.asList(beacon),
                new Region("scanFilter", null, null, null));
        // The echo must come on the user's channel and carry the beacon's id2 as a JSON field.
        await("the echo", () -> received.stream()
                .anyMatch(m -> m.startsWith("u-1001 echo ") && m.contains("\"id2\":\"0xaabbccddeeff\"")));
        beacon("stopDetect");
        await("detection stopped", () -> !BeaconScanner.instance.detector.listening);

        // With the null argument, cleaning the cache must still end the publication's subscription
        // on the hub.
        PSCViewer.getInstance().getPublication("pub-2001").cleanCache(null);
        await("unsubscribed", () -> !hub.subscriptions().contains("pub-2001"));
    }

    /** A message of the stand-in to the user's channel, as the platform sends a BeaconScanner action. */
    void beacon(String action) throws IOException {
        // The action is pasted into the JSON unescaped, so it must hold no quote or backslash.
        hub.publish("message", Collections.singleton("u-1001"),
                "{\"key\":\"beacon\",\"data\":{\"action\":\"" + action + "\"}}");
    }

    @Test
    public void anAddressThatIsNoHubClosesTheSocketAndTheNextUseReconnects() throws Exception {
        System.setProperty("psc.hub.url", "http://127.0.0.1:" + standIn.server.getPort());
        ChannelHub.getInstance().add("pub-9");
        // The reference is kept because the next add gives ChannelHub a new socket.
        EngineSocket failed = ChannelHub.getInstance().socket;
        await("closed", () -> failed.readyState == EngineSocket.ReadyState.CLOSED);

        System.setProperty("psc.hub.url", "http://127.0.0.1:" + hub.getPort());
        ChannelHub.getInstance().add("pub-10");
        // pub-9 must arrive too, so an id added while the socket failed is sent again on the new
        // connection.
        await("reconnected", () -> hub.subscriptions().containsAll(Arrays.asList("pub-9", "pub-10")));
    }
}
