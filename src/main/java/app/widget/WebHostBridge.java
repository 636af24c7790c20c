package app.widget;

import app.webview.IntentUrlHandler;

/**
 * The {@link IntentUrlHandler.FallbackResult} holding the original {@link #host}.
 */
public final class WebHostBridge extends IntentUrlHandler.FallbackResult {

    /**
     * Keeps the widget so the fallback result can reach it.
     */
    public final WebWidget host;

    public WebHostBridge(WebWidget host) {
        this.host = host;
    }
}
