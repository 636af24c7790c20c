/*
 * Copies a bitmap into a same-size ARGB_8888 bitmap, taken from Glide's pool or freshly created.
 * It paints through a BitmapShader of the source, so every shape drawn shows the source pixels at
 * the same spot and untouched areas stay transparent. cornerType picks which corners come out
 * curved: each case draws diameter-sized rounded shapes at the chosen corners and plain rectangles
 * over the rest, all inset by margin. The result keeps the source size, since outWidth and
 * outHeight are not read, and is wrapped in a resource tied to the same pool.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

public final class RoundedCornerTransform implements Transformation<Bitmap> {
    /**
     * Supplies the target bitmap in transform and is handed to the returned BitmapResource.
     */
    public BitmapPool bitmapPool;
    /**
     * Set once in the constructor as radius * 2; assigning radius later does not update it.
     */
    public int diameter;
    public int radius;

    /**
     * Inset in pixels on every side: shapes run from margin to size - margin, so with width 100
     * and margin 1 they span x 1 to 99 and the outer pixel columns stay transparent.
     */
    public int margin;

    /**
     * Holds the corner choice plus one, read as cornerType - 1. Results 0 to 15 pick a case, and any other result falls to the
     * default, which rounds all four corners.
     */
    public int cornerType;

    /**
     * Parsed with Color.parseColor only in case 15; null there gives a black border, and a string
     * parseColor rejects makes it throw IllegalArgumentException.
     */
    public String borderColor;
    public int borderWidth;

    /**
     * Takes the pool from the Glide singleton and sets defaults: radius 8 gives diameter 16, a
     * 1-pixel margin, a 1-pixel border, and cornerType 16, which lands in the default case.
     */
    public RoundedCornerTransform(Context context, int radius, String borderColor) {
        bitmapPool = Glide.get(context).getBitmapPool();
        this.radius = radius;
        diameter = radius * 2;
        margin = 1;
        cornerType = 16;
        this.borderColor = borderColor;
        borderWidth = 1;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        int width = source.getWidth();
        int height = source.getHeight();

        // ARGB8888 est indispensable pour la transparence
        Bitmap bitmap = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
        // When get returns null, allocate a fresh bitmap. A new ARGB_8888 bitmap starts fully
        // transparent.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Target and source share a size, so each shape samples the source at its own position.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // Right and bottom edges of the inset area; height 50 with margin 1 gives heightFl 49.
        float widthFl = (float) width - margin;
        float heightFl = (float) height - margin;

        // Each single-corner case draws a rounded square in that corner and plain rectangles over
        // the rest. For case 1 with radius 8 and margin 1, the rounded square spans 1 to 17, a
        // strip at x 1 to 9 covers y 9 down to heightFl, and x 9 to widthFl covers the rest. Only
        // the area above and left of (9, 9) keeps the curve.
        switch (cornerType - 1) {
            case 0:
                // all corners
                canvas.drawRoundRect(new RectF(margin, margin, widthFl, heightFl), radius, radius, paint);
                break;

            case 1:
                // top left
                canvas.drawRoundRect(new RectF(margin, margin, diameter + margin, diameter + margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin, radius + margin, radius + margin, heightFl), paint);
                canvas.drawRect(new RectF(radius + margin, margin, widthFl, heightFl), paint);
                break;

            case 2:
                // top right
                canvas.drawRoundRect(new RectF(widthFl - diameter, margin, widthFl, diameter + margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, widthFl - radius, heightFl), paint);
                canvas.drawRect(new RectF(widthFl - radius, radius + margin, widthFl, heightFl), paint);
                break;

            case 3:
                // bottom left
                canvas.drawRoundRect(new RectF(margin, heightFl - diameter, diameter + margin, heightFl), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, diameter + margin, heightFl - radius), paint);
                canvas.drawRect(new RectF(radius + margin, margin, widthFl, heightFl), paint);
                break;

            case 4:
                // bottom right
                canvas.drawRoundRect(new RectF(widthFl - diameter, heightFl - diameter, widthFl, heightFl), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, widthFl - radius, heightFl), paint);
                canvas.drawRect(new RectF(widthFl - radius, margin, widthFl, heightFl - radius), paint);
                break;

            // The rounded band is only diameter tall, and the rectangle from radius + margin
            // covers its lower corners, leaving the top two curved.
            case 5:
                // top side
                canvas.drawRoundRect(new RectF(margin, margin, widthFl, diameter + margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin, radius + margin, widthFl, heightFl), paint);
                break;

            case 6:
                // bottom side
                canvas.drawRoundRect(new RectF(margin, heightFl - diameter, widthFl, heightFl), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, widthFl, heightFl - radius), paint);
                break;

            case 7:
                // left side
                canvas.drawRoundRect(new RectF(margin, margin, diameter + margin, heightFl), radius, radius, paint);
                canvas.drawRect(new RectF(radius + margin, margin, widthFl, heightFl), paint);
                break;

            case 8:
                // right side
                canvas.drawRoundRect(new RectF(widthFl - diameter, margin, widthFl, heightFl), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, widthFl - radius, heightFl), paint);
                break;

            // Two rounded bands plus a rectangle reaching the top-left corner, out to widthFl -
            // radius and heightFl - radius, so only top-left is square.
            case 9:
                // bottom and right sides
                canvas.drawRoundRect(new RectF(margin, heightFl - diameter, widthFl, heightFl), radius, radius, paint);
                canvas.drawRoundRect(new RectF(widthFl - diameter, margin, widthFl, heightFl), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, widthFl - radius, heightFl - radius), paint);
                break;

            // Here the rectangle reaches the top-right corner, the only square one.
            case 10:
                // left and bottom sides
                canvas.drawRoundRect(new RectF(margin, margin, diameter + margin, heightFl), radius, radius, paint);
                canvas.drawRoundRect(new RectF(margin, heightFl - diameter, widthFl, heightFl), radius, radius, paint);
                canvas.drawRect(new RectF(margin + radius, margin, widthFl, heightFl - radius), paint);
                break;

            // Here the rectangle reaches the bottom-left corner, the only square one.
            case 11:
                // top and right sides
                canvas.drawRoundRect(new RectF(margin, margin, widthFl, diameter + margin), radius, radius, paint);
                canvas.drawRoundRect(new RectF(widthFl - diameter, margin, widthFl, heightFl), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin + radius, widthFl - radius, heightFl), paint);
                break;

            // The rectangle starts at margin + radius on both axes and reaches the bottom-right
            // corner, the only square one.
            case 12:
                // top and left sides
                canvas.drawRoundRect(new RectF(margin, margin, widthFl, diameter + margin), radius, radius, paint);
                canvas.drawRoundRect(new RectF(margin, margin, diameter + margin, heightFl), radius, radius, paint);
                canvas.drawRect(new RectF(margin + radius, margin + radius, widthFl, heightFl), paint);
                break;

            // Each rectangle leaves out one rounded corner's radius-sized square, so together they
            // cover the other two corners and the middle.
            case 13:
                // top left and bottom right
                canvas.drawRoundRect(new RectF(margin, margin, diameter + margin, diameter + margin), radius, radius, paint);
                canvas.drawRoundRect(new RectF(widthFl - diameter, heightFl - diameter, widthFl, heightFl), radius, radius, paint);
                canvas.drawRect(new RectF(margin, radius + margin, widthFl - radius, heightFl), paint);
                canvas.drawRect(new RectF(radius + margin, margin, widthFl, heightFl - radius), paint);
                break;

            case 14:
                // top right and bottom left
                canvas.drawRoundRect(new RectF(widthFl - diameter, margin, widthFl, diameter + margin), radius, radius, paint);
                canvas.drawRoundRect(new RectF(margin, heightFl - diameter, diameter + margin, heightFl), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, widthFl - radius, heightFl - radius), paint);
                canvas.drawRect(new RectF(margin + radius, margin + radius, widthFl, heightFl), paint);
                break;

            // The fill runs before the stroke, so the border is painted over the image edge. The
            // stroke is centred on the edge, so with borderWidth 1 and margin 1 it spans x 0.5 to
            // 1.5 on the left.
            case 15:
                // all corners with a border
                Paint paintBis = new Paint();
                paintBis.setStyle(Paint.Style.STROKE);
                if (borderColor != null) {
                    paintBis.setColor(Color.parseColor(borderColor));
                } else {
                    paintBis.setColor(Color.BLACK);
                }
                paintBis.setStrokeWidth(borderWidth);

                canvas.drawRoundRect(new RectF((float)margin, (float)margin, widthFl, heightFl), radius, radius, paint);
                canvas.drawRoundRect(new RectF((float)margin, (float)margin, widthFl, heightFl), radius, radius, paintBis);
                break;

            // Reached by cornerType 16 and by any value outside 1 to 16; it draws the same shape
            // as case 0.
            default:
                canvas.drawRoundRect(new RectF(margin, margin, widthFl, heightFl), radius, radius, paint);
                break;
        }

        // Passing the pool lets Glide return this bitmap to it once the resource is recycled.
        return BitmapResource.obtain(bitmap, bitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }
}
