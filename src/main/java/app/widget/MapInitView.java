/*
 * SizedView whose pause handling runs the base onPause and then its own onCreate logic again.
 */
package app.widget;

import android.content.Context;

public final class MapInitView extends SizedView {
    @Override
    public final void onPause() {
        super.onPause();
        onCreate();
    }

    public MapInitView(Context context) {
        super(context);
    }
}
