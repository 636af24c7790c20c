/*
 * When a page finishes loading, runs script that sends the height of the body's first grandchild
 * node to the PSCTextView bridge.
 */
package app.widget;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class HeightReportClient extends WebViewClient
{
    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);
        view.loadUrl("javascript: PSCTextView.receivedFromJavascript(document.body.childNodes[0].childNodes[0].clientHeight);");
    }
}
