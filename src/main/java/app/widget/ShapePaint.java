/*
 * Anti-aliased, dithered, bitmap-filtering paint for drawing shadow shapes and bitmaps.
 */
package app.widget;

import android.graphics.Paint;

public final class ShapePaint extends Paint {
    public ShapePaint() {
        super(Paint.ANTI_ALIAS_FLAG);
        setDither(true);
        setFilterBitmap(true);
    }
}
