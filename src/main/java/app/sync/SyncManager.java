/*
 * Records the current time in seconds as the user's last publication sync, through one lazily
 * created shared instance; synchronized creation means concurrent first callers still get the same
 * instance.
 */
package app.sync;

import android.content.SharedPreferences;

/** Records when the user's publications were last synchronized ("pandaKeyPublicationsSynchronizeTimeUser", seconds). */
public final class SyncManager {
    private static SyncManager instance;

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    public void refresh() {
        SharedPreferences preferences = Prefs.prefs;
        // When Prefs.prefs is not yet set, nothing is recorded and no error is raised.
        if (preferences != null) {
            preferences.edit().putLong("pandaKeyPublicationsSynchronizeTimeUser", System.currentTimeMillis() / 1000).apply();
        }
    }

    public void onSynchronizationFinished() {
        refresh();
    }
}
