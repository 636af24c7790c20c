/*
 * Holds the in-memory publication metadata and schedules its saving. Per-version data maps are
 * stored under each bare publication id by version time, free-form data maps under "_dp_" plus the
 * id, and folder entries by id and then time. Every change pushes the affected metadata key into a
 * subject. The constructor batches those keys and hands each batch to CacheFlushTask, which saves
 * each map and then calls removeStaleFiles. The synchronized methods lock on the manager, the same
 * lock CacheFlushTask holds while it reads metadata.
 */
package app.publication;

import app.reporting.ErrorReporter;
import app.io.FileUtils;
import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.storage.LocalStorage;
import app.util.AssetFiles;
import app.util.FileResources;
import app.util.Threads;

public final class PublicationManager {
    /**
     * Each value is a metadata key whose map should be written out. Repeats within one batch are
     * saved once per occurrence.
     */
    public PublishSubject<String> changes;
    /**
     * Maps publication id to a map from version time to FolderState, filled only through getEntry.
     */
    public HashMap<String, TreeMap> entries;
    /**
     * Keys without a leading "_" hold version maps (time to data with "m", "r" and "m_i" entries).
     * "_dp_" keys hold data maps. getAllResources and removeStaleFiles rely on this prefix split.
     */
    public HashMap<String, TreeMap> metadata;
    public List<String> openIds;
    /**
     * Set only by getInstance on its first call.
     */
    public static PublicationManager instance;

    public PublicationManager() {
        super();
        this.entries = new HashMap<String, TreeMap>();
        this.metadata = new HashMap<String, TreeMap>();
        this.openIds = Collections.synchronizedList(new ArrayList<String>());
        this.changes = PublishSubject.create();
        TimeUnit unit = TimeUnit.SECONDS;
        Observable<String> source = this.changes.hide();
        // Changed keys are collected and written to storage together
        this.changes.buffer(source.debounce(1, unit)).subscribe(new DisposableObserver() {
            @Override
            public final void onNext(Object o) {
                List l = (List) o;
                PublicationManager manager = PublicationManager.this;
                // Only scheduling happens under the lock. The flush itself runs later on the
                // single pool and takes the lock again there.
                synchronized (manager) {
                    Threads.runOnSinglePool(new CacheFlushTask(PublicationManager.this, l));
                }
            }

            @Override
            public final void onComplete() {
            }

            @Override
            public final void onError(Throwable e) {
                ErrorReporter.getInstance();
            }
        });
    }

