/*
 * Holds the listener type for image loads and a helper that cancels any Glide load on an
 * ImageView.
 */
package app.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public final class ImageViews {
    public static void clearImage(final ImageView target) {
        if (target != null) {
            // The clear is posted to the UI thread, and a null view does nothing.
            Threads.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    final RequestManager glide = Glide.with(app.config.AppGlobals.getApplication());
                    final ImageView imageView = target;
                    glide.clear(imageView);
                }
            });
        }
    }

    public interface ImageLoadListener {
        void onImageLoaded(android.graphics.Bitmap bitmap, com.bumptech.glide.load.DataSource source);
    }
}
