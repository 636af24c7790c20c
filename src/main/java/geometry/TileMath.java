package geometry;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Tile and map geometry helpers.
 */
public final class TileMath {
    /**
     * Wraps a tile index into 0..count-1, so -1 with 8 tiles gives 7.
     */
    public static int wrap(int index, int count) {
        return ((index % count) + count) % count;
    }

    /**
     * The size at a zoom level of something that is size at zoom 0: each level doubles it.
     */
    public static double scaleForZoom(float size, float zoom) {
        return size * Math.pow(2, zoom);
    }

    public static PointF orNewPoint(PointF reuse) {
        return reuse != null ? reuse : new PointF();
    }

    /**
     * The bounding rectangle of rect turned by angle degrees around (centerX, centerY).
     */
    public static Rect rotateRect(Rect rect, float centerX, float centerY, float angle, Rect reuse) {
        RectF rotated = new RectF(rect);
        Matrix matrix = new Matrix();
        matrix.setRotate(angle, centerX, centerY);
        matrix.mapRect(rotated);
        Rect result = reuse != null ? reuse : new Rect();
        rotated.roundOut(result);
        return result;
    }
}
