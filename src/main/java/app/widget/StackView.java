/*
 * Shows one of several named stacks. A 0–100 sync value picks a stack by its position in the
 * "stacks" list and tells the script side to switch layers, while syncPosition reports the current
 * stack back as a percentage. Its Syncable is created on first request and reused after that.
 */
package app.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import sync.PropertyHost;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import sync.Syncable;

public class StackView extends SyncView implements PropertyHost {
    public Syncable syncable = null;
    public String currentStack = null;

    public StackView(final Context context) {
        super(context);
    }

    @Override
    public void applySyncValue(String name, float value, boolean notifySync) {
        Object stacksObj = this.data.get("stacks");
        int size = ((ArrayList)stacksObj).size();
        float floatVal = Math.max(Math.min(value, 100f), 0f);

        // The clamped value maps to an index with rounding: with 3 stacks, 60 gives round(1.2) = 1
        // and 75 gives round(1.5) = 2. The sync name is not checked.
        int layerIndex = ((int)(Math.round(((floatVal * ((size - 1))) / 100))));
        String stack = (String)((ArrayList)stacksObj).get(layerIndex);

        // Only a change of stack marks the syncable dirty and triggers the layer switch; the
        // second script argument is 0 when notifying, otherwise undefined.
        if (this.currentStack == null || !this.currentStack.equals(stack)) {
            this.getSyncable().dirty = true;
            this.currentStack = stack;

            ((ScriptManager)this.manager).executeScript("window.core.triggerFunction('" + this.proxyId + "', 'layer', [{ layerId: " + layerIndex + ", fromView: true}, "
                        + ((!(notifySync))? "undefined" : "0") + "])", null);
        }
    }

    @Override
    public final void bindMap(Map map) {
        if (this.active) {
            String stackId = (String)map.get("stackId");
            ((ScriptManager)this.manager).executeScript("window.core.triggerEvent('" + this.proxyId + "', 'MARKER', ['" + stackId + "'])", null);
        }
    }

    @Override
    public Syncable getSyncable() {
        if (this.syncable == null) {
            this.syncable = new Syncable(this);
        }

        return this.syncable;
    }

    @Override
    public boolean syncPosition(boolean notifySync, boolean forced) {
        Object stacks = this.data.get("stacks");
        if (stacks == null || ((ArrayList)stacks).size() <= 1 || this.currentStack == null) {
            return false;
        }

        // Integer division applies, so with 4 stacks index 1 reports 33.
        return this.getSyncable().update("states", (((ArrayList)stacks).indexOf(this.currentStack) * 100) / (((ArrayList)stacks).size() - 1), notifySync, forced);
    }
}
