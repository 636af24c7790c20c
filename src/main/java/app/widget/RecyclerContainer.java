/*
 * Shows child EffectLayout views inside a RecyclerView, either as a linear list or as a wrapping
 * flexbox grid, and reports the scroll position to a Syncable as a percentage. createChildProxy
 * reads the margins and any saved position, then runs ContainerSetupTask on the main thread to
 * build the RecyclerView, its layout manager, the scroll listener and the ItemAdapter. The adapter
 * starts out sharing the children list; updateItems later replaces that list with a filtered,
 * z-index-sorted copy through DiffUtil. clear stores a position in the static map keyed by proxy
 * id, then tears the RecyclerView down and clears every child.
 */
package app.widget;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beingenious.pandaviewer.R;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;

import app.util.DeviceInfo;
import app.util.JsonBridge;
import app.util.Threads;
import sync.PropertyHost;
import org.jdeferred.Promise;
import style.FontStyleUtils;
import sync.Syncable;
import ui.model.ViewProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RecyclerContainer extends SyncView implements PropertyHost {
    // Last scroll position per container id, restored when the container is rebuilt
    public static HashMap<String, Number> savedPositions = new HashMap<>();
    public RecyclerView recyclerView;
    public ItemAdapter adapter;
    /**
     * Only set when "wrap" is true; the linear manager is not kept in a field.
     */
    public ContainerSetupTask.FlexLayoutManager flexLayoutManager;
    /**
     * Created lazily by getSyncable; code should go through that method rather than read this
     * field directly.
     */
    public Syncable syncable = null;
    public ArrayList<EffectLayout> children = new ArrayList<>();
    /**
     * Margins are in pixels: the "margin" values times screen density, set in createChildProxy.
     * They pad each item's inner frame and are also added to flexbox item sizes.
     */
    public int marginLeft = 0;
    public int marginRight = 0;
    public int marginBottom = 0;
    public int marginTop = 0;
    /**
     * Read by both layout managers' canScroll methods, so false blocks scrolling on either axis
     * while the setting is off.
     */
    public boolean userScrollEnabled = true;
    /**
     * scrollX and scrollY copy accumulatedDx and accumulatedDy, which hold absolute offsets from
     * computeXScrollOffset, not summed deltas.
     */
    public int scrollY = 0;
    public int scrollX = 0;
    public int accumulatedDx = 0;
    public int accumulatedDy = 0;
    /**
     * Loaded from savedPositions in createChildProxy; onLayoutChanged and onPause reapply it only
     * when it is nonzero.
     */
    public int defaultPosition = 0;

    /**
     * Binds each EffectLayout into a holder whose root contains one FrameLayout. The child view is
     * moved into that frame on bind and removed again on recycle.
     */
    public final class ItemAdapter extends RecyclerView.Adapter {
        /**
         * Starts as the same list object as children, so children added before the first
         * updateItems are counted without any notification.
         */
        public ArrayList<EffectLayout> items;

        @Override
        public final int getItemCount() {
            return this.items.size();
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Binding moves the item view into this holder's frame, then tells script the renderer
            // is allocated, either directly or inside the hydrate call.
            ItemViewHolder itemViewHolder2 = (ItemViewHolder) viewHolder;
            itemViewHolder2.item = this.items.get(position);
            ViewGroup.LayoutParams layoutParams = itemViewHolder2.itemView.getLayoutParams();
            // Flexbox params exist only under the wrap manager. The item size includes margins so
            // the padded frame fits: transform width 100 with margins 8 and 8 gives 116. A flex
            // shrink of 0 stops items from shrinking to fit a line.
            if (layoutParams instanceof FlexboxLayoutManager.LayoutParams) {
                FlexboxLayoutManager.LayoutParams layoutParams2 = (FlexboxLayoutManager.LayoutParams) layoutParams;
                layoutParams2.setFlexShrink(0.0f);
                layoutParams2.width = itemViewHolder2.item.getTransformWidth() + RecyclerContainer.this.marginLeft + RecyclerContainer.this.marginRight;
                layoutParams2.height = itemViewHolder2.item.getTransformHeight() + RecyclerContainer.this.marginTop + RecyclerContainer.this.marginBottom;
                itemViewHolder2.itemView.setLayoutParams(layoutParams2);
            }
            // A view can have only one parent, and addView throws IllegalStateException otherwise.
            // The item may still sit in another holder's frame, so it is detached first.
            ViewParent parent = itemViewHolder2.item.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(itemViewHolder2.item);
            }
            ((ViewGroup) ((ViewGroup) itemViewHolder2.itemView).getChildAt(0)).addView(itemViewHolder2.item);
            String str = FontStyleUtils.appendAll(new StringBuilder().append("window.core.triggerFunction('").append(RecyclerContainer.this.proxyId).append("', 'rendererAllocated', ['"), itemViewHolder2.item.proxyId, "'])");
            // Proxied items are hydrated once, with the allocation call passed along
            if (itemViewHolder2.item.includeProxy && !itemViewHolder2.item.pendingFlag) {
                EffectLayout effectLayout = itemViewHolder2.item;
                // The rendererAllocated script goes as the last argument of hydrate through
                // JsonBridge.toJsParseScript. Setting pendingFlag keeps later binds from hydrating
                // the same item again.
                StringBuilder v2 = new StringBuilder().append("window.core.triggerFunction('").append(effectLayout.proxyId).append("', 'hydrate', undefined, ").append(JsonBridge.toJsParseScript(str)).append(")");
                effectLayout.manager.executeScript(v2.toString(), null);
                effectLayout.pendingFlag = Boolean.TRUE;
            }
            // Items that are not active are created here. Only items without a proxy get
            // rendererAllocated directly, because proxied ones already received it through
            // hydrate.
            if (!itemViewHolder2.item.active) {
                itemViewHolder2.item.onCreate();
                if (!itemViewHolder2.item.includeProxy) {
                    ((ScriptManager) RecyclerContainer.this.manager).executeScript(str, null);
                }
            }
        }

        @Override
        public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            // Empties the frame so the item can be attached to another holder, and destroys the
            // item only if it is active. The holder then drops its reference.
            ItemViewHolder itemViewHolder2 = (ItemViewHolder) viewHolder;
            if (itemViewHolder2.itemView != null) {
                ((ViewGroup) ((ViewGroup) itemViewHolder2.itemView).getChildAt(0)).removeAllViews();
            }
            if (itemViewHolder2.item != null && itemViewHolder2.item.active) {
                itemViewHolder2.item.onDestroy();
            }
            itemViewHolder2.item = null;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Without wrap, the holder fills the cross axis: height -1 (match_parent) for
            // horizontal lists, width -1 for vertical ones.
            View recyclerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viewholder_layout, viewGroup, false);
            if (!((Boolean) RecyclerContainer.this.properties.get("wrap")).booleanValue()) {
                ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                if (RecyclerContainer.this.isHorizontal()) {
                    layoutParams.height = -1;
                } else {
                    layoutParams.width = -1;
                }
                recyclerView.setLayoutParams(layoutParams);
            }
            View recyclerView2 = new FrameLayout(recyclerView.getContext());
            // The inner frame wraps its content (-2) and carries the margins. Gravity 16
            // (center_vertical) centers items across a horizontal list, and gravity 1
            // (center_horizontal) across a vertical one.
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, -2);
            layoutParams2.setMargins(RecyclerContainer.this.marginLeft, RecyclerContainer.this.marginTop, RecyclerContainer.this.marginRight, RecyclerContainer.this.marginBottom);
            layoutParams2.gravity = RecyclerContainer.this.isHorizontal() ? 16 : 1;
            recyclerView2.setLayoutParams(layoutParams2);
            ((ViewGroup) recyclerView).addView(recyclerView2);
            return new ItemViewHolder(recyclerView);
        }

        /**
         * The list is kept as is, not copied.
         */
        public ItemAdapter(ArrayList arrayList, ContainerSetupTask containerSetupTask) {
            this.items = arrayList;
        }

        public final class ItemViewHolder extends RecyclerView.ViewHolder {
            /**
             * The EffectLayout currently bound to this holder, or null after recycling.
             */
            public EffectLayout item = null;

            public ItemViewHolder(View view) {
                super(view);
            }
        }

        /**
         * Both identity and content compare proxy ids. DiffUtil therefore reports only insertions,
         * removals and moves, never in-place changes; a null list counts as size 0.
         */
        public final class ItemDiffCallback extends androidx.recyclerview.widget.DiffUtil.Callback {
            public ArrayList<EffectLayout> oldItems;
            public ArrayList<EffectLayout> newItems;

            @Override
            public final int getOldListSize() {
                return this.oldItems == null ? 0 : this.oldItems.size();
            }

            @Override
            public final int getNewListSize() {
                return this.newItems == null ? 0 : this.newItems.size();
            }

            @Override
            public final boolean areItemsTheSame(int oldPosition, int newPosition) {
                return this.oldItems.get(oldPosition).getProxyId().equals(this.newItems.get(newPosition).getProxyId());
            }

            @Override
            public final boolean areContentsTheSame(int oldPosition, int newPosition) {
                return this.oldItems.get(oldPosition).getProxyId().equals(this.newItems.get(newPosition).getProxyId());
            }

            public ItemDiffCallback(ArrayList<EffectLayout> arrayList, ArrayList<EffectLayout> arrayList2) {
                this.oldItems = arrayList;
                this.newItems = arrayList2;
            }
        }
    }

    /**
     * Returns -1 while both scroll ranges are 0, for example before layout. Otherwise it returns
     * the offset as a percentage of the scrollable distance on the main axis: range 1500, width
     * 500 and scrollX 250 give 250*100/1000 = 25.
     */
    private float getSynchronizationPercent() {
        float f = -1.0f;
        int computeHorizontalScrollRange = this.recyclerView.computeHorizontalScrollRange();
        int computeVerticalScrollRange = this.recyclerView.computeVerticalScrollRange();
        if (computeHorizontalScrollRange != 0 || computeVerticalScrollRange != 0) {
            int width = getWidth();
            int height = getHeight();
            if (isHorizontal()) {
                f = (float) (this.scrollX * 100) / (computeHorizontalScrollRange - width);
            } else {
                f = (float) (this.scrollY * 100) / (computeVerticalScrollRange - height);
            }
        }
        return f;
    }

    /**
     * Builds the RecyclerView and attaches it to the container. It creates views, so
     * createChildProxy runs it only on the main thread, either inline or posted.
     */
    public final class ContainerSetupTask implements Runnable {
        public final RecyclerContainer container;

        /**
         * Flexbox manager that also needs userScrollEnabled before it allows scrolling.
         */
        public final class FlexLayoutManager extends FlexboxLayoutManager {
            public final ContainerSetupTask emit;

            @Override
            public final boolean canScrollHorizontally() {
                return super.canScrollHorizontally() && this.emit.container.userScrollEnabled;
            }

            @Override
            public final boolean canScrollVertically() {
                return super.canScrollVertically() && this.emit.container.userScrollEnabled;
            }

            public FlexLayoutManager(ContainerSetupTask containerSetupTask, Context context) {
                super(context);
                this.emit = containerSetupTask;
            }
        }

        /**
         * Linear manager with the same userScrollEnabled gate as the flexbox one.
         */
        public final class LinearLayoutManager2 extends LinearLayoutManager {
            public final ContainerSetupTask emit;

            @Override
            public final boolean canScrollHorizontally() {
                return super.canScrollHorizontally() && this.emit.container.userScrollEnabled;
            }

            @Override
            public final boolean canScrollVertically() {
                return super.canScrollVertically() && this.emit.container.userScrollEnabled;
            }

            public LinearLayoutManager2(ContainerSetupTask containerSetupTask, Context context, int orientation) {
                super(context, orientation, false);
                this.emit = containerSetupTask;
            }
        }

        @Override
        public final void run() {
            boolean isHorizontal = this.container.isHorizontal();
            // "isScrollBar" picks a RecyclerView inflated from a layout for each orientation.
            // Otherwise a plain RecyclerView is made that fills its parent (-1, -1).
            if (((Boolean) this.container.properties.get("isScrollBar")).booleanValue()) {
                if (isHorizontal) {
                    this.container.recyclerView = (RecyclerView) LayoutInflater.from(this.container.getContext()).inflate(R.layout.horizontal_recycler_view, null);
                } else {
                    this.container.recyclerView = (RecyclerView) LayoutInflater.from(this.container.getContext()).inflate(R.layout.vertical_recycler_view, null);
                }
            } else {
                this.container.recyclerView = new RecyclerView(this.container.getContext(), null);
                this.container.recyclerView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            }
            this.container.recyclerView.addOnScrollListener(new ContainerScrollListener(this));
            // With wrap, the flexbox direction is 2 (column) when horizontal and 0 (row)
            // otherwise. Items then wrap into new columns or rows across the scroll axis, and are
            // centered by justify and align values of 2.
            if (((Boolean) this.container.properties.get("wrap")).booleanValue()) {
                this.container.flexLayoutManager = new FlexLayoutManager(this, this.container.getContext());
                if (isHorizontal) {
                    this.container.flexLayoutManager.setFlexDirection(2);
                } else {
                    this.container.flexLayoutManager.setFlexDirection(0);
                }
                this.container.flexLayoutManager.setFlexWrap(1);
                this.container.flexLayoutManager.setJustifyContent(2);
                this.container.flexLayoutManager.setAlignItems(2);
                this.container.recyclerView.setLayoutManager(this.container.flexLayoutManager);
            } else {
                // Orientation 1 is vertical and 0 is horizontal.
                this.container.recyclerView.setLayoutManager(new LinearLayoutManager2(this, this.container.getContext(), !isHorizontal ? 1 : 0));
            }
            // The adapter gets the live children list, so it sees all current children before any
            // updateItems.
            this.container.adapter = this.container.new ItemAdapter(this.container.children, null);
            this.container.recyclerView.setAdapter(this.container.adapter);
            this.container.addView(this.container.recyclerView);
            this.container.onEvent("forceGestureDetection", null);
        }

        /**
         * Turns scrolling into sync updates. When scrolling goes idle it clears the syncing flag
         * that applySyncValue sets.
         */
        public final class ContainerScrollListener extends RecyclerView.OnScrollListener {
            public final ContainerSetupTask task;

            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // State 0 is SCROLL_STATE_IDLE.
                if (newState == 0) {
                    this.task.container.getSyncable().syncing = false;
                }
            }

            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                this.task.container.accumulatedDx = recyclerView.computeHorizontalScrollOffset();
                this.task.container.accumulatedDy = recyclerView.computeVerticalScrollOffset();
                this.task.container.scrollX = this.task.container.accumulatedDx;
                this.task.container.scrollY = this.task.container.accumulatedDy;
                // Passes immediate true and locked false, so each scroll frame can push its
                // percentage to the Syncable.
                this.task.container.syncPosition(true, false);
            }

            public ContainerScrollListener(ContainerSetupTask containerSetupTask) {
                this.task = containerSetupTask;
            }
        }

        public ContainerSetupTask(RecyclerContainer recyclerContainer) {
            this.container = recyclerContainer;
        }
    }

    public RecyclerContainer(Context context) {
        super(context);
    }

    @Override
    public final void onCreate() {
        // updateItems diffs the visible children in; a full notifyDataSetChanged is then requested
        // on the UI thread as well.
        super.onCreate();
        updateItems();
        Threads.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                RecyclerContainer.this.adapter.notifyDataSetChanged();
            }
        });
    }

    // Wrapping swaps the main axis of the configured direction
    public final boolean isHorizontal() {
        int direction = ((Number) this.properties.get("direction")).intValue();
        if (((Boolean) this.properties.get("wrap")).booleanValue()) {
            // Direction 0 without wrap gives a horizontal list. Direction 0 with wrap becomes 1, a
            // vertical grid, and direction 1 with wrap becomes 0, a horizontal grid.
            direction = direction ^ 1;
        }
        return direction == 0;
    }

    /**
     * Orders by ascending z-index, so lower z-index items come earlier in the adapter.
     */
    public static final class ZIndexComparator implements Comparator {
        @Override
        public final int compare(Object obj, Object obj2) {
            return ((EffectLayout) obj).getZindex() - ((EffectLayout) obj2).getZindex();
        }
    }

    public final void setAnimationDuration(Number number) {
        // The duration is in seconds. Add and remove get one sixth of it in milliseconds, and move
        // and change get twice that: 0.6 gives 100 ms and 200 ms.
        long longValue = ((long) (number.floatValue() * 1000.0f)) / 6;
        RecyclerView.ItemAnimator itemAnimator = this.recyclerView.getItemAnimator();
        itemAnimator.setAddDuration(longValue);
        itemAnimator.setRemoveDuration(longValue);
        itemAnimator.setMoveDuration(2 * longValue);
        itemAnimator.setChangeDuration(longValue * 2);
        // Re-runs the diff after the animator is set.
        updateItems();
    }

    @Override
    public final void applySyncValue(String type, float newSyncVal, boolean immediate) {
        int position = -1;
        // The syncing flag set here is cleared when scrolling goes idle.
        getSyncable().syncing = true;
        if (type.equals("scroll")) {
            int computeHorizontalScrollRange = this.recyclerView.computeHorizontalScrollRange();
            int computeVerticalScrollRange = this.recyclerView.computeVerticalScrollRange();
            if (isHorizontal()) {
                int viewportWidth = transform == null ? ((Number) ((Map) this.properties.get("constraint")).get("width")).intValue() : ((Number) transform.get("width")).intValue();
            } else {
                int viewportHeight = transform == null ? ((Number) ((Map) this.properties.get("constraint")).get("height")).intValue() : ((Number) transform.get("height")).intValue();
            }
            // Maps a percentage to an adapter position: 50 with 11 items gives round(500/100) = 5.
            // Types other than "scroll" leave position at -1, and nothing moves.
            position = Math.round(newSyncVal * (this.adapter.getItemCount() - 1) / 100.0f);
        }
        if (position != -1) {
            // Smooth scrolling is used only once the view has started and the update is not
            // immediate; otherwise the list jumps.
            if (this.started && !immediate) {
                this.recyclerView.smoothScrollToPosition(position);
            } else {
                this.recyclerView.scrollToPosition(position);
            }
        }
    }

    public final void updateItems() {
        // Works on a copy so children is not changed. Items excluded from layout are dropped, and
        // the sort keeps child order for equal z-index because Collections.sort is stable.
        final ArrayList<EffectLayout> visibleItems = new ArrayList<>(this.children);
        Iterator<EffectLayout> it = visibleItems.iterator();
        while (it.hasNext()) {
            if (!it.next().getIncludeInLayout()) {
                it.remove();
            }
        }
        Collections.sort(visibleItems, new ZIndexComparator());
        Threads.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ItemAdapter itemAdapter = RecyclerContainer.this.adapter;
                ArrayList<EffectLayout> arrayList = visibleItems;
                // The adapter's list is swapped before dispatch, so counts read during the
                // notifications match the new list.
                androidx.recyclerview.widget.DiffUtil.DiffResult diffResult = androidx.recyclerview.widget.DiffUtil.calculateDiff(itemAdapter.new ItemDiffCallback(itemAdapter.items, arrayList));
                itemAdapter.items = arrayList;
                diffResult.dispatchUpdatesTo(itemAdapter);
            }
        });
    }

    public void setDefaultPosition(int position) {
        // When the view has not started or has no RecyclerView, the call does nothing and is not
        // deferred.
        if (this.started && this.recyclerView != null) {
            this.recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void addChildAt(View childProxy, int length) {
        // The index is ignored and the child is appended. The adapter learns of it through
        // updateItems.
        this.children.add((EffectLayout) childProxy);
    }

    @Override
    public void removeChildView(View view) {
        // The adapter sees the removal only after updateItems runs.
        this.children.remove((EffectLayout) view);
    }

    public void setIsUserScroll(Boolean userScroll) {
        this.userScrollEnabled = userScroll.booleanValue();
    }

    @Override
    public final boolean isSameProxy(ViewProxy viewProxy) {
        // The proxy's parent is an item frame, and that frame's parent is a holder root. The
        // result is true only while such a holder is a current child of the RecyclerView, so the
        // item is bound and attached.
        if (viewProxy instanceof EffectLayout) {
            ViewParent parent = ((EffectLayout) viewProxy).getParent();
            for (int index = 0; index < this.recyclerView.getChildCount(); index++) {
                if (parent != null && this.recyclerView.getChildAt(index) == parent.getParent()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final Boolean isCacheable() {
        return Boolean.FALSE;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Re-jumps to the restored position, under the same started check as setDefaultPosition.
        if (this.defaultPosition != 0) {
            setDefaultPosition(this.defaultPosition);
        }
    }

    @Override
    public final Promise createChildProxy(WorldManager worldManager, String proxyId, Map map) {
        super.createChildProxy(worldManager, proxyId, map);
        // A saved position is restored into defaultPosition; otherwise 0 is stored so the id has
        // an entry.
        if (savedPositions.get(proxyId) != null) {
            this.defaultPosition = savedPositions.get(proxyId).intValue();
        } else {
            savedPositions.put(proxyId, 0);
        }
        Map<String, Number> map2 = (Map) this.properties.get("margin");
        // Margins are truncated after scaling: 8 at density 2.75 gives 22.
        float f = DeviceInfo.screenDensity;
        this.marginLeft = (int) (map2.get("l").intValue() * f);
        this.marginRight = (int) (map2.get("r").intValue() * f);
        this.marginBottom = (int) (map2.get("b").intValue() * f);
        this.marginTop = (int) (map2.get("t").intValue() * f);
        ContainerSetupTask setupTask = new ContainerSetupTask(this);
        // Runs setup now on the main thread, otherwise posts it to this view; null is returned
        // either way.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            setupTask.run();
            return null;
        }
        post(setupTask);
        return null;
    }

    @Override
    public final void clear() {
        if (this.recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
            // The stored position is 0 unless "isMaintainScroll" is set, in which case the first
            // visible item position is kept.
            int position = 0;
            if (this.properties != null && ((Boolean) this.properties.get("isMaintainScroll")).booleanValue()) {
                if (layoutManager instanceof LinearLayoutManager) {
                    position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                } else if (layoutManager instanceof FlexboxLayoutManager) {
                    position = ((FlexboxLayoutManager) layoutManager).findFirstVisibleItemPosition();
                }
            }
            savedPositions.put(this.proxyId, Integer.valueOf(position));
            Runnable releaseTask = new Runnable() {
                @Override
                public final void run() {
                    // The adapter and RecyclerView are released on the main thread. When posted,
                    // this runs after the children below have already been cleared.
                    RecyclerContainer.this.recyclerView.clearOnScrollListeners();
                    RecyclerContainer.this.adapter = null;
                    RecyclerContainer.this.recyclerView.setAdapter(null);
                    RecyclerContainer.this.removeView(RecyclerContainer.this.recyclerView);
                    RecyclerContainer.this.recyclerView.removeAllViews();
                    RecyclerContainer.this.recyclerView = null;
                    RecyclerContainer.this.flexLayoutManager = null;
                }
            };
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                releaseTask.run();
            } else {
                post(releaseTask);
            }
        }
        // Each child is cleared, the list is emptied, and then super.onDestroy runs.
        Iterator<EffectLayout> it = this.children.iterator();
        while (it.hasNext()) {
            it.next().clear();
        }
        this.children.clear();
        super.onDestroy();
    }

    @Override
    public Syncable getSyncable() {
        if (this.syncable == null) {
            this.syncable = new Syncable(this);
        }
        return this.syncable;
    }

    @Override
    public final void onLayoutChanged() {
        // Reapplies the restored position after layout, when it is nonzero.
        if (this.defaultPosition != 0) {
            setDefaultPosition(this.defaultPosition);
        }
    }

    @Override
    public final boolean syncPosition(boolean immediate, boolean locked) {
        // Works only when "scroll" is synchronized and a range exists. It returns true only when
        // Syncable.update accepts the new percentage.
        if (getSyncable().isSynchronized("scroll")) {
            float synchronizationPercent = getSynchronizationPercent();
            if (synchronizationPercent != -1.0f && getSyncable().update("scroll", synchronizationPercent, immediate, locked)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
