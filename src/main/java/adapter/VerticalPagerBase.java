/*
 * Holds one vertical LinearLayout of FrameLayout slots, one per adapter item, each sized to the
 * view's height. The adapter fills slot i with createView and empties it with destroyItem. The
 * created array records which slots have content, and populate keeps that to the current page plus
 * or minus one. populate runs on setAdapter, on every adapter change notification and on
 * setCurrentItem. Finger release and fling both end in setCurrentItem, which clamps the page,
 * scrolls to page times height and tells the listener.
 */
package adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Vertical pager: one page per viewport height, snapping to a page when the finger lifts. Only
 * the current page and its two neighbours are created by the adapter; the others are destroyed.
 */
public class VerticalPagerBase extends ScrollView {

    public interface PageListener {
        void onPageSelected(int position);
    }

    private final LinearLayout slots;
    /**
     * Keyed by slot index; an entry is true only between createView and destroyItem for that slot.
     */
    private final SparseBooleanArray created = new SparseBooleanArray();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }
    };
    private ObservableAdapter adapter = null;
    private PageListener pageListener = null;
    private int currentItem = 0;
    /**
     * fling is called from inside super.onTouchEvent when the finger lifts, so this flag tells the
     * same onTouchEvent call to skip its rounding snap.
     */
    private boolean flung = false;

    public VerticalPagerBase(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        slots = new LinearLayout(context);
        slots.setOrientation(LinearLayout.VERTICAL);
        addView(slots, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public ObservableAdapter getAdapter() {
        return adapter;
    }

    /**
     * The old adapter is unregistered and its created pages destroyed before the switch, so it
     * gets no calls afterwards.
     */
    public void setAdapter(ObservableAdapter newAdapter) {
        if (adapter != null) {
            adapter.observable.unregisterObserver(observer);
            for (int i = 0; i < slots.getChildCount(); i++) {
                if (created.get(i)) {
                    adapter.destroyItem((ViewGroup) slots.getChildAt(i), i);
                }
            }
            created.clear();
            slots.removeAllViews();
        }
        adapter = newAdapter;
        currentItem = 0;
        if (adapter != null) {
            adapter.observable.registerObserver(observer);
            populate();
        }
    }

    public void setOnPageChangeListener(PageListener listener) {
        pageListener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        // A null or empty adapter leaves the position and the scroll untouched.
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        // With 5 items, a request for 7 becomes 4 and a request for -1 becomes 0.
        item = Math.max(0, Math.min(item, count - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        // Runs before scrolling so the target page and its neighbours already have content when
        // they come into view.
        populate();
        if (smoothScroll) {
            smoothScrollTo(0, item * getHeight());
        } else {
            scrollTo(0, item * getHeight());
        }
        // Snapping back to the same page does not notify the listener.
        if (changed && pageListener != null) {
            pageListener.onPageSelected(item);
        }
    }

    /**
     * One slot per page, as tall as the viewport; pages further than one from the current one
     * are destroyed.
     */
    private void populate() {
        // Assumes a non-null adapter; every caller checks that first.
        int count = adapter.getCount();
        while (slots.getChildCount() < count) {
            // New slots take the current height, which can be 0 before the first layout;
            // onSizeChanged later resizes them.
            slots.addView(new FrameLayout(getContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getHeight()));
        }
        // Slots are removed from the end, and any content is destroyed first, so the remaining
        // slot indices still match adapter positions.
        while (slots.getChildCount() > count) {
            int last = slots.getChildCount() - 1;
            if (created.get(last)) {
                adapter.destroyItem((ViewGroup) slots.getChildAt(last), last);
                created.delete(last);
            }
            slots.removeViewAt(last);
        }
        for (int i = 0; i < count; i++) {
            // With currentItem 3, slots 2, 3 and 4 get content and all others are emptied.
            boolean near = Math.abs(i - currentItem) <= 1;
            if (near && !created.get(i)) {
                created.put(i, true);
                adapter.createView((ViewGroup) slots.getChildAt(i), i);
            } else if (!near && created.get(i)) {
                created.delete(i);
                adapter.destroyItem((ViewGroup) slots.getChildAt(i), i);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the new heights are applied after the layout pass that reported the size. The
        // scroll is then reset because the old offset was measured in the old heights.
        post(() -> {
            for (int i = 0; i < slots.getChildCount(); i++) {
                slots.getChildAt(i).getLayoutParams().height = getHeight();
            }
            slots.requestLayout();
            scrollTo(0, currentItem * getHeight());
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // With a height of 1000, scrollY 1600 rounds to page 2 and scrollY 1400 rounds to page 1.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung && getHeight() > 0) {
            setCurrentItem(Math.round((float) getScrollY() / getHeight()), true);
        }
        // Cleared on every event, so a fling suppresses only the snap of the event it happened in.
        flung = false;
        return handled;
    }

    @Override
    public void fling(int velocityY) {
        flung = true;
        // Any fling moves exactly one page whatever its speed; setCurrentItem clamps the result at
        // either end.
        setCurrentItem(currentItem + (velocityY > 0 ? 1 : -1), true);
    }
}
