/*
 * Draws the view as a filled shape (a rounded rectangle, an ellipse or SVG path data) with an
 * optional solid border, and renders its shadows from the same outline. The base outline is built
 * in createChildProxy from the stype entry. On each draw, buildShapePath rescales it, reusing the
 * Path object, to the explicit shapeBounds or to the current size. isSimpleShape, true when the
 * path is not marked complex and there is no shadow padding, picks the transform animation and
 * whether sizes come from statesInfo.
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
import android.graphics.Shader;
import android.view.MotionEvent;

import anim.AnimationTarget;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import org.jdeferred.Promise;
import androidx.core.graphics.PathParser;
import androidx.core.view.ViewCompat;

import java.util.Map;

public final class ShapeView extends EffectLayout {
    /**
     * A weight of 0 means no border stroke is drawn.
     */
    public float borderWeight;
    public int borderColor;
    public Path shapePath;
    public Path basePath;
    /**
     * Set from statesInfo.complexPath; a complex path is never treated as a simple shape.
     */
    public Boolean complexPath;
    /**
     * When it holds numeric left, top, width and height, the shape is fitted to these instead of
     * to the view size.
     */
    public Map shapeBounds;

    public ShapeView(Context context) {
        super(context);
        this.shapePath = null;
        this.basePath = null;
        this.complexPath = false;
        this.shapeBounds = null;
        this.borderColor = 0;
        this.borderWeight = 0;
        this.setClipChildren(false);
    }

    public final Boolean isSimpleShape() {
        return !this.complexPath && this.shadowBounds.isEmpty();
    }

    @Override
    public final Boolean useClipMaskShadow() {
        return false;
    }

    @Override
    public final AnimationTarget animateTransform(Map transform) {
        // Non-simple shapes animate a clip rect; simple ones that have been laid out or already
        // have a size animate their scale.
        if (!this.isSimpleShape()) {
            return this.buildClipRectAnimation(transform);
        } else if (!ViewCompat.isLaidOut(this) && this.getWidth() + this.getHeight() == 0) {
            // Not laid out yet: apply the transform directly instead of animating it
            this.setTransform(transform);
            return null;
        } else {
            return this.buildScaleAnimation(transform);
        }
    }

    @Override
    public final Bitmap renderBlurredShadow(Map<String, Object> shadow, int width, int height) {
        int offsetX = ((Number) shadow.get("x")).intValue();
        int offsetY = ((Number) shadow.get("y")).intValue();
        int blur = ((Number) shadow.get("blur")).intValue();
        // The bitmap is the view size grown by the shadow padding on each axis.
        Bitmap bitmap = Bitmap.createBitmap(width + this.shadowBounds.width(), height + this.shadowBounds.height(), Bitmap.Config.ARGB_8888);
        this.shadowCanvas.setBitmap(bitmap);
        this.shapePaint.setColor(this.colorFromMap(shadow, false));
        // shapePaint is shared, so the mask filter is cleared when blur is 0 to keep an earlier
        // shadow's blur from carrying over.
        if (blur > 0) {
            this.shapePaint.setMaskFilter(new BlurMaskFilter((float) blur * 1.0F, BlurMaskFilter.Blur.NORMAL));
        } else {
            this.shapePaint.setMaskFilter(null);
        }

        // The outline is shifted by the shadow offset minus the padding's left and top; e.g. x 4
        // with shadowBounds.left -6 moves it 10 px right inside the enlarged bitmap.
        float dx = (float) offsetX - ((float) this.shadowBounds.left);
        float dy = (float) offsetY - ((float) this.shadowBounds.top);
        Path path = this.buildShapePath(this.shapePath, this.borderWeight);
        path.offset(dx, dy);
        this.shadowCanvas.drawPath(path, this.shapePaint);
        return bitmap;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // With user interaction off, the event is reported unhandled and never reaches children.
        return !this.getUserInteraction() ? false : super.dispatchTouchEvent(event);
    }

    @Override
    public final int computeTransformHeight(Boolean useStatesInfo) {
        // For simple shapes the statesInfo height, which must be a Number, is clamped to 1..2048;
        // e.g. 0 gives 1 and 5000 gives 2048. Without statesInfo the superclass value is used, and
        // the width method below does the same.
        if (useStatesInfo && this.isSimpleShape()) {
            Map statesInfo = (Map) this.data.get("statesInfo");
            if (statesInfo != null) {
                return Math.min(Math.max(((Number) statesInfo.get("height")).intValue(), 1), 2048);
            }
        }

        return super.computeTransformHeight(useStatesInfo);
    }

    @Override
    public final int computeTransformWidth(Boolean useStatesInfo) {
        if (useStatesInfo && this.isSimpleShape()) {
            Map statesInfo = (Map) this.data.get("statesInfo");
            if (statesInfo != null) {
                return Math.min(Math.max(((Number) statesInfo.get("width")).intValue(), 1), 2048);
            }
        }

        return super.computeTransformWidth(useStatesInfo);
    }

    @Override
    public float getTransformRatioX() {
        // Passing false skips statesInfo, so this is the superclass width over the transform
        // width; a zero transform width gives Infinity or NaN.
        return (float) this.computeTransformWidth(false) / (float) this.getTransformWidth();
    }

    @Override
    public float getTransformRatioY() {
        return (float) this.computeTransformHeight(false) / (float) this.getTransformHeight();
    }

    @Override
    public final void drawBackground(Canvas canvas) {
    }

    @Override
    public final void clipToCorners(Canvas canvas) {
    }

    @Override
    public final void drawClipped(Canvas canvas) {
        this.shapePath = this.buildShapePath(this.shapePath, this.borderWeight);
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        // A gradient is used only when the background has no solid key but has linear or radial; a
        // null background or one with solid goes to the solid color branch.
        if (this.background != null && !this.background.containsKey("solid")) {
            if (this.background.containsKey("linear") || this.background.containsKey("radial")) {
                int shaderWidth = this.getCurrentWidth() + this.shadowBounds.width();
                int shaderHeight = this.getCurrentHeight() + this.shadowBounds.height();
                Shader shader = this.createBackgroundShader(this.background, shaderWidth, shaderHeight);
                if (shader != null) {
                    fillPaint.setShader(shader);
                }
            }
        } else {
            fillPaint.setColor(this.parseSolidColor(this.background));
            fillPaint.setStrokeWidth(this.borderWeight);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        canvas.drawPath(this.shapePath, fillPaint);
        // The border is stroked over the fill on the same path; a stroke is centred on the path,
        // so the size-fitted outlines are inset by half the weight to keep it inside the view.
        if (this.borderWeight != (float) 0) {
            Path borderPath = this.shapePath;
            Paint borderPaint = new Paint();
            borderPaint.setColor(this.borderColor);
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(this.borderWeight);
            borderPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(borderPath, borderPaint);
        }

        super.drawClipped(canvas);
    }

    @Override
    public void setTransform(Map transform) {
        super.setTransform(transform);
        if (this.isSmallTransform()) {
            this.setDefaultLayerType(LAYER_TYPE_HARDWARE);
        }

    }

    @Override
    public final Promise createChildProxy(WorldManager manager, String id, Map properties) {
        super.createChildProxy(manager, id, properties);
        String shapeType = (String) this.data.get("stype");
        // stype must be present or this throws; an ellipse is a circle in a 100 by 100 box that
        // buildShapePath later scales to size.
        if (shapeType.equals("ellipse")) {
            this.basePath = new Path();
            this.basePath.addCircle(50.0F, 50.0F, 50.0F, Path.Direction.CCW);
            this.basePath.close();
        } else if (shapeType.equals("path")) {
            try {
                this.basePath = PathParser.createPathFromPathData((String) this.data.get("path"));
            } catch (Exception e) {
                // Unparsable path data leaves basePath null, so the shape is drawn as a rounded
                // rectangle.
                this.basePath = null;
            }
        } else {
            this.basePath = null;
        }

        if (this.basePath != null) {
            RectF bounds = new RectF();
            this.basePath.computeBounds(bounds, true);
        }

        Map statesInfo = (Map) this.data.get("statesInfo");
        if (statesInfo != null) {
            Boolean isComplex = (Boolean) statesInfo.get("complexPath");
            if (isComplex != null) {
                this.complexPath = isComplex;
            }
        }

        return null;
    }

    public final Path buildShapePath(Path path, float strokeWidth) {
        // With complete numeric shapeBounds, basePath is scaled to those bounds; otherwise
        // basePath is fitted to the view, and with no basePath a rounded rectangle is built from
        // cornerRadii.
        if (this.shapeBounds != null && this.shapeBounds.get("left") instanceof Number && this.shapeBounds.get("top") instanceof Number && this.shapeBounds.get("width") instanceof Number && this.shapeBounds.get("height") instanceof Number) {
            if (path == null) {
                path = new Path();
            } else {
                path.reset();
            }

            // Without a shape entry in data, the outline is moved to the origin and stays there;
            // with one, it keeps its own origin and is shifted by left and top after scaling.
            Boolean normalizeOrigin = !this.data.containsKey("shape");
            path.set(this.basePath);
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            if (normalizeOrigin) {
                path.offset(-bounds.left, -bounds.top);
            }

            Matrix matrix = new Matrix();
            // Dividing by the view scale cancels it; e.g. width 200 at scaleX 2 over a base width
            // of 100 gives a factor of 1.
            matrix.setScale(((Number) this.shapeBounds.get("width")).floatValue() / this.getScaleX() / bounds.width(), ((Number) this.shapeBounds.get("height")).floatValue() / this.getScaleY() / bounds.height());
            path.transform(matrix);
            if (!normalizeOrigin) {
                path.offset(((Number) this.shapeBounds.get("left")).floatValue(), ((Number) this.shapeBounds.get("top")).floatValue());
            }
        } else if (this.basePath != null) {
            RectF bounds = new RectF();
            float width = (float) this.getCurrentWidth();
            float height = (float) this.getCurrentHeight();
            if (path == null) {
                path = new Path();
            } else {
                path.reset();
            }

            path.set(this.basePath);
            path.computeBounds(bounds, true);
            Matrix matrix = new Matrix();
            // Fits the base path inside the size minus the stroke, then shifts it by half the
            // stroke; e.g. width 100, stroke 4 and base width 100 give scale 0.96 and a span of 2
            // to 98, so the 4 px stroke covers 0 to 100.
            matrix.setScale((width - strokeWidth) / bounds.width(), (height - strokeWidth) / bounds.height());
            float inset = strokeWidth / 2.0F;
            matrix.postTranslate(inset, inset);
            path.transform(matrix);
        } else {
            float inset = strokeWidth / 2.0F;
            RectF rect = new RectF(inset, inset, (float) this.getCurrentWidth() - inset, (float) this.getCurrentHeight() - inset);
            // cornerRadii is read clockwise from top-left and needs four entries.
            float topLeft = this.cornerRadii.get(0).floatValue();
            float topRight = this.cornerRadii.get(1).floatValue();
            float bottomRight = this.cornerRadii.get(2).floatValue();
            float bottomLeft = this.cornerRadii.get(3).floatValue();
            path = this.buildRoundedRectPath(path, rect, topLeft, topRight, bottomRight, bottomLeft);
        }

        return path;
    }

    public void setBorder(Map border) {
        // The weight comes from the solid map, but the color is parsed from the whole border map;
        // a border without solid clears both.
        Map solid = (Map) border.get("solid");
        if (solid != null) {
            this.borderWeight = ((Number) solid.get("weight")).floatValue();
            this.borderColor = this.parseSolidColor(border);
        } else {
            this.borderWeight = (float) 0;
            this.borderColor = 0;
        }

    }

    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    public void setBorderWeight(float weight) {
        this.borderWeight = weight;
    }

    @Override
    public void setClipHeight(float height) {
        // The clip is grown by the shadow padding, matching the enlarged shadow bitmap.
        super.setClipHeight((float) this.shadowBounds.height() + height);
    }

    @Override
    public void setClipWidth(float width) {
        super.setClipWidth((float) this.shadowBounds.width() + width);
    }

    public void setShapeBounds(Map bounds) {
        // An empty map is stored as null, so buildShapePath falls back to the view size; a null
        // argument is stored as it is.
        if (bounds == null || bounds.size() != 0) {
            this.shapeBounds = bounds;
        } else {
            this.shapeBounds = null;
        }

    }

    public void setShapeBoundsHeight(float height) {
        // These setters need shapeBounds to be a map already, or they throw; the float values pass
        // the Number checks in buildShapePath.
        this.shapeBounds.put("height", height);
    }

    public void setShapeBoundsLeft(float left) {
        this.shapeBounds.put("left", left);
    }

    public void setShapeBoundsTop(float top) {
        this.shapeBounds.put("top", top);
    }

    public void setShapeBoundsWidth(float width) {
        this.shapeBounds.put("width", width);
    }
}
