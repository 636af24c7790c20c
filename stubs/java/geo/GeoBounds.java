// Stand-in for the map library's BoundingBox (not served): the north, east, south and west edges in
// degrees.
package geo;

public final class GeoBounds {
    public final double north;
    public final double east;
    public final double south;
    public final double west;

    public GeoBounds(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    public GeoPoint getCenter() {
        return new GeoPoint((north + south) / 2, (east + west) / 2);
    }
}
