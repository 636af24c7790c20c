package app.util;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import org.jdeferred.Deferred;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {

    public final Deferred callback;
    public final Bitmap bitmap;

    public PixelCopyCallback(final Deferred callback, final Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public final void onPixelCopyFinished(final int copyResult) {
        // 0 is PixelCopy.SUCCESS. On any other result the callback is rejected with that result.
        if (copyResult == 0) {
            callback.resolve(bitmap);
        } else {
            callback.reject(copyResult);
        }
    }

}
