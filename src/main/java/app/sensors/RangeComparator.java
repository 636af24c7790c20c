/*
 * Orders range maps by min, then by max when the mins are equal, returning only the sign of the
 * difference.
 */
package app.sensors;

import java.util.Comparator;
import java.util.Map;

public final class RangeComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        double v1 = ((Number)((Map)o1).get("min")).doubleValue() - ((Number)((Map)o2).get("min")).doubleValue();
        if (v1 == 0)
            v1 = ((Number)((Map)o1).get("max")).doubleValue() - ((Number)((Map)o2).get("max")).doubleValue();
        return v1 < 0 ? -1 : v1 > 0 ? 1 : 0;
    }
}
