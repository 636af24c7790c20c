// Stand-in for the map library's tile layer interface (not served): a layer of map tiles.
package tiles;

import geo.GeoPoint;

public interface Tile {
    /**
     * The middle of the layer's area, or null when it has none.
     */
    GeoPoint getCenter();
}
