package qc;

import java.util.Map;
import java.util.TreeSet;

/**
 * The resource urls of the script's getAllResourceUrls result: a map of id to url, or a map whose
 * keys are the urls.
 */
public final class ResourceIds {
    public static TreeSet<String> fromMap(Map map) {
        TreeSet<String> urls = new TreeSet<>();
        if (map != null) {
            for (Object entry : map.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                urls.add(e.getValue() instanceof String ? (String) e.getValue() : String.valueOf(e.getKey()));
            }
        }
        return urls;
    }
}
