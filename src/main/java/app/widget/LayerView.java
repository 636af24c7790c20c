package app.widget;

import android.content.Context;

/**
 * Base of the units whose layer is driven by the script (WebWidget, MarkerAnimationView,
 * OverviewView) and of the containers (MapBindableView), so the "overview" world is one too.
 */
public class LayerView extends EffectLayout {
    public LayerView(Context context) {
        super(context);
    }
}
