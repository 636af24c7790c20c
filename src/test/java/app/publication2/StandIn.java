package app.publication2;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.publications.PublicationViewHolder;
import app.registry.ItemRegistry;
import app.viewer2.SdkViewer;
import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.activity.user.SignInActivity;
import com.dratazo.viewer.application.Application;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import stubs.api.ApiServer;

/** The API stand-in on a free port with the app pointed at it, and the steps the tests share. */
public class StandIn {
    /**
     * Started by the constructor and by republish, stopped by stop.
     */
    public final ApiServer server = new ApiServer();

    /** Also forgets what an earlier test's app left in the singletons, as a new process would. */
    public StandIn() throws Exception {
        // Nulls the manager instances, the registry, and the viewer's initialized flag and loader,
        // so the app starts this test from nothing.
        PublicationManager.instance = null;
        app.publication.PublicationManager.instance = null;
        ItemRegistry.instance = null;
        ((SdkViewer) PSCViewer.getInstance()).initialized = false;
        ((SdkViewer) PSCViewer.getInstance()).loader = null;
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        // Port 0 picks a free port; the data folder is a path relative to the working directory.
        server.start(0, new File("stubs/api-data"));
        // The server's address goes to the app through this property, and stop clears it.
        System.setProperty("psc.api.url", "http://127.0.0.1:" + server.getPort());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    /** Restarts the stand-in on its port with the folder's files published anew at updatedAt. */
    public void republish(String folderId, String updatedAt) throws Exception {
        // A fresh copy is edited so the shared stubs/api-data folder stays untouched.
        Path data = Files.createTempDirectory("api-data");
        Path from = Paths.get("stubs/api-data");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists each directory before its contents, so a directory is created empty
            // before its files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path publications = data.resolve("publications.json");
        // For folder "pub-2001" the pattern takes "id": "pub-2001" and everything up to
        // "updated_at": " without crossing a closing brace, so only that object's value changes.
        // Any other spacing around the colons does not match, and the file is then left as it was.
        Files.writeString(publications, Files.readString(publications).replaceAll(
                "(\"id\": \"" + folderId + "\"[^}]*\"updated_at\": \")[^\"]*", "$1" + updatedAt));
        // The same port is reused so the address already set in the property stays right.
        int port = server.getPort();
        server.stop();
        server.start(port, data.toFile());
    }

    /** Stops the stand-in, after destroying the player the test left open. */
    public void stop(ActivityController<?> player) {
        // Tears down a player the test left running, skipping one already destroyed; a null player
        // only stops the server.
        if (player != null && !player.get().isDestroyed()) {
            player.pause().stop().destroy();
        }
        stop();
    }

    public void stop() {
        server.stop();
        System.clearProperty("psc.api.url");
    }

    /** At least 300 steps of 50 ms on the main looper, and at least 20 s, for slower machines. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The loop goes on until both 300 steps and 20 s have passed, or the condition holds. Each
        // step moves the looper clock 50 ms and sleeps 20 ms, so 300 steps are 15 s of looper time
        // and at least 6 s of real time.
        for (int i = 0; (i < 300 || System.currentTimeMillis() < end) && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Checked once more, so the condition that ended the loop is also the one asserted.
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    /** The next activity the app starts (from itself or from one of its activities), waiting for it. */
    public static Intent nextStarted(String what) throws InterruptedException {
        final Intent[] next = {null};
        // The found intent is kept and the lookup is skipped after, since getNextStartedActivity
        // removes the intent from its queue.
        await(what, () -> next[0] != null || (next[0] = nextStarted()) != null);
        return next[0];
    }

    static Intent nextStarted() {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Iterates a copy, so a change to the activity list during the loop does not throw. Once
        // one intent is found, the later queues are not polled and keep theirs.
        for (Activity activity : new ArrayList<>(Application.shared.activities)) {
            next = next != null ? next : Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** From the launcher through the sign-in form to the publications list, as the app goes. */
    public static PublicationsActivity startSignedIn(String email, String password) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Setting up the launcher starts the sign-in form, which nextStarted then picks up.
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, nextStarted("sign-in form")).setup().get();
        ((EditText) signIn.findViewById(R.id.login_email_edit_text)).setText(email);
        ((EditText) signIn.findViewById(R.id.login_password_edit_text)).setText(password);
        signIn.findViewById(R.id.login_valid_button).performClick();
        // The click must lead to the list being started.
        Intent list = nextStarted("publications list");
        return Robolectric.buildActivity(PublicationsActivity.class, list).setup().get();
    }

    /** Taps the row to download the publication, taps it again and starts the player from the loading screen. */
    public static ActivityController<PSCProjectFolderActivity> openPlayer(PublicationsActivity list, String name, String publicationId) throws Exception {
        // The first tap starts the download; the second opens the publication.
        tapRow(list, name);
        await("download", PSCViewer.getInstance().getPublication(publicationId)::isDownloaded);
        // the row takes no tap while its tap's 300 ms animation runs
        await("row idle", () -> {
            View card = row(list.getWindow().getDecorView(), name);
            RecyclerView rows = card == null ? null : (RecyclerView) card.getParent();
            return rows != null && rows.isEnabled() && ((PublicationViewHolder) rows.getChildViewHolder(card)).clickAnimation == null;
        });
        tapRow(list, name);
        // The loading screen starts the player and finishes itself; both are waited for before the
        // loading screen is torn down.
        ActivityController<PublicationActivity> loading = Robolectric.buildActivity(PublicationActivity.class, nextStarted("PublicationActivity")).setup();
        Intent intent = nextStarted("the player");
        await("loading screen done", loading.get()::isFinishing);
        loading.pause().stop().destroy();
        // The caller owns the returned controller and ends it with stop(player).
        return Robolectric.buildActivity(PSCProjectFolderActivity.class, intent).setup();
    }

    /** Taps the list's row showing the publication's name. */
    public static void tapRow(PublicationsActivity list, String name) throws InterruptedException {
        final View[] card = {null};
        // Each failed look scrolls the list on once, so a row outside the laid-out part comes into
        // view within a few tries.
        await("row " + name, () -> {
            card[0] = row(list.getWindow().getDecorView(), name);
            if (card[0] == null) {
                scrollOn(list.getWindow().getDecorView());
            }
            return card[0] != null;
        });
        card[0].performClick();
    }

    /** Rows out of sight are not laid out: the list moves on by half its height, from the end back to the top. */
    static boolean scrollOn(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // For a list 1000 px high each call moves 500 px down. At the end it jumps back to the
            // top, so repeated calls cycle through the whole list.
            if (list.canScrollVertically(1)) {
                list.scrollBy(0, list.getHeight() / 2);
            } else {
                list.scrollToPosition(0);
            }
            // Only the first RecyclerView found depth-first is scrolled.
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (scrollOn(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    static View row(View view, String name) {
        // contentEquals compares the name with the title's CharSequence without converting styled
        // text to a String.
        if (view.getId() == R.id.publication_title && name.contentEquals(((TextView) view).getText())) {
            // Climbs from the title to the list's direct child, the row itself; the title must sit
            // inside a RecyclerView.
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Gives the first TextView in depth-first order whose text equals the given one, or null.
     */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Texts come depth-first, a parent's before its children's, and empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
