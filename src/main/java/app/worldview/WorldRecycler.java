/*
 * Shows a folder's worlds as a horizontal pager in which each page is one view-folder id, and that
 * id's first world id names a WorldContainerNode registered with the script manager. Binding a
 * page attaches the container and queues a CreateWorldTask, and recycling destroys the proxy and
 * clears the script world. showWorld tracks selectedPosition and sends WORLD_DISPLAYED,
 * WORLD_UNLOADED and WORLD_LOADED; WORLD_LOADED waits for creation when needed. host.data and
 * host.scriptManager are shared state read throughout, and clear() drops host.
 */
package app.worldview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.beingenious.pandaviewer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.publication.FolderState;
import app.util.DeviceInfo;
import app.util.GlideClearTask;
import app.util.Threads;
import app.widget.EffectLayout;
import app.widget.WorldContainerNode;
import app.world.WorldPositionController;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import style.FontStyleUtils;
import ui.model.ViewProxy;

public final class WorldRecycler extends RecyclerView implements WorldPositionController {

    /**
     * Reads the page count and world ids from the outer host's data map; owner is passed to each
     * CreateWorldTask as its reset callback.
     */
    public final class WorldAdapter extends RecyclerView.Adapter {
        public WorldRecycler owner;

        public WorldAdapter(WorldRecycler owner) {
            this.owner = owner;
        }

        @Override
        public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            WorldViewHolder holder = (WorldViewHolder) viewHolder;
            // Children are removed first so that a later bind can add the container to another
            // page.
            if (holder.itemView != null) {
                ((ViewGroup) holder.itemView).removeAllViews();
            }

            if (holder.manager != null && holder.worldId != null) {
                WorldManager worldManager = (WorldManager) holder.manager;

                ViewProxy viewProxy = worldManager.proxyFor(holder.worldId);
                if (viewProxy != null) {
                    if (viewProxy.isReady()) {
                        viewProxy.onDestroy();
                    }
                }

                ((WorldManager) holder.manager).executeScript(
                        FontStyleUtils.appendAll(new StringBuilder("window.core.clearWorld('"), holder.worldId, "')"),
                        null);
            }

            // With both fields cleared, a pending CreateWorldTask result sends no events for this
            // holder, and a second recycle skips the cleanup above.
            holder.manager = null;
            holder.worldId = null;
        }

        @Override
        public final WorldViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
            return new WorldViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.psc_view_folder_fragment, viewGroup, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            WorldViewHolder holder = (WorldViewHolder) viewHolder;
            // Page i maps to viewFolderIds[i], and worldIds holds a list for each folder id of
            // which only the first entry is used; for example, folder "f2" with worlds ["w7","w8"]
            // binds w7.
            ArrayList<String> viewFolderIds = (ArrayList<String>) host.data.get("viewFolderIds");
            ArrayList<String> worldIds = (ArrayList<String>) ((Map<String, ArrayList<String>>) host.data.get("worldIds")).get(viewFolderIds.get(i));
            String worldId = worldIds.get(0);
            WorldRecycler _owner = this.owner;

            ScriptManager manager = host.scriptManager;

