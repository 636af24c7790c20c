// Stand-in for the map library's deep-zoom tile layer (not served): shows one Deep Zoom image
// pyramid as map tiles. The image lies at the north-west corner of the world at its full size at
// fullZoom, the lowest zoom at which the world is at least as large as the image.
package source;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.map.MapViewport;
import geo.GeoBounds;
import geo.GeoPoint;

public abstract class DeepZoomTileSource extends TileSource {
    public final int width;
    public final int height;
    public final int tileSize;
    public final int overlap;
    /** The top pyramid level, where the image has its full size. */
    public final int maxLevel;
    public final int fullZoom;

    protected DeepZoomTileSource(int width, int height, int tileSize, int overlap) {
        this.width = width;
        this.height = height;
        this.tileSize = tileSize;
        this.overlap = overlap;
        int largest = Math.max(1, Math.max(width, height));
        maxLevel = (int) Math.ceil(Math.log(largest) / Math.log(2));
        fullZoom = Math.max(0, (int) Math.ceil(Math.log(largest / (double) MapViewport.TILE_SIZE) / Math.log(2)));
        GeoPoint northWest = MapViewport.pixelToLatLng(0, 0, fullZoom);
        int world = MapViewport.tileSizeForZoom(fullZoom) - 1;
        GeoPoint southEast = MapViewport.pixelToLatLng(Math.min(width, world), Math.min(height, world), fullZoom);
        bounds = new GeoBounds(northWest.latitude, southEast.longitude, southEast.latitude, northWest.longitude);
    }

    /**
     * Reads one pyramid tile, or returns null when there is none.
     */
    protected abstract Bitmap readTile(int level, int column, int row);

    /**
     * Composes the map tile from the pyramid tiles it covers, taken from the matching level or,
     * above fullZoom, enlarged from the top level.
     */
    @Override
    public Bitmap getTileBitmap(int zoom, int x, int y) {
        int level = Math.min(maxLevel, maxLevel - (fullZoom - zoom));
        if (level < 0 || x < 0 || y < 0) {
            return null;
        }
        float scale = (float) Math.pow(2, zoom - fullZoom - (level - maxLevel));
        double shrink = Math.pow(2, maxLevel - level);
        int levelWidth = (int) Math.ceil(width / shrink);
        int levelHeight = (int) Math.ceil(height / shrink);
        int size = MapViewport.TILE_SIZE;
        float left = x * size / scale;
        float top = y * size / scale;
        float right = Math.min(levelWidth, (x + 1) * size / scale);
        float bottom = Math.min(levelHeight, (y + 1) * size / scale);
        if (left >= right || top >= bottom) {
            return null;
        }
        Bitmap tile = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        canvas.scale(scale, scale);
        canvas.translate(-left, -top);
        boolean drawn = false;
        for (int row = (int) (top / tileSize); row * tileSize < bottom; row++) {
            for (int column = (int) (left / tileSize); column * tileSize < right; column++) {
                Bitmap part = readTile(level, column, row);
                if (part != null) {
                    // Every tile but those of the first row and column starts with overlap pixels
                    // of its neighbour.
                    canvas.drawBitmap(part, column * tileSize - (column > 0 ? overlap : 0), row * tileSize - (row > 0 ? overlap : 0), null);
                    part.recycle();
                    drawn = true;
                }
            }
        }
        if (!drawn) {
            tile.recycle();
            return null;
        }
        return tile;
    }
}
