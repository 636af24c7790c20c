/*
 * Runs a local HTTP server that streams files only when they lie under the app's files directory.
 * getInstance lazily creates one shared instance. start moves to the next port and replaces that
 * instance whenever binding fails. serve tries several locations for each request URI and checks
 * the canonical result before opening it.
 */
package app.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.URLConnection;

import app.util.AssetFiles;
import app.util.FileResources;
import fi.iki.elonen.NanoHTTPD;

public final class FileRequestHandler extends NanoHTTPD {

    public static FileRequestHandler instance;

    public static FileRequestHandler getInstance() {
        if (instance == null) {
            instance = new FileRequestHandler();
        }
        return instance;
    }

    @Override
    public final Response serve(IHTTPSession l) {
        String url = l.getUri();
        FileInputStream fis = null;
        try {
            // Canonical paths resolve symlinks and '..', so the containment checks compare real
            // locations; the URI is tried as an absolute path, then under the files directory,
            // then as an asset path.
            String filesDir = new File(FileResources.getFilesDirPath()).getCanonicalPath();
            File file = new File(url);
            if (!file.exists() || !isInside(file, filesDir)) {
                file = new File(FileResources.getFilesDirPath() + url);
                if (!file.exists()) {
                    file = new File(AssetFiles.resolveAssetPath(url));
                }
            }
            // Only files under the files directory are served.
            if (isInside(file, filesDir)) {
                fis = new FileInputStream(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (fis == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }

        String mime = URLConnection.getFileNameMap().getContentTypeFor(url);
        return newChunkedResponse(Response.Status.OK, mime, fis);
    }

    private static boolean isInside(File file, String dir) throws IOException {
        String path = file.getCanonicalPath();
        // The separator suffix stops a sibling such as files2 from matching a directory named
        // files.
        return path.equals(dir) || path.startsWith(dir + File.separator);
    }


    public static int port = 18618;

    public FileRequestHandler() {
        super(port);
    }

    @Override
    public final void start() throws IOException {
        try {
            super.start();
        } catch (BindException e) {
            instance = null;
            port++;
            // The new instance picks up the incremented static port in its constructor, so this
            // recursion continues until a bind succeeds.
            getInstance().start();
        }
    }
}
