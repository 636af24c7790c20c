// Stand-in for the Smart-Location library's LocationParams (not served): update interval and distance.
package params;

public final class LocationParams {
    public static final LocationParams DEFAULT = new LocationParams(500L, 0f);

    public final long interval;
    public final float distance;

    public LocationParams(long interval, float distance) {
        this.interval = interval;
        this.distance = distance;
    }
}
