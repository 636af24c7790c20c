package app.feature;

import org.altbeacon.beacon.Beacon;

import java.util.Comparator;

/**
 * Ascending by distance; elements other than Beacon throw ClassCastException.
 */
public final class DistanceComparator implements Comparator {
    @Override
    public int compare(Object obj, Object obj2) {
        return Double.compare(((Beacon) obj).getDistance(), ((Beacon) obj2).getDistance());
    }
}
