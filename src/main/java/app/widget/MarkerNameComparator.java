/*
 * Orders two-element [key, marker map] lists by the marker map's "name" string, using String's
 * case-sensitive natural order.
 */
package app.widget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

public final class MarkerNameComparator implements Comparator<ArrayList> {
    public MarkerNameComparator() {
    }

    @Override
    public final int compare(ArrayList a1, ArrayList a2) {
        return ((String) ((Map) a1.get(1)).get("name")).compareTo((String) ((Map) a2.get(1)).get("name"));
    }
}
