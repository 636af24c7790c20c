/*
 * Drawing contract that OffsetCanvas implements: the offset methods take double coordinates, while
 * save, restore and translate keep Canvas signatures, so Canvas' own methods satisfy them.
 */
package graphics.offset;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Drawing operations whose coordinates are shifted by the implementing canvas' offset.
 */
public interface OffsetCanvasOps {
    void drawLineOffset(double startX, double startY, double stopX, double stopY, Paint paint);

    void drawTextOffset(String text, double x, double y, Paint paint);

    void fillWithPaint(Paint paint);

    void scaleAt(float sx, float sy, double pivotX, double pivotY);

    void drawRectOffset(Rect rect, Paint paint);

    void restore();

    int save();

    void translate(float dx, float dy);
}
