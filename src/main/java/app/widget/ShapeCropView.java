/*
 * Shows one ImageView inside a clip shape: a parsed path, a circle in a 0..100 box, or a rounded
 * rectangle from the inherited corner radii, with an optional stroked border and a blurred shadow
 * built from the same shape. The properties map, stored by createChildProxy, must be set before
 * the size, crop and multi-crop methods run, because they read it without a null check. onCreate
 * marks the view created and forces loadImage, which builds the ImageView on the UI thread through
 * initImage when needed and then runs ImageLoadRunnable to submit an ImageLoadTask to the cached
 * pool. setCrop sizes, offsets and scales the ImageView from the crop map and statesInfo, then
 * setCroppingPath rebuilds clipPath and its bounds. onStop clears the image and posts a
 * RemoveViewTask; onPause posts initImage again.
 */
package app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import anim.AnimationTarget;
import androidx.core.graphics.PathParser;
import androidx.core.view.ViewCompat;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import org.jdeferred.Promise;
import com.bumptech.glide.load.DataSource;
import ui.model.LoadPriority;
import ui.model.ViewProxy;
import app.reporting.ErrorReporter;
import app.util.DeviceInfo;
import app.util.ImageLoadTask;
import app.util.ImageViews;
import app.util.Threads;

public final class ShapeCropView extends SizedView {
    /**
     * Stays null until initImage runs; setCrop returns early and ImageLoadRunnable submits nothing
     * while it is null.
     */
    public ImageView imageView = null;

    /**
     * Read keys are width, height, left, top, type and content; setCroppingPath reads the same
     * map.
     */
    public Map crop;
    public Map source;
    /**
     * Shape in its own coordinates; null selects the rounded rectangle. bounds holds its computed
     * bounds, which buildClipPath divides by to fit the view.
     */
    public Path clipPath;
    public RectF bounds;

    public int borderColor;
    public float borderWeight;

    public WorldContainerNode worldView;
    /**
     * Set from the "properties" entry in createChildProxy; its optional statesInfo map drives
     * single- and multi-crop behaviour.
     */
    public Map properties;
    /**
     * Set only by onCreate; setSource and onLayoutChanged load nothing before it is true.
     */
    public boolean created = false;
    public boolean customShape = false;

    public ShapeCropView(Context context) {
        super(context);

        this.clipPath = null;
        this.bounds = null;
        this.source = null;
        this.borderColor = 0;
        this.borderWeight = 0;
        this.crop = null;
        this.worldView = null;
        customShape = true;
    }

    public Map getSource() {
        return source;
    }

    @Override
    public final Promise createChildProxy(WorldManager worldManager, String str, Map map) {
        super.createChildProxy(worldManager, str, map);
        properties = (Map) map.get("properties");
        ViewProxy view = getWorldView();
        // worldView stays null unless the world view is a WorldContainerNode, and LoadCallback
        // then skips the memory warning.
        if (view != null && (view instanceof WorldContainerNode)) {
            worldView = (WorldContainerNode) view;
        }
        return null;
    }

    @Override
    public final Boolean useClipMaskShadow() {
        return !isMultiCrop();
    }

    @Override
    public final int computeTransformHeight(final Boolean absolute) {
        // isSingleCropMode is also true when statesInfo is absent; in that case this falls through
        // to the inherited height.
        if (isSingleCropMode() && absolute) {
            Map<String, Object> statesInfo = (Map<String, Object>) properties.get("statesInfo");
            if (statesInfo != null) {
                return ((Number) statesInfo.get("height")).intValue();
            }
        }

        return super.computeTransformHeight(absolute);
    }

    @Override
    public final int computeTransformWidth(final Boolean absolute) {
        if (isSingleCropMode() && absolute) {
            Map<String, Object> statesInfo = (Map<String, Object>) properties.get("statesInfo");
            if (statesInfo != null) {
                return ((Number) statesInfo.get("width")).intValue();
            }
        }

        return super.computeTransformWidth(absolute);
    }

    @Override
    public final void drawClipped(Canvas canvas) {
        // Clips with no inset; a view with neither a clip path nor a corner radius gets the
        // inherited clipping.
        if (this.clipPath != null || hasCornerRadius) {
            canvas.clipPath(this.buildClipPath(null, 0));
        } else {
            super.drawClipped(canvas);
        }
    }

