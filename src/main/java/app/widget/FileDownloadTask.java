/*
 * Downloads a URL into a file in the app's private files directory and passes that file to an
 * HtmlPageView through extractContent. When no network is active, it reuses a file left by an
 * earlier download instead. Every exception is caught inside run, and the streams and connection
 * are closed in finally. The task does blocking network I/O, so Android requires it to run off the
 * main thread.
 */
package app.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import app.reporting.ErrorReporter;

public final class FileDownloadTask implements Runnable {
    public final Context context;
    public final String fileName;
    public final HtmlPageView page;
    public final String url;

    @Override // java.lang.Runnable
    public final void run() {
        FileOutputStream stream = null;
        HttpURLConnection conn = null;
        BufferedInputStream stream2 = null;
        try {
            File file = new File(this.context.getFilesDir(), this.fileName);
            HtmlPageView htmlPageView = this.page;
            Context context = this.context;
            Objects.requireNonNull(htmlPageView);
            // getActiveNetworkInfo returns null when no network is active, and that case counts as
            // offline.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
            if (!connected) {
                // Offline: fall back to a previously downloaded copy
                if (!file.exists()) {
                    file.delete();
                } else {
                    this.page.extractContent(file);
                }
            } else {
                // With a network present, a failed connection or an HTTP error status makes
                // getInputStream throw before the file is opened.
                conn = (HttpURLConnection) new URL(this.url).openConnection();
                // Copies in 1 KB chunks. The loop stops when read returns -1 at end of stream, or
                // 0.
                byte[] buffer = new byte[1024];
                stream2 = new BufferedInputStream(conn.getInputStream());
                // The file is opened only after the connection succeeds, so an earlier copy is kept
                // otherwise.
                stream = new FileOutputStream(file);
                while (true) {
                    int count = stream2.read(buffer);
                    if (count <= 0) {
                        break;
                    }
                    stream.write(buffer, 0, count);
                }
                // If the copy throws partway, this line is skipped and the file is left partly
                // written.
                this.page.extractContent(file);
                // The stream is closed again in finally. A second close on a FileOutputStream has
                // no effect.
                stream.close();
            }
        } catch (Exception e) {
            // Any failure ends the run without extraction, and the exception is not passed on to
            // the caller.
            Objects.requireNonNull(ErrorReporter.getInstance());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e2) {
                    Objects.requireNonNull(ErrorReporter.getInstance());
                }
            }
            if (stream2 != null) {
                try {
                    stream2.close();
                } catch (Exception e3) {
                    Objects.requireNonNull(ErrorReporter.getInstance());
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public FileDownloadTask(HtmlPageView htmlPageView, Context context, String fileName, String url) {
        this.page = htmlPageView;
        this.context = context;
        this.fileName = fileName;
        this.url = url;
    }
}
