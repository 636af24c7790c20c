/*
 * Handles the downloaded metadata file. It checks the transfer and the HTTP status, parses the
 * JSON array and gathers every element's resource ids. It stores the JSON and the ids under the
 * version's time in PublicationManager, announces the change and reports success. The temporary
 * file is deleted on every path.
 */
package app.metadata;

import app.callbacks.MetadataCallback;
import app.publication.PublicationManager;
import app.util.JsonBridge;

import com.dratazo.sdk.external.PSCException;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Reads a version's metadata (assets/get_all: a JSON array whose first element is the project,
 * every element may list its "resources" by id) and stores it for that version as "m" (the JSON)
 * and "m_i" (the resource ids).
 */
public final class MetadataResponseHandler extends AsyncHttpClient.FileCallback {
    private final String publicationId;
    private final long time;
    private final MetadataCallback callback;

    public MetadataResponseHandler(String publicationId, long time, MetadataCallback callback) {
        this.publicationId = publicationId;
        this.time = time;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Exception error, AsyncHttpResponse response, File file) {
        try {
            // A transport failure or a missing response is Unknown, carrying the cause when there
            // is one.
            if (error != null || response == null) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, error));
                return;
            }
            int code = response.code();
            // Authorization refusals get NotAllowed and other non-2xx statuses get Unknown. For
            // example, 404 is Unknown, while 204 goes on to parsing.
            if (code == 401 || code == 403) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.NotAllowed));
                return;
            }
            if (code < 200 || code >= 300) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
                return;
            }
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            ArrayList elements = JsonBridge.fromJson(json, ArrayList.class);
            // A null parse result is reported as corrupted files.
            if (elements == null) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.FilesCorrupted));
                return;
            }
            // A sorted set drops ids repeated across elements; each id is stored as String.valueOf
            // of its parsed value.
            TreeSet<String> ids = new TreeSet<>();
            for (Object element : elements) {
                Object resources = element instanceof Map ? ((Map) element).get("resources") : null;
                if (resources instanceof Collection) {
                    for (Object id : (Collection) resources) {
                        ids.add(String.valueOf(id));
                    }
                }
            }
            HashMap data = new HashMap();
            data.put("m", json);
            data.put("m_i", ids);
            PublicationManager cache = PublicationManager.getInstance();
            // Replaces any earlier entry for this time in the publication's version map.
            cache.getVersionMap(publicationId, true).put(time, data);
            // Observers of changes hear the publication id before the callback runs.
            cache.changes.onNext(publicationId);
            callback.onSuccess();
        } catch (Exception e) {
            callback.onError(new PSCException(PSCException.PSCExceptionType.FilesCorrupted, e));
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }
}
