/*
 * Walks nested maps and ArrayLists and records the value of every map typed Image, Audio or Video
 * as a key in mediaUrls, the set of media still in use that CacheCleaner reads.
 */
package app.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class MediaCacheView extends BaseWebModule {
    public HashMap<String, Boolean> mediaUrls;

    public MediaCacheView(Context context) {
        super(context);
        new ArrayList();
        this.mediaUrls = new HashMap();
    }

    public final void collectMediaUrls(Object value) {
        if (value instanceof Map) {
            Map map = (Map) value;
            value = map.get("type");
            if (value instanceof String && (value.equals("Image") || value.equals("Audio") || value.equals("Video"))) {
                // The matching map's own entries are still walked below, so media nested inside it
                // are found too; keys accumulate and are not removed here.
                this.mediaUrls.put((String) map.get("value"), true);
            }

            Iterator iterator = map.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                this.collectMediaUrls(entry.getValue());
            }
        } else if (value instanceof ArrayList) {
            Iterator iterator = ((ArrayList) value).iterator();

            while (iterator.hasNext()) {
                Object item = iterator.next();
                this.collectMediaUrls(item);
            }
        }

    }
}
