/*
 * Syncs a data-provider schema between a stored entry, the server and the page script.
 * createChildProxy stores the map's schema on first sight; otherwise it replays a saved update and
 * compares timestamps to decide whether to apply the newer one. fetchRemoteSchema downloads the
 * schema JSON and hands it to applyRemoteSchema, which stores it, sends the script the new and
 * previous schema, and, once the script answers, starts a download task. saveUpdate records
 * script-side edits as the "update" entry.
 */
package app.widget;

import android.content.Context;

import com.eclipsesource.v8.V8Object;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import com.dratazo.sdk.external.PSCPublication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jdeferred.Promise;
import app.listeners.DownloadListener;
import app.download.DownloadTask;
import app.http.HttpClient;
import app.http.HttpGetRequest;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.config.AppPaths;
import app.publication.PublicationManager;
import app.registry.ItemRegistry;
import app.publication.FolderState;
import app.time.DateParser;
import app.util.JsonBridge;

/**
 * Keeps a data provider schema in PublicationManager under the proxy id, as base, update, updated_at and
 * resources.
 */
public final class SchemaSyncController extends BaseWebModule {
    /**
     * Holds whichever schema was last stored or loaded: the update, the base, or a newly applied
     * schema.
     */
    public Object currentSchema;

    public SchemaSyncController(Context context) {
        super(context);
    }

    @Override
    public final Promise createChildProxy(WorldManager worldManager, String str, Map map) {
        super.createChildProxy(worldManager, str, map);
        TreeMap<String, Object> dataMap = PublicationManager.getInstance().getDataMap(str, false);
        // On first sight, a shallow copy of the map's schema is stored as "base" together with
        // "updatedAt". A null schema is stored as a null base.
        if (dataMap == null && map.containsKey("schema")) {
            Map schema = (Map) map.get("schema");
            if (schema != null) {
                schema = new HashMap<>(schema);
            }
            TreeMap treeMap = new TreeMap();
            treeMap.put("base", schema);
            treeMap.put("updated_at", map.get("updatedAt"));
            PublicationManager.getInstance().putData(str, treeMap);
            this.currentSchema = schema;
        } else if (dataMap != null) {
            // A saved update takes priority over the base and is also pushed to the script's
            // setUpdatedSchema.
            if (dataMap.containsKey("update")) {
                this.currentSchema = dataMap.get("update");
                ((ScriptManager) worldManager).executeScript("window.core.triggerFunction('" + str + "', 'setUpdatedSchema', [" + JsonBridge.toJsParseScript(dataMap.get("update")) + "])", null);
            } else {
                this.currentSchema = dataMap.get("base");
            }
            // The schema counts as newer when no timestamp is stored, or when the map's value is
            // larger. For example, 200 vs 150 is newer and 150 vs 150 is not. The map must carry a
            // Number "updatedAt" here.
            if (!dataMap.containsKey("updated_at") || ((Number) map.get("updatedAt")).longValue() > ((Number) dataMap.get("updated_at")).longValue()) {
                if (app.config.AppGlobals.getBuildMode() == 2) {
                    // Build mode 2 applies the map's schema at once with the flag true. Other
                    // modes copy the stored timestamp into data, where fetchRemoteSchema uses it
                    // in its URL.
                    applyRemoteSchema(map.get("schema"), (Number) map.get("updatedAt"), new ArrayList(), Boolean.valueOf(true));
                } else {
                    this.data.put("updatedAt", dataMap.get("updated_at"));
                }
            } else if (dataMap.get("resources") != null) {
                ((ScriptManager) worldManager).executeScript("window.core.triggerFunction('" + str + "', 'instantiateDPResources', [" + JsonBridge.toJsParseScript(dataMap.get("resources")) + "])", null);
            }
        }
        // Returns null rather than a Promise.
        return null;
    }

    public final void saveUpdate(Object obj) {
        TreeMap<String, Object> dataMap = PublicationManager.getInstance().getDataMap(this.proxyId, false);
        // Does nothing when no stored entry exists for this proxy id. The base stays untouched and
        // only "update" changes.
        if (dataMap != null) {
            dataMap.put("update", obj);
            this.currentSchema = obj;
            PublicationManager.getInstance().putData(this.proxyId, dataMap);
        }
    }