    @Override
    public final void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);

        // The stroke is drawn after the children so it lies over the image. A stroke is centred on
        // its path, so the rectangle is inset by half the weight: weight 4 insets each side by 2
        // and the whole stroke stays inside. Custom clip paths ignore the inset.
        if (borderWeight != 0) {
            Path clipPath = buildClipPath(null, borderWeight);

            Paint paint = new Paint();
            paint.setColor(borderColor);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(borderWeight);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clipPath, paint);
        }
    }

    public final int resolveHeight(final Boolean flag) {
        // With flag true, statesInfo's height wins when statesInfo exists; otherwise the crop
        // height is used, so crop must be non-null in that case.
        if (flag) {
            Map<String, Object> statesInfo = (Map<String, Object>) properties.get("statesInfo");
            if (statesInfo != null) {
                return ((Number) statesInfo.get("height")).intValue();
            }
        }

        return ((Number) this.crop.get("height")).intValue();
    }

    public final int resolveWidth(final Boolean flag) {
        if (flag) {
            Map<String, Object> statesInfo = (Map<String, Object>) properties.get("statesInfo");
            if (statesInfo != null) {
                return ((Number) statesInfo.get("width")).intValue();
            }
        }

        return ((Number) this.crop.get("width")).intValue();
    }

    /**
     * Maps the stored crop path onto the current size plus shadowBounds. The ellipse is built in a
     * 0..100 box, so a 200x150 view with no outset scales it by 2.0 and 1.5. Sizes are truncated
     * to int before dividing by the path bounds.
     */
    public final Path buildClipPath(final Path path, final float f) {
        // Half the stroke width, used only as the rounded-rectangle inset.
        final float w2 = f / 2.0f;

        Path path2 = new Path();
        if (this.clipPath != null) {
            Matrix matrix = new Matrix();
            // Size plus shadow outset, truncated to int, divided by the path bounds so the path
            // fills that area.
            matrix.setScale(
                    (float) ((int) (((float) this.getCurrentWidth()) + shadowBounds.width())) / bounds.width(),
                    ((float) ((int) (((float) this.getCurrentHeight()) + shadowBounds.height())))
                            / bounds.height()
            );

            // Writes the scaled copy into path2; clipPath keeps its original coordinates for later
            // calls.
            this.clipPath.transform(matrix, path2);

        } else {
            // For 200x150 with an empty shadowBounds and a stroke of 4, the rectangle is (2, 2,
            // 198, 148); cornerRadii entries 0 to 3 are passed in order.
            path2 = buildRoundedRectPath(
                    path2,
                    new RectF(w2, w2,
                            (float) ((int) (((float) this.getCurrentWidth()) + shadowBounds.width())) - w2,
                            (float) ((int) (((float) this.getCurrentHeight()) + shadowBounds.height())) - w2
                    ),
                    cornerRadii.get(0).floatValue(),
                    cornerRadii.get(1).floatValue(),
                    cornerRadii.get(2).floatValue(),
                    cornerRadii.get(3).floatValue()
            );
        }

        return path2;
    }

    /**
     * @return the ratio applied to the image scale in crop mode
     */
    private float getCropTransformRatioX() {
        // Crop width over statesInfo width, or 1.0 when statesInfo is absent. A crop 300 wide with
        // statesInfo 150 gives 2.0.
        return resolveWidth(false) / (float) resolveWidth(true);
    }

    private float getCropTransformRatioY() {
        return resolveHeight(false) / (float) resolveHeight(true);
    }

    /**
     * @return the ratio in single crop mode, otherwise the inherited ratio
     */
    @Override
    public float getTransformRatioX() {
        if (isSingleCropMode()) {
            // computeTransformWidth(false) skips the statesInfo override, so this divides the
            // inherited non-absolute width by getTransformWidth.
            return computeTransformWidth(false) / (float) getTransformWidth();
        }

        return super.getTransformRatioX();
    }

    @Override
    public float getTransformRatioY() {
        if (isSingleCropMode()) {
            return computeTransformHeight(false) / (float) getTransformHeight();
        }

        return super.getTransformRatioY();
    }

    @Override
    public final void onCreate() {
        // The true argument makes loadImage run the loader even when an ImageView already exists.
        active = true;
        created = true;
        this.loadImage(active);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Rebuilds the ImageView on the UI thread; initImage does nothing while imageView is still
        // set.
        Threads.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                initImage(ShapeCropView.this);
            }
        });
    }

    public final boolean isMultiCrop() {
        // When statesInfo exists it must carry a multiCrop boolean, because the cast unboxes it.
        return properties.get("statesInfo") != null && (boolean) ((Map) properties.get("statesInfo")).get("multiCrop");
    }

    public final Boolean isSingleCropMode() {
        return !isMultiCrop();
    }

    @Override
    public final AnimationTarget animateTransform(Map newVal) {
        if (isSingleCropMode()) { //issingle crop mode
            // A transform is animated only when the view is laid out or the view already has a
            // size. Otherwise it is applied at once and null is returned.
            if (ViewCompat.isLaidOut(this) || getWidth() + getHeight() != 0) {
                return super.animateTransform(newVal);
            } else {
                this.setTransform(newVal);
            }
        } else {
            return super.animateTransform(newVal);
        }

        return null;
    }

    public static void initImage(final ShapeCropView cropView) {
        // Builds the ImageView only once. The scale type starts at FIT_XY; each binded map whose
        // property is "resource" sets CENTER_CROP when params is not a map, FIT_CENTER for
        // contentMode 1, CENTER_CROP for contentMode 2, and leaves it for other modes. A later
        // matching entry overrides an earlier one.
        if (cropView.imageView == null) {
            cropView.imageView = new ImageView(cropView.getContext());
            cropView.imageView.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );

            ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

            if (cropView.properties.containsKey("binded")) {
                List binds = (ArrayList) cropView.properties.get("binded");
                for (Object bindObject : binds) {
                    if (!(bindObject instanceof Map)) {
                        continue;
                    }

                    Map bind = (Map) bindObject;

                    // Each map entry must have a property value, since equals is called on it.
                    if (bind.get("property").equals("resource")) {
                        if (!(bind.get("params") instanceof Map)) {
                            scaleType = ImageView.ScaleType.CENTER_CROP;
                        } else {
                            Map<String, Object> params = (Map) bind.get("params");
                            Number fillMode = (Number) params.get("contentMode");

                            if (fillMode.intValue() == 1) {
                                scaleType = ImageView.ScaleType.FIT_CENTER;
                            } else if (fillMode.intValue() == 2) {
                                scaleType = ImageView.ScaleType.CENTER_CROP;
                            }
                        }
                    }
                }
            }

            cropView.imageView.setScaleType(scaleType);
            // A pivot at the top-left makes the crop scale grow from the same origin that setX and
            // setY place.
            cropView.imageView.setPivotX(0);
            cropView.imageView.setPivotY(0);

            cropView.addView(cropView.imageView);

            // Crop calls made before the ImageView existed only stored the map, so the layout is
            // applied now.
            cropView.setCrop(cropView.crop);
        }
    }

    public final void loadImage(Boolean force) {
        final Runnable loader = new ImageLoadRunnable(this);

        // A missing ImageView always leads to init plus load, whatever force is; otherwise the
        // loader runs only when force is true.
        if (imageView == null) {
            Threads.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    initImage(ShapeCropView.this);
                    loader.run();
                }
            });
        } else if (force) {
            loader.run();
        }
    }

    @Override
    public final void onLayoutChanged() {
        // Passing false means a layout change loads only when the ImageView has not been built
        // yet.
        if (created) {
            loadImage(false);
        }
    }

    @Override
    public final Bitmap renderBlurredShadow(Map<String, Object> shadowProperties, int w, int h) {
        final int x = ((Number) shadowProperties.get("x")).intValue();
        final int y = ((Number) shadowProperties.get("y")).intValue();
        final int blur = ((Number) shadowProperties.get("blur")).intValue();

        // The bitmap is enlarged by the shadow outset so the blurred edge has room.
        Bitmap bitmap = Bitmap.createBitmap(
                (int) (w + shadowBounds.width()),
                (int) (h + shadowBounds.height()),
                Bitmap.Config.ARGB_8888
        );

        // shadowCanvas and shapePaint are shared fields reused by each call, hence the mask filter
        // reset below.
        shadowCanvas.setBitmap(bitmap);

        shapePaint.setColor(colorFromMap(shadowProperties, false));

        // A blur mask is set only for a positive blur radius; otherwise any earlier mask is cleared.
        if (blur > 0) {
            shapePaint.setMaskFilter(new BlurMaskFilter((float) blur * 1.0f, BlurMaskFilter.Blur.NORMAL));
        } else {
            shapePaint.setMaskFilter(null);
        }

        // The shadow bitmap is enlarged by the outset, so the shape is shifted back by the shadowBounds.
        // For a shadow x of 5 and an shadowBounds.left of 10, the offset is -5.
        float newX = (float) x - shadowBounds.left;
        float newY = (float) y - shadowBounds.top;

        final Path shadowPath = this.buildClipPath(null, 0);
        // The shape is built with no inset, then moved by the shadow offset.
        shadowPath.offset(newX, newY);

        shadowCanvas.drawPath(shadowPath, shapePaint);

        return bitmap;
    }

    @Override
    public final void onDestroy() {
        // The image is cleared before the inherited teardown runs.
        ImageViews.clearImage(imageView);

        super.onDestroy();
    }

    @Override
    public final void onStop() {
        // Marks the view inactive; the ImageView is removed on the UI thread only when one exists.
        active = false;

        ImageViews.clearImage(imageView);
        if (imageView != null) {
            Threads.runOnUiThread(new RemoveViewTask(this));
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // With user interaction off, touches are not passed to children and false is returned.
        return getUserInteraction() && super.dispatchTouchEvent(event);
    }

    public void setBorder(Map border) {
        Map solidBorder = (Map) border.get("solid");
        // Weight comes from the solid map, but the colour is parsed from the whole border map.
        // Without a solid entry both reset to 0, so dispatchDraw draws no stroke.
        if (solidBorder != null) {
            this.borderWeight = ((Number) solidBorder.get("weight")).floatValue();
            this.borderColor = parseSolidColor(border);
        } else {
            this.borderWeight = 0;
            this.borderColor = 0;
        }
    }

    public void setCrop(final Map crop) {
        // Stored even with no ImageView so initImage can apply it later.
        this.crop = crop;
        if (imageView == null) return;

        int transformWidth, transformHeight;
        int dx = 0;
        int dy = 0;
        float scaleX = 1.0F;
        float scaleY = 1.0F;

        // A null or empty crop gives the ImageView the transform size at the origin with scale 1.
        if (crop == null || crop.size() == 0) {
            transformWidth = getTransformWidth();
            transformHeight = getTransformHeight();

        } else {
            boolean isSingleCrop = false;
            // This reads the singleCrop flag, a separate key from the multiCrop flag behind
            // isSingleCropMode; with no statesInfo the first branch below is taken.
            if (properties.get("statesInfo") != null) {
                isSingleCrop = (boolean) ((Map) this.properties.get("statesInfo")).get("singleCrop");
            }

            // Crop 300x200 at left -50, top -20 with statesInfo 150x100 gives a 150x100 ImageView
            // at (-50, -20) scaled by 2.0, so it draws 300x200.
            if (!isSingleCrop) {
                transformWidth = resolveWidth(true);
                transformHeight = resolveHeight(true);
                dx = ((Number) crop.get("left")).intValue();
                dy = ((Number) crop.get("top")).intValue();
                scaleX = getCropTransformRatioX();
                scaleY = getCropTransformRatioY();
            } else {
                // Single crop uses the crop size and offset directly with no scaling.
                transformWidth = resolveWidth(false);
                transformHeight = resolveHeight(false);
                dx = ((Number) crop.get("left")).intValue();
                dy = ((Number) crop.get("top")).intValue();
            }
        }

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = transformWidth;
        layoutParams.height = transformHeight;
        imageView.setLayoutParams(layoutParams);

        imageView.setX(dx);
        imageView.setY(dy);
        imageView.setScaleX(scaleX);
        imageView.setScaleY(scaleY);

        // The clip shape is rebuilt from the same crop map.
        this.setCroppingPath(crop);
    }

    public void setCroppingPath(Map path) {
        if (path == null || path.size() == 0) {
            clipPath = null;
            return;
        }

        // A non-empty map must have a type; switching on a null string throws. Unknown types clear
        // the shape.
        switch ((String) path.get("type")) {
            default:
                this.clipPath = null;
                break;

            case "path":
                String pathString = (String) path.get("content");
                // content holds SVG-style path data for PathParser.
                this.clipPath = PathParser.createPathFromPathData(pathString);
                break;

            case "ellipse":
                // Circle of radius 50 centred at (50, 50), giving bounds of 0..100.
                this.clipPath = new Path();
                clipPath.addCircle(50, 50, 50, Path.Direction.CCW);
                clipPath.close();
                break;
        }

        // Bounds are recomputed only for a new shape; buildClipPath reads them only when clipPath
        // is non-null.
        if (this.clipPath != null) {
            this.bounds = new RectF();
            this.clipPath.computeBounds(this.bounds, true);
        }
    }

    public void setSource(Map source) {
        // True on the first source or when the maps differ; an equal source still loads if the
        // ImageView has not been built yet.
        Boolean imageChanged = this.source == null || !this.source.equals(source);
        this.source = source;

        if (created) {
            loadImage(imageChanged);
        }
    }

    public void setBorderColor(final int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderWeight(final float borderWeight) {
        this.borderWeight = borderWeight;
    }

    /**
     * Reads the view's image, source, transform size and render mode when run, not when built.
     */
    public final class ImageLoadRunnable implements Runnable {
        private final ShapeCropView view;

        public final class LoadCallback implements ImageViews.ImageLoadListener {
            private final ShapeCropView.ImageLoadRunnable owner;

            public LoadCallback(final ShapeCropView.ImageLoadRunnable runnable) {
                this.owner = runnable;
            }

            public final void onImageLoaded(final Bitmap bitmap, final DataSource loadResult) {
                app.config.AppGlobals current = ErrorReporter.current();
                owner.view.getProxyId();
                owner.view.source.get("uri");
                Objects.requireNonNull(current);
                // A null bitmap skips the memory check and still applies the render mode with
                // true.
                if (bitmap != null) {
                    long bytes;
                    // Images served from the memory cache are counted as 0 bytes.
                    if (loadResult.equals(DataSource.MEMORY_CACHE)) {
                        bytes = 0L;
                    } else {
                        try {
                            bytes = bitmap.getAllocationByteCount();
                        } catch (NullPointerException npe) {
                            // Fall back to the row size times the height.
                            bytes = bitmap.getHeight() * bitmap.getRowBytes();
                        }
                    }

                    // Skip rendering the image when the device cannot afford its memory.
                    if (!DeviceInfo.canAllocate((long) bytes, owner.view.renderMode)) {
                        // On a failed allocation check the world view gets a memory warning when
                        // present, and the render mode is applied with false.
                        WorldContainerNode worldView = owner.view.worldView;
                        if (worldView != null) {
                            worldView.setMemoryWarning(true);
                        }

                        owner.view.applyRenderMode(false, owner.view.renderMode);
                        return;
                    }
                }

                owner.view.applyRenderMode(true, owner.view.renderMode);
            }
        }

        @Override
        public final void run() {
            ImageView image = this.view.imageView;
            Map source = this.view.source;
            int transformWidth = this.view.getTransformWidth();
            int transformHeight = this.view.getTransformHeight();
            ImageViews.ImageLoadListener callback = (ImageViews.ImageLoadListener) (new ShapeCropView.ImageLoadRunnable.LoadCallback(this));
            LoadPriority priority = this.view.renderMode;
            // Nothing is submitted when the ImageView has not been built.
            if (image != null) {
                ImageLoadTask task = new ImageLoadTask(source, priority, transformWidth, transformHeight, callback, image);
                Threads.runOnCachedPool(task);
            }

        }

        public ImageLoadRunnable(final ShapeCropView view) {
            super();
            this.view = view;
        }
    }
}
