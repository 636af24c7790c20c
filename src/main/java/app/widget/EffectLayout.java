/*
 * A FrameLayout that serves as a script-driven view proxy: a manager builds it from a data map,
 * then pushes in transform, opacity, background, corner-radius and shadow settings, which it turns
 * into Android view properties and its own canvas drawing. dispatchDraw draws in a fixed order:
 * shadow bitmaps across the padded area, a translate past the shadow margin, a clip to clipRect
 * and the rounded corners, the background fill, and then the children. shadowBounds is shared by
 * most methods. It enlarges the layout params, offsets setX and setY, and is subtracted again in
 * the size getters, the animations and the touch hit test. Handlers registered through onEvent
 * feed a lazily created GestureDetectorCompat. loadWithPriority returns a promise that onCreate
 * resolves or onDestroy rejects. The animation builders return AnimationTarget objects whose
 * updaters set position, scale, rotation or clip from a progress input.
 */
package app.widget;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import anim.AnimationTarget;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import app.component.ComponentLifecycle;
import org.jdeferred.impl.DeferredObject;
import math.Interpolator2;
import ui.model.LoadPriority;
import ui.model.ViewProxy;
import app.reporting.ErrorReporter;
import org.jdeferred.Promise;
import app.util.DeviceInfo;

public class EffectLayout extends FrameLayout implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ViewProxy, ComponentLifecycle {
    /**
     * Built lazily by getGestureEvents and static, so every instance shares one map.
     */
    public static HashMap<String, Boolean> gestureEventsCache = null;

    static {
        new AtomicInteger(1);
    }

    /**
     * Layer type that updateLayerType applies; a hardware layer is applied only while
     * isSmallTransform holds.
     */
    public int defaultLayerType = View.LAYER_TYPE_NONE;
    /**
     * Data map from createChildProxy; the keys "flat_child_ids", "parent_ids", "renderer" and
     * "shadowBounds" are read from it.
     */
    public Map data = null;
    public final ArgbEvaluator argbEvaluator;
    public WorldManager manager = null;
    public String proxyId = null;
    public boolean started = false;
    public boolean active = false;
    public boolean needToBeAllocated = false;
    /**
     * Deferred created by loadWithPriority; applyRenderMode resolves or rejects it, and only while
     * it is still pending.
     */
    public DeferredObject animationHolder = null;
    public Boolean userInteractionEnabled = true;
    /**
     * Priority stored by loadWithPriority and passed on when onCreate resolves the load promise.
     */
    public LoadPriority renderMode = LoadPriority.IMMEDIATE;
    /**
     * While true, onCreate marks the view active but leaves the load promise unsettled.
     */
    public boolean renderPending = false;
    /**
     * Effect names set through setAllowedPermissions; if "shadows" is present, the animations stop
     * recycling shadow bitmaps on every frame.
     */
    public List<String> disabledEffects = new ArrayList<>();
    /**
     * hidden and visible both drive View visibility: setHidden acts only while visible is true,
     * and setVisible ignores hidden.
     */
    public Boolean hidden = false;
    public Boolean visible = true;
    /**
     * Last value passed to setOpacity; animateOpacity changes the alpha on each frame without
     * updating this field until it is cancelled.
     */
    public Number opacity = 1;
    /**
     * Holds "left", "top", "width", "height" and an optional "rotate"; null when no transform has
     * been set.
     */
    public Map transform = null;
    /**
     * Background description, read by drawBackground through its "solid", "linear" or "radial"
     * key.
     */
    public Map background = null;
    public int zindex = 0;
    public boolean includeInLayout = true;
    public GestureDetectorCompat gestureDetector;
    public HashMap<Object, Object> markers = new HashMap<>();
    /**
     * Anchor as fractions of width and height, set to the centre (0.5, 0.5) by the constructor;
     * used for the pivot before layout and for getBoundingBox.
     */
    public ArrayList anchorPoint = new ArrayList();
    public boolean muted = false;
    public Map<String, Object> observableUnits = null;
    /**
     * Radii in the order top-left, top-right, bottom-right, bottom-left, which is the order
     * buildRoundedRectPath takes them.
     */
    public ArrayList<Number> cornerRadii = new ArrayList<>(Arrays.asList(0, 0, 0, 0));
    public Boolean hasCornerRadius = false;
    /**
     * Handlers keyed by event name; gesture names fire only while gestureDetector exists, because
     * onTouchEvent requires it.
     */
    public HashMap<String, Runnable> gestureHandlers = new HashMap<>();
    /**
     * When empty, sizes and hit tests use the real view size; the clip animation sets it from the
     * origin through setClipWidth and setClipHeight.
     */
    public final Rect clipRect = new Rect();
    public boolean blinded = false;
    public ArrayList<Map<String, Object>> shadows = null;
    /**
     * Margin reserved around the content for shadows; the code takes -left and -top as the content
     * origin, so left and top act as negative insets.
     */
    public final Rect shadowBounds = new Rect();
    /**
     * Shadow bitmaps kept at the same index as their entry in shadows; null means drawShadows must
     * rebuild every one.
     */
    public ArrayList<Bitmap> shadowBitmaps = null;
    /**
     * One canvas reused for every shadow bitmap, pointed at each new bitmap through setBitmap.
     */
    public Canvas shadowCanvas = new Canvas();
    public final ShapePaint shapePaint = new ShapePaint();
    public final ShaderPaint shaderPaint = new ShaderPaint();
    /**
     * Gradient built by createBackgroundShader and reused on every draw until setBackground clears
     * it, even if the view's size changes.
     */
    public Shader shader = null;
    /**
     * Properties queued by setProperty as {"property", "value"} maps in call order; they are
     * stored, not applied.
     */
    public ArrayList<HashMap<String, Object>> rendererProperties = null;
    public Boolean includeProxy = false;
    public Boolean pendingFlag = false;
    /**
     * Set during a touch sequence once movement is mostly horizontal (or, for the next field,
     * mostly vertical); while either is set, the parent is asked not to intercept.
     */
    public boolean horizontalSwipeActive = false;
    public boolean verticalSwipeActive = false;

