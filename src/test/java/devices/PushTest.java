/*
 * Drives the app's FCM listener service under Robolectric and checks what it leaves behind.
 * receive() gives a fresh service a data message under the key "message" and reads back
 * notification 1 from the shadow notification manager. opens() names the activity that
 * notification's pending intent targets. One test taps the notification while a publication is
 * open and resolves the tap by launch mode, as the system would. Another checks that a new token
 * clears both stored registration prefs.
 */
package devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import app.publication2.StandIn;
import app.util.PrefsStore;

import com.dratazo.sdk.core.misc.gcm.PSCFcmListenerService;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends DeviceTest {

    /**
     * Each call builds and creates its own service, so nothing carries over between calls. The
     * notification is looked up by id 1 only.
     */
    private static Notification receive(String text) {
        PSCFcmListenerService service = Robolectric.buildService(PSCFcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", text).build());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(1);
    }

    /**
     * The shadow keeps the intent the pending intent was made from; its explicit component is the
     * activity a tap starts.
     */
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
    public void whileAPublicationIsShownTheTapReturnsToIt() throws Exception {
        StandIn standIn = new StandIn();
        ActivityController<PSCProjectFolderActivity> player = StandIn.openPlayer(
                StandIn.startSignedIn("reader@example.com", "reader-pass"), "Welcome Tour", "pub-2001");
        try {
            // Sending the content intent does what a tap does; Robolectric records the activity it
            // starts, which is read back on the next line.
            receive("Page 3 updated").contentIntent.send();
            Intent tap = StandIn.nextStarted("the tap");
            // started in the app's task as the system does: a single-top activity on top takes the intent
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(tap.getComponent(), 0);
            // The existing controller takes the intent only when the target is the player's class
            // and is declared single-top. newIntent then returns player itself, so the equality
            // check passes; any other target is built as a new activity and fails it.
            ActivityController<?> shown = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && tap.getComponent().getClassName()
                    .equals(PSCProjectFolderActivity.class.getName()) ? player.newIntent(tap) : Robolectric.buildActivity(
                    Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup();
            // Lets two seconds of main-looper work from the delivered intent run before the state
            // is checked.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(player, shown);
            assertFalse(player.get().isFinishing());
            assertEquals("pub-2001", PSCViewer.getInstance().getCurrentDisplayingPublication().getId());
            assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // In finally, so the player stops even when an assertion fails.
            standIn.stop(player);
        }
    }

    @Test
    public void aNewTokenDropsTheOldRegistration() {
        // Seeds the token and endpoint that a token change must drop.
        PrefsStore.putPref("kPSCGCMDeviceToken", "old-token");
        PrefsStore.putPref("kPSCApplicationEndPoint", "arn:aws:sns:eu-west-1:1:endpoint/old");
        Robolectric.buildService(PSCFcmListenerService.class).create().get().onNewToken("new-token");
        assertNull(PrefsStore.getPref("kPSCGCMDeviceToken"));
        assertNull(PrefsStore.getPref("kPSCApplicationEndPoint"));
    }
}
