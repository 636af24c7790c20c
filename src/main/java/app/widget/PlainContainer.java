/*
 * BaseWebModule subtype that adds no state or behavior of its own.
 */
package app.widget;

import android.content.Context;

public final class PlainContainer extends BaseWebModule {

    public PlainContainer(Context context) {
        super(context);
    }

}
