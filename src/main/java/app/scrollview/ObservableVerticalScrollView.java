/*
 * Extends ScrollView so that a listener, cast to SnapScrollContainer wherever it is used beyond
 * touch forwarding, can steer flings and learn when vertical scrolling stops. onOverScrolled
 * records the position that a private OverScroller uses for spring-back and fling prediction. The
 * first scroll change after idle sets scrollEndPending and posts a poller. Every change refreshes
 * lastScrollTime, and once the view is untouched and quiet for over 100 ms the poller calls
 * settle. settle springs back and clears the listener's syncing and skipSync flags.
 */
package app.scrollview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;
import android.widget.ScrollView;

import app.widget.SnapScrollContainer;

public final class ObservableVerticalScrollView extends ScrollView {

    public boolean scrollEndPending;
    public boolean scrollEnabled = true;
    /**
     * -1 means no scroll run is in progress; otherwise this holds the time of the latest scroll
     * change in milliseconds.
     */
    public long lastScrollTime = -1;
    public ScrollListener listener = null;
    public OverScroller scroller = null;
    public boolean touchEnabled = true;
    public boolean touching;
    public int scrollX = 0;
    public int scrollY = 0;
    public float downX = 0.0f;
    public float downY = 0.0f;

    @Override
    public final void requestChildFocus(View child, View focused) {
        // Passes the direct child as the focused view, so the base class works with the child
        // rather than the focused descendant.
        super.requestChildFocus(child, child);
    }

    public ObservableVerticalScrollView(Context context) {
        super(context);
        this.scroller = new OverScroller(getContext());
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // Returning false while touch or scrolling is disabled keeps both the base class and the
        // listener from seeing the event.
        if (!this.touchEnabled || !this.scrollEnabled) {
            return false;
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                this.touching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                this.touching = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                this.touching = false;
                this.scroller.springBack(this.scrollX, this.scrollY, 0, 0, 0, getScrollRange());
                break;
        }
        ScrollListener scrollViewListener = this.listener;
        // The event reaches the listener only if the listener is also a View, and it does so
        // before the base class handles it.
        if (scrollViewListener instanceof View) {
            ((View) scrollViewListener).onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!this.scrollEnabled) {
            return false;
        }
        boolean intercept = true;
        // The action is unmasked here, so pointer-indexed actions match no case and keep intercept
        // true.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = ev.getX();
                this.downY = ev.getY();
                this.touching = true;
                // A touch landing during a scroll run ends the run now and resets lastScrollTime,
                // so the next scroll change starts a new poller.
                if (this.scrollEndPending) {
                    this.lastScrollTime = -1;
                    settle();
                    break;
                }
                break;
            case 1:
                this.scroller.springBack(this.scrollX, this.scrollY, 0, 0, 0, getScrollRange());
                break;
            case 2:
                // Let the parent handle drags past either edge or mostly horizontal drags
                if ((this.downY - ev.getY() < 0.0f && getScrollY() == 0) || ((this.downY - ev.getY() > 0.0f && getScrollY() == getChildAt(0).getHeight() - getHeight()) || Math.abs(this.downX - ev.getX()) > Math.abs(this.downY - ev.getY()))) {
                    // For example, with downY 300 a move to y 250 gives 50, a drag upward, which
                    // goes to the parent at the bottom edge. That edge is taken as child height
                    // minus view height.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    intercept = false;
                }
                break;
        }
        if (this.touching && intercept) {
            // While a touch continues and this view still intercepts, the parent is kept from
            // taking over the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return intercept && super.onInterceptTouchEvent(ev);
    }

    public void setScrollViewListener(ScrollListener listener) {
        this.listener = listener;
    }

    private int getScrollRange() {
        // Example: a child 2000 high in a view 800 high with 10 padding at top and bottom gives
        // 2000 - 780 = 1220. A shorter child gives 0, as does having no child.
        return getChildCount() > 0 ? Math.max(0, getChildAt(0).getHeight() - ((getHeight() - getPaddingBottom()) - getPaddingTop())) : 0;
    }

    @Override
    public final void fling(int velocityY) {
        int axis = getHeight() - getPaddingBottom() - getPaddingTop();
        int height = getChildAt(0).getHeight();
        // The OverScroller predicts where the fling stops, allowing overscroll of half the content
        // height. The listener receives that final Y, with -1 for X, and the base fling runs only
        // if animateScrollTo returns true. A child must exist.
        this.scroller.fling(this.scrollX, this.scrollY, 0, velocityY, 0, 0, 0, Math.max(0, height - axis), 0, axis / 2);
        ScrollListener scrollViewListener = this.listener;
        if (scrollViewListener != null) {
            if (((SnapScrollContainer) scrollViewListener).animateScrollTo(-1, this.scroller.getFinalY())) {
                super.fling(velocityY);
            }
        } else {
            super.fling(velocityY);
        }
    }

    public final void settle() {
        this.scrollEndPending = false;
        this.scroller.springBack(this.scrollX, this.scrollY, 0, 0, 0, getScrollRange());
        ScrollListener scrollViewListener = this.listener;
        if (scrollViewListener != null) {
            SnapScrollContainer x = (SnapScrollContainer) scrollViewListener;
            x.getSyncable().syncing = false;
            x.skipSync = false;
        }
    }

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        ScrollListener scrollViewListener = this.listener;
        if (scrollViewListener != null) {
            ((SnapScrollContainer) scrollViewListener).onScrollChanged(this, l, t);
        }
        // Only the first change of a run posts a poller; later changes just refresh
        // lastScrollTime, which postpones settle.
        if (this.lastScrollTime == -1) {
            this.scrollEndPending = true;
            ScrollListener scrollViewListener2 = this.listener;
            if (scrollViewListener2 != null) {
                boolean b = this.touching;
                SnapScrollContainer x = (SnapScrollContainer) scrollViewListener2;
                // A finger-driven scroll cancels the listener's autoScroll, and skipSync records
                // whether a finger was down when the run began.
                if (x.autoScroll && b) {
                    x.autoScroll = false;
                    x.getSyncable().syncing = false;
                }
                x.skipSync = b;
            }
            postDelayed(new VerticalScrollEndPoller(), 100);
        }
        this.lastScrollTime = System.currentTimeMillis();
    }

    @Override
    public final void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Keeps the reported position for springBack and fling, which read these fields rather
        // than the view's own offsets.
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        if (clampedY) {
            this.scroller.springBack(scrollX, scrollY, 0, 0, 0, getScrollRange());
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    // Polls every 100 ms until the view is untouched and has not scrolled for 100 ms, then settles.
    public final class VerticalScrollEndPoller implements Runnable {
        @Override
        public final void run() {
            long timeSince = System.currentTimeMillis() - ObservableVerticalScrollView.this.lastScrollTime;
            if (!ObservableVerticalScrollView.this.touching && timeSince > 100) {
                // Example: with the last change at 5000 ms, the checks at 5100 (100 ms, not over
                // the limit) and 5200 (200 ms) settle at 5200 if the view is untouched. Resetting
                // lastScrollTime to -1 lets the next change start a new run.
                ObservableVerticalScrollView.this.lastScrollTime = -1;
                ObservableVerticalScrollView.this.settle();
                return;
            }
            ObservableVerticalScrollView observableVerticalScrollView = ObservableVerticalScrollView.this;
            observableVerticalScrollView.postDelayed(this, 100);
        }
    }
}
