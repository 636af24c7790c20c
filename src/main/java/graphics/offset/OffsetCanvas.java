/*
 * Canvas that wraps another canvas and moves drawing by an integer offset. Lines, text, rect-based
 * draws and clips, and the pivots of rotateAt, scaleAt and rotate have offsetX and offsetY added.
 * Colours, paint fills, pictures without a rect, scale, skew, translate and matrix calls pass
 * through unchanged. A Rect argument is moved in place for the call and moved back afterwards, so
 * the caller sees it unchanged, unless the wrapped call throws, which leaves it moved.
 * getClipBounds removes the offset again, so clip bounds use the same coordinates the caller draws
 * with. The wrapped canvas must be set before any call.
 */
package graphics.offset;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * Canvas that forwards to a wrapped canvas, shifting some coordinates by (offsetX, offsetY).
 */
public final class OffsetCanvas extends Canvas implements OffsetCanvasOps {
    /**
     * Receives every call; while it is null, any call throws NullPointerException.
     */
    public Canvas canvas;
    public final Matrix matrix = new Matrix();
    public int offsetX;
    public int offsetY;

    static {
        new Matrix();
        new RectF();
    }

    @Override
    public final void drawLineOffset(double startX, double startY, double stopX, double stopY, Paint paint) {
        double d = (double) this.offsetX;
        Double.isNaN(d);
        double d2 = (double) this.offsetY;
        Double.isNaN(d2);
        // The int offset is added in double precision and then narrowed to float; startX 10.5 with
        // offsetX 20 draws from 30.5.
        float x1 = (float) (startX + d);
        float y1 = (float) (startY + d2);
        double d3 = (double) this.offsetX;
        Double.isNaN(d3);
        double d4 = (double) this.offsetY;
        Double.isNaN(d4);
        this.canvas.drawLine(x1, y1, (float) (stopX + d3), (float) (stopY + d4), paint);
    }

    @Override
    public final void drawTextOffset(String text, double x, double y, Paint paint) {
        Canvas canvas2 = this.canvas;
        double d = (double) this.offsetX;
        Double.isNaN(d);
        float f = (float) (x + d);
        double d2 = (double) this.offsetY;
        Double.isNaN(d2);
        canvas2.drawText(text, f, (float) (y + d2), paint);
    }

    @Override
    public final void fillWithPaint(Paint paint) {
        this.canvas.drawPaint(paint);
    }

    @Override
    public final boolean clipRect(int left, int top, int right, int bottom) {
        // With offset (10, 20), the clip (0, 0, 100, 50) becomes (10, 20, 110, 70) on the wrapped
        // canvas.
        return this.canvas.clipRect(left + this.offsetX, top + this.offsetY, right + this.offsetX, bottom + this.offsetY);
    }

    @Override
    public final void concat(Matrix matrix) {
        // The matrix is applied as given; the offset is not worked into it.
        this.canvas.concat(matrix);
    }

    public final void rotateAt(float degrees, double pivotX, double pivotY) {
        Canvas canvas2 = this.canvas;
        double d = (double) this.offsetX;
        Double.isNaN(d);
        // Only the pivot moves: the rotation turns about the shifted point.
        float f = (float) (pivotX + d);
        double d2 = (double) this.offsetY;
        Double.isNaN(d2);
        canvas2.rotate(degrees, f, (float) (pivotY + d2));
    }

    @Override
    public final void scaleAt(float sx, float sy, double pivotX, double pivotY) {
        Canvas canvas2 = this.canvas;
        double d = (double) this.offsetX;
        Double.isNaN(d);
        float f = (float) (pivotX + d);
        double d2 = (double) this.offsetY;
        Double.isNaN(d2);
        canvas2.scale(sx, sy, f, (float) (pivotY + d2));
    }

    @Override
    public final boolean equals(Object obj) {
        // equals and hashCode both go to the wrapped canvas, so the two stay consistent with each
        // other.
        return this.canvas.equals(obj);
    }

    @Override
    public final void drawARGB(int i, int i2, int i3, int i4) {
        this.canvas.drawARGB(i, i2, i3, i4);
    }

    @Override
    public final void drawBitmap(Bitmap bitmap, Rect rect, Rect rect2, Paint paint) {
        // The caller's destination rect is moved for the call and moved back afterwards.
        rect2.offset(this.offsetX, this.offsetY);
        this.canvas.drawBitmap(bitmap, rect, rect2, paint);
        rect2.offset(-this.offsetX, -this.offsetY);
    }

    @Override
    public final void drawColor(int i) {
        this.canvas.drawColor(i);
    }

