/*
 * Represents one (publication id, time) version. open looks up the version's stored metadata and
 * hands it, with an adapter around the listener, to a new PSCV8Manager kept in scriptManager.
 * start runs fetchAll on a pooled thread. fetchAll merges the metadata's resource ids with the
 * given ones and downloads each uncached resource in sorted order, reporting progress on the
 * DownloadTask. It then records the resources in PublicationManager and completes the task; a
 * failure or cancellation ends the task with fail and records nothing.
 */
package app.publication;

import android.net.Uri;

import app.config.AppPaths;
import app.download.DownloadTask;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.util.AssetFiles;
import app.util.JsonBridge;
import app.util.Threads;

import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication.PSCPublicationDownloadState;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.io.StreamUtils;

/**
 * One version (id, time) of a publication folder: downloads its resources into the asset cache
 * and opens it in a script manager, whose data it keeps while shown.
 */
public final class FolderState {
    /**
     * Matches resource paths such as "a/extracts/b.zip" or "textures/x.zip". These archives are
     * downloaded beside their target and unpacked into it.
     */
    private static final Pattern EXTRACTED = Pattern.compile(".*(extracts|textures)/(.+)\\.zip");

    public final String id;
    public final long time;
    public ScriptManager scriptManager;
    public Map<String, Object> data;
    public Object page;

    public FolderState(String id, long time) {
        this.id = id;
        this.time = time;
    }

    /** Told when the opened folder's script has given its data, or failed to. */
    public abstract class OpenListener {
        public abstract void onSuccess();

        public abstract void onError(PSCException e);
    }

    /** Starts the folder's script with the version's metadata; the listener hears when it is ready. */
    public static void open(FolderState state, OpenListener listener) {
        // The version entry is the map MetadataResponseHandler stores, whose "m" holds the
        // metadata JSON.
        TreeMap<Long, HashMap> versions = PublicationManager.getInstance().getVersionMap(state.id, false);
        HashMap version = versions != null ? versions.get(state.time) : null;
        Object main = version != null ? version.get("m") : null;
        if (main == null) {
            listener.onError(new PSCException(PSCException.PSCExceptionType.FilesCorrupted));
            return;
        }
        // A non-string value is serialized back to JSON, so the script always receives text.
        String json = main instanceof String ? (String) main : JsonBridge.toJson(main, null);
        state.scriptManager = new PSCV8Manager(state.id, json, new ListenerAdapter(state, listener));
    }

    /**
     * Downloads on a pool thread, into the asset cache, every resource of the version and the
     * given ones (ids: the previous download's resources, or the modules asked for); a resource
     * already cached is kept, and a zip under extracts/ or textures/ is unpacked into a folder of
     * that name. The resources are then recorded for the version ("r"): a publication download
     * replaces the record and so marks the version complete.
     */
    public void start(final ArrayList ids, final DownloadTask task) {
        Threads.runOnCachedPool(new Runnable() {
            @Override
            public void run() {
                fetchAll(ids, task);
            }
        });
    }

    private void fetchAll(ArrayList given, DownloadTask task) {
        PublicationManager cache = PublicationManager.getInstance();
        TreeSet<String> versionIds = cache.getMetaIds(id, time);
        // With neither metadata ids nor given ids there is nothing to fetch, so the task fails as
        // corrupted.
        if (versionIds == null && given == null) {
            task.fail(new PSCException(PSCException.PSCExceptionType.FilesCorrupted));
            return;
        }
        // A sorted set merges both lists without duplicates and fixes the download order.
        TreeSet<String> ids = new TreeSet<>();
        if (versionIds != null) {
            ids.addAll(versionIds);
        }
        if (given != null) {
            ids.addAll(given);
        }
        int done = 0;
        task.updateState(PSCPublicationDownloadState.Downloading, 0);
        for (String resource : ids) {
            // Cancellation is checked only between resources, so a resource in flight finishes
            // first.
            if (task.cancelled) {
                task.fail(new PSCException(PSCException.PSCExceptionType.CanceledByUser));
                return;
            }
            File target = AssetFiles.getCacheFile(resource);
            // An existing cache file or folder counts as done, so a repeated download skips what
            // is already there.
            if (!target.exists()) {
                try {
                    fetch(resource, target, task);
                } catch (Exception e) {
                    task.fail(new PSCException(PSCException.PSCExceptionType.Unknown, e));
                    return;
                }
            }
            done++;
            // Progress is the share of resources handled, cached ones included; for example, 3 of
            // 4 gives 75. An empty set skips the loop, so there is no division by zero.
            task.updateState(PSCPublicationDownloadState.Downloading, done * 100f / ids.size());
        }
        // Reached only after every resource succeeded.
        cache.addResources(id, time, ids, task.publication);
        task.complete();
    }

    private void fetch(String resource, File target, DownloadTask task) throws Exception {
        boolean extracted = EXTRACTED.matcher(resource).matches();
        // An archive is saved as "<target>.download", keeping the target path free for the
        // unpacked folder.
        File file = extracted ? new File(target.getPath() + ".download") : target;
        // One-element arrays let the callback, running on another thread, hand back the status and
        // the error. The latch makes this pool thread wait for that callback.
        final int[] status = {0};
        final Exception[] failure = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        HttpRequest request = new HttpRequest(AppPaths.getBaseUrl() + "/resource/" + Uri.encode(resource, "/"));
        HttpClient.client().executeFile(HttpClient.prepare(request), file.getPath(), new AsyncHttpClient.FileCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, File result) {
                failure[0] = e;
                // No response gives status 0, which the range check below treats as failure.
                status[0] = response != null ? response.code() : 0;
                latch.countDown();
            }
        });
        // After 120 seconds of waiting the resource fails with an IOException.
        if (!latch.await(120, TimeUnit.SECONDS)) {
            throw new IOException("Timed out: " + resource);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        // A non-2xx response removes the partial file, so a later run does not take it for a
        // cached resource.
        if (status[0] < 200 || status[0] >= 300) {
            file.delete();
            throw new IOException("HTTP " + status[0] + ": " + resource);
        }
        if (extracted) {
            // The state switches to Caching while unpacking and keeps the current progress.
            task.updateState(PSCPublicationDownloadState.Caching, task.progress);
            unzip(file, target);
            file.delete();
        }
    }

    private static void unzip(File zip, File folder) throws IOException {
        // The trailing separator makes the prefix test require a path inside the folder, not a
        // sibling such as "foo2" beside "foo".
        String root = folder.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(folder, entry.getName());
                // An entry whose resolved path leaves the folder, such as one named "../x", aborts
                // the unpack with an IOException.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parents are created for files whose folder entry comes later or is absent.
                    out.getParentFile().mkdirs();
                    try (OutputStream stream = new FileOutputStream(out)) {
                        // Copying from the zip stream reads only the current entry's bytes.
                        StreamUtils.copy(in, stream);
                    }
                }
            }
        }
    }
}
