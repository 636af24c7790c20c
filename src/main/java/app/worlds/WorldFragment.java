/*
 * Creates the page view for one world and has the script engine build that world. The pager,
 * manager and world id must all be set before the view is created, as WorldPagerAdapter.getItem
 * does. The view is reused if the script manager already holds a proxy for the world id; otherwise
 * a new WorldContainerNode is made, and in both cases it is registered under that id. The node
 * keeps a runnable that runs window.core.createWorld; when that script returns, the fragment fires
 * creationCompleted and marks the node created. onDestroyView sends clearWorld and drops the
 * manager, so a result that arrives later does nothing.
 */
package app.worlds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.eclipsesource.v8.V8Object;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;

import app.widget.EffectLayout;
import app.widget.WorldContainerNode;
import app.world.WorldPositionController;
import style.FontStyleUtils;

public class WorldFragment extends Fragment {
    /**
     * Static, so it is shared by every fragment in the process; whichever world finishes creating
     * first clears it, and the pager is reset just that once.
     */
    public static boolean firstCreation = true;
    public WorldPositionController pager = null;
    public WorldManager manager = null;
    public String worldId = null;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // With no manager or world id the fragment has no view.
        if (this.manager == null || this.worldId == null) {
            return null;
        }
        // A proxy kept from an earlier view of the same world is reused; it must be an
        // EffectLayout, or this cast throws ClassCastException.
        EffectLayout view = (EffectLayout) ((ScriptManager) this.manager).proxyFor(this.worldId);
        if (view == null) {
            // The pager is cast to View to get a Context; WorldPager is a ViewPager, so the cast
            // holds for it.
            view = new WorldContainerNode(((View) this.pager).getContext());
            // Colour 0 is fully transparent.
            view.setBackgroundColor(0);
            // Only the world on screen is set up at once; neighbours get onCreate from
            // WorldPageListener as the pager scrolls toward them.
            if (this.worldId.equalsIgnoreCase(this.pager.getCurrentWorldId())) {
                ((WorldContainerNode) view).onCreate();
            }
        }
        ((ScriptManager) this.manager).registerProxy(this.worldId, view);
        // The rest of the method needs a WorldContainerNode, so a reused proxy of any other
        // EffectLayout type fails here.
        final WorldContainerNode worldContainerNode = (WorldContainerNode) view;
        final String str = this.worldId;
        // Only stored on the node here; createWorld is not sent until the runnable is run.
        worldContainerNode.pendingLayoutAction = new Runnable() {
            @Override
            public final void run() {
                WorldManager worldManager = WorldFragment.this.manager;
                StringBuilder sb = new StringBuilder();
                sb.append("window.core.createWorld('");
                String script = FontStyleUtils.appendAll(sb, str, "')");
                ScriptManager.ScriptCallback callback = new ScriptManager.ScriptCallback() {
                    @Override
                    public final void onResult(V8Object v8Object) {
                        // onDestroyView may clear manager before the script returns; then no event is fired
                        // and the world is not marked created.
                        if (WorldFragment.this.manager != null) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("window.core.triggerEvent('");
                            String event = FontStyleUtils.appendAll(sb, str, "', 'creationCompleted')");
                            WorldFragment.this.manager.executeScript(event, null);
                            // WorldPageListener reads worldCreated to choose between sending
                            // WORLD_LOADED at once and waiting for a callback.
                            worldContainerNode.setWorldCreated(true);
                            // Only the very first created world resets the pager.
                            if (WorldFragment.firstCreation) {
                                WorldFragment.firstCreation = false;
                                WorldFragment.this.pager.reset();
                            }
                        }
                    }
                };
                ((PSCV8Manager) worldManager).executeScript(script, callback);
            }
        };
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (!(this.manager == null || this.worldId == null)) {
            StringBuilder sb = new StringBuilder();
            sb.append("window.core.clearWorld('");
            String script = FontStyleUtils.appendAll(sb, this.worldId, "')");
            this.manager.executeScript(script, null);
        }
        // Cleared even when no clearWorld was sent, so any createWorld result still pending sees
        // null and fires nothing.
        this.manager = null;
    }
}
