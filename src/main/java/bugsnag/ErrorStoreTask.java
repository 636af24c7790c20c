package bugsnag;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Delivers the stored reports; a report is deleted once delivered and kept for the next try
 * otherwise.
 */
public final class ErrorStoreTask implements Runnable {
    public final ErrorStore store;

    public ErrorStoreTask(ErrorStore store) {
        this.store = store;
    }

    @Override
    public final void run() {
        if (store.storeDirectory == null) {
            return;
        }
        File[] reports = store.storeDirectory.listFiles();
        if (reports == null) {
            return;
        }
        for (File report : reports) {
            try {
                store.configuration.delivery.deliver(store.configuration, report);
                report.delete();
            } catch (IOException e) {
                Log.w("Bugsnag", "Could not deliver " + report.getName(), e);
            }
        }
    }
}
