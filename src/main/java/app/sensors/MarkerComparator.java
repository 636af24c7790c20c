/*
 * Compares raw objects as Numbers by double value; a non-Number element throws ClassCastException.
 */
package app.sensors;

import java.util.Comparator;

// Orders marker times ascending
public final class MarkerComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2)
    {
        return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
    }
}
