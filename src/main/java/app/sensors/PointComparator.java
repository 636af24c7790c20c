package app.sensors;

import java.util.ArrayList;
import java.util.Comparator;

public final class PointComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        double v1 = ((Number)((ArrayList)o1).get(0)).doubleValue() - ((Number)((ArrayList)o2).get(0)).doubleValue();
        if (v1 == 0)
            v1 = ((Number)((ArrayList)o1).get(1)).doubleValue() - ((Number)((ArrayList)o2).get(1)).doubleValue();
        // Only the sign of the difference is returned, so coordinates that differ by any amount
        // are ordered, e.g. 2.4 vs 2.0 -> 1.
        return (int)Math.signum(v1);
    }
}
