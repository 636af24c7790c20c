/*
 * ViewPager that shows one page for each folder listed in host.data, each page being a
 * WorldFragment for that folder's first world. The constructor wires a WorldPageListener and a
 * fragment-state adapter to the pager. Both of them, and the fragments, read and write the public
 * position fields. As a WorldPositionController it gives fragments the current world id and a
 * reset hook. clear detaches the listener and host, after which worldIdAt returns null. canScroll
 * lets nested scrollers that accept touches take horizontal drags before the pager turns the page.
 */
package app.worlds;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.publication.FolderState;
import app.scrollview.ObservableHorizontalScrollView;
import app.scrollview.ObservableVerticalScrollView;
import app.widget.EffectLayout;
import app.widget.StackPager;
import app.world.WorldPositionController;
import ui.model.ViewProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class WorldPager extends ViewPager implements WorldPositionController {
    /**
     * Supplies the data map and the scriptManager; it is null after clear.
     */
    public FolderState host = null;
    public WorldPageListener listener = null;
    public WorldPagerAdapter adapter = null;
    public int currentPosition = 0;
    /**
     * -1 until the first idle has loaded a world.
     */
    public int pendingPosition = -1;
    public int scrollState = 0;
    /**
     * The page last set up during a drag; -1 until a drag is reported.
     */
    public int selectedPosition = -1;

    public WorldPager(Context context, FolderState folderState) {
        super(context);
        // Fragment adapters add pages into the container by its view id, so the pager needs a
        // unique one.
        setId(View.generateViewId());
        this.host = folderState;
        // No edge glow is drawn.
        setOverScrollMode(OVER_SCROLL_NEVER);
        this.listener = new WorldPageListener(this);
        addOnPageChangeListener(this.listener);
        // The context must be a FragmentActivity, or this cast throws ClassCastException.
        FragmentManager v = ((FragmentActivity) context).getSupportFragmentManager();
        this.adapter = new WorldPagerAdapter(v, this);
        setAdapter(this.adapter);
    }

    @Override
    public void setCurrentPosition(int i) {
        // No smooth scroll, so no scroll state change follows; WorldPageListener.onPageSelected
        // then runs the idle handling itself.
        setCurrentItem(i, false);
    }

    @Override
    public int getCurrentPosition() {
        return this.currentPosition;
    }

    @Override
    public final void reset() {
        WorldPageListener worldPageListener = this.listener;
        if (worldPageListener != null) {
            // Repeats the idle handling for the current page; WorldFragment calls this once the
            // first world has been created.
            worldPageListener.onPageScrollStateChanged(0);
        }
    }

    @Override
    public final void clear() {
        WorldPageListener worldPageListener = this.listener;
        if (worldPageListener != null) {
            removeOnPageChangeListener(worldPageListener);
        }
        WorldPagerAdapter worldPagerAdapter = this.adapter;
        if (worldPagerAdapter != null) {
            worldPagerAdapter.pager = null;
        }
        this.adapter = null;
        this.listener = null;
        // With no host, worldIdAt and the listener's host-null check stop working on stale data.
        this.host = null;
    }

    /**
     * Lets scrollable children that accept touches take a horizontal drag before the pager does.
     */
    @Override
    public final boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
        // ViewPager calls this to ask whether something under (x, y) can scroll by dx; true means
        // the pager lets the child take the drag.
        boolean z = false;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int scrollX = view.getScrollX();
            int scrollY = view.getScrollY();
            // Children are checked from last to first, so the child drawn on top is tried first.
            for (int childCount = viewGroup.getChildCount() - 1; childCount >= 0; childCount--) {
                View childAt = viewGroup.getChildAt(childCount);
                // Scroll views count only when both touch and scrolling are enabled, stack pagers
                // only when swiping is allowed, and any other child always counts.
                boolean z2 = true;
                if (childAt instanceof ObservableHorizontalScrollView) {
                    ObservableHorizontalScrollView observableHorizontalScrollView = (ObservableHorizontalScrollView) childAt;
                    if (!observableHorizontalScrollView.touchEnabled || !observableHorizontalScrollView.scrollEnabled) {
                        z2 = false;
                    }
                } else if (!(childAt instanceof ObservableVerticalScrollView)) {
                    if (childAt instanceof StackPager.HorizontalPager) {
                        z2 = ((StackPager.HorizontalPager) childAt).isSwipeAllowed();
                    } else if (childAt instanceof StackPager.VerticalPager) {
                        z2 = ((StackPager.VerticalPager) childAt).isSwipeAllowed();
                    }
                } else {
                    ObservableVerticalScrollView observableVerticalScrollView = (ObservableVerticalScrollView) childAt;
                    if (!observableVerticalScrollView.touchEnabled || !observableVerticalScrollView.scrollEnabled) {
                        z2 = false;
                    }
                }
                // The point is moved into content coordinates by adding the scroll, then into
                // child-local coordinates. For example, x 100 with scrollX 50 gives 150, and a
                // child whose left is 120 is tested at 30.
                if (z2 && x + scrollX >= childAt.getLeft() && x + scrollX < childAt.getRight() && y + scrollY >= childAt.getTop() && y + scrollY < childAt.getBottom() && canScroll(childAt, true, dx, (x + scrollX) - childAt.getLeft(), (y + scrollY) - childAt.getTop())) {
                    return true;
                }
            }
        }
        // The recursion passes true, so each child is asked itself; a positive dx, a rightward
        // finger move, asks whether the view can scroll left.
        if (checkV) {
            if (view.canScrollHorizontally(-dx)) {
                z = true;
            }
        }
        return z;
    }

    public final String worldIdAt(int position) {
        FolderState folderState = this.host;
        if (folderState == null || folderState.data == null) {
            return null;
        }
        // Position indexes the viewFolderIds list, that folder id keys the worldIds map, and the
        // first world in its list is returned. A position out of range throws
        // IndexOutOfBoundsException.
        return (String) ((ArrayList) ((Map) this.host.data.get("worldIds")).get(((ArrayList) this.host.data.get("viewFolderIds")).get(position))).get(0);
    }

    @Override
    public String getCurrentWorldId() {
        return worldIdAt(this.currentPosition);
    }

    public final class WorldPagerAdapter extends FragmentStatePagerAdapter {
        public WorldPager pager;

        public WorldPagerAdapter(FragmentManager fragmentManager, WorldPager worldPager) {
            super(fragmentManager);
            this.pager = worldPager;
        }

        /**
         * One fragment per folder, showing the folder's first world.
         */
        @Override
        public final Fragment getItem(int position) {
            WorldFragment fragment = new WorldFragment();
            fragment.pager = WorldPager.this;
            // Every fragment shares the host's script manager.
            fragment.manager = WorldPager.this.host.scriptManager;
            fragment.worldId = worldIdAt(position);
            return fragment;
        }

        @Override
        public final int getCount() {
            // One page per folder id.
            return ((ArrayList) WorldPager.this.host.data.get("viewFolderIds")).size();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            ArrayList list = (ArrayList) WorldPager.this.host.data.get("viewFolderIds");
            // The same lookup as worldIdAt, made directly on host.
            String str = (String) ((ArrayList) ((Map) WorldPager.this.host.data.get("worldIds")).get(list.get(position))).get(0);
            ViewProxy widget = WorldPager.this.host.scriptManager.proxyFor(str);
            // When the page leaves the adapter's kept range, its node is torn down before the
            // fragment is removed.
            if (widget != null && widget.isReady()) {
                widget.onDestroy();
            }
            super.destroyItem(container, position, object);
        }
    }
}
