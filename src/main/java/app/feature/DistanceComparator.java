package app.feature;

import java.util.Comparator;

/**
 * Ascending by a(); elements other than vh.c_2 throw ClassCastException.
 */
public final class DistanceComparator implements Comparator {
    @Override
    public int compare(Object obj, Object obj2) {
        return Double.compare(((vh.c_2) obj).a(), ((vh.c_2) obj2).a());
    }
}
