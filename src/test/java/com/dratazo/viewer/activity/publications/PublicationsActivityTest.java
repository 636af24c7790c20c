/*
 * Tests the publications list against a local ApiServer that serves a fresh copy of
 * stubs/api-data. The static helpers here (await, nextStarted, signIn, list, rows, row, started)
 * are also used by other test classes. Before each test the app's singletons are nulled, the data
 * is copied to a temporary directory, and the server is started on a free port that the app finds
 * through the psc.api.url system property. After each test the user signs out, every controller in
 * started is destroyed, and the server is stopped. The tests cover list order and theme, refresh,
 * the sort, filter and search popup, the failed-sync banner, download and long press, and
 * cancelling a download.
 */
package com.dratazo.viewer.activity.publications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import app.publications.PublicationViewHolder;
import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;
import com.dratazo.viewer.activity.settings.PublicationSettingsActivity;
import com.dratazo.viewer.activity.user.SignInActivity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stubs.api.ApiServer;
import theme.ThemeManager;

@RunWith(RobolectricTestRunner.class)
public class PublicationsActivityTest {
    /** pub-2003, the reader's, shared with the author. */
    static final String SHARED = "{\"id\":\"pub-2003\",\"name\":\"Zoo Guide\",\"iconId\":\"icon2001\",\"token\":\"tok-2003\","
            + "\"userId\":\"u-1002\",\"sharedWith\":[\"u-1001\"],\"folders\":[{\"id\":\"fold-3004\",\"type\":\"mobile\","
            + "\"status\":\"prod\",\"updated_at\":\"2024-03-01T10:00:00.000Z\",\"files\":\"sample\"}]}";

