// Stand-in for the map library's tiles overlay (not served): while visible, paints a grid of
// placeholder squares where tiles are still loading. alphaMask and alphaLines are the alpha of the
// placeholder background and of its lines; the placeholder tile is shared in cache.
package overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.map.MapViewport;

public final class MapOverlay {
    public static Bitmap cache;

    public boolean visible = true;
    public int alphaMask = 255;
    public int alphaLines = 255;
    public final Paint linePaint = new Paint();

    public MapOverlay() {
        linePaint.setColor(Color.LTGRAY);
    }

    /**
     * Fills one tile square, in canvas coordinates, with the placeholder.
     */
    public void drawPlaceholder(Canvas canvas, Rect square) {
        if (!visible || (alphaMask == 0 && alphaLines == 0)) {
            return;
        }
        Bitmap placeholder = cache;
        if (placeholder == null) {
            int size = MapViewport.TILE_SIZE;
            placeholder = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas tile = new Canvas(placeholder);
            tile.drawColor(Color.argb(alphaMask, 216, 208, 208));
            Paint lines = new Paint(linePaint);
            lines.setAlpha(alphaLines);
            for (int i = 0; i < size; i += size / 16) {
                tile.drawLine(0, i, size, i, lines);
                tile.drawLine(i, 0, i, size, lines);
            }
            cache = placeholder;
        }
        canvas.drawBitmap(placeholder, null, square, null);
    }
}
