/*
 * Web widget that handles the "newSearchResults" message and passes the schema in its first
 * argument to the page's setUpdatedSchema function. Other events go to the superclass.
 */
package app.widget;

import android.content.Context;

import app.util.JsonBridge;
import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.util.ArrayList;
import java.util.HashMap;

public final class SearchResultsModule extends WebWidget {

    public SearchResultsModule(Context context) {
        super(context);
    }

    @Override
    public final void handleMessage(String message) {
        final HashMap data = JsonBridge.fromJson(message, HashMap.class);
        // A message that fails to parse is dropped, even for the superclass.
        if (data != null) {
            final Object event = data.get("event");
            if ("newSearchResults".equals(event)) {
                final Object args = data.get("args");
                // If args is not a list, the event is ignored.
                if (args instanceof ArrayList) {
                    final ArrayList argsArray = (ArrayList) args;

                    final Object schema = argsArray.get(0);
                    // A null schema stays null and is written into the script as "null".
                    final Object script = schema != null ? JsonBridge.toJsParseScript(schema) : schema;

                    final String js = "window.core.triggerFunction('" + this.proxyId + "', 'setUpdatedSchema', [" + script + "])";
                    ((ScriptManager) this.manager).executeScript(js, null);
                }
            } else {
                super.handleMessage(message);
            }
        }
    }
}
