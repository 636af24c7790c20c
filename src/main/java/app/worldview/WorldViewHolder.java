/*
 * Holds one world page's view and the script manager and world id bound to it; both are null while
 * unbound, and WorldAdapter sets them on bind and clears them on recycle.
 */
package app.worldview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

public final class WorldViewHolder extends RecyclerView.ViewHolder {

    // True until the first world has been created
    public static boolean firstLoad = true;
    public ScriptManager manager = null;
    public String worldId = null;

    public WorldViewHolder(final View itemView) {
        super(itemView);
    }
}
