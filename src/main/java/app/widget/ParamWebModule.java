/*
 * Widget that only extracts parameters from its data: loadWebView builds a payload and keeps index
 * 0 as params. loadPage, sendToWeb and destroyWebView do nothing, so no page is loaded or
 * messaged.
 */
package app.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

public class ParamWebModule extends WebWidget {
    public ParamWebModule(Context context) {
        super(context);
    }

    public Map<String, Object> params = null;

    @Override
    public void loadWebView() {
        // The payload needs at least two entries; both locals below read index 1.
        final ArrayList parsedPayload = buildPayload(this.data);
        this.params = (Map<String, Object>) parsedPayload.get(0);
        ArrayList<Map<String, Object>> nativeComponents = (ArrayList<Map<String, Object>>) parsedPayload.get(1);
        ArrayList<ArrayList> logicComponents = (ArrayList<ArrayList>) parsedPayload.get(1);
    }


    @Override
    public final void loadPage(String path) {
        // Noop
    }

    @Override
    public void sendToWeb(String method, Object arguments) {
        // Noop
    }

    @Override
    public void destroyWebView() {
        // Noop
    }
}
