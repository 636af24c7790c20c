package app.scrollview;

import android.widget.FrameLayout;

/**
 * Told by the observable scroll views where they have scrolled to.
 */
public interface ScrollListener {
    void onScrollChanged(FrameLayout scrollView, int x, int y);
}
