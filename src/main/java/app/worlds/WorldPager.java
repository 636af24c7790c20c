package app.worlds;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.e0_2;
import androidx.fragment.app.k0_2;
import androidx.fragment.app.l0_2;
import androidx.fragment.app.n;

import activity.ActivityCore;
import app.publication.FolderState;
import app.scrollview.ObservableHorizontalScrollView;
import app.scrollview.ObservableVerticalScrollView;
import app.widget.EffectLayout;
import app.widget.StackPager;
import app.world.WorldPositionController;
import pager.PagerBase;
import ui.model.ViewProxy;
import views.ViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class WorldPager extends PagerBase implements WorldPositionController {
    public FolderState host = null;
    public WorldPageListener listener = null;
    public WorldPagerAdapter adapter = null;
    public int currentPosition = 0;
    /**
     * -1 means no world has been loaded yet.
     */
    public int pendingPosition = -1;
    public int scrollState = 0;
    public int selectedPosition = -1;

    public WorldPager(Context context, FolderState folderState) {
        super(context);
        // Reading the map makes sure EffectLayout's static state is initialised.
        HashMap<String, Boolean> flags = EffectLayout.flags;
        setId(View.generateViewId());
        this.host = folderState;
        // 2 is OVER_SCROLL_NEVER, so no edge glow is drawn.
        setOverScrollMode(2);
        this.listener = new WorldPageListener(this);
        if (this.onPageChangeListeners == null) {
            this.onPageChangeListeners = new ArrayList<>();
        }
        this.onPageChangeListeners.add(this.listener);
        // The context must be an ActivityCore, or this cast throws ClassCastException.
        e0_2 v = ((ActivityCore) context).getSupportFragmentManager();
        this.adapter = new WorldPagerAdapter(v, this);
        setAdapter(this.adapter);
    }

    @Override
    public void setCurrentPosition(int i) {
        // The page jumps without animation; onPageSelected then updates currentPosition.
        setCurrentItem(i, false);
    }

    @Override
    public int getCurrentPosition() {
        return this.currentPosition;
    }

    @Override
    public final void reset() {
        // This replays an idle state change so the current world is loaded and the pending one
        // unloaded.
        WorldPageListener worldPageListener = this.listener;
        if (worldPageListener != null) {
            worldPageListener.onPageScrollStateChanged(0);
        }
    }

    @Override
    public final void clear() {
        WorldPageListener worldPageListener = this.listener;
        // The listener is removed before host is set to null, so later page events do not reach
        // code that dereferences host.
        if (!(worldPageListener == null || this.onPageChangeListeners == null)) {
            this.onPageChangeListeners.remove(worldPageListener);
        }
        WorldPagerAdapter worldPagerAdapter = this.adapter;
        if (worldPagerAdapter != null) {
            worldPagerAdapter.pager = null;
        }
        this.adapter = null;
        this.listener = null;
        this.host = null;
    }

    /**
     * Lets scrollable children that accept touches take a horizontal drag before the pager does.
     */
    @Override
    public final boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
        // Children are checked last to first, so the topmost child gets the first chance. Touch
        // coordinates are made relative to each child after adding this view's scroll.
        boolean z = false;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int scrollX = view.getScrollX();
            int scrollY = view.getScrollY();
            for (int childCount = viewGroup.getChildCount() - 1; childCount >= 0; childCount--) {
                View childAt = viewGroup.getChildAt(childCount);
                boolean z2 = true;
                if (childAt instanceof ObservableHorizontalScrollView) {
                    ObservableHorizontalScrollView observableHorizontalScrollView = (ObservableHorizontalScrollView) childAt;
                    // Scroll views with touch or scrolling disabled are skipped with their whole
                    // subtree. Child types not listed here stay eligible.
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
                if (z2 && x + scrollX >= childAt.getLeft() && x + scrollX < childAt.getRight() && y + scrollY >= childAt.getTop() && y + scrollY < childAt.getBottom() && canScroll(childAt, true, dx, (x + scrollX) - childAt.getLeft(), (y + scrollY) - childAt.getTop())) {
                    return true;
                }
            }
        }
        // checkV is false for the top-level call, so only descendants can claim the drag. A
        // positive dx asks whether the view can scroll toward its start.
        if (checkV) {
            WeakHashMap<View, String> weakHashMap = ViewRegistry.viewNames;
            if (view.canScrollHorizontally(-dx)) {
                z = true;
            }
        }
        return z;
    }

    /**
     * This returns null only when host or its data is absent. An out-of-range position throws. For
     * example, with viewFolderIds ["a", "b"] and worldIds {"b": ["w2"]}, position 1 gives "w2".
     */
    public final String worldIdAt(int position) {
        FolderState folderState = this.host;
        if (folderState == null || folderState.data == null) {
            return null;
        }
        return (String) ((ArrayList) ((Map) this.host.data.get("worldIds")).get(((ArrayList) this.host.data.get("viewFolderIds")).get(position))).get(0);
    }

    @Override
    public String getCurrentWorldId() {
        return worldIdAt(this.currentPosition);
    }

    public final class WorldPagerAdapter extends l0_2 {
        public WorldPager pager;

        public WorldPagerAdapter(e0_2 fragmentManager, WorldPager worldPager) {
            super(fragmentManager);
            this.pager = worldPager;
        }

        @Override
        public final int c() {
            // The page count is the number of folder ids, in page order.
            return ((ArrayList) WorldPager.this.host.data.get("viewFolderIds")).size();
        }

        @Override
        public final void a(ViewGroup container, int position, Object object) {
            ArrayList list = (ArrayList) WorldPager.this.host.data.get("viewFolderIds");
            String str = (String) ((ArrayList) ((Map) WorldPager.this.host.data.get("worldIds")).get(list.get(position))).get(0);
            // The world widget is torn down before its fragment is removed.
            ViewProxy widget = WorldPager.this.host.scriptManager.findWidget(str);
            if (widget != null && widget.isReady()) {
                widget.onDestroy();
            }
            n nVar = (n) object;
            if (e == null) {
                e = new androidx.fragment.app.a_2(c);
            }
            // The list is padded with nulls so that set(position) is in range: position 3 on an
            // empty list adds four entries.
            while (f.size() <= position) {
                f.add(null);
            }
            ArrayList<n.f_2> arrayList = f;
            n.f_2 savedState;
            // State is captured only for a fragment that is added and whose state value is above
            // -1; otherwise a null entry is stored.
            if (nVar.x()) {
                e0_2 fragmentManager = c;
                k0_2 stateManager = fragmentManager.c.g(nVar.m);
                if (stateManager == null || !stateManager.c.equals(nVar)) {
                    fragmentManager.d0(new IllegalStateException("Fragment " + nVar + " is not currently in the FragmentManager"));
                    throw null;
                }
                if (stateManager.c.h > -1) {
                    Bundle bundle = stateManager.o();
                    if (bundle != null) {
                        savedState = new n.f_2(bundle);
                    } else {
                        savedState = null;
                    }
                } else {
                    savedState = null;
                }
            } else {
                savedState = null;
            }
            arrayList.set(position, savedState);
            g.set(position, null);
            e.l(nVar);
            if (nVar.equals(h)) {
                h = null;
            }
        }
    }
}
