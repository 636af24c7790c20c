/*
 * Container whose add and remove overrides only edit the inherited children list, without calling
 * the superclass; an added view must be an EffectLayout or the cast throws.
 */
package app.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public final class ChildContainer extends RecyclerContainer {

    public ChildContainer(Context context) {
        super(context);
    }

    @Override
    public final void removeChildView(View view) {
        this.children.remove(view);
    }

    @Override
    public final void addChildAt(View view, int index) {
        this.children.add((EffectLayout) view);
    }
}