    public final void fetchRemoteSchema(final Boolean bool) {
        String url;
        String id = this.proxyId;
        // An explicit "url" in data takes priority. Otherwise build mode 2 uses the base URL, and
        // other modes use the dev URL with dev=1. For example, id "dp1" with updatedAt 1700 gives
        // ".../assets/dataproviders/get/dp1.json?u=1700".
        if (this.data.containsKey("url")) {
            url = (String) this.data.get("url");
        } else if (app.config.AppGlobals.getBuildMode() == 2) {
            url = String.format(Locale.ENGLISH, "%s/assets/dataproviders/get/%s.json?u=%d", new Object[]{AppPaths.getBaseUrl(), id, Long.valueOf(((Number) this.data.get("updatedAt")).longValue())});
        } else {
            url = String.format(Locale.ENGLISH, "%s/assets/dataproviders/get/%s.json?dev=1&u=%d", new Object[]{AppPaths.getDevBaseUrl(), id, Long.valueOf(((Number) this.data.get("updatedAt")).longValue())});
        }
        String token = null;
        PSCPublication publication = app.publication2.PublicationManager.getInstance().displayed;
        PSCPublicationModel model;
        // The token comes from the model of the currently displayed publication and is sent as
        // X-PS-Token only when one is found.
        if (publication != null && (model = app.publication2.PublicationManager.getInstance().findModel(publication)) != null) {
            token = model.getToken();
        }
        HttpRequest request = new HttpGetRequest(url);
        if (token != null) {
            request.addHeader("X-PS-Token", token);
        }
        AppPaths.send(request, new HttpClient.StringCallback() {
            @Override
            public final void onCompleted(Exception exc, Object obj, Object obj2) {
                HttpResponse response = (HttpResponse) obj;
                String body = (String) obj2;
                // Of all non-200 replies, only a 304 with the flag true re-applies the current
                // data's schema, with the flag false. Errors and any other status return silently.
                if (response == null || response.code() != 200) {
                    if (response != null && response.code() == 304 && bool.booleanValue()) {
                        SchemaSyncController schemaSyncController = SchemaSyncController.this;
                        schemaSyncController.applyRemoteSchema(schemaSyncController.data.get("schema"), (Number) SchemaSyncController.this.data.get("updatedAt"), new ArrayList(), Boolean.valueOf(false));
                        return;
                    }
                    return;
                }
                HashMap hashMap = (HashMap) JsonBridge.fromJson(body, HashMap.class);
                // The "updated_at" text is parsed to milliseconds and divided by 1000 with
                // truncation, so 12345 ms becomes 12.
                Long updatedAt = DateParser.parseMillis((String) hashMap.get("updated_at")) / 1000L;
                Object resources = hashMap.get("resources");
                // Resources go to the script before the schema is applied. When none are returned,
                // an empty list is stored instead.
                if (resources != null) {
                    ((ScriptManager) SchemaSyncController.this.manager).executeScript("window.core.triggerFunction('" + SchemaSyncController.this.proxyId + "', 'instantiateDPResources', [" + JsonBridge.toJsParseScript(resources) + "])", null);
                } else {
                    resources = new ArrayList();
                }
                SchemaSyncController.this.data.put("updatedAt", updatedAt);
                // The flag passed on is the inverse of the one this fetch was called with.
                SchemaSyncController.this.applyRemoteSchema(((Map) hashMap.get("data")).get("schema"), updatedAt, (ArrayList) resources, Boolean.valueOf(!bool.booleanValue()));
            }
        });
    }

    public final void applyRemoteSchema(Object obj, final Number number, ArrayList arrayList, Boolean bool) {
        Object previousBase;
        // When a stored entry exists, the old base is captured first: a shallow clone for a
        // HashMap or ArrayList, and the same object for any other type.
        TreeMap<String, Object> dataMap = PublicationManager.getInstance().getDataMap(this.proxyId, false);
        if (dataMap != null) {
            Object base = dataMap.get("base");
            if (base instanceof HashMap) {
                previousBase = ((HashMap) base).clone();
            } else if (base instanceof ArrayList) {
                ArrayList baseList = (ArrayList) base;
                previousBase = baseList.clone();
            } else {
                previousBase = base;
            }
            dataMap.put("base", obj);
            dataMap.put("updated_at", number);
            dataMap.put("resources", arrayList);
            this.currentSchema = obj;
            PublicationManager.getInstance().putData(this.proxyId, dataMap);
        } else {
            // Without a stored entry nothing is saved, but the script is still told, with a null
            // previous schema.
            previousBase = null;
        }
        WorldManager worldManager = this.manager;
        // The script receives remoteSchemaUpdated(new schema, previous base, flag).
        String script = "window.core.triggerFunction('" + this.proxyId + "', 'remoteSchemaUpdated', [" + JsonBridge.toJsParseScript(obj) + ", " + JsonBridge.toJsParseScript(previousBase) + ", " + JsonBridge.toJsParseScript(bool) + "])";
        ScriptManager.ScriptCallback callback = new ScriptManager.ScriptCallback() {
            @Override
            public final void onResult(V8Object v8Object) {
                BaseWebModule baseWebModule = SchemaSyncController.this;
                DownloadListener listener = new DownloadListener() {
                    @Override
                    public final void onComplete() {
                        ((ScriptManager) SchemaSyncController.this.manager).executeScript("window.core.triggerFunction('" + SchemaSyncController.this.proxyId + "', 'notifyUnits')", null);
                    }
                };
                // The task key is built from the proxy id and the timestamp. If a task with that
                // key is already registered, no download starts, so repeated updates with the same
                // timestamp start only one download.
                List ids = Arrays.asList(new String[]{baseWebModule.proxyId});
                String key = DownloadTask.createTaskId(ids, null, number.longValue());
                if (ItemRegistry.getInstance().find(key) == null && baseWebModule.manager != null) {
                    final PSCProjectFolderActivity activity = ((ScriptManager) baseWebModule.manager).activity;
                    if (activity != null) {
                        FolderState state = activity.session;
                        // A download starts only when the manager, its activity and the activity's
                        // session all exist.
                        if (state != null) {
                            DownloadTask task = new DownloadTask(key, state.id, state.time, false);
                            ItemRegistry.getInstance().register(task);
                            // When the download completes, the script's notifyUnits is called for
                            // this proxy.
                            task.listener = listener;
                            TreeSet<String> metaIds = PublicationManager.getInstance().getMetaIds(state.id, state.time);
                            // Stored meta ids are passed as a list, or as null when there are
                            // none.
                            ArrayList metaIdList = (metaIds == null || metaIds.size() <= 0) ? null : new ArrayList(metaIds);
                            state.start(metaIdList, task);
                        }
                    }
                }
            }
        };
        worldManager.executeScript(script, callback);
    }
}
