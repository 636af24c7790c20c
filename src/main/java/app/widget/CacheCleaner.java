/*
 * Prunes locally cached media. It asks each listed proxy for its current schema and has the owning
 * MediaCacheView gather every Image, Audio and Video URL into mediaUrls. It then splits the stored
 * local resource index into entries still referenced and entries not. Files of the unreferenced
 * entries are deleted from the files directory, and the index is rewritten with only the kept
 * entries.
 */
package app.widget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.FileResources;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import ui.model.ViewProxy;

public final class CacheCleaner implements Runnable {
    public final MediaCacheView owner;
    public final ArrayList urls;

    public CacheCleaner(MediaCacheView owner, ArrayList urls) {
        this.owner = owner;
        this.urls = urls;
    }

    @Override
    public final void run() {
        // Items that are not strings, or whose proxy is not a SchemaSyncController, add nothing to
        // the set of used URLs.
        Iterator iterator = this.urls.iterator();

        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof String) {
                ViewProxy component = ((ScriptManager) this.owner.manager).proxyFor((String) item);
                if (component instanceof SchemaSyncController) {
                    MediaCacheView owner = this.owner;
                    Object schema = ((SchemaSyncController) component).currentSchema;
                    // A schema that is not a HashMap is passed as null, which collectMediaUrls
                    // ignores because null is not a Map.
                    owner.collectMediaUrls(schema instanceof HashMap ? (HashMap) schema : null);
                }
            }
        }

        HashMap<String, Boolean> usedMedia = this.owner.mediaUrls;
        HashMap localsResources = FileResources.getLocalResources();
        HashMap keptResources = new HashMap();
        HashMap removedResources = new HashMap();
        Iterator resourceIterator = localsResources.entrySet().iterator();

        while (resourceIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) resourceIterator.next();
            String key = (String) entry.getKey();
            // Each resource key is looked up among the collected media URLs; e.g. local {a, b, c}
            // with used {a} gives kept {a} and removed {b, c}.
            if (usedMedia.containsKey(key)) {
                keptResources.put(key, entry.getValue());
            } else {
                removedResources.put(key, entry.getValue());
            }
        }

        // The sizes differ only when at least one entry was removed, so an index that is fully in
        // use is neither touched nor rewritten.
        if (!localsResources.isEmpty() && localsResources.size() != keptResources.size()) {
            resourceIterator = removedResources.entrySet().iterator();

            while (resourceIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) resourceIterator.next();
                String url = (String) ((HashMap) entry.getValue()).get("url");
                File file = new File(FileResources.getFilesDirPath() + url);
                if (file.exists()) {
                    file.delete();
                }
            }
            FileResources.storeLocalResources(keptResources);
        }
    }
}
