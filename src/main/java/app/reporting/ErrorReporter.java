package app.reporting;

import android.net.Uri;

import app.config.AppGlobals;

/** Where errors are reported: the app's one reporter, and the campaign name of a referrer link. */
public final class ErrorReporter {
    private static final AppGlobals REPORTER = new AppGlobals();

    public static AppGlobals getInstance() {
        return REPORTER;
    }

    public static AppGlobals get() {
        return REPORTER;
    }

    public static AppGlobals current() {
        return REPORTER;
    }

    /** The link without scheme, query, fragment or trailing slash: "https://a.b/c/?x=1" gives "a.b/c". */
    public static String normalizeUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return url;
        }
        String path = uri.getPath() != null ? uri.getPath() : "";
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return host + path;
    }
}
