/*
 * Extends HorizontalScrollView so that a listener, cast to SnapScrollContainer wherever it is used
 * beyond touch forwarding, can steer flings and learn when scrolling stops. onOverScrolled records
 * the position that a private OverScroller uses for spring-back and fling prediction. The first
 * scroll change after idle sets scrollEndPending and posts a poller. Every change refreshes
 * lastScrollTime, and once the view is untouched and quiet for over 100 ms the poller calls
 * settle. settle springs back and clears the listener's syncing and skipSync flags.
 */
package app.scrollview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import app.widget.SnapScrollContainer;

public final class ObservableHorizontalScrollView extends HorizontalScrollView {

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

    public ObservableHorizontalScrollView(Context context) {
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
                this.scroller.springBack(this.scrollX, this.scrollY, 0, getScrollRange(), 0, 0);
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
                this.scroller.springBack(this.scrollX, this.scrollY, 0, getScrollRange(), 0, 0);
                break;
            case 2:
                // Let the parent handle drags past either edge or mostly vertical drags
                if ((this.downX - ev.getX() < 0.0f && getScrollX() == 0) || ((this.downX - ev.getX() > 0.0f && getScrollX() == getChildAt(0).getWidth() - getWidth()) || Math.abs(this.downX - ev.getX()) < Math.abs(this.downY - ev.getY()))) {
                    // For example, with downX 100 a move to x 160 gives -60, a drag to the right,
                    // which goes to the parent when the scroll position is 0. The right edge is
                    // taken as child width minus view width.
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
        // Example: a child 1000 wide in a view 400 wide with 20 padding on each side gives 1000 -
        // 360 = 640. A narrower child gives 0, as does having no child.
        return getChildCount() > 0 ? Math.max(0, getChildAt(0).getWidth() - ((getWidth() - getPaddingLeft()) - getPaddingRight())) : 0;
    }

    @Override
    public final void fling(int velocityX) {
        // The OverScroller predicts where the fling stops, allowing overscroll of half the content
        // width. The listener receives that final X, with -1 for Y, and the base fling runs only
        // if animateScrollTo returns true. A child must exist.
        int axis = getWidth() - getPaddingRight() - getPaddingLeft();
        int width = getChildAt(0).getWidth();
        this.scroller.fling(this.scrollX, this.scrollY, velocityX, 0, 0, Math.max(0, width - axis), 0, 0, axis / 2, 0);
        ScrollListener scrollViewListener = this.listener;
        if (scrollViewListener != null) {
            if (((SnapScrollContainer) scrollViewListener).animateScrollTo(this.scroller.getFinalX(), -1)) {
                super.fling(velocityX);
            }
        } else {
            super.fling(velocityX);
        }
    }

    public final void settle() {
        this.scrollEndPending = false;
        this.scroller.springBack(this.scrollX, this.scrollY, 0, getScrollRange(), 0, 0);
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
            postDelayed(new HorizontalScrollEndPoller(), 100);
        }
        this.lastScrollTime = System.currentTimeMillis();
    }

    @Override
    public final void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Keeps the reported position for springBack and fling, which read these fields rather
        // than the view's own offsets.
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        if (clampedX) {
            this.scroller.springBack(scrollX, scrollY, 0, getScrollRange(), 0, 0);
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    // Polls every 100 ms until the view is untouched and has not scrolled for 100 ms, then settles.
    public final class HorizontalScrollEndPoller implements Runnable {
        @Override
        public final void run() {
            long timeSince = System.currentTimeMillis() - ObservableHorizontalScrollView.this.lastScrollTime;
            if (!ObservableHorizontalScrollView.this.touching && timeSince > 100) {
                // Example: with the last change at 1000 ms, the checks at 1100 (100 ms, not over
                // the limit) and 1200 (200 ms) settle at 1200 if the view is untouched. Resetting
                // lastScrollTime to -1 lets the next change start a new run.
                ObservableHorizontalScrollView.this.lastScrollTime = -1;
                ObservableHorizontalScrollView.this.settle();
                return;
            }
            ObservableHorizontalScrollView observableHorizontalScrollView = ObservableHorizontalScrollView.this;
            observableHorizontalScrollView.postDelayed(this, 100);
        }
    }
}
