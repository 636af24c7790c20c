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
        // An exception while saving one key does not stop the flush for the remaining keys. The
        // manager's lock keeps metadata still while it is read, as its changing methods take it.
        synchronized (this.manager) {
            try {
                for (String k : (List<String>) this.keys) {
                    TreeMap v = this.manager.metadata.get(k);
                    // Keys dropped from metadata are not saved. removeStaleFiles deletes their
                    // files.
                    if (v != null) {
                        try {
                            LocalStorage.getInstance().save(k, v);
                        } catch (Exception e) {
                            ErrorReporter.getInstance();
                        }
                    }
                }
                PublicationManager.removeStaleFiles(this.manager);
            } catch (Exception e) {
                ErrorReporter.getInstance();
            }
        }
    }
}
