package devices;

import app.publication2.LocalPublication;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ui.model.LoadPriority;
import ui.model.ViewProxy;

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

    /** createProxy as the script's transaction does it, then the given properties, then loaded as its page loads it. */
    ViewProxy unit(String id, String stype, Object... props) {
        Map<String, Object> data = new HashMap<>();
        data.put("stype", stype);
        return unit(id, data, props);
    }

    ViewProxy unit(String id, Map<String, Object> data, Object... props) {
        data.put("type", "unit");
        createProxy(id, data);
        for (int i = 0; i < props.length; i += 2) {
            applyProperty(id, (String) props[i], props[i + 1]);
        }
        proxyFor(id).loadWithPriority(LoadPriority.IMMEDIATE);
        return proxyFor(id);
    }

    boolean saw(String part) {
        for (String s : sent) {
            if (s.contains(part)) return true;
        }
        return false;
    }
}
