package devices;

import app.publication2.LocalPublication;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The player's script manager with the script side replaced by a record of what it is sent. */
final class Scripts extends ScriptManager {
    final List<String> sent = new ArrayList<>();
    final ActivityController<PSCProjectFolderActivity> player = Robolectric.buildActivity(PSCProjectFolderActivity.class);

    Scripts() {
        super("f1", "[{\"folders\":[]}]", null);
        activity = player.get();
        // shown in the player, as its activity does once the folder's script runs
        app.publication2.PublicationManager shown = app.publication2.PublicationManager.getInstance();
        shown.displayed = new LocalPublication();
        shown.displayedProjectId = folderId;
        shown.displayedUpdatedAt = 1;
        app.publication.PublicationManager.getInstance().getEntry(folderId, 1, true).scriptManager = this;
    }

    /** The player closed: nothing shown any more. */
    static void close() {
        app.publication2.PublicationManager.getInstance().displayed = null;
    }

    @Override
    public void executeScript(String script, ScriptCallback callback) {
        sent.add(script);
    }
}
