package app.reporting;

import android.net.Uri;

import androidx.activity.n;

/** Where errors are reported: the app's one reporter, and the campaign name of a referrer link. */
public final class ErrorReporter {
    private static final n REPORTER = new n();

    public static n getInstance() {
        return REPORTER;
    }

    public static n get() {
        return REPORTER;
    }

    public static n current() {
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