    /**
     * Gives the view a generated id, a centred anchor and a transparent background, so only
     * drawBackground paints a fill.
     */
    public EffectLayout(Context context) {
        super(context);
        argbEvaluator = new ArgbEvaluator();
        setId(View.generateViewId());
        anchorPoint.add(0.5f); // x
        anchorPoint.add(0.5f); // y
        new Handler();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public final void restoreData(Map dataVars) {
        if (data == null) {
            return;
        }

        Object data_flat_child_ids = data.get("flat_child_ids");
        if (data_flat_child_ids instanceof ArrayList) {
            ArrayList<String> flat_Child_Ids = (ArrayList<String>) data_flat_child_ids;
            for (String viewFlatId : flat_Child_Ids) {
                ViewProxy view = ((ScriptManager) manager).proxyFor(viewFlatId);
                if (view != null) {
                    view.restoreData(dataVars);
                    if (view instanceof EffectLayout) {
                        EffectLayout effectLayout = (EffectLayout) view;
                        getContentView().removeChildView(effectLayout);
                    }
                }
            }
        }
    }

    @Override
    public final void attachChildren(Map dataVars) {
        if (data == null) {
            return;
        }

        Object data_flat_child_ids = data.get("flat_child_ids");
        if (data_flat_child_ids instanceof ArrayList) {
            ArrayList<String> flat_Child_Ids = (ArrayList<String>) data_flat_child_ids;
            for (String viewFlatId : flat_Child_Ids) {
                ViewProxy view = ((ScriptManager) manager).proxyFor(viewFlatId);
                if (view != null) {
                    view.attachChildren(dataVars);
                    if (view instanceof EffectLayout) {
                        // -1 makes addView append at the end; this is used when no sibling has a
                        // higher z-index.
                        int index = -1;
                        EffectLayout effectLayout = (EffectLayout) view;
                        int targetZindex = 0;
                        if (dataVars.containsKey(viewFlatId)) {
                            ViewProxy reference = ((ScriptManager) manager).proxyFor((String) dataVars.get(viewFlatId));
                            if (reference instanceof EffectLayout) {
                                targetZindex = ((EffectLayout) reference).getZindex();
                            }
                        }
                        // Example: sibling z-indexes 0, 0, 2 and a target of 1 give index 2, so
                        // the child goes in before the z 2 sibling.
                        if (supportsZindex()) {
                            effectLayout.assignZindex(targetZindex);
                            // insert before the first child with a higher z-index
                            int childCount = getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                View child = getChildAt(i);
                                // The strict comparison places a child after siblings with an
                                // equal z-index, so equal z-indexes keep their attach order.
                                if (child instanceof EffectLayout && ((EffectLayout) child).getZindex() > targetZindex) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        getContentView().addChildAt(effectLayout, index);
                    }
                }
            }
        }
    }

    /**
     * Names that need the gesture detector; onEvent and removeProperty test only whether a key is
     * present, never its value.
     */
    public static HashMap<String, Boolean> getGestureEvents() {
        if (EffectLayout.gestureEventsCache == null) {
            EffectLayout.gestureEventsCache = new HashMap();
            EffectLayout.gestureEventsCache.put("touchdown", true);
            EffectLayout.gestureEventsCache.put("touchup", true);
            EffectLayout.gestureEventsCache.put("swiperight", true);
            EffectLayout.gestureEventsCache.put("swipeleft", true);
            EffectLayout.gestureEventsCache.put("swipeup", true);
            EffectLayout.gestureEventsCache.put("swipedown", true);
            EffectLayout.gestureEventsCache.put("tap", true);
            EffectLayout.gestureEventsCache.put("doubletap", true);
            EffectLayout.gestureEventsCache.put("forceGestureDetection", true);
        }
        return EffectLayout.gestureEventsCache;
    }

    /**
     * Children are added to and removed from the view returned here, which is this layout itself.
     */
    public EffectLayout getContentView() {
        return this;
    }

    @Override
    public Map getData() {
        return this.data;
    }

    @Override
    public WorldManager getManager() {
        return manager;
    }

    @Override
    public String getProxyId() {
        return proxyId;
    }

    @Override
    public void onCreate() {
        active = true;
        if (renderPending) {
            return;
        }
        applyRenderMode(true, renderMode);
    }

    public void onLayoutChanged() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

    }

    @Override
    public void onStop() {
        started = false;
    }

    /**
     * A view flagged needToBeAllocated while inactive is created on its first start ("load" calls
     * onPause). The flag is cleared before onCreate, so the creation happens once per flag.
     */
    @Override
    public void onPause() {
        started = true;
        if (needToBeAllocated && !active) {
            needToBeAllocated = false;
            onCreate();
        }
    }

    public int getDefaultLayerType() {
        return defaultLayerType;
    }

    public void setDefaultLayerType(int layerType) {
        defaultLayerType = layerType;
    }

    public boolean getIncludeInLayout() {
        return includeInLayout;
    }

    public void setIncludeInLayout(boolean v) {
        includeInLayout = v;
    }

    @Override
    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        // The hidden value is stored even while visible is false, but then the visibility stays
        // GONE until setVisible changes it.
        this.hidden = hidden;
        if (!visible) {
            return;
        }
        setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public ArrayList<HashMap<String, Object>> getRendererProperties() {
        return this.rendererProperties;
    }

    public boolean getNeedToBeAllocated() {
        return this.needToBeAllocated;
    }

    @Override
    public void setNeedToBeAllocated(boolean v) {
        this.needToBeAllocated = v;
    }

    public void setData(Map data) {
        this.data = data;
    }

    @Override
    public void setX(float x) {
        if (hasShadowBounds()) {
            x += shadowBounds.left;
        }
        super.setX(x);
    }

    @Override
    public void setY(float y) {
        if (hasShadowBounds()) {
            y += shadowBounds.top;
        }
        super.setY(y);
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (layoutPending) {
            layoutPending = false;
            onLayoutChanged();
            if (pendingLayoutAction != null) {
                pendingLayoutAction.run();
            }
        }
    }

    public void setBlinded(boolean blinded) {
        this.blinded = blinded;
    }

    /**
     * Chooses the shape-based shadow in drawShadows; false would route to renderBlurredShadow,
     * which traces the drawn content instead.
     */
    public Boolean useClipMaskShadow() {
        return true;
    }

    public Boolean supportsZindex() {
        return true;
    }

    public void addChildAt(View view, int i) {
        addView(view, i);
    }

    /**
     * A null z-index leaves the current value in place; fractions are dropped by intValue.
     */
    public final void assignZindex(Number z) {
        if (z != null) {
            zindex = z.intValue();
        }
    }

    public void removeChildView(View v) {
        removeView(v);
    }

    public int getZindex() {
        return zindex;
    }

    @Override
    public void removeProperty(String name) {
        HashMap<String, Boolean> gestureEvents = getGestureEvents();
        gestureHandlers.remove(name);

        boolean foundNoName = true;
        for (String nameKey : gestureHandlers.keySet()) {
            if (gestureEvents.containsKey(nameKey)) {
                foundNoName = false;
                break;
            }
        }
        if (foundNoName) {
            this.gestureDetector = null;
        }
    }

    @Override
    public boolean isSameProxy(ViewProxy proxy) {
        return true;
    }

    @Override
    public void onEvent(String name, Runnable handler) {
        if (getGestureEvents().containsKey(name)) {
            if (gestureDetector == null) {
                gestureDetector = new GestureDetectorCompat(getContext(), this);
                gestureDetector.setOnDoubleTapListener(this);
            }
        }
        gestureHandlers.put(name, handler);
    }

    @Override
    public final void setAllowedPermissions(List<String> permissions) {
        this.disabledEffects = permissions;
    }

    @Override
    public void onDestroy() {
        applyRenderMode(false, LoadPriority.NORMAL);
        active = false;
    }

    @Override
    public void clear() {
        onDestroy();
    }

    @Override
    public final Promise loadWithPriority(LoadPriority priority) {
        renderMode = priority;
        animationHolder = new DeferredObject();
        onCreate();
        return Objects.requireNonNull(animationHolder);
    }

    /**
     * Only a pending deferred is settled, so later calls after the first settlement do nothing. A
     * rejection with IMMEDIATE also posts trimMemory to the view's message queue instead of
     * running it inline.
     */
    public final void applyRenderMode(boolean show, LoadPriority priority) {
        if (animationHolder != null) {
            if (animationHolder.isPending()) {
                if (show) {
                    animationHolder.resolve(priority);
                } else {
                    animationHolder.reject(priority);
                    if (priority == LoadPriority.IMMEDIATE) {
                        Runnable removeIt = () -> ((ScriptManager) manager).trimMemory();
                        post(removeIt);
                    }
                }
            }
        }
    }

    @Override
    public final boolean isReady() {
        return active;
    }

    @Override
    public Boolean isCacheable() {
        return data != null && data.containsKey("renderer") && (Boolean) data.get("renderer");
    }

    @Override
    public final void setProperty(String name,
                                  Object value) {
        if (rendererProperties == null) {
            rendererProperties = new ArrayList<>();
        }
        HashMap<String, Object> property_map = new HashMap();
        property_map.put("property",
                name);
        property_map.put("value",
                value);
        rendererProperties.add(property_map);
    }

    public void setVisible(boolean visible) {
        // Returns early when unchanged; otherwise sets visibility directly, ignoring hidden, and
        // then stores the new value.
        if (this.visible == visible) {
            return;
        }
        setVisibility(visible ? View.VISIBLE : View.GONE);
        this.visible = visible;
    }

    public void setAnchorPoint(ArrayList value) {
        anchorPoint = value;
    }

    public void setShadow(ArrayList<Map<String, Object>> value) {
        this.shadows = value;
    }

    public void setTransform(Map transform) {
        // A null or empty map clears the stored transform but leaves the size, position, scale and
        // rotation as they were.
        if (transform == null || transform.size() == 0) {
            this.transform = null;
            return;
        }

        LayoutParams params = (LayoutParams) getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        // Stored before the size is read, because getTransformWidth and getPivotX read this field
        // while the view is still unlaid.
        this.transform = transform;
        params.width = getTransformWidth();
        params.height = getTransformHeight();
        // Sets the params even when the view had none, so a new WRAP_CONTENT object gets the
        // transform size plus the shadow margin.
        applyShadowPadding(params, shadowBounds);

        float ratioX = getTransformRatioX();
        float ratioY = getTransformRatioY();
        // Moves the position so scaling about the pivot keeps the left edge at "left". With ratio
        // 1 the term is 0, so x is left; with ratio 0.5 and pivot 50, left 100 gives 75. setX then
        // adds the shadow margin.
        setX((((Number) transform.get("left")).intValue() - ((1 - ratioX) * getPivotX())));
        setY((((Number) transform.get("top")).intValue() - ((1 - ratioY) * getPivotY())));
        setScaleX(ratioX);
        setScaleY(ratioY);
        Object rotateValue = transform.get("rotate");
        // Rotation may come as text and is parsed with Float.valueOf, which throws
        // NumberFormatException on non-numeric text.
        if (rotateValue instanceof String) {
            rotateValue = Float.valueOf((String) rotateValue);
        }
        if (rotateValue != null) {
            setRotation(((Number) rotateValue).floatValue());
        }
    }

    public void setOpacity(Number opacity) {
        // Sets the alpha without clamping and records the value.
        setAlpha(opacity.floatValue());
        this.opacity = opacity;
    }

    @Override
    public Promise createChildProxy(WorldManager manager,
                                            String proxyId,
                                            Map data) {
        this.proxyId = proxyId;
        this.data = data;
        this.manager = manager;

        if (data != null) {
            Object shadowBoundsObj = data.get("shadowBounds");
            if (shadowBoundsObj instanceof ArrayList) {
                ArrayList<Object> shadowBoundsArray = (ArrayList<Object>) shadowBoundsObj;
                if (shadowBoundsArray.size() == 4) {
                    shadowBounds.set(
                            ((Number) shadowBoundsArray.get(0)).intValue(),
                            ((Number) shadowBoundsArray.get(1)).intValue(),
                            ((Number) shadowBoundsArray.get(2)).intValue(),
                            ((Number) shadowBoundsArray.get(3)).intValue()
                    );
                }
            }
            Boolean isAnimatedShadow = (Boolean) data.get("isAnimatedShadow");
        }
        return null;
    }

    /**
     * Applies one radius to all four corners through setRadius; the Integer overload below does
     * the same.
     */
    public void setCornerRadius(int radius) {
        setRadius(new ArrayList<>(Arrays.asList(radius, radius, radius, radius)));
    }

    public void setCornerRadius(final Integer radius) {
        setRadius(new ArrayList<>(Arrays.asList(radius, radius, radius, radius)));
    }

    public void setBackground(Map map) {
        // Clears the cached shader so the next draw builds a gradient from the new map and the
        // current size.
        shader = null;
        background = map;
    }

    public boolean getVisible() {
        return visible;
    }

    public ViewProxy getWorldView() {
        // Looks up the first "parent_ids" entry through the manager; it needs data to be set and
        // returns null when the entry is missing or not a String.
        Object parentIds = data.get("parent_ids");
        if (parentIds != null && parentIds instanceof ArrayList) {
            Object parentId = ((ArrayList) parentIds).get(0);
            if (parentId != null && parentId instanceof String) {
                return ((ScriptManager) manager).proxyFor((String) parentId);
            }
        }
        return null;
    }

    public Rect getBoundingBox() {
        // Rotates the four content corners about the anchor point and returns the axis-aligned box
        // around them. The sign is negated so the turn matches View rotation, which is clockwise
        // on screen. Points are truncated to int; a 90-degree turn of a 100x50 box about its
        // centre gives a box about 50 wide and 100 tall.
        double rotationRad = -(getRotation() * Math.PI / 180.0D);
        float x = getX();
        float y = getY();
        float w = getCurrentWidth();
        float h = getCurrentHeight();
        float right = x + w;
        float bottom = y + h;
        Point center = new Point((int) ((((Number) anchorPoint.get(0)).doubleValue() * w) + (double) x), (int) ((((Number) anchorPoint.get(1)).doubleValue() * h) + (double) y));
        Point pfl = rotatePoint(new Point((int) x, (int) y), rotationRad, center);
        Point pfr = rotatePoint(new Point((int) right, (int) y), rotationRad, center);
        Point pbl = rotatePoint(new Point((int) x, (int) bottom), rotationRad, center);
        Point pbr = rotatePoint(new Point((int) right, (int) bottom), rotationRad, center);
        int left = Math.min(Math.min(pfl.x, pfr.x), Math.min(pbl.x, pbr.x));
        int top = Math.min(Math.min(pfl.y, pfr.y), Math.min(pbl.y, pbr.y));
        int maxRight = Math.max(Math.max(pfl.x, pfr.x), Math.max(pbl.x, pbr.x));
        int maxBottom = Math.max(Math.max(pfl.y, pfr.y), Math.max(pbl.y, pbr.y));
        return new Rect(left, top, maxRight, maxBottom);
    }

    public final int parseSolidColor(Map backgroundSegment) {
        // Returns transparent unless the map holds solid.rgba as a nested map.
        if (backgroundSegment != null &&
                backgroundSegment.containsKey("solid") &&
                (backgroundSegment.get("solid") instanceof Map) &&
                ((Map) backgroundSegment.get("solid")).containsKey("rgba") &&
                (((Map) backgroundSegment.get("solid")).get("rgba") instanceof Map)
        ) {
            return parseColor((Map) ((Map) backgroundSegment.get("solid")).get("rgba"));
        }
        return Color.TRANSPARENT;
    }

    public final int parseColor(Map backgroundSegment) {
        // An empty map gives transparent. Otherwise "alpha" is a fraction read through its string
        // form, so numbers and numeric text both work, and it is scaled to 0-255 and truncated
        // (0.5 gives 127); red, green and blue are used as given.
        if (backgroundSegment.size() == 0) {
            return Color.TRANSPARENT;
        }
        int alpha = Float.valueOf(Float.valueOf(backgroundSegment.get("alpha").toString()) * 255).intValue();
        int red = ((Number) backgroundSegment.get("red")).intValue();
        int green = ((Number) backgroundSegment.get("green")).intValue();
        int blue = ((Number) backgroundSegment.get("blue")).intValue();
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Returns the transform's "width", or 0 when no transform is set; the height version below
     * mirrors it.
     */
    public int computeTransformWidth(Boolean deprecated) {
        if (transform != null && transform.size() > 0) {
            return ((Number) transform.get("width")).intValue();
        } else {
            return 0;
        }
    }

    public int computeTransformHeight(Boolean deprecated) {
        if (transform != null && transform.size() > 0) {
            return ((Number) transform.get("height")).intValue();
        } else {
            return 0;
        }
    }

    /**
     * Scale factor that setTransform applies and compensates for; 1 here means no scaling.
     */
    public float getTransformRatioX() {
        return 1;
    }

    public float getTransformRatioY() {
        return 1;
    }

    public int getTransformWidth() {
        return computeTransformWidth(true);
    }

    public int getTransformHeight() {
        return computeTransformHeight(true);
    }

    @Override
    public float getPivotX() {
        if (getWidth() != 0) {
            return super.getPivotX();
        }
        return getTransformWidth() * ((Number) anchorPoint.get(0)).floatValue();
    }

    @Override
    public float getPivotY() {
        if (getHeight() != 0) {
            return super.getPivotY();
        }
        return getTransformHeight() * ((Number) anchorPoint.get(1)).floatValue();
    }

    public Map getTransform() {
        return this.transform;
    }

    public Boolean getUserInteraction() {
        // An alpha of 0 also turns off interaction, even while the flag is true.
        return userInteractionEnabled && getAlpha() != 0;
    }

    public void setUserInteraction(Boolean enabled) {
        // The flag changes at once; the clickable changes run on the main thread directly, or are
        // posted when called from another thread.
        userInteractionEnabled = enabled;
        Runnable task = () -> {
            if (enabled) {
                setClickable(true);
                setLongClickable(true);
            } else {
                setOnClickListener(null);
                setClickable(false);
                setOnLongClickListener(null);
                setLongClickable(false);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            task.run();
        } else {
            post(task);
        }
    }

    public void setMarkers(Map<String, Object> markerSet) {
        // null or empty resets the markers; otherwise each entry's "data" is merged into the
        // existing map, so older keys stay. Each value must be a Map.
        if (markerSet == null || markerSet.size() <= 0) {
            markers = new HashMap();
        } else {
            for (String key : markerSet.keySet()) {
                Object markerObject = markerSet.get(key);
                Object markerData = ((Map) markerObject).get("data");
                markers.put(key, markerData);
            }
        }
    }

    public int getCurrentWidth() {
        // Content width, without the shadow margin. Example: a view 120 wide with a margin 20 wide
        // gives 100. A non-empty clipRect replaces the view width, and the height version below
        // works the same way.
        return clipRect.isEmpty() ? getWidth() - shadowBounds.width() : (clipRect.width() - shadowBounds.width());
    }

    public int getCurrentHeight() {
        return clipRect.isEmpty() ? getHeight() - shadowBounds.height() : (clipRect.height() - shadowBounds.height());
    }

    /**
     * Run once by onLayout on the first layout that finds layoutPending set.
     */
    public Runnable pendingLayoutAction = null;


    public Boolean layoutPending = true;

    @Override
    public final void requestLayout() {
        recycleShadowBitmaps();
        super.requestLayout();
    }

    public void setProxy(Boolean enabled) {
        includeProxy = enabled;
    }


    public final Boolean hasShadowBounds() {
        return !shadowBounds.isEmpty();
    }

    public final void applyShadowPadding(ViewGroup.LayoutParams params, Rect shadowBounds) {
        // Adds the margin to the params it is given, so callers pass params that hold the content
        // size only; then assigns them through the FrameLayout setter.
        if (shadowBounds != null && hasShadowBounds()) {
            params.width += shadowBounds.width();
            params.height += shadowBounds.height();
        }
        super.setLayoutParams(params);
    }

    public final boolean isSmallTransform() {
        // A hardware layer is used only when a transform exists and both sides fit within the
        // device's maximum texture size.
        return transform != null && transform.size() != 0 && getTransformWidth() <= DeviceInfo.getMaxTextureSize() && getTransformHeight() <= DeviceInfo.getMaxTextureSize();
    }

    @Override
    public final boolean hasOverlappingRendering() {
        return isSmallTransform();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (hasShadowBounds()) {
            drawShadows(canvas);
            canvas.translate(
                    Math.abs(shadowBounds.left) + (1 - getScaleX()) * Math.abs(shadowBounds.left),
                    Math.abs(shadowBounds.top) + (1 - getScaleY()) * Math.abs(shadowBounds.top)
            );
        }
        drawClipped(canvas);
        drawBackground(canvas);
        super.dispatchDraw(canvas);
        hasShadowBounds();
    }

    public final boolean updateLayerType() {
        // Changes the layer only when the wanted type differs from the current one, and a hardware
        // type is skipped when isSmallTransform fails. Returns whether a change was made.
        boolean layerTypeChanged = false;
        int currentType = getDefaultLayerType();
        if (getLayerType() != currentType && (currentType != LAYER_TYPE_HARDWARE || isSmallTransform())) {
            setLayerType(currentType, null);
            layerTypeChanged = true;
        }
        return layerTypeChanged;
    }

    public final boolean bothSolidOrNull(Map shader1, Map shader2) {
        // True when neither map describes a gradient, counting null as plain.
        boolean condition1 = (shader1 == null || shader1.containsKey("solid"));
        boolean condition2 = (shader2 == null || shader2.containsKey("solid"));
        return condition1 && condition2;
    }

    public void drawBackground(Canvas canvas) {
        // A null background draws nothing, so the transparent colour from the constructor shows
        // through.
        if (background == null) {
            return;
        }
        if (background.containsKey("solid")) { // solid color
            // Fills the canvas's current clip, which drawClipped has set to the rounded corners.
            canvas.drawColor(parseSolidColor(background));
        } else if (background.containsKey("linear") || background.containsKey("radial")) {
            // Adding the margin back gives the full view size when clipRect is empty, which
            // matches the area clipToCorners uses.
            int currentWidth = getCurrentWidth() + shadowBounds.width();
            int currentHeight = getCurrentHeight() + shadowBounds.height();
            Shader gradient = createBackgroundShader(background, currentWidth, currentHeight);
            // null when the map has neither gradient key; nothing is drawn then.
            if (gradient == null) {
                return;
            }
            shaderPaint.setShader(gradient);
            RectF bounds = new RectF(0, 0, currentWidth, currentHeight);
            // The gradient is filled through the rounded path as well, so it keeps the corners
            // even without the canvas clip.
            Path path = buildRoundedRectPath(null, bounds, cornerRadiusAt(0), cornerRadiusAt(1), cornerRadiusAt(2), cornerRadiusAt(3));
            canvas.drawPath(path, shaderPaint);
        }
    }

    public void drawClipped(Canvas canvas) {
        // Both clips intersect the canvas's existing clip, so the corner clip can only narrow the
        // clipRect area further.
        if (!this.clipRect.isEmpty()) {
            canvas.clipRect(clipRect);
        }
        clipToCorners(canvas);
    }

    public void drawShadows(Canvas canvas) {
        // Each shadow map needs "x", "y", "blur", "spread" and "color", with an optional "alpha".
        // width and height cover the whole view, margin included; a zero side or an empty list
        // draws nothing.
        int width = getCurrentWidth() + shadowBounds.width();
        int height = getCurrentHeight() + shadowBounds.height();
        if (width == 0 || height == 0) {
            return;
        }
        if (shadows == null || shadows.size() <= 0) {
            return;
        }
        // A missing cache means every entry is rebuilt, not just those that are absent or
        // recycled.
        boolean needUpdate = shadowBitmaps == null;
        shadowBitmaps = shadowBitmaps == null ? new ArrayList<>() : shadowBitmaps;
        for (int i = 0; i < shadows.size(); i++) {
            Map<String, Object> shadowProperties = shadows.get(i);
            Bitmap shadowBitmap = null;
            if (shadowBitmaps.size() > i) {
                shadowBitmap = shadowBitmaps.get(i);
            }
            if (needUpdate || shadowBitmap == null || shadowBitmap.isRecycled()) {
                if (useClipMaskShadow()) {
                    int x = ((Number) shadowProperties.get("x")).intValue();
                    int y = ((Number) shadowProperties.get("y")).intValue();
                    int blur = ((Number) shadowProperties.get("blur")).intValue();
                    int spread = ((Number) shadowProperties.get("spread")).intValue();

                    // Each bitmap is the view's full size grown again by the margin; the cache
                    // from the previous draw is reused until requestLayout or an animation frame
                    // recycles it.
                    shadowBitmap = Bitmap.createBitmap(width + shadowBounds.width(), height + shadowBounds.height(), Bitmap.Config.ARGB_8888);
                    shadowCanvas.setBitmap(shadowBitmap);
                    shapePaint.setColor(colorFromMap(shadowProperties, false));
                    shapePaint.setMaskFilter(null);
                    // A blur of 0 leaves the mask filter cleared, so the shadow has a hard edge.
                    if (blur > 0) {
                        BlurMaskFilter filter = new BlurMaskFilter(blur * 1.0f, BlurMaskFilter.Blur.NORMAL);
                        shapePaint.setMaskFilter(filter);
                    }

                    // Shifts the shadow to the content origin and grows it by spread on each side.
                    // Example: x 4, margin left -10 and spread 2 give newX 12, and newW is width +
                    // 4.
                    float newX = x - shadowBounds.left - spread;
                    float newY = y - shadowBounds.top - spread;
                    float newW = (width + spread * 2);
                    float newH = (height + spread * 2);

                    float tlX = cornerRadiusAt(0);
                    float trX = cornerRadiusAt(1);
                    float brX = cornerRadiusAt(2);
                    float blX = cornerRadiusAt(3);
                    shadowCanvas.save();
                    // keep the shadow outside of the view's own shape
                    RectF cornerClipRect = new RectF(Math.abs(shadowBounds.left), Math.abs(shadowBounds.top), Math.abs(shadowBounds.left) + width, Math.abs(shadowBounds.top) + height);
                    Path cornerShadowPath = buildRoundedRectPath(null, cornerClipRect, (float) tlX, (float) trX, (float) brX, (float) blX);
                    shadowCanvas.clipPath(cornerShadowPath, Region.Op.DIFFERENCE);

                    float left = newX;
                    float right = newX + newW;
                    float top = newY;
                    float bottom = newY + newH;
                    RectF borderRect = new RectF(left, top, right, bottom);
                    Path path = buildRoundedRectPath(null, borderRect, (float) tlX, (float) trX, (float) brX, (float) blX);

                    shadowCanvas.drawPath(path, shapePaint);
                    shadowCanvas.restore();
                } else {
                    shadowBitmap = renderBlurredShadow(shadowProperties, width, height);
                }
                // Replacing an entry or appending one keeps bitmap i paired with shadow i.
                if (shadowBitmaps.size() > i) {
                    shadowBitmaps.set(i, shadowBitmap);
                } else {
                    shadowBitmaps.add(shadowBitmap);
                }
            }
            if (shadowBitmap != null) {
                // The bitmap already carries the shadow's alpha, so it is drawn with full paint
                // alpha to avoid applying the alpha twice.
                shapePaint.setColor(colorFromMap(shadowProperties, true));
                boolean isRecycled = shadowBitmap.isRecycled();
                if (!isRecycled) {
                    canvas.drawBitmap(shadowBitmap, 0, 0, shapePaint);
                }
            }
        }
    }

    public final void recycleShadowBitmaps() {
        // Recycles every cached bitmap and drops the list, so the next drawShadows rebuilds them
        // all.
        if (shadowBitmaps != null) {
            for (Bitmap shadowBitmap : shadowBitmaps) {
                shadowBitmap.recycle();
            }
            shadowBitmaps = null;
        }
    }

    public final int colorFromMap(Map<String, Object> shadowProperties, boolean fullAlpha) {
        // "color" is packed as 0xRRGGBB and any higher byte is ignored; "alpha" is a fraction,
        // defaulting to 1. Example: 0x336699 with alpha 0.5 gives argb(127, 0x33, 0x66, 0x99).
        // fullAlpha forces 255.
        int colorValue = ((Number) shadowProperties.get("color")).intValue();
        double opacityValue = shadowProperties.get("alpha") != null ? ((Number) shadowProperties.get("alpha")).doubleValue() : 1;
        int colorAlpha = (int) (fullAlpha ? 255 : 255 * opacityValue);
        int colorRed = (colorValue >> 16) & 0xFF;
        int colorGreen = (colorValue >> 8) & 0xFF;
        int colorBlue = (colorValue) & 0xFF;
        return Color.argb(colorAlpha, colorRed, colorGreen, colorBlue);
    }

    public final Path buildRoundedRectPath(Path path, RectF rect, float tlX, float trX, float brX, float blX) {
        // Resets and reuses a given path, otherwise makes a new one. It runs clockwise from just
        // right of the top-left corner, and each arc box is twice its radius, so a radius of 0
        // leaves a square corner.
        if (path == null) {
            path = new Path();
        } else {
            path.reset();
        }

        path.moveTo(rect.left + tlX, rect.top);

        path.lineTo(rect.right - trX, rect.top);
        path.arcTo(new RectF(rect.right - trX * 2, rect.top, rect.right, rect.top + trX * 2), -90, 90);

        path.lineTo(rect.right, rect.bottom - brX);
        path.arcTo(new RectF(rect.right - brX * 2, rect.bottom - brX * 2, rect.right, rect.bottom), 0, 90);

        path.lineTo(rect.left + blX, rect.bottom);
        path.arcTo(new RectF(rect.left, rect.bottom - blX * 2, rect.left + blX * 2, rect.bottom), 90, 90);

        path.lineTo(rect.left, rect.top + tlX);
        path.arcTo(new RectF(rect.left, rect.top, rect.left + tlX * 2, rect.top + tlX * 2), 180, 90);

        path.close();
        return path;
    }

    public Bitmap renderBlurredShadow(Map<String, Object> shadowProperties, int width, int height) {
        // Draws this view's clipped background and children into an offscreen bitmap, takes its
        // alpha mask, clears the bitmap, and draws the mask tinted, blurred and offset, so the
        // shadow follows the drawn shape. super.dispatchDraw is used so this class's dispatchDraw
        // does not draw shadows again.
        int x = ((Number) shadowProperties.get("x")).intValue();
        int y = ((Number) shadowProperties.get("y")).intValue();
        int blur = ((Number) shadowProperties.get("blur")).intValue();

        Bitmap layerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        shadowCanvas.setBitmap(layerBitmap);
        Canvas canvas = shadowCanvas;

        drawClipped(canvas);
        drawBackground(canvas);
        super.dispatchDraw(canvas);

        Bitmap shadowBitmap = layerBitmap.extractAlpha();

        // The content render is erased so only the shadow remains; its shape was already copied
        // out by extractAlpha.
        shadowCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        shapePaint.setColor(colorFromMap(shadowProperties, false));
        shapePaint.setMaskFilter(null);
        if (blur > 0) {
            BlurMaskFilter filter = new BlurMaskFilter(blur * 1.0f, BlurMaskFilter.Blur.NORMAL);
            shapePaint.setMaskFilter(filter);
        }
        shadowCanvas.drawBitmap(shadowBitmap, x - shadowBounds.left, y - shadowBounds.top, shapePaint);

        shadowBitmap.recycle();
        return layerBitmap;
    }

    public void setClipHeight(float height) {
        // Pins the clip to the origin and keeps the current width; setClipWidth below keeps the
        // current height in the same way.
        clipRect.set(0, 0, clipRect.right, (int) height);
    }

    public void setClipWidth(float width) {
        clipRect.set(0, 0, (int) width, clipRect.bottom);
    }

    public final boolean enableHardwareLayer() {
        // Switches to a hardware layer only if one is not already set and the transform fits a
        // texture; returns whether it switched.
        boolean layerTypeChanged = false;
        if (getLayerType() != LAYER_TYPE_HARDWARE) {
            if (isSmallTransform()) {
                setLayerType(LAYER_TYPE_HARDWARE, null);
                layerTypeChanged = true;
            }
        }
        return layerTypeChanged;
    }

    public void clipToCorners(Canvas canvas) {
        // Skipped when every radius is 0. The clip covers the full view size including the margin,
        // the same bounds drawBackground uses.
        if (hasCornerRadius) {
            int currentWidth = getCurrentWidth() + shadowBounds.width();
            int currentHeight = getCurrentHeight() + shadowBounds.height();
            RectF bounds = new RectF(0, 0, currentWidth, currentHeight);
            Path shapePath = buildRoundedRectPath(null,
                    bounds,
                    cornerRadii.get(0).floatValue(),
                    cornerRadii.get(1).floatValue(),
                    cornerRadii.get(2).floatValue(),
                    cornerRadii.get(3).floatValue()
            );
            canvas.clipPath(shapePath);
        }
    }

    public void setRadius(ArrayList<Number> radius) {
        // An empty list becomes four zeros, and hasCornerRadius is true when any radius is
        // non-zero, such as [0, 0, 8, 0]. Non-empty lists need four entries. A null list clears
        // the flag, and cornerRadiusAt then reads 0. invalidate triggers a redraw.
        if (radius != null && radius.size() == 0) {
            radius = new ArrayList<>(Arrays.asList(0, 0, 0, 0));
        }
        cornerRadii = radius;
        hasCornerRadius = radius != null && radius.size() > 0
                && !(radius.get(0).floatValue() == 0.0f &&
                radius.get(1).floatValue() == 0.0f &&
                radius.get(2).floatValue() == 0.0f &&
                radius.get(3).floatValue() == 0.0f);
        invalidate();
    }

    private float cornerRadiusAt(int index) {
        // Treats a null radius list as 0 for every corner.
        return cornerRadii == null ? 0 : cornerRadii.get(index).floatValue();
    }

    public final Shader createBackgroundShader(Map background, int width, int height) {
        // A cached shader is returned whatever width and height are passed, so the size at its
        // first build is kept until setBackground.
        if (shader != null) {
            return shader;
        }

        if (background == null) {
            return null;
        } else if (background.containsKey("linear")) {
            Map gradient = (Map) background.get("linear");
            ArrayList entries = (ArrayList) gradient.get("entries");
            ArrayList colorStops = parseGradientStops(entries);

            // Shifts the angle by 90 and brings it into 0-360; Java's % keeps the sign, so -120
            // becomes -30 and then 330.
            double angle = ((Number) gradient.get("angle")).doubleValue();
            angle = (angle + 90) % 360;
            angle = angle < 0 ? angle + 360 : angle;

            // The offset within the current 45-degree sector, in radians; d below is its tangent.
            double angleEndRad = (angle % 45) * (Math.PI / 180);

            double x1, y1, x2, y2;
            double c = 1 / Math.cos(angleEndRad);
            double d = Math.sin(angleEndRad) * c;

            // direction vector of the gradient, per 45 degree sector
            double tx2;
            double ty2;
            // Example: an input angle of 0 becomes 90, which takes the <135 branch with d 0 and
            // gives (1, 0); 90 < 180 negates it to (-1, 0). The points then run from (0, 0.5) to
            // (1, 0.5), a left-to-right gradient.
            double angleEnd = angle % 180;
            if (angleEnd < 45) {
                tx2 = d;
                ty2 = 1;
            } else if (angleEnd < 90) {
                tx2 = 1;
                ty2 = 1 - d;
            } else if (angleEnd < 135) {
                tx2 = 1;
                ty2 = -d;
            } else if (angleEnd < 180) {
                tx2 = 1 - d;
                ty2 = -1;
            } else {
                tx2 = 0;
                ty2 = 0;
            }
            if (angle < 180) {
                tx2 = -tx2;
                ty2 = -ty2;
            }
            // Maps the direction from -1..1 to fractions of the box; the start and end points
            // mirror each other through the centre (0.5, 0.5).
            x1 = (tx2 + 1) / 2;
            y1 = (-ty2 + 1) / 2;
            x2 = (-tx2 + 1) / 2;
            y2 = (ty2 + 1) / 2;

            HashMap<String, Object> points = new HashMap<>();
            points.put("x1", x1 * width);
            points.put("y1", y1 * height);
            points.put("x2", x2 * width);
            points.put("y2", y2 * height);
            shader = new LinearGradient(((Number) points.get("x1")).floatValue(), ((Number) points.get("y1")).floatValue(), ((Number) points.get("x2")).floatValue(), ((Number) points.get("y2")).floatValue(), (int[]) colorStops.get(0), (float[]) colorStops.get(1), Shader.TileMode.CLAMP);
        } else if (background.containsKey("radial")) {
            Map gradient = (Map) background.get("radial");
            ArrayList entries = (ArrayList) gradient.get("entries");
            ArrayList colorStops = parseGradientStops(entries);

            // startX and startY are fractions of the size, and "size" is a diameter as a fraction
            // of the shorter side: size 1 on 200x100 gives radius 50.
            double centerX = ((Number) gradient.get("startX")).doubleValue() * width;
            float cx = (float) centerX;
            float cy = (float) ((Number) gradient.get("startY")).doubleValue() * height;
            float radius = (float) (((Number) gradient.get("size")).doubleValue() / 2) * Math.min(width, height);

            int[] colors = (int[]) colorStops.get(0);
            float[] stops = (float[]) colorStops.get(1);
            shader = new RadialGradient(cx, cy, radius, colors, stops, Shader.TileMode.CLAMP);
        }

        return shader;
    }

    public final ArrayList parseGradientStops(ArrayList backgroundSegment) {
        // Returns a two-entry list, the int[] colours and then the float[] positions taken from
        // each entry's "ratio". Both arrays have the same length, as the gradient constructors
        // require.
        int[] colors = new int[backgroundSegment.size()];
        float[] positions = new float[backgroundSegment.size()];
        for (int i = 0; i < backgroundSegment.size(); i++) {
            Map point = (Map) backgroundSegment.get(i);
            Map rgba = (Map) point.get("rgba");

            colors[i] = parseColor(rgba);
            positions[i] = ((Number) point.get("ratio")).floatValue();
        }
        return new ArrayList<Object>(Arrays.asList(colors, positions));
    }

    public final Point rotatePoint(Point coord,
                                   double angle,
                                   Point anchorPoint) {
        Point calculatedTrigoCoord = new Point();
        double deltaX = coord.x - anchorPoint.x;
        double deltaY = coord.y - anchorPoint.y;
        calculatedTrigoCoord.x = (int) (Math.sin(angle) * deltaY + (Math.cos(angle) * deltaX + anchorPoint.x));
        calculatedTrigoCoord.y = (int) (Math.cos(angle) * deltaY + ((double) anchorPoint.y - Math.sin(angle) * deltaX));
        return calculatedTrigoCoord;
    }

    @Override
    public final boolean onScroll(MotionEvent arg0,
                                  MotionEvent arg1,
                                  float arg2,
                                  float arg3) {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (gestureHandlers.containsKey("tap") && !gestureHandlers.containsKey("doubletap")) {
            gestureHandlers.get("tap").run();
            return true;
        }
        return false;
    }

    @Override
    public final boolean onDown(MotionEvent arg0) {
        return gestureDetector != null;
    }

    public float touchDownX = 0;
    public float touchDownY = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        boolean insideShadowBounds = false;
        if (shadowBounds.isEmpty()) {
            insideShadowBounds = clipRect.isEmpty() || clipRect.contains((int) x, (int) y);
        } else {
            int left = -shadowBounds.left;
            int top = -shadowBounds.top;
            int right = getWidth() - shadowBounds.width() + left;
            int bottom = getHeight() - shadowBounds.height() + top;
            Rect rect = new Rect(left, top, right, bottom);
            insideShadowBounds = rect.contains((int) x, (int) y);
        }
        // A touch outside the content, with no detector, or with interaction off returns false so
        // the event can go to other views.
        if (insideShadowBounds && gestureDetector != null && getUserInteraction()) {

            // touchdown and touchup run before the detector sees the event; cancel and up both
            // clear the swipe flags.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (gestureHandlers.containsKey("touchdown")) {
                        gestureHandlers.get("touchdown").run();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (gestureHandlers.containsKey("touchup")) {
                        gestureHandlers.get("touchup").run();
                    }
                    horizontalSwipeActive = false;
                    verticalSwipeActive = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    horizontalSwipeActive = false;
                    verticalSwipeActive = false;
            }

            // The direction comes from the latest move relative to the down point; both swipe
            // blocks store the same down coordinates.
            if (gestureHandlers.containsKey("swiperight") || gestureHandlers.containsKey("swipeleft")) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    horizontalSwipeActive = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float deltaX = event.getX() - touchDownX;
                    float deltaY = event.getY() - touchDownY;
                    horizontalSwipeActive = Math.abs(deltaX) > Math.abs(deltaY);
                } else {
                    horizontalSwipeActive = false;
                }
            }
            if (gestureHandlers.containsKey("swipeup") || gestureHandlers.containsKey("swipedown")) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    verticalSwipeActive = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float deltaX = event.getX() - touchDownX;
                    float deltaY = event.getY() - touchDownY;
                    verticalSwipeActive = Math.abs(deltaY) > Math.abs(deltaX);
                } else {
                    verticalSwipeActive = false;
                }
            }
            if (horizontalSwipeActive || verticalSwipeActive) {
                // Once a move matches a registered swipe axis, the parent, such as a scrolling
                // container, is asked not to take the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(horizontalSwipeActive || verticalSwipeActive);
            }

            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
        }
        return false;
    }

    public long lastFlingTime = 0;

    @Override
    public boolean onFling(MotionEvent param1,
                           MotionEvent param2,
                           float param3,
                           float param4) {
        // The sum of both event times identifies a fling, so a second delivery of the same pair is
        // ignored.
        long currentTime = param1.getEventTime() + param2.getEventTime();
        if (currentTime == lastFlingTime) {
            return false;
        }
        lastFlingTime = currentTime;
        // Horizontal checks come first, so any x change toward a registered handler wins. Example:
        // down (0, 0), up (5, 200) with swiperight and swipedown both registered fires swiperight.
        if (param1.getX() < param2.getX() && gestureHandlers.containsKey("swiperight")) {
            gestureHandlers.get("swiperight").run();
            return true;
        } else if (param1.getX() > param2.getX() && gestureHandlers.containsKey("swipeleft")) {
            gestureHandlers.get("swipeleft").run();
            return true;
        } else if (param1.getY() < param2.getY() && gestureHandlers.containsKey("swipedown")) {
            gestureHandlers.get("swipedown").run();
            return true;
        } else if (param1.getY() > param2.getY() && gestureHandlers.containsKey("swipeup")) {
            gestureHandlers.get("swipeup").run();
            return true;
        }
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (gestureHandlers.containsKey("tap") && gestureHandlers.containsKey("doubletap")) {
            gestureHandlers.get("tap").run();
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (gestureHandlers.containsKey("doubletap")) {
            gestureHandlers.get("doubletap").run();
            return true;
        }
        return false;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    public void setMuted(Boolean value) {
        muted = value;
    }

    @Override
    public void setObservableUnits(Map observableUnits) {
        this.observableUnits = observableUnits;
    }

    public AnimationTarget animateOpacity(Number value) {
        // The start alpha is captured when the animation is built. Each frame sets only the alpha,
        // by linear interpolation, and cancelling stores the final value through setOpacity.
        float opacityInitial = getAlpha();
        float opacityFinal = value.floatValue();

        AnimationTarget target = new AnimationTarget(this, "animateOpacity");
        target.active = true;
        target.cancelCallbacks.add(new Runnable() {
            @Override
            public final void run() {
                setOpacity(opacityFinal);
            }
        });
        target.updaters.add(new AnimationTarget.Updater() {
            @Override
            public final boolean update(float input) {
                float progressValue = opacityInitial + ((opacityFinal - opacityInitial) * input);
                setAlpha(progressValue);
                return false;
            }
        });
        return target;
    }

    public final AnimationTarget buildScaleAnimation(Map transformMap) {
        // The end scale is the target width over the content width: 200 over 100 gives 2. A
        // missing width or height keeps the current scale.
        float startScaleX = getScaleX();
        Object widthObj = transformMap.get("width");
        float endScaleX = widthObj != null ? ((Number) widthObj).floatValue() / (getWidth() - shadowBounds.width()) : startScaleX;
        float startScaleY = getScaleY();
        Object heightObj = transformMap.get("height");
        float endScaleY = heightObj != null ? ((Number) heightObj).floatValue() / (getHeight() - shadowBounds.height()) : startScaleY;

        // Subtracts the margin that setX added, so the start position is in the same coordinates
        // as "left" and "top".
        float startX = getX() - shadowBounds.left;
        float startCurveX = Interpolator2.interpolate(1, startScaleX, getPivotX(), startX);
        float endCurveX = ((Number) transformMap.get("left")).floatValue();
        float startY = getY() - shadowBounds.top;
        float startCurveY = Interpolator2.interpolate(1, startScaleY, getPivotY(), startY);
        float endCurveY = ((Number) transformMap.get("top")).floatValue();
        float rotationInitial = getRotation();
        Object rotationObject = transformMap.get("rotate");
        if (rotationObject instanceof String) {
            rotationObject = Float.valueOf((String) rotationObject);
        }
        float rotationFinal = rotationObject != null ? ((Number) rotationObject).floatValue() : rotationInitial;

        boolean animateShadows = !disabledEffects.contains("shadows");
        AnimationTarget target = new AnimationTarget(this, "getScaleAnimateTransform");
        target.active = true;
        target.updaters.add(new AnimationTarget.Updater() {
            @Override
            public final boolean update(float input) {
                float progressValue;
                float curveX = Interpolator2.interpolate(endCurveX, startCurveX, input, startCurveX);
                float curveY = Interpolator2.interpolate(endCurveY, startCurveY, input, startCurveY);
                float curveScaleX = Interpolator2.interpolate(endScaleX, startScaleX, input, startScaleX);
                float curveScaleY = Interpolator2.interpolate(endScaleY, startScaleY, input, startScaleY);
                // Infinite values, such as those from a content size of 0, make the frame return
                // without moving the view.
                if (Float.isInfinite(curveX) || Float.isInfinite(curveY) || Float.isInfinite(curveScaleX) || Float.isInfinite(curveScaleY)) {
                    Objects.requireNonNull(ErrorReporter.getInstance());
                    return false;
                }
                EffectLayout layer = EffectLayout.this;
                // Uses the same pivot compensation as setTransform, so scaling about the pivot
                // keeps the left and top edges on the interpolated curve.
                progressValue = curveX - ((1 - curveScaleX) * layer.getPivotX());
                layer.setX(progressValue);
                layer = EffectLayout.this;
                progressValue = curveY - ((1 - curveScaleY) * layer.getPivotY());
                layer.setY(progressValue);
                layer = EffectLayout.this;
                progressValue = curveScaleX;
                layer.setScaleX(progressValue);
                layer = EffectLayout.this;
                progressValue = curveScaleY;
                layer.setScaleY(progressValue);
                progressValue = rotationInitial + ((rotationFinal - rotationInitial) * input);
                layer = EffectLayout.this;
                layer.setRotation(progressValue);
                // Drops the shadow cache each frame so shadows redraw at the new scale, unless
                // "shadows" is disabled.
                if (animateShadows) {
                    recycleShadowBitmaps();
                }
                return false;
            }
        });
        target.cancelCallbacks.add(new Runnable() {
            @Override
            public final void run() {
                // Cancelling only records the target transform; the view keeps the values from the
                // last frame.
                transform = transformMap;
            }
        });
        return target;
    }

    public final AnimationTarget buildClipRectAnimation(Map transform) {
        // Animates position, rotation and the clip size instead of scale, so the content is cut
        // rather than stretched.
        float startX = getX() - shadowBounds.left;
        float endLeft = ((Number) transform.get("left")).floatValue();
        float startY = getY() - shadowBounds.top;
        float endTop = ((Number) transform.get("top")).floatValue();
        float startLeft = startX;
        float startTop = startY;

        float startWidth = getCurrentWidth() + shadowBounds.width();
        Object widthObj = transform.get("width");
        float endWidth = widthObj != null ? ((Number) widthObj).floatValue() : startWidth;

        float startHeight = getCurrentHeight() + shadowBounds.height();
        Object heightObj = transform.get("height");
        float endHeight = heightObj != null ? ((Number) heightObj).floatValue() : startHeight;

        float rotationInitial = getRotation();
        Object rotationObject = transform.get("rotate");
        if (rotationObject instanceof String) {
            rotationObject = Float.valueOf((String) rotationObject);
        }
        float rotationFinal = rotationObject != null ? ((Number) rotationObject).floatValue() : rotationInitial;

        boolean animateShadows = !disabledEffects.contains("shadows");
        AnimationTarget target = new AnimationTarget(this, "getClipRectAnimateTransform");
        target.active = true;
        // The params are captured now and changed later by the callbacks, which then reassign them
        // through applyShadowPadding.
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        EffectLayout self = this;
        // grow the layout params up front so the clip can expand during the animation
        target.endCallbacks.add(new Runnable() {
            @Override
            public final void run() {
                Boolean needToRefreshParams = false;
                if (widthObj != null) {
                    int widthValue = ((Number) widthObj).intValue();
                    // The end callback only grows the params, and only past their current value.
                    if (widthValue > layoutParams.width) {
                        needToRefreshParams = true;
                        layoutParams.width = ((Number) transform.get("width")).intValue();
                    }
                }
                if (heightObj != null) {
                    int heightValue = ((Number) heightObj).intValue();
                    if (heightValue > layoutParams.height) {
                        needToRefreshParams = true;
                        layoutParams.height = ((Number) transform.get("height")).intValue();
                    }
                }

                if (needToRefreshParams) {
                    self.applyShadowPadding(layoutParams, shadowBounds);
                }
            }
        });
        target.cancelCallbacks.add(new Runnable() {
            @Override
            public final void run() {
                // Cancelling sets every provided size, growing or shrinking, and then stores the
                // transform.
                Boolean needToRefreshParams = false;
                if (widthObj != null) {
                    needToRefreshParams = true;
                    layoutParams.width = ((Number) widthObj).intValue();
                }
                if (heightObj != null) {
                    needToRefreshParams = true;
                    layoutParams.height = ((Number) heightObj).intValue();
                }
                if (needToRefreshParams) {
                    self.applyShadowPadding(layoutParams, shadowBounds);
                }
                EffectLayout.this.transform = transform;
            }
        });

        // Compares the full start size, margin included, with the target size plus the margin.
        Boolean sizeAnimationNeeded = startWidth != (endWidth + shadowBounds.width()) ||
                startHeight != (endHeight + shadowBounds.height());
        target.updaters.add(new AnimationTarget.Updater() {
            @Override
            public final boolean update(float input) {
                // Linear interpolation; setX and setY add the margin back, and the clip setters
                // keep the origin at 0.
                float curveX = startLeft + ((endLeft - startLeft) * input);
                setX(curveX);
                float curveY = startTop + ((endTop - startTop) * input);
                setY(curveY);
                float curveRotation = rotationInitial + ((rotationFinal - rotationInitial) * input);
                setRotation(curveRotation);
                float curveWidth = startWidth + ((endWidth - startWidth) * input);
                setClipWidth(curveWidth);
                float curveHeight = startHeight + ((endHeight - startHeight) * input);
                setClipHeight(curveHeight);
                if (animateShadows && sizeAnimationNeeded) {
                    recycleShadowBitmaps();
                }
                return sizeAnimationNeeded;
            }
        });
        return target;
    }

    /**
     * Animates when the view is laid out or the view has a non-zero laid-out size.
     * Otherwise the transform is applied at once and null is returned.
     */
    public AnimationTarget animateTransform(Map value) {
        AnimationTarget target;
        // A view that has been laid out, or has any size, gets the scale animation; otherwise the
        // transform is applied at once.
        if (ViewCompat.isLaidOut(EffectLayout.this)
                || (getWidth() + getHeight()) != 0) {
            target = buildScaleAnimation(value);
        } else {
            setTransform(value);
            target = null;
        }
        return target;
    }
}
