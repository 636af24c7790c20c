package app.widget;

import app.webview.IntentUrlHandler;

/**
 * The {@link IntentUrlHandler.SchemeResult} holding a {@link WebWidget web host}.
 */
public final class WebHostAdapter extends IntentUrlHandler.SchemeResult {

    /**
     * Keeps the widget so the scheme result can reach it.
     */
    public final WebWidget host;

    public WebHostAdapter(WebWidget host) {
        this.host = host;
    }
}
