/*
 * Anti-aliased, dithered, bitmap-filtering paint that fills gradient backgrounds with shaders.
 */
package app.widget;

import android.graphics.Paint;

public final class ShaderPaint extends Paint {
    public ShaderPaint() {
        super(Paint.ANTI_ALIAS_FLAG);
        setDither(true);
        setFilterBitmap(true);
    }
}
