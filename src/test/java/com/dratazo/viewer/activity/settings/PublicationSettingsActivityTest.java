/*
 * Tests PublicationSettingsActivity using a PublicationsActivityTest instance as a fixture: its
 * startServer and stopServer run around each test, and its static helpers sign in, wait and record
 * controllers in the shared started list for teardown. One test downloads a publication the user
 * owns, opens its settings with a long press, checks the shown values, switches its support and
 * clears its data. The other adds a publication reachable only through a link, delivers that link
 * to LauncherActivity, follows it through the loading screen into the player, and then deletes the
 * publication from its settings.
 */
package com.dratazo.viewer.activity.settings;

import static com.dratazo.viewer.activity.publications.PublicationsActivityTest.await;
import static com.dratazo.viewer.activity.publications.PublicationsActivityTest.list;
import static com.dratazo.viewer.activity.publications.PublicationsActivityTest.nextStarted;
import static com.dratazo.viewer.activity.publications.PublicationsActivityTest.row;
import static com.dratazo.viewer.activity.publications.PublicationsActivityTest.signIn;
import static com.dratazo.viewer.activity.publications.PublicationsActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import app.dialog.DeleteDialogHolder;
import app.messaging.ChannelHub;
import app.world.WorldPositionController;
import app.publication2.LocalPublication;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.RuntimeEnvironment;
import android.view.View;
import android.widget.TextView;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivityTest;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PublicationSettingsActivityTest {
    /**
     * The fixture object; its data directory and server are used directly by the link test.
     */
    PublicationsActivityTest env = new PublicationsActivityTest();

    @Before
    public void startServer() throws Exception {
        env.startServer();
    }

    @After
    public void stopServer() throws Exception {
        env.stopServer();
    }

    /**
     * Waits until the row is idle, long-presses it, and builds the settings activity from the
     * intent that starts; the controller goes into started so stopServer destroys it.
     */
    static PublicationSettingsActivity longPress(PublicationsActivity activity, String name) throws Exception {
        await("idle", () -> row(activity, name).clickAnimation == null && list(activity).recyclerView.isEnabled());
        assertTrue(row(activity, name).container.performLongClick());
        Intent intent = nextStarted();
        started.add(Robolectric.buildActivity(PublicationSettingsActivity.class, intent).setup());
        return (PublicationSettingsActivity) started.get(started.size() - 1).get();
    }

    @Test
    public void downloadedPublicationShowsItsValuesAndChangesItsSupport() throws Exception {
        PublicationsActivity activity = signIn("author@example.com", "author-pass");
        PSCPublication publication = PSCViewer.getInstance().getPublication("pub-2001");
        row(activity, "Welcome Tour").container.performClick();
        await("downloaded", () -> publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Finished);
        // The channel hub must be subscribed to both the user's id and the publication's id before
        // the settings are opened.
        await("the hub", () -> ChannelHub.getInstance().subscriptions.containsAll(Arrays.asList("u-1001", "pub-2001")));
        PublicationSettingsActivity settings = longPress(activity, "Welcome Tour");

        assertEquals("Welcome Tour", ((TextView) settings.findViewById(R.id.publication_settings_text)).getText().toString());
        // A publication the user owns offers no delete button.
        assertEquals(View.GONE, settings.deleteButton.getVisibility());
        assertEquals("My publication", settings.settingsFragment.findPreference("key_type").getSummary().toString());
        assertTrue(settings.settingsFragment.findPreference("key_updated_at").getSummary().toString().contains("2024"));
        // The used category holds exactly two preferences.
        assertEquals(2, ((PreferenceCategory) settings.settingsFragment.findPreference("key_used_category")).getPreferenceCount());
        ListPreference support = settings.settingsFragment.findPreference("key_support");
        // The support choices are listed in this order, and the one currently in use is mobile.
        assertEquals(Arrays.asList("tablet", "mobile"), Arrays.asList(support.getEntryValues()));
        assertEquals("mobile", support.getValue());

        // callChangeListener only runs the listener and returns whether it accepted the value; the
        // effect is checked on the publication's current project key and on the preference title.
        assertTrue(support.callChangeListener("tablet"));
        assertEquals("tablet", publication.getCurrentProjectKey());
        assertEquals("Tablet", support.getTitle().toString());

        // The clear button is disabled while data is being cleared, and the wait ends once it is
        // enabled again.
        settings.onClearButtonClick(settings.clearButton);
        await("cleared", () -> settings.clearButton.isEnabled());
        assertEquals("Clear data", settings.clearButton.getText().toString());
    }

    /** Added to the stand-in's data: pub-2099, the reader's, neither the author's nor shared with them, behind a link. */
    void addLinkedPublication() throws Exception {
        Path file = env.data.resolve("publications.json");
        String publications = new String(Files.readAllBytes(file));
        // The new publication object is inserted before the array's closing bracket, in the same
        // way as addSharedPublication.
        Files.write(file, (publications.substring(0, publications.lastIndexOf(']')) + ",{\"id\":\"pub-2099\",\"name\":\"Guide\","
                + "\"token\":\"tok-2099\",\"userId\":\"u-1002\",\"links\":[\"" + LINK + "\"],\"folders\":[{\"id\":\"fold-3099\","
                + "\"type\":\"mobile\",\"status\":\"prod\",\"updated_at\":\"2024-03-01T10:00:00.000Z\",\"files\":\"sample\"}]}]").getBytes());
        // As with the shared publication, the modification time is moved 5 s past now.
        file.toFile().setLastModified(System.currentTimeMillis() + 5000);
        // Writes links.json, replacing any existing copy, with a single entry that maps LINK to
        // pub-2099 and to its mobile and tablet worlds.
        Files.write(env.data.resolve("links.json"), ("{\"" + LINK + "\":{\"publication_id\":\"pub-2099\",\"link\":\"" + LINK
                + "\",\"mobile_world_id\":\"world-2\",\"tablet_world_id\":\"world-2\"}}").getBytes());
    }

    /**
     * The same value goes into the publication's links, into links.json and into the VIEW intent
     * below.
     */
    static final String LINK = "https://links.example.org/guide";

    @Test
    public void linkOpensItsPublicationAndDeleteRemovesIt() throws Exception {
        // The server is stopped while the data is rewritten and then started on it again; port 0
        // picks a new free port, so the property has to be set again.
        env.server.stop();
        addLinkedPublication();
        env.server.start(0, env.data.toFile());
        System.setProperty("psc.api.url", "http://127.0.0.1:" + env.server.getPort());
        signIn("author@example.com", "author-pass");

        // as Android delivers the link: the VIEW intent resolved to the activity that declares it
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the intent checks that the manifest routes this link to LauncherActivity.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(LauncherActivity.class.getName(), target.name);
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, view).setup();
        Intent[] next = {null};
        // Intents for any other activity are taken off the queue and skipped until one for
        // PublicationActivity appears.
        await("the linked publication", () -> (next[0] = nextStarted()) != null
                && next[0].getComponent().getClassName().equals(PublicationActivity.class.getName()));
        assertEquals("pub-2099", next[0].getStringExtra(RuntimeEnvironment.getApplication().getString(R.string.ext_publication_id)));
        PSCPublication publication = PSCViewer.getInstance().getPublication("pub-2099");
        // The link is kept on the local publication's model.
        assertEquals(Arrays.asList(LINK), ((LocalPublication) publication).getModel().getLinks());
        // the finishing launcher pauses before the loading screen resumes, as on a device
        launcher.pause();
        started.add(Robolectric.buildActivity(PublicationActivity.class, next[0]).setup());
        // Only once the loading screen is set up does the launcher go through stop and destroy.
        launcher.stop().destroy();
        await("the player", () -> (next[0] = nextStarted()) != null);
        assertEquals(PSCProjectFolderActivity.class.getName(), next[0].getComponent().getClassName());
        // The player opens the linked publication's folder, fold-3099.
        assertEquals("fold-3099", next[0].getStringExtra("psc_p_id"));
        ActivityController<PSCProjectFolderActivity> player = Robolectric.buildActivity(PSCProjectFolderActivity.class, next[0]).setup();
        started.add(player);
        // The wait ends once the player's navigation view reports position 1.
        await("the link's world", () -> ((WorldPositionController) player.get().navigationView).getCurrentPosition() == 1);

        // The settings are built straight from an intent that carries the publication id.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PublicationSettingsActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.ext_publication_id), "pub-2099");
        started.add(Robolectric.buildActivity(PublicationSettingsActivity.class, open).setup());
        PublicationSettingsActivity settings = (PublicationSettingsActivity) started.get(started.size() - 1).get();
        // The linked publication belongs to another user, so its settings show the delete button
        // and the Shared publication type.
        assertEquals(View.VISIBLE, settings.deleteButton.getVisibility());
        assertEquals("Shared publication", settings.settingsFragment.findPreference("key_type").getSummary().toString());
        settings.deleteButton.performClick();
        // The delete dialog is reached through the static holder that the click fills.
        MaterialDialog dialog = DeleteDialogHolder.deleteDialog.get();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the deletion starts the list again, and the viewer no longer knows pub-2099.
        await("back to the list", () -> (next[0] = nextStarted()) != null);
        assertEquals(PublicationsActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(null, PSCViewer.getInstance().getPublication("pub-2099"));
    }
}
