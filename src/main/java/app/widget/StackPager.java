/*
 * Pager view showing one StackPage per id in its data's "stacks", laid out horizontally, or
 * vertically when orientation is 1, and keeping the selected index in step with the script
 * runtime. createChildProxy builds and registers the pages and notifies the pager's adapter, and
 * the adapters attach or destroy pages as the pager needs them, sending createStack and clearStack
 * calls to script. A page selection sends beforeLayerChange, updates currentIndex and fires a
 * MARKER event, after which the index is published as a 0–100 "states" percentage; incoming
 * percentages map back to an index in applySyncValue. Gestures this view does not consume bubble
 * up to enclosing EffectLayouts. The inner pagers and listeners share currentIndex, pendingIndex,
 * settledIndex and pageState with the outer class.
 */
package app.widget;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import sync.PropertyHost;
import ui.model.ViewProxy;
import org.jdeferred.Promise;
import n1.PageAdapter;
import n1.PagerBase;
import sync.Syncable;
import adapter.ObservableAdapter;
import adapter.VerticalPagerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class StackPager extends StackPage implements PropertyHost {
    /**
     * Created lazily by getSyncable.
     */
    public Syncable syncable = null;
    /**
     * Stack ids in the order createChildProxy added them; adapter positions index into this list
     * and getCount returns its size.
     */
    public ArrayList<String> stackIds = new ArrayList<>();
    /**
     * The constructor builds only one of the two pagers, chosen by orientation, so the other stays
     * null.
     */
    public HorizontalPager horizontalPager = null;
    public VerticalPager verticalPager = null;
    /**
     * Selected index; before start it holds the index requested through setCurrentIndex, which
     * onCreate applies later.
     */
    public int currentIndex = 0;
    /**
     * Last scroll state seen by the horizontal listener; 0 is treated as settled.
     */
    public int pageState = 0;
    /**
     * Position of the latest selected page; a selection equal to it is ignored.
     */
    public int pendingIndex = 0;
    /**
     * Index for which afterLayerChange was last sent; set to -1 on destroy so the next settle
     * reports any position.
     */
    public int settledIndex = 0;

    /**
     * The pager is built on the UI thread, at once if already there, otherwise posted, in which
     * case both pager fields are still null when the constructor returns.
     */
    public StackPager(Context context, final int orientation) {
        super(context);
        renderPending = true;

        Runnable initLayersTask = new Runnable() {
            @Override
            public void run() {

                if (orientation != 1) { // 1 is Vertical
                    horizontalPager = new HorizontalPager(StackPager.this);
                    horizontalPager.setAdapter(new HorizontalStackAdapter());
                    StackPager.this.addView(horizontalPager);
                } else {
                    verticalPager = new VerticalPager(StackPager.this);
                    verticalPager.setAdapter(new VerticalStackAdapter());
                    StackPager.this.addView(verticalPager);
                }
                // Sends the forceGestureDetection event to this view after the pager has been
                // added.
                StackPager.this.onEvent("forceGestureDetection", null);
            }
        };

        // Ensure current Thread is UIThread
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            initLayersTask.run();
        } else {
            // Called from a non-UI thread: run on the UI thread
            post(initLayersTask);
        }
    }

    /**
     * Loads each unready ViewProxy already inside the pager, marks the view active, restores an
     * adapter if one is missing, and once started re-applies the saved index.
     */
    @Override
    public final void onCreate() {
        ViewGroup pager = (horizontalPager != null) ? horizontalPager : verticalPager;
        int index = currentIndex;

        ArrayList<Promise> loadingFutures = new ArrayList<>();
        int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = pager.getChildAt(i);
            if ((view instanceof ViewProxy) && !((ViewProxy) view).isReady()) {
                loadingFutures.add(((ViewProxy) view).loadWithPriority(renderMode));
            }
        }

        loadChildren(loadingFutures);

        active = true;

        if (horizontalPager != null && horizontalPager.getAdapter() == null) {
            horizontalPager.setAdapter(new HorizontalStackAdapter());
        } else if (verticalPager != null && verticalPager.getAdapter() == null) {
            verticalPager.setAdapter(new VerticalStackAdapter());
        }

        if (started) {
            // Resetting currentIndex to 0 makes setCurrentIndex see a change and move the pager:
            // saved 2, reset to 0, then setCurrentIndex(2) calls setCurrentItem(2, false).
            if (currentIndex != 0) {
                currentIndex = 0;
                setDefaultIndex(index);
            } else {
                // At index 0 no page change fires, so the marker is sent directly.
                sendMarker(currentIndex);
            }
        }
    }

    /**
     * The element id maps through stacksMapping to a key, that key picks the child id list in
     * stacksFlatChildIds, and the new page is registered under the element id so later proxyFor
     * lookups return it.
     */
    public final StackPage createStackPage(String elementId) {
        HashMap map = new HashMap<>();
        Object childIds = ((Map)data.get("stacksFlatChildIds")).get(((Map) data.get("stacksMapping")).get(elementId));
        map.put("flat_child_ids", childIds);

        StackPage stackPage = new StackPage(getContext());
        stackPage.createChildProxy(manager, elementId, map);
        ((ScriptManager)manager).registerProxy(elementId, stackPage);

        return stackPage;
    }


    /**
     * Swiping also needs userInteraction to be true; see isSwipeAllowed.
     */
    public void setIsUserScroll(Boolean isUserScroll) {
        if (horizontalPager != null) {
            horizontalPager.swipeEnabled = isUserScroll;
        }
        if (verticalPager != null) {
            verticalPager.swipeEnabled = isUserScroll;
        }
    }

    /**
     * Maps a sync percentage to a stack index, clamped to 0–100 first: with 5 stacks, 60 gives
     * round(60 * 4 / 100) = round(2.4) = 2, and 150 gives 4.
     */
    @Override
    public final void applySyncValue(String str, float percent, boolean animated) {
        // The syncable is marked as syncing before the pager is moved.
        getSyncable().syncing = true;
        int count = ((ArrayList) data.get("stacks")).size();
        float clamped = Math.max(Math.min(percent, 100f), 0f);
        int index = Math.round(clamped * (count - 1) / 100f);
        // With an empty stacks list the product is zero or negative, and this keeps the index at
        // 0.
        index = Math.max(index, 0);
        if (currentIndex != index) {
            setCurrentIndex(index, true);
        }
    }


    /**
     * The flag is mirrored into the pagers, which refuse swipes while it is false.
     */
    @Override
    public void setUserInteraction(Boolean interact) {
        super.setUserInteraction(interact);
        if (horizontalPager != null) {
            horizontalPager.userInteraction = interact;
        }
        if (verticalPager != null) {
            verticalPager.userInteraction = interact;
        }
    }



    /**
     * After the base setup, creates and registers a page for each id under "stacks", appends it to
     * stackIds, and notifies the pager's adapter so it re-reads getCount; returns null instead of
     * a promise.
     */
    @Override
    public final Promise createChildProxy(WorldManager manager, String elementId, Map map) {
        super.createChildProxy(manager, elementId, map);

        for (String stackId : (ArrayList<String>) map.get("stacks")) {
            createStackPage(stackId);
            stackIds.add(stackId);
        }

        if (horizontalPager != null) {
            final PageAdapter adapter = horizontalPager.getAdapter();

            // The horizontal adapter's pager observer is notified while holding the adapter's
            // lock, then its observable is notified outside it.
            synchronized (adapter) {
                if (adapter.pagerObserver != null) {
                    adapter.pagerObserver.onChanged();
                }
            }
            adapter.observable.notifyChanged();

        } else {
            verticalPager.getAdapter().observable.notifyChanged();
        }

        return null;
    }


    /**
     * Once started, moves the pager when the index differs from currentIndex, and the page
     * listener then updates currentIndex; before start it only stores the index. intValue
     * truncates, so 2.7 selects 2.
     */
    public final void setCurrentIndex(Number number, boolean animated) {
        int index = number.intValue();

        if(started){
            if (currentIndex != index) {
                if (horizontalPager != null) {
                    horizontalPager.setCurrentItem(index, animated);
                }
                if (verticalPager != null) {
                    verticalPager.setCurrentItem(index, animated);
                }
            }
        }else{
            currentIndex = index;
        }

    }

    /**
     * Runs window.core.triggerEvent(proxyId, 'MARKER', [name]) with the name found at index in
     * stacksOrder, e.g. window.core.triggerEvent('p1', 'MARKER', ['intro']), then republishes the
     * position without notify or force.
     */
    public final void sendMarker(int index) {
        String markerName = (String) ((ArrayList) data.get("stacksOrder")).get(index);
        WorldManager manager = this.manager;
        String proxyId = this.proxyId;
        StringBuilder builder = new StringBuilder("window.core.triggerEvent('");
        builder.append(proxyId);
        builder.append("', 'MARKER', ['");
        builder.append(markerName);
        builder.append("'])");
        String sb = builder.toString();
        ((ScriptManager)manager).executeScript(sb, null);
        syncPosition(false, false);
    }

    @Override
    public Syncable getSyncable() {
        if (syncable == null) {
            syncable = new Syncable(this);
        }
        return syncable;
    }

    /**
     * Publishes currentIndex as a "states" percentage: with 5 stacks, index 3 gives 300 / 4 = 75.
     * With one stack or none there is no range to divide by, so nothing is sent and false is
     * returned.
     */
    @Override
    public final boolean syncPosition(boolean notify, boolean force) {
        int count = ((ArrayList) data.get("stacks")).size();
        if (count > 1) {
            return getSyncable().update("states", (float) (currentIndex * 100) / (count - 1), notify, force);
        }
        return false;
    }


    /**
     * When the base view does not consume the event, walks up the parents until an EffectLayout
     * handles it; the result stays false even if a parent handled it.
     */
    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        if (!super.onDoubleTap(e)) {
            ViewParent parent = getParent();
            while (parent != null && !((parent instanceof EffectLayout) && ((EffectLayout) parent).onDoubleTap(e))) {
                parent = parent.getParent();
            }
            return false;
        }
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Fling callbacks can deliver a null event, which is ignored before the same parent
        // bubbling as onDoubleTap.
        if (e1 == null || e2 == null) {
            return false;
        }
        if (!super.onFling(e1, e2, velocityX, velocityY)) {
            ViewParent parent = getParent();
            while (parent != null && !((parent instanceof EffectLayout) && ((EffectLayout) parent).onFling(e1, e2, velocityX, velocityY))) {
                parent = parent.getParent();
            }
            return false;
        }
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        // Same bubbling to EffectLayout parents as onDoubleTap.
        if (!super.onSingleTapConfirmed(e)) {
            ViewParent parent = getParent();
            while (parent != null && !((parent instanceof EffectLayout) && ((EffectLayout) parent).onSingleTapConfirmed(e))) {
                parent = parent.getParent();
            }
            return false;
        }
        return true;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        // Same bubbling to EffectLayout parents as onDoubleTap.
        if (!super.onSingleTapUp(e)) {
            ViewParent parent = getParent();
            while (parent != null && !((parent instanceof EffectLayout) && ((EffectLayout) parent).onSingleTapUp(e))) {
                parent = parent.getParent();
            }
            return false;
        }
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();

        // When active, re-applies the current index through the same reset-to-zero step as
        // onCreate, or sends the marker directly at index 0.
        if (active) {
            if (currentIndex != 0) {
                final int pendingResume = currentIndex;
                currentIndex = 0;
                setDefaultIndex(pendingResume);
            } else {
                sendMarker(currentIndex);
            }
        }
    }

    @Override
    public final void onDestroy() {

        // On the UI thread, destroys the pager's active EffectLayout children and resets the
        // paging state to its initial values.
        Runnable dispatchDestroyEvent = new Runnable() {
            @Override
            public void run() {
                ViewGroup pager = (horizontalPager != null) ? horizontalPager : verticalPager;
                int count = pager.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = pager.getChildAt(i);
                    // Only children that are EffectLayouts and still active are destroyed.
                    if ((view instanceof EffectLayout) && ((EffectLayout) view).active) {
                        ((EffectLayout) view).onDestroy();
                    }
                }
                active = false;
                pageState = 0;
                pendingIndex = 0;
                settledIndex = -1;
            }
        };

        // Ensure current Thread is UIThread
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            dispatchDestroyEvent.run();
        } else {
            // Called from a non-UI thread: run on the UI thread
            post(dispatchDestroyEvent);
        }
    }

    /**
     * Moves to the index without animation.
     */
    public void setDefaultIndex(Number index) {
        setCurrentIndex(index, false);
    }


    /**
     * Vertical pager that decides per gesture whether it owns the touch stream or lets the
     * enclosing EffectLayout intercept; each event is also passed on to that layout's
     * onTouchEvent.
     */
    public final class VerticalPager extends VerticalPagerBase {
        public EffectLayout parentPager = null;
        public boolean swipeEnabled = true;
        public boolean userInteraction = true;
        /**
         * Latched once a move is more vertical than horizontal; cleared on release or when
         * dragging past either end.
         */
        public boolean verticalGesture = false;
        public float downX = 0;
        public float downY = 0;
        public long lastTouchTime = System.currentTimeMillis();
        /**
         * Set on ACTION_UP; keeps parent interception disallowed for events arriving within 500 ms
         * of that release.
         */
        public boolean releasePending = false;


        public VerticalPager(EffectLayout layout) {
            super(layout.getContext());

            parentPager = layout;
            setOverScrollMode(View.OVER_SCROLL_NEVER);
            StackPager.VerticalPager.VerticalPageListener onPageChangeListener = new StackPager.VerticalPager.VerticalPageListener();
            setOnPageChangeListener(onPageChangeListener);
        }

        public final boolean isSwipeAllowed() {
            return this.swipeEnabled && this.userInteraction;
        }

        @Override
        public final boolean onInterceptTouchEvent(MotionEvent event) {
            // The touch logic also runs for intercepted events, so the down point is recorded even
            // when a child gets the touch; interception happens only when swiping is allowed and
            // the base pager asks for it.
            this.onTouchEvent(event);
            return this.isSwipeAllowed() && super.onInterceptTouchEvent(event);
        }

        @Override
        public final boolean onTouchEvent(MotionEvent ev) {
            // With swiping off, the parent may intercept and receives the event, and this pager
            // consumes nothing.
            if (!this.isSwipeAllowed()) {
                this.parentPager.requestDisallowInterceptTouchEvent(false);
                this.parentPager.onTouchEvent(ev);
                return false;
            }
            // Until latched, ACTION_DOWN records the start point and a move with |dy| > |dx|
            // latches vertical, e.g. dx 10 and dy 30; any other event leaves it false.
            if (!this.verticalGesture) {
                boolean flag = false;
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    this.downX = ev.getX();
                    this.downY = ev.getY();
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - this.downY) > Math.abs(ev.getX() - this.downX)) {
                    flag = true;
                }
                this.verticalGesture = flag;
            }
            if (this.releasePending && System.currentTimeMillis() - this.lastTouchTime > 500) {
                this.releasePending = false;
            }
            // On the first page dragging down, or on the last page dragging up, the pager cannot
            // move, so the latch and release hold are cleared and the parent may take the gesture.
            if (ev.getAction() != MotionEvent.ACTION_DOWN && ((this.getCurrentItem() == 0 && this.downY < ev.getY()) || (this.getCurrentItem() == StackPager.this.stackIds.size() - 1 && ev.getY() < this.downY))) {
                this.verticalGesture = false;
                this.releasePending = false;
            }
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                this.releasePending = true;
                this.lastTouchTime = System.currentTimeMillis();
                this.verticalGesture = false;
            }
            // Parent interception stays blocked during a vertical gesture and during the release
            // hold.
            this.parentPager.requestDisallowInterceptTouchEvent(this.verticalGesture || this.releasePending);
            this.parentPager.onTouchEvent(ev);
            return super.onTouchEvent(ev);
        }

        public final class VerticalPageListener implements VerticalPagerBase.PageListener {

            /**
             * Ignores reselection of the pending position; otherwise records it, sends
             * beforeLayerChange with the position as a quoted string, then sets currentIndex and
             * sends the marker, which also republishes the sync position.
             */
            @Override
            public final void onPageSelected(int position) {
                if (position != StackPager.this.pendingIndex) {
                    StackPager.this.pendingIndex = position;
                    WorldManager scriptManager = StackPager.this.manager;
                    StringBuilder builder = new StringBuilder("window.core.triggerFunction('");
                    builder.append(StackPager.this.proxyId);
                    builder.append("', 'beforeLayerChange', ['");
                    builder.append(position);
                    builder.append("'])");
                    String sb = builder.toString();
                    ((ScriptManager)scriptManager).executeScript(sb, (ScriptManager.ScriptCallback) null);
                    StackPager stackPager = StackPager.this;
                    stackPager.currentIndex = stackPager.pendingIndex;
                    StackPager.this.sendMarker(StackPager.this.currentIndex);
                }
            }
        }
    }

    /**
     * Horizontal counterpart of VerticalPager, applying the same touch rules on the x axis; its
     * listener is appended to the base class's pageChangeListeners list, which is created first if
     * null.
     */
    public final class HorizontalPager extends PagerBase {
        public EffectLayout parentPager = null;
        public boolean swipeEnabled = true;
        public boolean userInteraction = true;
        public boolean horizontalGesture = false;
        public float downX = 0;
        public float downY = 0;
        public long lastTouchTime = System.currentTimeMillis();
        public boolean releasePending = false;


        public HorizontalPager(EffectLayout layout) {
            super(layout.getContext());

            parentPager = layout;
            setOverScrollMode(View.OVER_SCROLL_NEVER);
            StackPager.HorizontalPager.HorizontalPageListener onPageChangeListener = new StackPager.HorizontalPager.HorizontalPageListener();
            if (pageChangeListeners == null) {
                pageChangeListeners = new ArrayList<>();
            }
            pageChangeListeners.add(onPageChangeListener);
        }

        public final boolean isSwipeAllowed() {
            return this.swipeEnabled && this.userInteraction;
        }

        @Override
        public final boolean onInterceptTouchEvent(MotionEvent event) {
            this.onTouchEvent(event);
            return this.isSwipeAllowed() && super.onInterceptTouchEvent(event);
        }

        @Override
        public final boolean onTouchEvent(MotionEvent ev) {
            if (!this.isSwipeAllowed()) {
                this.parentPager.requestDisallowInterceptTouchEvent(false);
                this.parentPager.onTouchEvent(ev);
                return false;
            }
            if (!this.horizontalGesture) {
                boolean flag = false;
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    this.downX = ev.getX();
                    this.downY = ev.getY();
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - this.downX) > Math.abs(ev.getY() - this.downY)) {
                    flag = true;
                }
                this.horizontalGesture = flag;
            }
            if (this.releasePending && System.currentTimeMillis() - this.lastTouchTime > 500) {
                this.releasePending = false;
            }
            // On the first page dragging right, or on the last page dragging left, the latch and
            // hold are cleared so the parent may take over.
            if (ev.getAction() != MotionEvent.ACTION_DOWN && ((this.getCurrentItem() == 0 && this.downX < ev.getX()) || (this.getCurrentItem() == StackPager.this.stackIds.size() - 1 && ev.getX() < this.downX))) {
                this.horizontalGesture = false;
                this.releasePending = false;
            }
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                this.releasePending = true;
                this.lastTouchTime = System.currentTimeMillis();
                this.horizontalGesture = false;
            }
            this.parentPager.requestDisallowInterceptTouchEvent(this.horizontalGesture || this.releasePending);
            this.parentPager.onTouchEvent(ev);
            return super.onTouchEvent(ev);
        }

        public final class HorizontalPageListener implements PagerBase.PageListener {
            @Override
            public final void onPageScrolled(int position, float positionOffset) {
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
                // Acts only on a change of state; reaching idle (0) sends afterLayerChange once
                // per settled index, e.g. select 2 then settle sends '2' and sets settledIndex to
                // 2, so a later settle on 2 sends nothing.
                if (StackPager.this.pageState != state) {
                    if (state == 0 && StackPager.this.settledIndex != StackPager.this.pendingIndex) {
                        WorldManager scriptManager = StackPager.this.manager;
                        StringBuilder builder = new StringBuilder("window.core.triggerFunction('");
                        builder.append(StackPager.this.proxyId);
                        builder.append("', 'afterLayerChange', ['");
                        builder.append(StackPager.this.pendingIndex);
                        builder.append("'])");
                        String sb = builder.toString();
                        ((ScriptManager)scriptManager).executeScript(sb, null);
                        StackPager.this.settledIndex = StackPager.this.pendingIndex;
                    }
                    StackPager.this.pageState = state;
                }
            }

            @Override
            public final void onPageSelected(int position) {
                // Same selection handling as the vertical listener; the matching afterLayerChange
                // is sent later by onPageScrollStateChanged.
                if (position != StackPager.this.pendingIndex) {
                    StackPager.this.pendingIndex = position;
                    WorldManager scriptManager = StackPager.this.manager;
                    StringBuilder builder = new StringBuilder("window.core.triggerFunction('");
                    builder.append(StackPager.this.proxyId);
                    builder.append("', 'beforeLayerChange', ['");
                    builder.append(position);
                    builder.append("'])");
                    String sb = builder.toString();
                    ((ScriptManager)scriptManager).executeScript(sb, (ScriptManager.ScriptCallback) null);
                    StackPager stackPager = StackPager.this;
                    stackPager.currentIndex = stackPager.pendingIndex;
                    StackPager.this.sendMarker(StackPager.this.currentIndex);
                }
            }
        }
    }

    /**
     * Adapter mapping each pager position to the id at that position in stackIds and to the
     * StackPage registered under that id.
     */
    public final class HorizontalStackAdapter extends PageAdapter {
        /**
         * Destroys the registered page and removes it from the container on the UI thread, then
         * asks script to clear the stack under its stacksMapping id; the script call runs even
         * when no page is registered.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object obj) {
            // remove view from parent
            String stackId = StackPager.this.stackIds.get(position);
            StackPage page = (StackPage) ((ScriptManager)manager).proxyFor(stackId);
            if (page != null) {
                page.onDestroy();

                Runnable removeViewTask = new RemoveViewTask2(container, page);

                // Ensure current Thread is UIThread
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    removeViewTask.run();
                } else {
                    // Called from a non-UI thread: run on the UI thread
                    container.post(removeViewTask);
                }
            }

            String jsonStackId = (String) ((Map)data.get("stacksMapping")).get(stackId);
            WorldManager scriptManager = manager;
            StringBuilder builder = new StringBuilder("window.core.triggerFunction('");
            builder.append(proxyId);
            builder.append("', 'clearStack', ['");
            builder.append(jsonStackId);
            builder.append("'])");
            String sb = builder.toString();
            ((ScriptManager)scriptManager).executeScript(sb, (ScriptManager.ScriptCallback) null);
        }


        @Override
        public final int getCount() {
            return stackIds.size();
        }

        /**
         * Reuses the registered page or creates one and tells script to createStack, moves the
         * page into the container, pauses it if not started, and creates it when the pager is
         * active.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            String stackId = stackIds.get(position);
            StackPage page = (StackPage) ((ScriptManager)manager).proxyFor(stackId);

            if (page == null) {
                page = createStackPage(stackId);

                String jsonStackId = (String) ((Map)data.get("stacksMapping")).get(stackId);
                WorldManager scriptManager = manager;
                StringBuilder builder = new StringBuilder("window.core.triggerFunction('");
                builder.append(proxyId);
                builder.append("', 'createStack', ['");
                builder.append(jsonStackId);
                builder.append("'])");
                String sb = builder.toString();
                ((ScriptManager)scriptManager).executeScript(sb, (ScriptManager.ScriptCallback) null);
            }

            // A view can have only one parent, so it is detached first; addView would otherwise
            // throw IllegalStateException.
            ViewGroup viewGroup = (ViewGroup) page.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(page);
            }
            container.addView(page);

            if (!page.started) {
                page.onPause();
            }

            if (active) {
                page.onCreate();
            }

            return page;
        }

        /**
         * Pages are themselves the adapter items, so identity comparison matches them.
         */
        @Override
        public final boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Vertical adapter over the same stackIds; it creates pages through a new
     * HorizontalStackAdapter per call, whose instantiateItem reads only StackPager state.
     */
    public final class VerticalStackAdapter extends ObservableAdapter {
        @Override
        public final void createView(ViewGroup container, int position) {
            new HorizontalStackAdapter().instantiateItem(container, position);
        }

        /**
         * Same teardown as HorizontalStackAdapter.destroyItem: destroy and detach the page on the
         * UI thread, then send clearStack to script.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position) {
            String stackId = stackIds.get(position);
            StackPage page = (StackPage) ((ScriptManager)manager).proxyFor(stackId);
            if (page != null) {
                page.onDestroy();
                Runnable removeViewTask = new RemoveViewTask2(container, page);
                // Ensure current Thread is UIThread
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    removeViewTask.run();
                } else {
                    // Called from a non-UI thread: run on the UI thread
                    container.post(removeViewTask);
                }
            }

            String jsonStackId = (String) ((Map)data.get("stacksMapping")).get(stackId);
            WorldManager scriptManager = manager;
            StringBuilder builder = new StringBuilder("window.core.triggerFunction('");
            builder.append(proxyId);
            builder.append("', 'clearStack', ['");
            builder.append(jsonStackId);
            builder.append("'])");
            String sb = builder.toString();
            ((ScriptManager)scriptManager).executeScript(sb, (ScriptManager.ScriptCallback) null);
        }

        @Override
        public final int getCount() {
            return stackIds.size();
        }
    }
}
