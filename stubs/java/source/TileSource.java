// Stand-in for the map library's TileLayer (not served): a source of 256-pixel tiles in the
// spherical mercator tile scheme (zoom z, column x, row y from the north-west), covering bounds.
package source;

import android.graphics.Bitmap;

import geo.GeoBounds;
import geo.GeoPoint;
import tiles.Tile;

public abstract class TileSource implements Tile {
    /**
     * The area the source covers, or null for the whole world.
     */
    public GeoBounds bounds;

    /**
     * Names the source in tile keys; sources with the same name share cached tiles.
     */
    public abstract String getName();

    /**
     * Reads one tile, or returns null when the source has no tile there. Called off the main thread.
     */
    public abstract Bitmap getTileBitmap(int zoom, int x, int y);

    @Override
    public GeoPoint getCenter() {
        return bounds == null ? null : bounds.getCenter();
    }
}
