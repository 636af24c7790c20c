/*
 * A WebWidget that adds nothing beyond its superclass constructor.
 */
package app.widget;

import android.content.Context;

public final class EmptyView extends WebWidget {
    public EmptyView(Context context) {
        super(context);
    }
}
