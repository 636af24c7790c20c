/*
 * Asks the script engine to create one world; when the engine returns a result, it fires that
 * world's creationCompleted event, marks the container as created and, for the first such creation
 * in the process, tells the WorldPositionController to reset. WorldRecycler stores one of these as
 * a container's pendingLayoutAction. The static WorldViewHolder.firstLoad flag is shared by all
 * holders, so only one task triggers the reset.
 */
package app.worldview;


import com.eclipsesource.v8.V8Object;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;

import app.widget.WorldContainerNode;
import app.world.WorldPositionController;
import style.FontStyleUtils;

public final class CreateWorldTask implements Runnable {
    public final WorldViewHolder holder;
    public final String worldId;
    public final WorldContainerNode world;
    public final WorldPositionController callback;

    public CreateWorldTask(final WorldViewHolder holder, final String worldId, final WorldContainerNode world, final WorldPositionController callback) {
        this.holder = holder;
        this.worldId = worldId;
        this.world = world;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ((PSCV8Manager) holder.manager).executeScript(
                FontStyleUtils.appendAll(new StringBuilder("window.core.createWorld('"), worldId, "')"),
                new WorldManager.ScriptCallback() {
                    @Override
                    public final void onResult(V8Object v8Object) {

                        // Dispatch the global creationCompleted event once the world is created
                        ScriptManager manager = holder.manager;
                        // onViewRecycled nulls the holder's manager, so a result that arrives
                        // after recycling skips the event and leaves the world unmarked.
                        if (manager != null) {
                            ((WorldManager) manager).executeScript(
                                    FontStyleUtils.appendAll(new StringBuilder("window.core.triggerEvent('"), worldId, "', 'creationCompleted')"),
                                    null);

                            world.setWorldCreated(true);

                            // Clearing the flag before calling reset keeps later creations from
                            // resetting the pager again.
                            if (WorldViewHolder.firstLoad) {
                                WorldViewHolder.firstLoad = false;
                                callback.reset();
                            }
                        }
                    }
                }
        );
    }
}
