// Stand-in for the map view of the Mapbox Android SDK 0.x / osmdroid (not served): shows the tiles
// of its sources in the spherical mercator projection at a fractional zoom level, pans on drag,
// zooms on pinch and double tap, keeps to a scrollable area and tells its MapListeners. The scroll
// position is the centre's world pixel relative to the middle of the world.
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.map.MapViewport;
import events.MapListener;
import events.ScrollEvent;
import events.ZoomEvent;
import geo.GeoBounds;
import geo.GeoPoint;
import overlay.MapOverlay;
import provider.TileProvider;
import source.TileSource;

public class MapView extends FrameLayout {
    public final ArrayList<MapListener> mapListeners = new ArrayList<>();
    public boolean userInteraction = true;
    public final Controller controller = new Controller();
    private final TileProvider tileProvider = new TileProvider(this);
    private final MapOverlay mapOverlay = new MapOverlay();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 0f;
    private float minZoom = 0f;
    private float maxZoom = 22f;
    private GeoBounds scrollableAreaLimit;
    private GeoPoint pendingCenter;

    /**
     * Pans the map.
     */
    public final class Controller {
        /**
         * Moves the map by dx and dy pixels; 0 leaves that axis as it is.
         */
        public void scrollTo(int dx, int dy, boolean animated) {
            scrollBy(dx, dy);
        }
    }

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
                scrollBy((int) distanceX, (int) distanceY);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                setZoomLevel(zoom + 1);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoomLevel(zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
                return true;
            }
        });
    }

    public void setTileSource(TileSource[] sources) {
        tileProvider.setSources(sources);
        invalidate();
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public MapOverlay getMapOverlay() {
        return mapOverlay;
    }

    public void setScrollableAreaLimit(GeoBounds limit) {
        scrollableAreaLimit = limit;
        scrollTo(getScrollX(), getScrollY());
    }

    public void setMinZoomLevel(float level) {
        minZoom = level;
        setZoomLevel(zoom);
    }

    public void setMaxZoomLevel(float level) {
        maxZoom = level;
        setZoomLevel(zoom);
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public float getZoomLevel() {
        return zoom;
    }

    /**
     * The zoom level; the map has no zoom animation, so the ongoing and final levels are the same.
     */
    public float getZoom(boolean whileAnimating) {
        return zoom;
    }

    public float getMapOrientation() {
        return 0f;
    }

    public PointF getScrollPoint() {
        return new PointF(getScrollX(), getScrollY());
    }

    /**
     * The map is drawn neither rotated nor scaled around its scroll position, so this is identity.
     */
    public Matrix getInversedTransformMatrix() {
        return new Matrix();
    }

    /**
     * Zooms keeping the centre in place, within the minimum and maximum levels.
     */
    public void setZoomLevel(float level) {
        GeoPoint center = getCenter();
        float clamped = Math.max(minZoom, Math.min(maxZoom, level));
        if (clamped == zoom) {
            return;
        }
        zoom = clamped;
        setCenter(center);
        for (MapListener listener : new ArrayList<>(mapListeners)) {
            listener.onZoom(new ZoomEvent(this, zoom));
        }
        invalidate();
    }

    public GeoPoint getCenter() {
        int half = MapViewport.tileSizeForZoom(zoom) >> 1;
        return MapViewport.pixelToLatLng(getScrollX() + half, getScrollY() + half, zoom);
    }

    /**
     * Centres the map on a point; before the view is laid out the point is kept until it is.
     */
    public void setCenter(GeoPoint center) {
        if (center == null) {
            return;
        }
        if (getWidth() == 0) {
            pendingCenter = center;
        }
        PointF pixel = MapViewport.latLngToViewPixel(center.latitude, center.longitude, zoom, null);
        scrollTo(Math.round(pixel.x), Math.round(pixel.y));
    }

    /**
     * The area shown, or null before the view is laid out.
     */
    public GeoBounds getBoundingBox() {
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        return new MapViewport(this).boundingBox;
    }

    /**
     * Shows the whole of bounds, centred, at the highest zoom level where it fits.
     */
    public void animateTo(GeoBounds bounds, boolean regionFit, boolean animated, boolean userAction) {
        if (getWidth() > 0 && getHeight() > 0) {
            RectF world = MapViewport.boundsToRect(bounds, 0f, null);
            double fitX = getWidth() / Math.max(Math.abs(world.width()), 1e-6f);
            double fitY = getHeight() / Math.max(Math.abs(world.height()), 1e-6f);
            setZoomLevel((float) (Math.log(Math.min(fitX, fitY)) / Math.log(2)));
        }
        setCenter(bounds.getCenter());
    }

    @Override
    public void scrollTo(int x, int y) {
        GeoBounds limit = scrollableAreaLimit;
        if (limit != null) {
            RectF area = MapViewport.boundsToRect(limit, zoom, null);
            float halfWidth = getWidth() / 2f;
            float halfHeight = getHeight() / 2f;
            x = (int) clampToArea(x, area.left + halfWidth, area.right - halfWidth);
            y = (int) clampToArea(y, area.top + halfHeight, area.bottom - halfHeight);
        }
        if (x == getScrollX() && y == getScrollY()) {
            return;
        }
        super.scrollTo(x, y);
        for (MapListener listener : new ArrayList<>(mapListeners)) {
            listener.onScroll(new ScrollEvent(this, x, y));
        }
    }

    /**
     * Keeps value in min..max; an area narrower than the view stays centred.
     */
    private static float clampToArea(float value, float min, float max) {
        return min > max ? (min + max) / 2 : Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        GeoPoint center = pendingCenter;
        pendingCenter = null;
        if (center != null) {
            setCenter(center);
        } else {
            scrollTo(getScrollX(), getScrollY());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!userInteraction) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int wholeZoom = (int) Math.floor(zoom);
        float scale = (float) Math.pow(2, zoom - wholeZoom);
        int half = MapViewport.tileSizeForZoom(zoom) >> 1;
        float left = getScrollX() + half - getWidth() / 2f;
        float top = getScrollY() + half - getHeight() / 2f;
        canvas.save();
        // The canvas is already shifted by the scroll; this puts the world's pixels at the whole
        // zoom level under the view.
        canvas.translate(getScrollX() - left, getScrollY() - top);
        canvas.scale(scale, scale);
        Rect rect = new Rect((int) (left / scale), (int) (top / scale), (int) Math.ceil((left + getWidth()) / scale), (int) Math.ceil((top + getHeight()) / scale));
        tileProvider.draw(canvas, zoom, rect, rect);
        canvas.restore();
    }
}
