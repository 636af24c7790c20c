/*
 * Wraps a script listener around one folder entry and the open listener paired with it, storing
 * both as final fields.
 */
package app.publication;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

public final class ListenerAdapter extends ScriptManager.ScriptListener {
    public final FolderState entry;
    public final FolderState.OpenListener callback;

    public ListenerAdapter(FolderState entry, FolderState.OpenListener callback) {
        super();
        this.entry = entry;
        this.callback = callback;
    }
}
