/*
 * Orders two Number objects by their double values, used to sort audio marker times ascending.
 */
package app.widget;

import java.util.Comparator;

public final class AudioMarkerComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj2) {
        return Double.compare(((Number) obj).doubleValue(), ((Number) obj2).doubleValue());
    }
}
