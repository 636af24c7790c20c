package devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.util.PrefsStore;

import com.dratazo.sdk.core.misc.gcm.PSCFcmListenerService;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends DeviceTest {

    private static Notification receive(String text) {
        PSCFcmListenerService service = Robolectric.buildService(PSCFcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", text).build());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(1);
    }

    private static String opens(Notification notification) {
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        return tap.getComponent().getClassName();
    }

    @Test
    public void aMessagePostsItsNotificationThatOpensTheApp() {
        Notification notification = receive("New issue out");
        assertEquals("New issue out", String.valueOf(shadowOf(notification).getContentText()));
        assertEquals(LauncherActivity.class.getName(), opens(notification));
    }

    @Test
    public void whileAPublicationIsShownTheTapOpensThePlayer() {
        new Scripts();
        assertEquals(PSCProjectFolderActivity.class.getName(), opens(receive("Page 3 updated")));
    }

    @Test
    public void aNewTokenDropsTheOldRegistration() {
        PrefsStore.putPref("kPSCGCMDeviceToken", "old-token");
        PrefsStore.putPref("kPSCApplicationEndPoint", "arn:aws:sns:eu-west-1:1:endpoint/old");
        Robolectric.buildService(PSCFcmListenerService.class).create().get().onNewToken("new-token");
        assertNull(PrefsStore.getPref("kPSCGCMDeviceToken"));
        assertNull(PrefsStore.getPref("kPSCApplicationEndPoint"));
    }
}
