/*
 * Snapshots a view into a bitmap delivered through a jdeferred promise. Above API level O, and
 * when the view lies fully inside the visible frame, PixelCopy copies it asynchronously. Otherwise
 * the view is laid out and drawn through the drawing cache, settling the promise before returning.
 */
package app.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Utility class to snapshot an Android View.
 */
public final class ViewCapture {

    public static Promise captureView(final View view) {
        final DeferredObject result = new DeferredObject<>();

        // PixelCopy reads this window using the view's position in its own window, so both must be
        // the same window. A null activity throws here.
        final Activity mainActivity = ActivityUtils.getCurrentActivity();
        final Window window = mainActivity.getWindow();

        // EXACTLY specs at the current size make the measured size match it, so a 300x200 view
        // measures 300x200, sizing both the rect and the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));

        final int[] location = new int[2];
        view.getLocationInWindow(location);

        final Rect rect = new Rect(location[0], location[1], location[0] + view.getMeasuredWidth(), location[1] + view.getMeasuredHeight());
        final Rect visibleRect = new Rect();
        view.getWindowVisibleDisplayFrame(visibleRect);
        final boolean isPixelCopySupported = Build.VERSION.SDK_INT > Build.VERSION_CODES.O;

        // A view partly outside the visible frame fails contains and takes the drawing-cache path.
        if (isPixelCopySupported && visibleRect.contains(rect)) {
            final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            try {
                PixelCopy.request(window, rect, bitmap, new PixelCopyCallback(result, bitmap),
                        new Handler(Looper.getMainLooper()));
            } catch (final IllegalArgumentException e) {
                // On this failure the result is rejected.
                e.printStackTrace();
                result.reject(e);
            }

        } else {
            view.layout((int) view.getX(),
                    (int) view.getY(),
                    (int) view.getX() + view.getMeasuredWidth(),
                    (int) view.getY() + view.getMeasuredHeight());
            //noinspection deprecation
            view.setDrawingCacheEnabled(true);

            //noinspection deprecation
            view.buildDrawingCache(true);

            //noinspection deprecation
            final Bitmap cache = view.getDrawingCache();
            // The cache is copied first because disabling the drawing cache destroys it.
            final Bitmap b = cache != null ? Bitmap.createBitmap(cache) : null;
            //noinspection deprecation
            view.setDrawingCacheEnabled(false);

            if (b == null) {
                result.reject(new IllegalStateException("Drawing cache unavailable"));
            } else {
                result.resolve(b);
            }
        }

        return result;
    }

}
