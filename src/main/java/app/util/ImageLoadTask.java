/*
 * Loads one image into an ImageView through Glide as a bitmap, using an options map that holds the
 * uri and flags for external or local sources. run picks a Glide priority from the LoadPriority
 * and shrinks oversized requests to fit the device's maximum texture size. It resolves the uri to
 * a file path unless the uri is external, then posts the final into call to the UI thread.
 * Successful loads reach the optional listener. A missing uri clears the view and reports a null
 * bitmap instead.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.webkit.URLUtil;
import android.widget.ImageView;

import app.reporting.ErrorReporter;
import app.widget.EffectLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import ui.model.LoadPriority;

import java.util.Map;
import java.util.Objects;

public final class ImageLoadTask implements Runnable {
    /**
     * Keys read: uri (String), plus external and local (Boolean flags).
     */
    public final Map options;
    public final LoadPriority priority;
    public final int targetWidth;
    public final int targetHeight;
    public final ImageViews.ImageLoadListener listener;
    public final ImageView target;

    @Override
    public final void run() {
        if (this.options != null && this.options.get("uri") != null) {
            final RequestManager glide = Glide.with(app.config.AppGlobals.getApplication());
            final RequestBuilder<Bitmap> request = glide.asBitmap();
            RequestOptions options = new RequestOptions();
            Priority loadPriority = Priority.NORMAL;
            // Maps by enum ordinal 0 to 3, and any other ordinal keeps NORMAL, so the order of
            // LoadPriority's constants decides the mapping.
            switch (this.priority.ordinal()) {
                case 0: {
                    loadPriority = Priority.IMMEDIATE;
                    break;
                }
                case 1: {
                    loadPriority = Priority.HIGH;
                    break;
                }
                case 2: {
                    loadPriority = Priority.NORMAL;
                    break;
                }
                case 3: {
                    loadPriority = Priority.LOW;
                    break;
                }
                default: {
                    break;
                }
            }
            options = options.priority(loadPriority);
            // An override is added only when a side exceeds the limit; otherwise the request has
            // no size override.
            if (this.targetWidth > DeviceInfo.getMaxTextureSize() || this.targetHeight > DeviceInfo.getMaxTextureSize()) {
                final int imageWidth = this.targetWidth;
                final int imageHeight = this.targetHeight;
                final int maxTextureSize = DeviceInfo.getMaxTextureSize();
                // Scale the image down so that its larger side fits the maximum texture size
                final Point size;
                if (imageWidth <= maxTextureSize && imageHeight <= maxTextureSize) {
                    size = null;
                } else if (imageWidth > imageHeight) {
                    // E.g. 8000x4000 with a 4096 limit gives a scale of 8000/4096 ≈ 1.953, so the
                    // height becomes 2048 and the override is 4096x2048.
                    size = new Point(maxTextureSize, (int) (imageHeight / ((float) imageWidth / maxTextureSize)));
                } else {
                    size = new Point((int) (imageWidth / ((float) imageHeight / maxTextureSize)), maxTextureSize);
                }
                if (size != null) {
                    options = options.override(size.x, size.y);
                }
            }
            final RequestBuilder<Bitmap> builder = request.apply(options);
            if (this.listener != null) {
                final RequestListener<Bitmap> requestListener = new RequestListener<Bitmap>() {
                    @Override
                    public final boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> glideTarget, final DataSource dataSource, boolean isFirstResource) {
                        ImageLoadTask.this.listener.onImageLoaded(bitmap, dataSource);
                        // Returning false lets Glide go on to put the bitmap on the target itself.
                        return false;
                    }

                    @Override
                    public final boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> glideTarget, boolean isFirstResource) {
                        Objects.requireNonNull(ErrorReporter.get());
                        // On failure, if even a zero-byte immediate allocation does not pass the
                        // memory check, the image's layout gets applyRenderMode with false.
                        if (!DeviceInfo.canAllocate(0L, LoadPriority.IMMEDIATE) && ImageLoadTask.this.target.getParent() instanceof EffectLayout) {
                            final EffectLayout layout = (EffectLayout) ImageLoadTask.this.target.getParent();
                            layout.applyRenderMode(false, layout.renderMode);
                        }
                        // The listener is not told of failures; only the layout fallback above
                        // runs.
                        return false;
                    }
                };
                builder.listener(requestListener);
            }
            final Object value = this.options.get("external");
            final Object value2 = this.options.get("local");
            String uri = (String) this.options.get("uri");
            // A uri flagged external is loaded as given. A local flag with a uri that isn't a
            // valid URL is joined to the files directory, e.g. "/img/a.png" becomes
            // <filesDir>/img/a.png. Every other uri is mapped to its hashed asset path.
            if (value == null || !(boolean) value) {
                if (value2 == null || !(boolean) value2 || URLUtil.isValidUrl(uri)) {
                    uri = AssetFiles.resolveAssetPath(uri);
                } else {
                    uri = FileResources.getFilesDirPath() + uri;
                }
            }
            builder.load(uri);
            // Glide's into must be called on the main thread, so only that step is posted.
            Threads.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    builder.into(ImageLoadTask.this.target);
                }
            });
        } else {
            // With no uri, any pending load on the view is cleared and the listener gets nulls.
            ImageViews.clearImage(this.target);
            if (this.listener != null) {
                this.listener.onImageLoaded(null, null);
            }
        }
    }

    public ImageLoadTask(final Map options, final LoadPriority priority, final int targetWidth, final int targetHeight,
            final ImageViews.ImageLoadListener listener, final ImageView target) {
        this.options = options;
        this.priority = priority;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.listener = listener;
        this.target = target;
    }
}
