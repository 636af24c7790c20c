/*
 * A ViewPager that forwards its page-change events to a plain list of PageListener objects,
 * dropping the pixel offset from scroll events. The constructor registers one bridging
 * OnPageChangeListener, and each of its callbacks walks pageChangeListeners only when the list is
 * non-null. getAdapter narrows the result to PageAdapter.
 */
package n1;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Horizontal pager whose page listeners are kept in pageChangeListeners, created by the first
 * caller that adds one.
 */
public class PagerBase extends ViewPager {
    /**
     * Public and null at first; callers assign the list themselves, and the callbacks iterate it
     * with for-each, so changing it from inside a callback can fail for lists such as ArrayList.
     */
    public List<PageListener> pageChangeListeners = null;

    public interface PageListener {
        void onPageScrolled(int position, float positionOffset);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public PagerBase(Context context) {
        super(context);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListeners != null) {
                    for (PageListener listener : pageChangeListeners) {
                        listener.onPageScrolled(position, positionOffset);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (pageChangeListeners != null) {
                    for (PageListener listener : pageChangeListeners) {
                        listener.onPageSelected(position);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListeners != null) {
                    for (PageListener listener : pageChangeListeners) {
                        listener.onPageScrollStateChanged(state);
                    }
                }
            }
        });
    }

    @Override
    public PageAdapter getAdapter() {
        // The cast throws ClassCastException if an adapter that is not a PageAdapter was set; with
        // no adapter this returns null.
        return (PageAdapter) super.getAdapter();
    }
}