    /**
     * Scans the files directory and maps each file to a storage key through LocalStorage. Files
     * whose key is null are left alone, and any exception ends the scan.
     */
    public static void removeStaleFiles(PublicationManager manager) {
        try {
            // A live view, so keys removed from metadata are absent here immediately.
            Set<String> storageKeys = manager.metadata.keySet();
            File dummyFile = new File(FileResources.getFilesDirPath() + File.separator);
            if (dummyFile.exists()) {
                File[] files = dummyFile.listFiles();
                if (files != null) {
                    int length = files.length;
                    for (int i = 0; i < length; i = i + 1) {
                        File f = files[i];
                        String key = LocalStorage.getInstance().keyFromFile(f);
                        if (key != null) {
                            // Publication and data files no longer tracked are deleted
                            Boolean internalObject = !key.startsWith("_");
                            internalObject = internalObject || key.startsWith("_dp_");
                            if ((internalObject.booleanValue()) && !storageKeys.contains(key)) {
                                FileUtils.delete(f);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance();
        }
    }

    public static PublicationManager getInstance() {
        if (instance == null)  {
            instance = new PublicationManager();
        }
        return instance;
    }

    /**
     * Looks up the version shown by the other manager without creating it. The result is null when
     * nothing is displayed or no entry was recorded.
     */
    public final FolderState getCurrent() {
        FolderState result = null;
        if (app.publication2.PublicationManager.getInstance().displayed != null) {
            result = this.getEntry(
                    app.publication2.PublicationManager.getInstance().displayedProjectId, app.publication2.PublicationManager.getInstance().displayedUpdatedAt, false
            );
        }
        return result;
    }

    /**
     * An empty set does nothing. Archive entries lose their whole cache location, and any other
     * resource is deleted as a single file at its resolved asset path.
     */
    public final void deleteResources(TreeSet<String> resources) {
        if (resources.size() > 0) {
            for (String resource : resources) {
                // Matches any path with "extracts/" or "textures/" followed by a name ending in
                // ".zip". For example, "x/textures/t1.zip" matches but "x/textures/t1.png" does
                // not.
                if (Pattern.compile(".*(extracts|textures)/(.+)\\.zip").matcher(resource).matches()) {
                    try {
                        FileUtils.deleteRecursive(AssetFiles.getCacheFile(resource));
                    } catch (Exception e) {
                        ErrorReporter.getInstance();
                    }
                } else {
                    String value = AssetFiles.resolveAssetPath(resource);
                    File file = new File(value);
                    file.delete();
                    ErrorReporter.getInstance();
                }
            }
        }
    }

    /**
     * Merges into the data map, creating it if needed, so incoming keys overwrite existing ones.
     * The emitted key is the prefixed one, so the flush saves that data map.
     */
    public final synchronized void putData(String id, TreeMap<String, Object> data) {
        getDataMap(id, true).putAll(data);
        changes.onNext("_dp_" + id);
    }

    /**
     * A null id always yields null. With create, missing levels are added: getEntry("p", 5, true)
     * on an empty map creates the inner map for "p" and FolderState("p", 5).
     */
    public final FolderState getEntry(String publicationId, long publicationTime, boolean create) {
        FolderState entry = null;
        TreeMap<Long, FolderState> inner;
        if (publicationId != null) {
            inner = entries.get(publicationId);
            if (inner != null) {
                entry = inner.get(publicationTime);
            } else if (create) {
                inner = new TreeMap<Long, FolderState>();
                entries.put(publicationId, inner);
            }
            if (entry == null && create) {
                entry = new FolderState(publicationId, publicationTime);
                inner.put(publicationTime, entry);
            }
        }
        return entry;
    }

    // metadata

    public final synchronized TreeMap<Long, HashMap> getVersionMap(String publicationId, boolean create) {
        // The key is the bare id, so an id starting with "_" would be skipped by getAllResources.
        TreeMap<Long, HashMap> map = metadata.get(publicationId);
        if (map == null && create) {
            map = new TreeMap<Long, HashMap>();
            metadata.put(publicationId, map);
        }
        return map;
    }

    public final synchronized TreeMap<String, Object> getDataMap(String publicationId, boolean create) {
        // The prefix keeps data maps apart from version maps that share the same publication id.
        TreeMap<String, Object> map = metadata.get("_dp_" + publicationId);
        if (map == null && create) {
            map = new TreeMap<String, Object>();
            metadata.put("_dp_" + publicationId, map);
        }
        return map;
    }

    public final Boolean isMarked(String publicationId, long publicationTime) {
        Boolean marked = false;
        TreeMap<Long, HashMap> map = getVersionMap(publicationId, false);
        if (map != null) {
            HashMap data = map.get(publicationTime);
            if (data != null) {
                // A version counts as marked when its "m" value is non-null. Unknown ids or times
                // give false.
                marked = (data.get("m") != null) ? true : false;
            }
        }
        return marked;
    }

    public final Boolean isComplete(String publicationId, long publicationTime) {
        Boolean complete = false;
        if (isMarked(publicationId, publicationTime)) {
            TreeMap<Long, HashMap> map = getVersionMap(publicationId, false);
            if (map != null) {
                HashMap data = map.get(publicationTime);
                if (data != null) {
                    // Any non-null "r" counts, even an empty resource collection.
                    complete = (data.get("r") != null) ? true : false;
                }
            }
        }
        return complete;
    }

    public final TreeSet<String> getMetaIds(String publicationId, long publicationTime) {
        TreeSet<String> result = null;
        TreeMap<Long, HashMap> map = getVersionMap(publicationId, false);
        if (map != null) {
            HashMap data = map.get(publicationTime);
            if (data != null && data.containsKey("m_i")) {
                Object metaIds = data.get("m_i");
                // An ArrayList is copied into a new sorted TreeSet with duplicates dropped. A
                // stored TreeSet is returned as the same object, so changes to it alter the
                // metadata.
                result = (metaIds instanceof ArrayList) ? new TreeSet<String>((ArrayList<String>) metaIds) : (TreeSet<String>) metaIds;
            }
        }
        return result;
    }

    /**
     * Does nothing unless this version already has a data map.
     */
    public final synchronized void addResources(String publicationId, long publicationTime, TreeSet<String> resources, boolean override) {
        TreeMap<Long, HashMap> map = getVersionMap(publicationId, false);
        if (map != null) {
            HashMap data = map.get(publicationTime);
            if (data != null) {
                boolean change = false;
                Object value = data.get("r");
                if (override || value == null) {
                    // The given set is stored as the same object, replacing any earlier resources.
                    data.put("r", resources);
                    change = true;
                } else {
                    if (value instanceof ArrayList) {
                        value = new TreeSet<String>((ArrayList<String>) value);
                    }
                    // An existing TreeSet is grown in place. A change is reported only when the
                    // size grows: with {a,b}, adding {b,c} gives 3 and a save, while adding {a}
                    // gives no save.
                    int before = ((Collection<String>) value).size();
                    ((Collection<String>) value).addAll(resources);
                    data.put("r", value);
                    int after = ((Collection<String>) value).size();
                    change = (before != after) ? true : false;
                }
                if (change) {
                    changes.onNext(publicationId);
                }
            }
        }
    }

    /**
     * Takes the union of "r" across every version of every id without a leading "_". Data maps are
     * skipped because they are not version maps.
     */
    public final TreeSet<String> getAllResources() {
        TreeSet<String> all = new TreeSet<String>();
        for (Map.Entry<String, TreeMap> id : metadata.entrySet()) {
            if (!id.getKey().startsWith("_")) {
                for (Map.Entry<Long, HashMap> time : ((TreeMap<Long, HashMap>) id.getValue()).entrySet()) {
                    HashMap data = time.getValue();
                    if (data != null) {
                        Collection<String> res = (Collection<String>) data.get("r");
                        if (res != null) {
                            all.addAll(res);
                        }
                    }
                }
            }
        }
        return all;
    }

    /**
     * Collects the resources of the other versions, trims the version map, and then deletes those
     * of the collected resources no longer referenced anywhere. Example: versions 1 {a,b} and 2
     * {b,c}, releasing to 2, collects {a,b}, keeps version 2 and deletes only a.
     */
    public final synchronized void releaseVersion(String publicationId, long publicationTime) {
        boolean change = false;
        TreeMap<Long, HashMap> map;
        TreeSet<String> otherResources;
        TreeSet<String> usedResources;
        TreeSet<String> unusedResources;

        map = getVersionMap(publicationId, false);
        if (map != null) {
            otherResources = new TreeSet<String>();
            for (Map.Entry<Long, HashMap> entry : map.entrySet()) {
                // Because no key equals -1, passing -1 collects the resources of every version.
                if (entry.getKey() != publicationTime && entry.getValue() != null) {
                    Collection<String> res = (Collection<String>) entry.getValue().get("r");
                    if (res != null) {
                        otherResources.addAll(res);
                    }
                }
            }
            // -1 drops every version, otherwise only the given version is kept
            if (publicationTime != -1) {
                // A single-version map is left untouched, so its resources stay referenced and
                // none are deleted.
                if (map.size() > 1) {
                    TreeMap<Long, HashMap> replacement = new TreeMap<Long, HashMap>();
                    replacement.put(publicationTime, map.get(publicationTime));
                    metadata.put(publicationId, replacement);
                    change = true;
                }
            } else {
                // After removal the flush finds no map for this key and skips saving it, and
                // removeStaleFiles then deletes the stored file.
                metadata.remove(publicationId);
                change = true;
            }

            usedResources = getAllResources();
            unusedResources = (TreeSet<String>) otherResources.clone();
            unusedResources.removeAll(usedResources);
            deleteResources(unusedResources);
        }
        if (change) {
            changes.onNext(publicationId);
        }
    }
}
