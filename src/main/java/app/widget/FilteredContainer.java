package app.widget;

import android.content.Context;
import android.view.View;

/**
 * An internal container
 */
public final class FilteredContainer extends WorldContainerNode {

    /**
     * Creates an instance of {@link FilteredContainer}
     * with the specified `context`.
     */
    public FilteredContainer(Context context) {
        super(context);
    }

    /**
     * Adds the `child` at the given `index` unless it is cacheable.
     */
    @Override
    public final void addChildAt(View child, int index) {
        // Each child must be an EffectLayout; cacheable children are never added.
        if (((EffectLayout) child).isCacheable()) return;
        this.addView(child, index);
    }
}
