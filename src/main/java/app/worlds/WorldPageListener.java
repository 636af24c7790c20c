/*
 * Turns ViewPager page events into world lifecycle events for the script engine and keeps the
 * position fields of WorldPager up to date. Selecting a page sends WORLD_DISPLAYED. When scrolling
 * stops, the world loaded earlier is torn down and sent WORLD_UNLOADED, and the current world is
 * set up and sent WORLD_LOADED, which waits until the world has been created. While a drag is in
 * progress, the page being dragged toward is set up ahead of time. pendingPosition holds the world
 * loaded at the last idle.
 */
package app.worlds;

import app.publication.FolderState;
import app.util.DeviceInfo;
import app.widget.WorldContainerNode;
import androidx.viewpager.widget.ViewPager;
import ui.model.ViewProxy;

public final class WorldPageListener implements ViewPager.OnPageChangeListener {
    public final WorldPager pager;

    public WorldPageListener(WorldPager worldPager) {
        this.pager = worldPager;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        final WorldPager worldPager = pager;
        worldPager.scrollState = state;
        // State 0 is ViewPager.SCROLL_STATE_IDLE.
        if (state == 0) {
            // Unload the previously loaded world once the pager has settled on another one.
            int i = worldPager.pendingPosition;
            // -1 means no world has been loaded yet; an equal position means the pager settled
            // back on the same world, so nothing is unloaded.
            if (!(i == -1 || worldPager.currentPosition == i)) {
                final String worldId = worldPager.worldIdAt(i);
                WorldContainerNode widget = (WorldContainerNode) pager.host.scriptManager.proxyFor(worldId);
                if (widget != null) {
                    if (widget.isReady()) {
                        widget.onDestroy();
                    }
                    if (widget.worldCreated) {
                        pager.host.scriptManager.executeScript("window.core.triggerEvent('" + worldId + "', 'WORLD_UNLOADED')", null);
                    } else {
                        // A world that is left before creation finishes loses its pending
                        // WORLD_LOADED callback, so it is never announced.
                        widget.worldCreatedCallback = null;
                    }
                }
            }
            int i2 = pager.currentPosition;
            // Marks this world as the one to unload at the next idle on a different page.
            worldPager.pendingPosition = i2;
            final String worldId2 = worldPager.worldIdAt(i2);
            if (worldId2 != null) {
                WorldContainerNode widget2 = (WorldContainerNode) pager.host.scriptManager.proxyFor(worldId2);
                if (widget2 != null) {
                    if (!widget2.isReady()) {
                        widget2.onCreate();
                    }
                    if (widget2.worldCreated) {
                        pager.host.scriptManager.executeScript("window.core.triggerEvent('" + worldId2 + "', 'WORLD_LOADED')", null);
                        return;
                    }
                    // The world is not created yet: announce it once creation completes.
                    widget2.worldCreatedCallback = new Runnable() {
                        @Override
                        public final void run() {
                            FolderState folderState = WorldPageListener.this.pager.host;
                            // The callback can run after WorldPager.clear has dropped the host, so
                            // it fires only while a host and manager still exist.
                            if (!(folderState == null || folderState.scriptManager == null)) {
                                folderState.scriptManager.executeScript("window.core.triggerEvent('" + worldId2 + "', 'WORLD_LOADED')", null);
                            }
                        }
                    };
                }
            }
        }
    }

    @Override
    public final void onPageSelected(int i) {
        // The shared counter restarts at zero on each page change.
        DeviceInfo.totalRequestedBytes = 0L;
        WorldPager worldPager = pager;
        worldPager.currentPosition = i;
        // WORLD_DISPLAYED is sent as soon as the page is selected, before any scroll settles.
        worldPager.host.scriptManager.executeScript("window.core.triggerEvent('" + pager.worldIdAt(i) + "', 'WORLD_DISPLAYED')", null);
        int i2 = pager.scrollState;
        // A jump without animation, such as setCurrentPosition, selects the page while the state
        // is already idle and no state change follows, so the idle handling runs here instead.
        if (i2 == 0) {
            onPageScrollStateChanged(i2);
        }
    }

    @Override
    public final void onPageScrolled(int i, float f, int pixels) {
        // ViewPager reports the leftmost visible page. With currentPosition 2, a drag toward page
        // 3 reports 2 with an offset above 0, so i becomes 3. A drag toward page 1 reports 1,
        // which stays 1.
        if (i == pager.currentPosition && f != 0.0F) {
            i++;
        }
        WorldPager worldPager = pager;
        // Acts only when the target changes, not on every scroll frame.
        if (i != worldPager.selectedPosition) {
            worldPager.selectedPosition = i;
            String worldIdAt = worldPager.worldIdAt(i);
            ViewProxy widget = pager.host.scriptManager.proxyFor(worldIdAt);
            if (widget != null && !widget.isReady()) {
                widget.onCreate();
            }
        }
    }
}
