package graphics.offset;

import android.graphics.Rect;

/**
 * Drawing operations whose coordinates are shifted by the implementing canvas' offset.
 */
public interface OffsetCanvasOps {
    /**
     * Coordinates are given unshifted; OffsetCanvas adds its offset, so callers must not add it
     * themselves.
     */
    void drawLineOffset(double startX, double startY, double stopX, double stopY, CanvasPaint paint);

    void drawTextOffset(String text, double x, double y, CanvasPaint paint);

    void fillWithPaint(CanvasPaint paint);

    void scaleAt(float sx, float sy, double pivotX, double pivotY);

    void drawRectOffset(Rect rect, CanvasPaint paint);

    void restore();

    int save();

    void translate(float dx, float dy);
}