            if (worldId != null) {

                holder.manager = manager;
                holder.worldId = worldId;

                // An existing proxy is reused so a world keeps its container across rebinds;
                // otherwise a transparent container is created and started.
                EffectLayout world = (EffectLayout) manager.proxyFor(worldId);
                if (world == null) {
                    WorldContainerNode newWorld = new WorldContainerNode(holder.itemView.getContext());
                    world = newWorld;
                    world.setBackgroundColor(Color.TRANSPARENT);
                    newWorld.onCreate();
                }

                ((WorldManager) holder.manager).registerProxy(holder.worldId, world);

                WorldContainerNode worldNode = (WorldContainerNode) world;
                // The script-side world is created by this task once the container is laid out.
                worldNode.pendingLayoutAction = new CreateWorldTask(holder, holder.worldId, worldNode, _owner);

                // A reused container may still be attached to another page, and Android does not
                // let a view have two parents, so it is detached first.
                if (world.getParent() instanceof ViewGroup) {
                    ((ViewGroup) world.getParent()).removeView(world);
                }

                ((ViewGroup) holder.itemView).addView(world);
            }

        }

        @Override
        public final int getItemCount() {
            return ((ArrayList<String>) host.data.get("viewFolderIds")).size();
        }
    }

    /**
     * Adapter position of the world being shown; -1 equals RecyclerView.NO_POSITION and means none
     * yet.
     */
    public int selectedPosition = -1;
    public FolderState host;
    public PagerSnapHelper snapHelper;
    public WorldAdapter adapter;

    public WorldRecycler(Context context, final FolderState host) {
        super(context, null);

        this.setId(View.generateViewId());
        WorldLayoutManager worldLayoutManager = new WorldLayoutManager(context);
        this.host = host;
        this.snapHelper = new PagerSnapHelper();
        // The snap helper settles scrolling on one page, and getCurrentPosition also uses it to
        // find the page in view.
        this.snapHelper.attachToRecyclerView(this);
        this.adapter = new WorldAdapter(this);
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.setLayoutManager(worldLayoutManager);
        this.setHasFixedSize(true);
        // With no item-view cache, a page that leaves the screen goes straight to the recycled
        // pool, so onViewRecycled clears its world at once.
        this.setItemViewCacheSize(0);
        this.setAdapter(this.adapter);
    }

    @Override
    public final void clear() {
        // Removes the adapter's back-reference and drops host; after this, getWorldId returns null
        // and the deferred WORLD_LOADED callback skips its event.
        if (this.adapter != null) {
            this.adapter.owner = null;
        }
        this.adapter = null;
        this.host = null;
    }

    @Override
    public int getCurrentPosition() {
        View snapView;
        RecyclerView.LayoutManager layoutManager = getLayoutManager();

        int adapterPosition = RecyclerView.NO_POSITION;
        // Gives NO_POSITION when there is no layout manager, no snapped child, or the child's
        // holder has no adapter position.
        if (layoutManager != null && (snapView = this.snapHelper.findSnapView(layoutManager)) != null) {
            RecyclerView.ViewHolder snappedChild = getChildViewHolder(snapView);

            if (snappedChild != null) {
                adapterPosition = snappedChild.getAdapterPosition();
            }
        }

        return adapterPosition;
    }

    public final String getWorldId(int position) {
        if (this.host != null && this.host.data != null) {
            ArrayList<String> viewFolderIds = (ArrayList<String>) this.host.data.get("viewFolderIds");
            ArrayList<String> worldIds = (ArrayList<String>) (((Map<String, ArrayList<String>>) this.host.data.get("worldIds")).get(viewFolderIds.get(position)));
            return worldIds.get(0);
        }

        return null;
    }

    public final void showWorld(final int position) {
        // Showing the page that is already selected does nothing, so repeated resets send no
        // duplicate events.
        if (position != this.selectedPosition) {

            StringBuilder _sb = new StringBuilder("window.core.triggerEvent('");
            _sb.append(this.getWorldId(position));
            _sb.append("', 'WORLD_DISPLAYED')");

            this.host.scriptManager.executeScript(_sb.toString(), null);

            // When leaving a previously shown world, its container is stopped if active, and
            // WORLD_UNLOADED is sent only if the script world exists; otherwise its pending load
            // callback is dropped so the old world never reports loaded.
            if (this.selectedPosition != RecyclerView.NO_POSITION && this.selectedPosition != position) {

                // DeviceInfo.totalRequestedBytes restarts at 0 each time the shown world changes.
                DeviceInfo.totalRequestedBytes = 0L;
                String worldId = this.getWorldId(this.selectedPosition);
                WorldContainerNode activeWorld = (WorldContainerNode) this.host.scriptManager.proxyFor(worldId);

                if (activeWorld != null) {
                    if (activeWorld.active) {
                        activeWorld.onDestroy();
                    }
                    if (activeWorld.worldCreated) {
                        this.host.scriptManager.executeScript("window.core.triggerEvent('"+worldId+"', 'WORLD_UNLOADED')", null);
                    }
                    else {
                        activeWorld.worldCreatedCallback = null;
                    }
                }

                Threads.runOnUiThread(new GlideClearTask());
                System.gc();
            }

            // selectedPosition is updated before the posted work runs, so another call for the
            // same position in between is ignored.
            this.selectedPosition = position;

            this.post(new Runnable() {

                @Override
                public void run() {
                    String worldId = getWorldId(position);
                    if (worldId != null) {
                        final WorldContainerNode world = (WorldContainerNode) host.scriptManager.proxyFor(worldId);
                        if (world != null) {
                            if (!world.active) {
                                world.onCreate();
                            }

                            // If the script world already exists, WORLD_LOADED is sent now;
                            // otherwise it waits in the container's worldCreatedCallback, which
                            // checks host again because clear() may have run before the callback
                            // is called.
                            if (world.worldCreated) {
                                host.scriptManager.executeScript("window.core.triggerEvent('"+worldId+"', 'WORLD_LOADED')", null);
                            }
                            else {
                                world.worldCreatedCallback = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (host != null && host.scriptManager != null) {
                                            host.scriptManager.executeScript("window.core.triggerEvent('"+worldId+"', 'WORLD_LOADED')", null);
                                        }
                                    }
                                };
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void setCurrentPosition(int position) {
        // Jumps to the page without animation and then shows it; for example,
        // setCurrentPosition(3) from position 1 unloads the world at 1 and loads the one at 3.
        this.scrollToPosition(position);
        this.showWorld(position);
    }

    @Override
    public final void reset() {
        // Called by the first CreateWorldTask to show the page the snap helper finds; nothing
        // happens when that page already equals selectedPosition, including -1 when no page is
        // found.
        showWorld(getCurrentPosition());
    }

    @Override
    public String getCurrentWorldId() {
        return getWorldId(getCurrentPosition());
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Both touch methods return false, so the pager neither intercepts nor handles touches and
        // user drags do not scroll it.
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }
}
