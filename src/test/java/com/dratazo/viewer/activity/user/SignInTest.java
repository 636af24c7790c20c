/*
 * Drives the launcher, the sign-in form, the drawer's sign-out and the back button under
 * Robolectric against a local ApiServer, checking which activity each step starts. Before each
 * test, freshStart starts the server with the data in stubs/api-data, puts its address in the
 * psc.api.url system property, grants network permissions and clears the SDK's singletons. After
 * each test, stopServer reverses the server and the property. The public static helpers pump the
 * main looper: await waits for a condition, and awaitStarted and start read the activity that was
 * started. newProcess clears in-memory singletons, so a later start can rely only on what
 * LocalStorage kept.
 */
package com.dratazo.viewer.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import app.account.UserManager;
import app.storage.LocalStorage;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.activity.publications.menu.NavigationMenuFragment;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import stubs.api.ApiServer;

/** Sign in, sign out and the start's routing, from the launcher as the app runs them, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server.
     */
    final ApiServer server = new ApiServer();

    @Before
    public void freshStart() throws Exception {
        // Port 0 is passed, and the URL below is built from getPort, so the SDK is given whichever
        // port the server actually bound.
        server.start(0, new File("stubs/api-data"));
        // System properties are global to the JVM, so stopServer clears this one again after each
        // test.
        System.setProperty("psc.api.url", "http://127.0.0.1:" + server.getPort());
        // Granted on the shadow application, so permission checks for network use pass in every
        // test.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Static singletons can survive from an earlier test in the same JVM, so each test begins
        // by clearing them.
        newProcess();
    }

    @After
    public void stopServer() {
        // The property is cleared as well as the server stopped; otherwise a later test would
        // still see this server's address.
        server.stop();
        System.clearProperty("psc.api.url");
    }

    /** What a new process starts without: the SDK's in-memory singletons (the stored files stay). */
    public static void newProcess() throws Exception {
        ((app.viewer2.SdkViewer) PSCViewer.getInstance()).initialized = false;
        // These static fields are assigned directly. UserManager's is reached by reflection below
        // because its field is not accessible from here.
        app.publication2.PublicationManager.instance = null;
        app.publication.PublicationManager.instance = null;
        app.channels.ChannelManager.instance = null;
        // setAccessible opens the non-public field, and set(null, null) clears it; the first null
        // is the receiver, as the field is static.
        Field user = UserManager.class.getDeclaredField("instance");
        user.setAccessible(true);
        user.set(null, null);
    }

    /**
     * Polls done up to 300 times. Between polls it advances the main looper by 50 ms and runs what
     * falls due, then sleeps 20 ms of real time so work on other threads can progress. The limit
     * is therefore 15 s of looper time and at least 6 s of wall time, after which the assertion
     * fails with what in its message.
     */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        boolean finished = false;
        // The assignment inside the condition keeps the last result, so finished tells whether
        // done held or the 300 tries ran out. done is checked before the first idle, so a
        // condition that already holds costs no waiting.
        for (int i = 0; i < 300 && !(finished = done.getAsBoolean()); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out: " + what, finished);
    }

    public static Intent awaitStarted(Class<?> activity) throws InterruptedException {
        // A one-element array lets the lambda store the intent, since captured locals must be
        // effectively final.
        Intent[] next = {null};
        // getNextStartedActivity removes the intent it returns. An earlier start that has not been
        // read yet would come out first and fail the class check below.
        await("start of " + activity.getSimpleName(), () -> (next[0] =
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(activity.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The launcher icon's start; returns the intent of the screen it routes to. */
    public static Intent start(Class<?> expected) throws Exception {
        // Builds the launch intent for the app's own package, the one the home screen's icon
        // sends.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs the launcher through create, start and resume. Its routing then shows up as a
        // started activity, which awaitStarted checks against expected.
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        return awaitStarted(expected);
    }

    static SignInActivity form() throws Exception {
        // Builds the form from the exact intent the launcher sent. This only succeeds when the
        // launcher routes to the form, that is, with no user signed in.
        return Robolectric.buildActivity(SignInActivity.class, start(SignInActivity.class)).setup().get();
    }

    /**
     * Filling the fields and clicking the real button runs the activity's own validation and
     * request path.
     */
    static void submit(SignInActivity form, String email, String password) {
        form.emailField.setText(email);
        form.passwordField.setText(password);
        form.signInButton.performClick();
    }

    /**
     * Signs in through the SDK rather than the form. onError fails the test with the error's type,
     * and the user passed to onComplete is waited for with await.
     */
    public static PSCUser signIn(String email, String password) throws Exception {
        PSCUser[] user = {null};
        PSCViewer.getInstance().signIn(email, password, new PSCUser.PSCUserCallback() {
            @Override public void onComplete(PSCUser signedIn) { user[0] = signedIn; }
            @Override public void onError(PSCException e) { throw new AssertionError(e.getType()); }
        });
        await("sign-in", () -> user[0] != null);
        return user[0];
    }

    @Test
    public void signInWithAStandInUserOpensTheList() throws Exception {
        // The assertions below expect the server's data to give this account two publications.
        submit(form(), "author@example.com", "author-pass");
        awaitStarted(PublicationsActivity.class);
        assertEquals("author@example.com", PSCViewer.getInstance().getCurrentUser().getEmail());
        assertEquals(2, PSCViewer.getInstance().getCurrentUser().getPublications().size());
    }

    @Test
    public void aWrongPasswordShowsItsMessage() throws Exception {
        SignInActivity form = form();
        submit(form, "author@example.com", "not-the-pass");
        // The error only appears after the server answers, so it is awaited. The enabled button
        // shows the form accepts another try.
        await("error", () -> form.passwordField.getError() != null);
        assertEquals(form.getString(R.string.error_message_invalid_user_password),
                form.passwordField.getError().toString());
        assertTrue(form.signInButton.isEnabled());
    }

    @Test
    public void anEmptyFieldShowsItsMessageWithoutARequest() throws Exception {
        SignInActivity form = form();
        // There is no await here: the empty email is rejected before any request, so the error is
        // already set when submit returns.
        submit(form, "", "author-pass");
        assertEquals(form.getString(R.string.sign_error_field_required), form.emailField.getError().toString());
        assertTrue(form.signInButton.isEnabled());
    }

    @Test
    public void noNetworkShowsNoConnection() throws Exception {
        SignInActivity form = form();
        ConnectivityManager connectivity = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the shadow ConnectivityManager reports no connection. The
        // message is expected on the password field, the same field a wrong password uses.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        submit(form, "author@example.com", "author-pass");
        await("error", () -> form.passwordField.getError() != null);
        assertEquals(form.getString(R.string.error_message_no_connection), form.passwordField.getError().toString());
    }

    @Test
    public void signOutFromTheDrawerReturnsToTheFormAndANewStartShowsIt() throws Exception {
        // No user is stored yet, so the launcher must route to the form before the SDK sign-in.
        start(SignInActivity.class);
        signIn("author@example.com", "author-pass");
        // The list is built directly, without a started intent. Its drawer fragment exists after
        // setup, so findFragmentById can return it.
        PublicationsActivity list = Robolectric.buildActivity(PublicationsActivity.class).setup().get();
        NavigationView drawer = ((NavigationMenuFragment) list.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation_menu)).navigationView;
        // The sign-out item opens a confirmation dialog. Idling the main looper lets the dialog
        // show before ShadowDialog reads it.
        drawer.getMenu().performIdentifierAction(R.id.nav_sign_out, 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        awaitStarted(SignInActivity.class);
        assertNull(PSCViewer.getInstance().getCurrentUser());
        // Signing out also empties publication2's PublicationManager, not just the current user.
        assertTrue(app.publication2.PublicationManager.getInstance().getAllPublications().isEmpty());
        // The stored "_u" entry is gone only some time after the form starts, so its removal is
        // awaited before the restart.
        await("stored user removed", () -> LocalStorage.getInstance().load("_u", HashMap.class) == null);
        // After a simulated restart the launcher must still route to the form, so nothing left in
        // storage signs the user back in.
        newProcess();
        start(SignInActivity.class);
    }

    @Test
    public void aStartWithAStoredUserOpensTheList() throws Exception {
        start(SignInActivity.class);
        signIn("reader@example.com", "reader-pass");
        // The test waits for a String under "_pw" before restarting, so the new start finds stored
        // state.
        await("stored user", () -> LocalStorage.getInstance().load("_pw", String.class) != null);
        newProcess();
        // After newProcess only LocalStorage survives, so both the routing to the list and the
        // user's email must come from it.
        start(PublicationsActivity.class);
        assertEquals("reader@example.com", PSCViewer.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void backOnTheFormWithoutPublicationsLeavesTheApp() throws Exception {
        SignInActivity form = form();
        // With no publications, back finishes the form itself instead of starting another screen.
        form.onBackPressed();
        assertTrue(form.isFinishing());
    }

    @Test
    public void backOnTheFormWithPublicationsReturnsToTheList() throws Exception {
        start(SignInActivity.class);
        // synchronize is called, and the test waits until the user lists two publications, so the
        // back press below sees them.
        signIn("author@example.com", "author-pass").synchronize(null, true);
        await("publications", () -> PSCViewer.getInstance().getCurrentUser().getPublications().size() == 2);
        // Built with no intent. Back must now start the list instead of leaving the app.
        SignInActivity form = Robolectric.buildActivity(SignInActivity.class).setup().get();
        form.onBackPressed();
        assertNotNull(awaitStarted(PublicationsActivity.class));
    }
}
