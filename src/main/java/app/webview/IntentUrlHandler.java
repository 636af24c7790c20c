/*
 * Maps a URL loaded in a WebView to an Android Intent according to its scheme. It returns null
 * when the WebView should load the URL itself or when no rule applies. Dial, view, SMS and content
 * intents are built here. intent: URLs are never returned, but they may send the WebView to their
 * fallback URL.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.net.URISyntaxException;

public final class IntentUrlHandler {

    public static Intent resolveIntent(WebView webView, String url) {
        Intent ret = null;

        if (url == null) {
            return null;
        }

        if (url.startsWith("tel:")) {
            ret = new Intent(Intent.ACTION_DIAL);
            ret.setData(Uri.parse(url));
        } else if (url.startsWith("geo:")) {
            ret = new Intent(Intent.ACTION_VIEW);
            ret.setData(Uri.parse(url));
        } else if (url.startsWith("mailto:")) {
            ret = new Intent(Intent.ACTION_VIEW);
            ret.setData(Uri.parse(url));
        } else if (url.startsWith("sms:")) {
            ret = new Intent(Intent.ACTION_VIEW);
            // For sms:555?body=hi, the number becomes 555 and hi goes into sms_body; a body is
            // picked up only when it is the first query parameter.
            int separatorIndex = url.indexOf('?');
            String phoneNumber;
            if (separatorIndex == -1) {
                phoneNumber = url.substring("sms:".length());
            } else {
                phoneNumber = url.substring("sms:".length(), separatorIndex);
                String query = Uri.parse(url).getQuery();
                if (query != null && query.startsWith("body=")) {
                    ret.putExtra("sms_body", query.substring("body=".length()));
                }
            }
            ret.setData(Uri.parse("sms:" + phoneNumber));
            ret.putExtra("address", phoneNumber);
            ret.setType("vnd.android-dir/mms-sms");
        } else if (url.startsWith("market:")) {
            ret = new Intent(Intent.ACTION_VIEW);
            ret.setData(Uri.parse(url));
        } else if (url.startsWith("content:")) {
            ret = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            // A content URL with no detectable extension is typed as if it were a jpg image.
            if (extension == null || extension.isEmpty()) {
                extension = "jpg";
            }
            ret.setDataAndType(Uri.parse(url), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        } else if (url.startsWith("intent:")) {
            // Only the fallback URL is loaded; no intent is returned for this scheme
            Intent parsed = null;
            try {
                parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // Without a WebView, or when parsing fails, the intent: URL is dropped without any
            // action.
            if (parsed != null && webView != null) {
                String fallback = parsed.getStringExtra("browser_fallback_url");
                if (fallback != null) {
                    webView.loadUrl(fallback);
                }
            }
        } else if (url.contains("://")) {
            // Other schemes containing :// open externally; http and https, like unknown schemes
            // without ://, return null so the WebView loads them.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                ret = new Intent(Intent.ACTION_VIEW);
                ret.setData(Uri.parse(url));
            }
        }
        return ret;
    }

    public static class FallbackResult {
    }

    public static class SchemeResult {
    }
}
