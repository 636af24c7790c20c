/*
 * Draws the tiles covering a pixel rectangle, padded by one tile on each side. It calls the
 * subclass's drawTile with a TileKey whose indices are wrapped to the zoom level's tile count,
 * then schedules a ClearTask.
 */
package app.tiles2;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import app.map.MapViewport;

import geometry.TileMath;

import tiles.TileKey;

import java.util.ArrayList;

public abstract class TileLayer {

    public final Point minTile = new Point();
    public final Point maxTile = new Point();
    public final Point center = new Point();
    public ArrayList listeners = new ArrayList();

    public abstract void drawTile(Canvas canvas, String str, int i, TileKey tileKey, int tileX, int tileY, Rect rect);

    public abstract void onZoomChanged(float zoom, int i);

    public final int drawTiles(Canvas canvas, String str, float zoom, int i, Rect rect, Rect clipRect) {
        this.minTile.set(rect.left / MapViewport.TILE_SIZE, rect.top / MapViewport.TILE_SIZE);
        // Example: tile indices 2..4 by 3..5 become min (1,2) and max (5,6), so 5 x 5 tiles are
        // visited.
        this.minTile.offset(-1, -1);
        this.maxTile.set(rect.right / MapViewport.TILE_SIZE, rect.bottom / MapViewport.TILE_SIZE);
        this.maxTile.offset(1, 1);
        this.center.set((this.minTile.x + this.maxTile.x) / 2, (this.minTile.y + this.maxTile.y) / 2);
        int z = (int) Math.floor((double) zoom);
        // Zoom 3.7 floors to z 3, giving 8 tiles per axis for TileMath.wrap.
        int tileCount = 1 << z;
        onZoomChanged(zoom, i);
        for (int tileY = this.minTile.y; tileY <= this.maxTile.y; tileY++) {
            for (int tileX = this.minTile.x; tileX <= this.maxTile.x; tileX++) {
                int wrappedY = TileMath.wrap(tileY, tileCount);
                int wrappedX = TileMath.wrap(tileX, tileCount);
                drawTile(canvas, str, i, new TileKey(str, z, wrappedX, wrappedY), tileX, tileY, clipRect);
            }
        }
        scheduleClear();
        // This is the product of the index spans, 4 x 4 = 16 for the example above.
        return (this.maxTile.y - this.minTile.y) * (this.maxTile.x - this.minTile.x);
    }

    public void scheduleClear() {
        // The no-argument Handler binds to the calling thread's Looper, so ClearTask runs there
        // after drawTiles returns.
        new Handler().postDelayed(new ClearTask(this), 1);
    }
}
