/*
 * Runnable that sends message into the host's web view by calling window.sendMessage with
 * JSON.stringify of it. It does nothing when the web view is null.
 */
package app.widget;

import ui.webview.PandaWebView;

public final class SendMessageTask implements Runnable {

    public final WebHostBridge bridge;
    public final String message;

    public SendMessageTask(WebHostBridge bridge, String message) {
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public final void run() {
        PandaWebView webView = this.bridge.host.webView;
        if (webView != null) {
            // message is inserted as JavaScript source, so it must be a valid expression; the &&
            // guard skips the call when sendMessage is undefined.
            final String serializedMessage = "window.sendMessage && window.sendMessage(JSON.stringify(" + message + "));";
            webView.evaluateJavascript(serializedMessage, null);
        }
    }
}
