/*
 * Keeps one shared map from key to download task, built on first getInstance call, so tasks can be
 * added once, looked up by key and removed. register skips tasks with a null or already used key,
 * find returns null for unknown or null ids, and unregister also calls release on the task.
 */
package app.registry;

import java.util.HashMap;

import app.download.DownloadTask;

public final class ItemRegistry {
    public static ItemRegistry instance;
    public HashMap<String, DownloadTask> items;

    public ItemRegistry() {
        this.items = new HashMap<>();
    }

    public static ItemRegistry getInstance() {
        if (ItemRegistry.instance == null) {
            ItemRegistry.instance = new ItemRegistry();
        }
        return ItemRegistry.instance;
    }

    public synchronized void register(final DownloadTask dlTask) {
        // A duplicate key keeps the first task, and the later one is dropped without notice.
        if (dlTask.key != null && !items.containsKey(dlTask.key)) {
            this.items.put(dlTask.key, dlTask);
        }
    }

    public synchronized DownloadTask find(final String itemId) {
        if (itemId != null && this.items.containsKey(itemId)) {
            return this.items.get(itemId);
        }
        return null;
    }

    public synchronized void unregister(final DownloadTask dlTask) {
        if (dlTask != null) {
            if (dlTask.key != null && this.items.containsKey(dlTask.key)) {
                this.items.remove(dlTask.key);
            }
            dlTask.release();
        }
    }

}
