/*
 * Builds the platform addresses from AppGlobals.setting, trimming one trailing slash so callers
 * can append "/path". Any specific address that is not set falls back to the base URL, and a
 * missing base URL gives an empty string. The folder getters read the Application, so
 * AppGlobals.application must be set before they are used.
 */
package app.config;


import app.http.HttpClient;
import app.util.AssetFiles;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;

/**
 * The platform's addresses and the app's folders. The base URL is the setting "psc_api_url" (system
 * property psc.api.url or string resource); the other addresses default to it.
 */
public class AppPaths {

    public static String getBaseUrl() {
        String url = AppGlobals.setting("psc_api_url");
        if (url == null) {
            return "";
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String baseUrl() {
        return getBaseUrl();
    }

    public static String getLegacyBaseUrl() {
        return orBase(AppGlobals.setting("psc_legacy_api_url"));
    }

    public static String getDevBaseUrl() {
        return orBase(AppGlobals.setting("psc_dev_api_url"));
    }

    public static String getHostWithScheme() {
        return orBase(AppGlobals.setting("psc_host_url"));
    }

    public static String getDataHostWithScheme() {
        return orBase(AppGlobals.setting("psc_data_host_url"));
    }

    /** Where shared files such as fonts are served from. */
    public static String getBasePath() {
        return getBaseUrl();
    }

    public static String getRootPath() {
        // getApplication returns the field as it is, so this needs the Application set beforehand.
        return AppGlobals.getApplication().getFilesDir().getAbsolutePath();
    }

    public static String getAssetsPath() {
        return AssetFiles.getAssetsDirectory();
    }

    public static String getCachePath() {
        return AppGlobals.getApplication().getCacheDir().getAbsolutePath();
    }

    public static void send(AsyncHttpRequest request, AsyncHttpClient.StringCallback callback) {
        HttpClient.send(request, callback);
    }

    /**
     * Both overloads pass the request to HttpClient.send and differ only in the callback type.
     */
    public static void send(AsyncHttpRequest request, HttpClient.StringCallback callback) {
        HttpClient.send(request, callback);
    }

    /**
     * For example, with psc_dev_api_url unset, getDevBaseUrl returns getBaseUrl(), which is
     * already trimmed.
     */
    private static String orBase(String url) {
        if (url == null) {
            return getBaseUrl();
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
