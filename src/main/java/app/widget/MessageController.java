/*
 * Web module whose showMessage reads the context, message, badge and label keys from a map and
 * passes a non-null context to JsonBridge.toJson.
 */
package app.widget;

import android.content.Context;

import java.util.Map;

import app.reporting.ErrorReporter;
import app.util.JsonBridge;

public final class MessageController extends BaseWebModule {
    public MessageController(Context context) {
        super(context);
    }

    /** Reads the message fields; nothing is displayed here. */
    public final void showMessage(Map map) {
        Object messageContext = map.get("context");
        // A message value that is not a String throws ClassCastException; a missing message is
        // simply null.
        String message = (String) map.get("message");
        if (messageContext != null) {
            JsonBridge.toJson(messageContext, null);
        }
        ErrorReporter.get();
        map.get("badge");
        map.get("label");
    }
}
