/*
 * Turns a PixelCopy completion into a jdeferred outcome. On PixelCopy.SUCCESS the deferred
 * resolves with the bitmap given at construction, which now holds the copied pixels.
 */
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
        // On any other result the callback is rejected with that result.
        if (copyResult == PixelCopy.SUCCESS) {
            callback.resolve(bitmap);
        } else {
            callback.reject(copyResult);
        }
    }

}
