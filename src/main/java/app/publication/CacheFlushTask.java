package app.publication;

import app.reporting.ErrorReporter;

import java.util.List;
import java.util.TreeMap;

import app.storage.LocalStorage;

/**
 * Writes the buffered changed keys to storage, then deletes files whose keys are no longer in
 * metadata.
 */
public final class CacheFlushTask implements Runnable {
    public final PublicationManager manager;
    public final List keys;

    public CacheFlushTask(PublicationManager manager, List keys) {
        super();
        this.manager = manager;
        this.keys = keys;
    }

    @Override
    public final void run() {
        // An exception stops the flush for all remaining keys.
        try {
            for (String k : (List<String>) this.keys) {
                TreeMap v = this.manager.metadata.get(k);
                // Keys dropped from metadata are not saved. removeStaleFiles deletes their files.
                if (v != null) {
                    LocalStorage.getInstance().save(k, v);
                }
            }
            PublicationManager.removeStaleFiles(this.manager);
        } catch (Exception e) {
            ErrorReporter.getInstance();
        }
    }
}
