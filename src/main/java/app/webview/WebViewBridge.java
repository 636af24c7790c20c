/*
 * Exposes one accessor that returns a web view bridge as a plain Object.
 */
package app.webview;

public interface WebViewBridge
{
	Object getWebViewBridge();
}
