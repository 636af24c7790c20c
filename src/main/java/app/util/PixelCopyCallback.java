package app.util;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import ki.b_2;
import li.c_2;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {

    public final b_2 callback;
    public final Bitmap bitmap;

    public PixelCopyCallback(final b_2 callback, final Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public final void onPixelCopyFinished(final int copyResult) {
        // 0 is PixelCopy.SUCCESS. On any other result the callback is never completed.
        if (copyResult == 0) {
            ((c_2) callback).i(bitmap);
        }
    }

}
