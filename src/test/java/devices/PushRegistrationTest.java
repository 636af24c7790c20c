package devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import app.publication2.StandIn;
import app.storage.LocalStorage;
import app.util.PrefsStore;

import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Registration from the start, once the player opens: the stored default channel's push values reach the SNS stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999", shadows = {PushRegistrationTest.PlayServices.class, PushRegistrationTest.Fcm.class})
public class PushRegistrationTest extends DeviceTest {

    /** Google Play services, which FCM needs, are not on this device: present them. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    /** FCM, out of reach here (no Play services' instance id service on this device), hands out a token. */
    @Implements(FirebaseInstanceId.class)
    public static class Fcm {
        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            return Tasks.forResult(new InstanceIdResult() {
                @Override public String getId() { return "iid-1"; }
                @Override public String getToken() { return "fcm-token-1"; }
            });
        }
    }

    private static ArrayList<HashMap<String, Object>> entries(String... keysAndValues) {
        HashMap<String, Object> entry = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            entry.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new ArrayList<>(Collections.singletonList(entry));
    }

    @Test
    public void theStoredChannelRegistersItsEndpointAndTopic() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // an earlier start of this version, which synced the channel below
        RuntimeEnvironment.getApplication().getSharedPreferences("psc_prefs", Context.MODE_PRIVATE).edit()
                .putInt("psc_sdk_version", 6).commit();
        HashMap<String, Object> push = new HashMap<>();
        push.put("GCM", entries("token", "arn:aws:sns:eu-west-1:100:app/GCM/viewer", "senderId", "4242",
                "appId", "1:4242:android:00ff", "apiKey", "AIzaStandInKeyForTheTestChannel00000000", "projectId", "viewer-push"));
        push.put("topic", entries("token", "arn:aws:sns:eu-west-1:100:ch-5001"));
        HashMap<String, Object> channel = new HashMap<>();
        channel.put("id", "ch-5001");
        channel.put("token", "ch-5001-token");
        channel.put("name", "Sample channel");
        channel.put("pushNotifications", push);
        LocalStorage.getInstance().save("_c", Collections.singletonList(channel));

        StandIn standIn = new StandIn();
        try {
            PublicationsActivity list = StandIn.startSignedIn("reader@example.com", "reader-pass");
            StandIn.openPlayer(list, "Welcome Tour", "pub-2001");
        } finally {
            standIn.stop();
        }
        String subscription = null;
        for (int i = 0; i < 40 && subscription == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            subscription = PrefsStore.getPref("kPSCAWSTopicArn-ch-5001");
        }
        assertNotNull("no subscription stored", subscription);
        String endpoint = PrefsStore.getPref("kPSCApplicationEndPoint");
        assertNotNull(endpoint);
        assertEquals("arn:aws:sns:eu-west-1:100:endpoint/GCM/viewer/", endpoint.substring(0, endpoint.lastIndexOf('/') + 1));
        assertEquals("arn:aws:sns:eu-west-1:100:ch-5001:", subscription.substring(0, subscription.lastIndexOf(':') + 1));
        assertEquals("fcm-token-1", PrefsStore.getPref("kPSCGCMDeviceToken"));
    }
}
