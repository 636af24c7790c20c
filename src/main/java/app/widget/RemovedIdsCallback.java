/*
 * Script callback that reconciles the publication store with a resource map returned by script,
 * for the folder the owner currently reports. onResult converts the V8 result to a Java map,
 * deletes each stored resource the map no longer lists, and registers the map's resources under
 * the folder's id and time. It then strips the ids given at construction from that version's "m_i"
 * record entry and pushes the folder id to the manager's changes stream. When the owner reports no
 * folder info, nothing is changed.
 */
package app.widget;

import com.eclipsesource.v8.V8Object;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import app.publication.FolderState;
import app.publication.PublicationManager;
import app.util.V8Values;
import qc.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class RemovedIdsCallback extends ScriptManager.ScriptCallback {
    public final ModuleListener owner;
    public final ArrayList ids;

    public RemovedIdsCallback(ModuleListener owner, ArrayList ids) {
        super();
        this.owner = owner;
        this.ids = ids;
    }

    @Override
    public final void onResult(V8Object value) {

        FolderState mi = owner.findModuleInfo();
        if (mi != null) {
            Map map = (Map) V8Values.extractValue(value);

            TreeSet<String> resources = PublicationManager.getInstance().getAllResources();
            TreeSet<String> tempResources = ResourceIds.fromMap(map);
            // After removeAll, resources holds only ids absent from the script result, and exactly
            // those are deleted below.
            resources.removeAll(tempResources);

            PublicationManager.getInstance().deleteResources(resources);

            PublicationManager.getInstance().addResources(mi.id, mi.time, tempResources, true);

            // Drop the removed ids from the stored "m_i" entry of this folder version
            PublicationManager publicationManager = PublicationManager.getInstance();
            String folderId = mi.id;
            long version = mi.time;
            TreeSet removedIds = new TreeSet<>(ids);
            TreeMap<Long, HashMap> records = publicationManager.getVersionMap(folderId, false);
            if (records != null) {
                HashMap record = records.get(version);
                // Skipped when the version has no record, no ids were passed in, or the record has
                // no "m_i" entry; in those cases no change is emitted either.
                if (record != null && removedIds.size() > 0 && record.containsKey("m_i")) {
                    Object storedIds = record.get("m_i");
                    if (storedIds instanceof ArrayList) {
                        // The stored ids may still be an ArrayList; copying them into a TreeSet
                        // lets removeAll run and stores a set back.
                        storedIds = new TreeSet<>((ArrayList) storedIds);
                    }
                    if (storedIds != null) {
                        ((TreeSet) storedIds).removeAll(removedIds);
                    }
                    // An entry emptied by the removal is dropped from the record instead of being
                    // stored as an empty set.
                    if (storedIds != null && ((TreeSet) storedIds).size() > 0) {
                        record.put("m_i", storedIds);
                    } else {
                        record.remove("m_i");
                    }
                    publicationManager.changes.onNext(folderId);
                }
            }
        }
    }
}