    @Override
    public final void drawPicture(Picture picture) {
        this.canvas.drawPicture(picture);
    }

    @Override
    public final void drawRGB(int i, int i2, int i3) {
        this.canvas.drawRGB(i, i2, i3);
    }

    @Override
    public final void drawText(String str, float f, float f2, Paint paint) {
        // Unlike drawTextOffset, coordinates here are already floats, so the offset is added in
        // float.
        this.canvas.drawText(str, f + ((float) this.offsetX), f2 + ((float) this.offsetY), paint);
    }

    @Override
    public final void drawRectOffset(Rect rect, Paint paint) {
        rect.offset(this.offsetX, this.offsetY);
        this.canvas.drawRect(rect, paint);
        rect.offset(-this.offsetX, -this.offsetY);
    }

    @Override
    public final boolean getClipBounds(Rect rect) {
        // The wrapped canvas reports bounds in its own coordinates; subtracting the offset turns a
        // clip of (10, 20, 110, 70) with offset (10, 20) back into (0, 0, 100, 50).
        boolean clipBounds = this.canvas.getClipBounds(rect);
        if (rect != null) {
            rect.offset(-this.offsetX, -this.offsetY);
        }
        return clipBounds;
    }

    @Override
    public final int getDensity() {
        return this.canvas.getDensity();
    }

    @Override
    public final DrawFilter getDrawFilter() {
        return this.canvas.getDrawFilter();
    }

    @Override
    public final int getHeight() {
        return this.canvas.getHeight();
    }

    @Override
    public final void getMatrix(Matrix matrix) {
        this.canvas.getMatrix(matrix);
    }

    @Override
    public final int getSaveCount() {
        return this.canvas.getSaveCount();
    }

    @Override
    public final int getWidth() {
        return this.canvas.getWidth();
    }

    @Override
    public final int hashCode() {
        return this.canvas.hashCode();
    }

    @Override
    public final boolean isOpaque() {
        return this.canvas.isOpaque();
    }

    @Override
    public final void restore() {
        this.canvas.restore();
    }

    @Override
    public final void restoreToCount(int i) {
        this.canvas.restoreToCount(i);
    }

    @Override
    public final void rotate(float degrees) {
        // Translating to the offset, rotating and translating back turns the canvas about the
        // point (offsetX, offsetY) instead of the origin.
        this.canvas.translate((float) this.offsetX, (float) this.offsetY);
        this.canvas.rotate(degrees);
        this.canvas.translate((float) (-this.offsetX), (float) (-this.offsetY));
    }

    @Override
    public final int save() {
        return this.canvas.save();
    }

    @Override
    public final void scale(float sx, float sy) {
        // Scales about the wrapped canvas' origin; scaleAt is the version with an offset pivot.
        this.canvas.scale(sx, sy);
    }

    @Override
    public final void setBitmap(Bitmap bitmap) {
        this.canvas.setBitmap(bitmap);
    }

    @Override
    public final void setDensity(int i) {
        this.canvas.setDensity(i);
    }

    @Override
    public final void setDrawFilter(DrawFilter drawFilter) {
        this.canvas.setDrawFilter(drawFilter);
    }

    @Override
    public final void setMatrix(Matrix matrix) {
        this.canvas.setMatrix(matrix);
    }

    @Override
    public final void skew(float sx, float sy) {
        this.canvas.skew(sx, sy);
    }

    @Override
    public final String toString() {
        return this.canvas.toString();
    }

    @Override
    public final void translate(float dx, float dy) {
        // Moves the wrapped canvas only; offsetX and offsetY stay as they are.
        this.canvas.translate(dx, dy);
    }

    @Override
    public final boolean clipRect(Rect rect, Region.Op op) {
        // Moved the same way as clipRect(Rect), with the region op passed along.
        rect.offset(this.offsetX, this.offsetY);
        boolean result = this.canvas.clipRect(rect, op);
        rect.offset(-this.offsetX, -this.offsetY);
        return result;
    }

    @Override
    public final void drawColor(int i, PorterDuff.Mode mode) {
        this.canvas.drawColor(i, mode);
    }

    @Override
    public final void drawPicture(Picture picture, Rect rect) {
        // The picture is drawn into the moved rect, which is then restored.
        rect.offset(this.offsetX, this.offsetY);
        this.canvas.drawPicture(picture, rect);
        rect.offset(-this.offsetX, -this.offsetY);
    }

    @Override
    public final boolean clipRect(Rect rect) {
        rect.offset(this.offsetX, this.offsetY);
        boolean result = this.canvas.clipRect(rect);
        rect.offset(-this.offsetX, -this.offsetY);
        return result;
    }
}
