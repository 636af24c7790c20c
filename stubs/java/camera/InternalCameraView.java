// Stand-in for Fotoapparat's CameraView (not served): shows the camera preview in a TextureView,
// scaled to fill the view (cropping) or to fit inside it, and reports taps as focal requests.
package camera;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.media.SizeResolution;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class InternalCameraView extends FrameLayout implements TextureView.SurfaceTextureListener {
    public enum ScaleType { CenterCrop, CenterInside }

    private final TextureView textureView;
    private final CountDownLatch textureAvailable = new CountDownLatch(1);
    private volatile ScaleType scaleType = ScaleType.CenterCrop;
    private volatile SizeResolution previewResolution;
    private volatile Function1<FocalRequest, Unit> focalPointListener;

    public InternalCameraView(Context context) {
        super(context);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        post(this::requestLayout);
    }

    public void setPreviewResolution(SizeResolution previewResolution) {
        this.previewResolution = previewResolution;
        post(this::requestLayout);
    }

    /**
     * Waits up to two seconds for the view's texture; null when the view is not on screen.
     */
    public SurfaceTexture getPreview() {
        try {
            textureAvailable.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return textureView.getSurfaceTexture();
    }

    public void setFocalPointListener(Function1<FocalRequest, Unit> listener) {
        focalPointListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Function1<FocalRequest, Unit> listener = focalPointListener;
        if (listener != null && event.getAction() == MotionEvent.ACTION_UP) {
            listener.invoke(new FocalRequest(new PointF(event.getX(), event.getY()), new SizeResolution(getWidth(), getHeight())));
        }
        return listener != null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        SizeResolution preview = previewResolution;
        if (preview == null || preview.width <= 0 || preview.height <= 0) {
            textureView.layout(0, 0, width, height);
            return;
        }
        float scaleX = width / (float) preview.width;
        float scaleY = height / (float) preview.height;
        float scale = scaleType == ScaleType.CenterCrop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        int previewWidth = Math.round(preview.width * scale);
        int previewHeight = Math.round(preview.height * scale);
        int x = (width - previewWidth) / 2;
        int y = (height - previewHeight) / 2;
        textureView.layout(x, y, x + previewWidth, y + previewHeight);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        textureAvailable.countDown();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