    /**
     * Constructed with the test object and started in startServer; other classes reach it through
     * a PublicationsActivityTest instance.
     */
    public ApiServer server = new ApiServer();
    /**
     * The temporary copy of the stub data; tests edit files in it, and the server serves them.
     */
    public Path data;
    /**
     * Static and shared with other test classes: anything added here is paused, stopped and
     * destroyed in stopServer, and the list is then cleared.
     */
    public static List<org.robolectric.android.controller.ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // A new process: no banner queued, no delegate, publication or download left by an earlier test.
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        // Nulling these instance fields makes each singleton be rebuilt for this test instead of
        // keeping the previous test's state.
        app.storage.DelegateRegistry.instance = null;
        app.publication2.PublicationManager.instance = null;
        app.publication.PublicationManager.instance = null;
        app.registry.ItemRegistry.instance = null;
        ((app.viewer2.SdkViewer) PSCViewer.getInstance()).initialized = false;
        ((app.viewer2.SdkViewer) PSCViewer.getInstance()).loader = null;
        // Files.walk visits each directory before its contents, so Files.copy creates every
        // directory before copying the files into it; the source root is skipped because data
        // already exists.
        data = Files.createTempDirectory("api-data");
        Path source = new File("stubs/api-data").toPath();
        try (java.util.stream.Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.equals(source)) {
                    Files.copy(file, data.resolve(source.relativize(file).toString()));
                }
            }
        }
        // Port 0 lets the server pick a free port, which is read back through getPort for the
        // property.
        server.start(0, data.toFile());
        System.setProperty("psc.api.url", "http://127.0.0.1:" + server.getPort());
        // A normal permission: granted at install on a device, not by Robolectric.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void stopServer() throws Exception {
        // The app's singletons outlive a test: the user signs out and each screen closes, as on a device.
        boolean[] out = {false};
        // Sign-out completes through a callback, so the flag is awaited before the screens are
        // torn down.
        PSCViewer.getInstance().signOut(new com.dratazo.sdk.external.PSCUser.PSCUserCallback() {
            @Override public void onComplete(com.dratazo.sdk.external.PSCUser user) { out[0] = true; }
        });
        await("signed out", () -> out[0]);
        for (org.robolectric.android.controller.ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
        server.stop();
        System.clearProperty("psc.api.url");
    }

    /**
     * Checks once without waiting, then runs up to 300 rounds of 100 ms of main-looper time plus
     * 50 ms of real sleep: at most 30 s of looper time and about 15 s of real time, after which it
     * fails with "timed out: " followed by what.
     */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 300 && !ok; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            ok = done.getAsBoolean();
        }
        assertTrue("timed out: " + what, ok);
    }

    /**
     * Removes and returns the oldest started intent that has not been taken yet, or null when
     * there is none.
     */
    public static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The app's own way in: the launcher, the sign-in form, then the list it opens. */
    public static PublicationsActivity signIn(String email, String password) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        Intent[] next = {null};
        // The lambda stores each intent it takes into next[0], so the intent that ends the wait
        // can still be used afterwards.
        await("sign-in form", () -> (next[0] = nextStarted()) != null);
        SignInActivity form = Robolectric.buildActivity(SignInActivity.class, next[0]).setup().get();
        form.emailField.setText(email);
        form.passwordField.setText(password);
        form.signInButton.performClick();
        // The form starts the list only after the sign-in request has succeeded, so this wait
        // covers the round trip to the server.
        await("publications list", () -> (next[0] = nextStarted()) != null);
        assertEquals(PublicationsActivity.class.getName(), next[0].getComponent().getClassName());
        // Added to started, so stopServer tears the list down even when the caller never does.
        org.robolectric.android.controller.ActivityController<PublicationsActivity> controller = Robolectric.buildActivity(PublicationsActivity.class, next[0]).setup();
        started.add(controller);
        PublicationsActivity activity = controller.get();
        // Returns only once the list has at least one row.
        await("rows", () -> rows(activity).size() > 0);
        return activity;
    }

    public static PublicationsListFragment list(PublicationsActivity activity) {
        return (PublicationsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_publications_list);
    }

    /**
     * The recycler is measured and laid out at 320 by 2000 px so that it binds holders; a position
     * with no bound holder contributes null, so the list is as long as the adapter's item count.
     */
    static List<String> rows(PublicationsActivity activity) {
        RecyclerView recycler = list(activity).recyclerView;
        recycler.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 320, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            names.add(holder == null ? null : ((PublicationViewHolder) holder).titleView.getText().toString());
        }
        return names;
    }

    /**
     * Looks up a holder by the title shown in the rows, which depends on rows having just laid out
     * the recycler.
     */
    public static PublicationViewHolder row(PublicationsActivity activity, String name) {
        List<String> names = rows(activity);
        return (PublicationViewHolder) list(activity).recyclerView.findViewHolderForAdapterPosition(names.indexOf(name));
    }

    /**
     * A depth-first search for a TextView whose text contains the given text; isShown is only true
     * if the view and all of its ancestors are visible.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inserts SHARED before the last closing bracket of the file's array, then moves the file's
     * modification time 5 s past now.
     */
    void addSharedPublication() throws Exception {
        String publications = new String(Files.readAllBytes(data.resolve("publications.json")));
        publications = publications.substring(0, publications.lastIndexOf(']')) + "," + SHARED + "]";
        Files.write(data.resolve("publications.json"), publications.getBytes());
        data.resolve("publications.json").toFile().setLastModified(System.currentTimeMillis() + 5000);
    }

    @Test
    public void listShowsTheUsersPublicationsAndRefreshPicksUpANewOne() throws Exception {
        PublicationsActivity activity = signIn("author@example.com", "author-pass");
        // Newest update first.
        assertEquals(Arrays.asList("Welcome Tour", "Author Draft"), rows(activity));
        View toolbar = activity.findViewById(R.id.main_toolbar);
        // The toolbar background has to be a plain ColorDrawable in the theme's primary color; any
        // other drawable makes the cast throw.
        assertEquals(ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.PRIMARY),
                ((android.graphics.drawable.ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.main_menu_version)).getText().toString());

        addSharedPublication();
        // The new publication is only picked up through the refresh menu item.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_refresh);
        await("the new publication", () -> rows(activity).contains("Zoo Guide"));
        // A publication shared with the user shows its shared marker.
        assertEquals(View.VISIBLE, row(activity, "Zoo Guide").sharedView.getVisibility());
    }

    @Test
    public void sortFiltersAndSearchChangeWhatShows() throws Exception {
        // Added before sign-in, so the first sync already returns all three publications.
        addSharedPublication();
        PublicationsActivity activity = signIn("author@example.com", "author-pass");
        assertEquals(Arrays.asList("Welcome Tour", "Author Draft", "Zoo Guide"), rows(activity));
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_search);
        // The search menu item opens a popup holding the sort list, the filter list and the search
        // view.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView sorts = popup.getContentView().findViewById(R.id.main_settings_popup_sort_list);
        ListView filters = popup.getContentView().findViewById(R.id.main_settings_popup_filters_list);

        // getView builds a new row view from the adapter, and clicking that row triggers the
        // adapter's handler.
        sorts.getAdapter().getView(0, null, sorts).performClick(); // by name
        await("sorted by name", () -> rows(activity).equals(Arrays.asList("Author Draft", "Welcome Tour", "Zoo Guide")));
        filters.getAdapter().getView(4, null, filters).performClick(); // shared off
        await("shared hidden", () -> rows(activity).equals(Arrays.asList("Author Draft", "Welcome Tour")));
        filters.getAdapter().getView(3, null, filters).performClick(); // mine off
        // With both the shared and the own filters off, no publication is left.
        await("mine hidden", () -> rows(activity).isEmpty());
        // Clicking the same filters again turns both back on, so the search below runs over all
        // three publications.
        filters.getAdapter().getView(3, null, filters).performClick();
        filters.getAdapter().getView(4, null, filters).performClick();
        ((SearchView) popup.getContentView().findViewById(R.id.main_settings_popup_search_view)).setQuery("TOUR", false);
        await("searched", () -> rows(activity).equals(Arrays.asList("Welcome Tour")));
    }

    @Test
    public void failedSyncShowsItsBanner() throws Exception {
        PublicationsActivity activity = signIn("author@example.com", "author-pass");
        List<String> shown = rows(activity);
        // With the server stopped, the refresh can only fail.
        server.stop();
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_refresh);
        await("banner", () -> shows(list(activity).frameLayout, "Synchronization failed"));
        // A failed sync leaves the rows exactly as they were before it.
        assertEquals(shown, rows(activity));
    }

    @Test
    public void tapDownloadsAndLongPressOpensTheSettings() throws Exception {
        PublicationsActivity activity = signIn("author@example.com", "author-pass");
        PSCPublication publication = PSCViewer.getInstance().getPublication("pub-2002");
        row(activity, "Author Draft").container.performClick();
        await("downloaded", () -> publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Finished);
        // The long press is only tried once the row's click animation has ended and the list is
        // enabled again.
        await("idle", () -> row(activity, "Author Draft").clickAnimation == null && list(activity).recyclerView.isEnabled());

        assertTrue(row(activity, "Author Draft").container.performLongClick());
        Intent settings = nextStarted();
        assertNotNull(settings);
        assertEquals(PublicationSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The publication id travels under the key given by the ext_publication_id string
        // resource.
        assertEquals("pub-2002", settings.getStringExtra(activity.getString(R.string.ext_publication_id)));
    }

    @Test
    public void progressTapCancelsTheDownload() throws Exception {
        addSharedPublication();
        PublicationsActivity activity = signIn("author@example.com", "author-pass");
        PSCPublication publication = PSCViewer.getInstance().getPublication("pub-2003");
        PublicationViewHolder holder = row(activity, "Zoo Guide");
        holder.container.performClick();
        // Spins for at most 10 s of real time without running the main looper, until the download
        // reports Downloading; if it never does, the tap below still happens and the final
        // assertion decides the result.
        long end = System.currentTimeMillis() + 10000;
        while (publication.getDownloadState() != PSCPublication.PSCPublicationDownloadState.Downloading && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        // Tapping the progress bar of a running download cancels it.
        holder.progressBar.performClick();
        await("cancelled", () -> publication.getDownloadState() != PSCPublication.PSCPublicationDownloadState.Downloading);
        // A cancelled download goes back to None rather than to Finished.
        assertEquals(PSCPublication.PSCPublicationDownloadState.None, publication.getDownloadState());
    }
}
