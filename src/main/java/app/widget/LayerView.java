package app.widget;

import android.content.Context;

/**
 * Base of the units whose layer is driven by the script (WebWidget, MarkerAnimationView,
 * OverviewView).
 */
public class LayerView extends EffectLayout {
    public LayerView(Context context) {
        super(context);
    }
}
