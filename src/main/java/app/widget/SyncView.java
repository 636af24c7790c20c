package app.widget;

import android.content.Context;

import java.util.Map;

import com.dratazo.sdk.core.ui.manager.WorldManager;

import org.jdeferred.Promise;

import sync.PropertyHost;

/**
 * Base of the units that keep a value in sync with other units (StackView, CameraView,
 * VideoWidget, RecyclerContainer). Keeps the unit's "properties" object at hand.
 */
public class SyncView extends MapBindableView {
    public Map properties = null;

    public SyncView(Context context) {
        super(context);
    }

    @Override
    public Promise createChildProxy(WorldManager manager, String proxyId, Map data) {
        Promise result = super.createChildProxy(manager, proxyId, data);
        properties = data == null ? null : (Map) data.get("properties");
        return result;
    }

    /**
     * The enclosing scroll container has loaded: the unit sends its current position at once to
     * the units it is synced with.
     */
    public void onContainerPause() {
        if (this instanceof PropertyHost) {
            ((PropertyHost) this).syncPosition(false, true);
        }
    }
}
