// Stand-in for the map library's LatLng (Mapbox Android SDK 0.x / osmdroid style, not served): a
// latitude and longitude in degrees.
package geo;

public final class GeoPoint {
    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
