package app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.Manifest;
import app.listeners.DownloadListener;
import app.sync.Prefs;
import app.sync.UserRefreshTask;
import app.util.PrefsStore;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.viewer.activity.user.SignInActivity;
import com.dratazo.viewer.activity.user.SignInTest;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stubs.api.ApiServer;

/** The user's refresh at a start: due after an hour, and a session the server no longer knows signs in again. */
@RunWith(RobolectricTestRunner.class)
public class UserRefreshTest {
    /**
     * The preference key under which the session cookie is stored.
     */
    static final String COOKIE = "_com.dratazo.dratazo.cookie";
    /**
     * The preference key for the last sync time, stored in seconds.
     */
    static final String LAST_SYNC = "pandaKeyPublicationsSynchronizeTimeUser";
    final ApiServer server = new ApiServer();
    PSCUser user;

    @Before
    public void signedIn() throws Exception {
        server.start(0, new File("stubs/api-data"));
        System.setProperty("psc.api.url", "http://127.0.0.1:" + server.getPort());
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        SignInTest.newProcess();
        SignInTest.start(SignInActivity.class);
        user = SignInTest.signIn("author@example.com", "author-pass");
        // Written after sign-in so it replaces the session the sign-in got.
        PrefsStore.putPref(COOKIE, "_dratazo_session=forgotten-by-the-server");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("psc.api.url");
    }

    String refresh(long secondsSinceLastSync) throws Exception {
        // The time is in seconds: with now at 1,000,000 s and 3601 given, 996,399 is stored.
        Prefs.prefs.edit().putLong(LAST_SYNC, System.currentTimeMillis() / 1000 - secondsSinceLastSync).commit();
        // A one-element array lets the anonymous listener hand its result back.
        String[] result = {null};
        new UserRefreshTask(user, new DownloadListener() {
            @Override public void onComplete() { result[0] = "complete"; }
            @Override public void onError(PSCException e) { result[0] = String.valueOf(e.getType()); }
        }).run();
        SignInTest.await("refresh", () -> result[0] != null);
        return result[0];
    }

    @Test
    public void anHourOldSyncRefreshesAndAnUnknownSessionSignsInAgain() throws Exception {
        // 3601 s is one second past the hour, so the refresh must run and sign in again with the
        // stored password.
        assertEquals("complete", refresh(3601));
        assertNotEquals("_dratazo_session=forgotten-by-the-server", PrefsStore.getPref(COOKIE));
        // The password is kept after signing in again.
        assertEquals("author-pass", app.account.UserManager.getInstance().password);
    }

    @Test
    public void aSyncWithinTheHourAsksNothing() throws Exception {
        // Exactly 3600 s is not yet due, so the refresh completes without replacing the cookie.
        assertEquals("complete", refresh(3600));
        assertEquals("_dratazo_session=forgotten-by-the-server", PrefsStore.getPref(COOKIE));
    }

    @Test
    public void aStoredPasswordTheServerRefusesEndsTheRefreshWithItsError() throws Exception {
        app.account.UserManager.getInstance().password = "changed-since";
        // The changed password fails the new sign-in, and the refresh ends with that sign-in's
        // error type.
        assertEquals("InvalidUserOrBadPassword", refresh(7200));
    }
}
