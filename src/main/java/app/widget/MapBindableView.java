/*
 * LayerView whose bindMap does nothing, leaving subclasses to override it.
 */
package app.widget;

import android.content.Context;

import java.util.Map;

public class MapBindableView extends LayerView {
    public MapBindableView(Context context) {
        super(context);
    }

    public void bindMap(Map values) {
    }
}
