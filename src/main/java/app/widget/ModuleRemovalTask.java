package app.widget;

import app.download.DownloadTask;
import app.registry.ItemRegistry;

import java.util.ArrayList;

/** Cancels the running download of these modules, registered under the key of their ids. */
public final class ModuleRemovalTask implements Runnable {
    private final ArrayList<String> ids;

    public ModuleRemovalTask(ArrayList<String> ids) {
        this.ids = ids;
    }

    @Override
    public void run() {
        DownloadTask task = ItemRegistry.getInstance().find(DownloadTask.createTaskId(ids, null, 0L));
        if (task != null) {
            task.cancel();
        }
    }
}
