package app.map;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import geo.GeoBounds;
import geo.GeoPoint;
import geometry.TileMath;
import views.MapView;

/**
 * Snapshot of a map view's size, scroll position, zoom and orientation, with
 * conversions between geo coordinates and pixels in the spherical mercator projection.
 */
public final class MapViewport
{

    /**
     * Tile size in pixels that is scaled by the zoom level.
     */
    public static int TILE_SIZE = 256;


    public final Rect rotatedRect;

    public final Rect viewRect;

    public final float zoom;

    public GeoBounds boundingBox;

    public int centerX;

    public int centerY;

    public int halfTileSize;

    public MapView view = null;

    public final int scrollX;

    public final int scrollY;
    public final Matrix rotationMatrix = new Matrix();

    public final float mapOrientation;

    public MapViewport(MapView view)
    {
        this.view = view;

        // Halved with a shift, so odd sizes round down: a width of 801 gives 400.
        centerX = view.getMeasuredWidth() >> 1;
        centerY = view.getMeasuredHeight() >> 1;

        zoom = view.getZoom(false);
        // Half the world size in pixels at this zoom. Screen pixels are offset by this amount so
        // the world centre sits at 0,0; a world size of 1024 gives 512.
        halfTileSize = tileSizeForZoom(zoom) >> 1;
        scrollX = view.getScrollX();
        scrollY = view.getScrollY();

        // Screen rectangle centred on the current scroll position
        Rect screenRect = new Rect();
        // Centred on the scroll position: an 800x600 view scrolled to 100,50 gives the rect
        // -300,-250,500,350.
        int halfWidth = view.getMeasuredWidth() >> 1;
        int halfHeight = view.getMeasuredHeight() >> 1;
        int currentScrollX = view.getScrollX();
        int currentScrollY = view.getScrollY();
        screenRect.set(currentScrollX - halfWidth, currentScrollY - halfHeight,
            currentScrollX + halfWidth, currentScrollY + halfHeight);
        viewRect = screenRect;

        // Only orientations that are not a multiple of 180 build a rotated rect. Otherwise
        // rotatedRect is the same instance as viewRect.
        if (view.getMapOrientation() % 180 != 0)
        {
            PointF centerPoint = view.getScrollPoint();
            rotatedRect = TileMath.rotateRect(
                viewRect, centerPoint.x, centerPoint.y, view.getMapOrientation(), null);
        }
        else
        {
            rotatedRect = viewRect;
        }

        RectF rotatedF = new RectF(rotatedRect);
        Matrix matrix = view.getInversedTransformMatrix();

        matrix.mapRect(rotatedF);
        // The corners, shifted by half the world size as in screenToLatLng, bound the area shown.
        GeoPoint northWest = pixelToLatLng(
            rotatedF.left + halfTileSize, rotatedF.top + halfTileSize, zoom);
        GeoPoint southEast = pixelToLatLng(
            rotatedF.right + halfTileSize, rotatedF.bottom + halfTileSize, zoom);
        boundingBox = new GeoBounds(
            northWest.latitude, southEast.longitude, southEast.latitude, northWest.longitude);
        mapOrientation = view.getMapOrientation();
        // Rotates by the opposite of the map orientation, around the view centre in view
        // coordinates rather than scroll space.
        rotationMatrix.setRotate(-mapOrientation, centerX, centerY);
    }



    /**
     * Will return the X and /or Y value, within minValue and maxValue range,
     * increased or decreased with the specified interval
     *
     * @return >= minValue and <= maxValue
     */
    public static double wrapValue(double xy, double minValue,
                                   double maxValue, double interval)
    {
        // Out-of-range values are moved by whole intervals, one step per loop pass. Example: 200
        // in [-180,180] with interval 360 gives -160, and -450 gives -90. Callers pass a positive
        // interval.
        if (minValue > maxValue)
        {
            throw new IllegalArgumentException(
                "minValue must be smaller than maxValue: " + minValue + ">"
                    + maxValue);
        }
        if (interval > (maxValue-minValue + 1))
        {
            throw new IllegalArgumentException(
                "interval must be equal or smaller than maxValue-minValue: "
                    + "min: " + minValue + " max:" + maxValue + " int:" + interval);
        }

        while (xy < minValue)
        {
            xy += interval;
        }
        while (xy > maxValue)
        {
            xy -= interval;
        }

        return xy;
    }

    /**
     * Converts a screen position, relative to the view's top left corner, to a geo coordinate.
     */
    public GeoPoint screenToLatLng(float x, float y)
    {
        // Adds the view rect origin and half the world size to turn a view position into a world
        // pixel. Map rotation is not applied here.
        int screenX = viewRect.left + (int) x + halfTileSize;
        int screenY = viewRect.top + (int) y + halfTileSize;

        return pixelToLatLng(screenX, screenY, zoom);
    }

    public static int tileSizeForZoom(float zoom)
    {
        return (int) TileMath.scaleForZoom(TILE_SIZE, zoom);
    }

    public static double clamp(double value, double min, double max)
    {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Converts a geo coordinate to view pixels at this viewport's zoom level.
     *
     * @param latLng   The coordinate
     * @param reuse    A point that is filled and returned, or null to allocate a new one
     * @return Converted point
     */
    public PointF latLngToScreen(GeoPoint latLng, PointF reuse)
    {
        GeoPoint center = latLng;
        return latLngToViewPixel(center.latitude, center.longitude, zoom, reuse);
    }

    public static PointF latLngToViewPixel(double lat, double lng, float zoom,
                                                   PointF reuse)
    {
        // Subtracts half the world size, which undoes the shift in screenToLatLng, so 0,0 lat/lng
        // maps to pixel 0,0.
        reuse = TileMath.orNewPoint(reuse);
        int tileSize = tileSizeForZoom(zoom);
        latLngToPixel(lat, lng, zoom, reuse);

        reuse.offset(-(tileSize >> 1), -(tileSize >> 1));

        return reuse;
    }

    /**
     * Converts a geo coordinate to mercator pixels.
     *
     * @param lat      latitude in degrees.
     * @param lng      longitude in degrees.
     * @param reuse    A point that is filled and returned, or null to allocate a new one
     * @return    A Point containing the pixels
     */
    public static PointF latLngToPixel(double lat, double lng, float zoom, PointF reuse)
    {
        // Latitude wraps by 180, so 100 becomes -80. Longitude wraps by 360, so 190 becomes -170.
        lat = wrapValue(lat, -90d, 90d, 180d);
        lng = wrapValue(lng, -180d, 180d, 360d);

        if (reuse == null)
        {
            reuse = new PointF();
        }

        float tileSize = tileSizeForZoom(zoom);

        double translatedX = (clamp(lng, -180d, 180d) + 180d) / 360d;
        // Latitude is clamped to the mercator limit of about 85.05 degrees, where the projected
        // world is square.
        double sinLat = Math.sin((clamp(lat, -85.05112878, 85.05112878) * Math.PI) / 180d);
        double translatedY = 0.5 - (
            Math.log((1d + sinLat) / (1d - sinLat)) /
                (Math.PI * 4d));

        // Pixels are clamped to the range 0 to tileSize-1, so longitude 180 at size 256 gives 255
        // rather than 256. Example: 0,0 at size 256 gives 128,128.
        reuse.x = (float) clamp(translatedX * tileSize, 0d, tileSize - 1f);
        reuse.y = (float) clamp(translatedY * tileSize, 0d, tileSize - 1f);

        return reuse;
    }

    /**
     * Converts mercator pixels to a geo coordinate.
     *
     * This method mirrors <code>latLngToPixel</code>.
     *
     * @param pixelX   the X coordinate of the pixel.
     * @param pixelY   the Y coordinate of the pixel.
     * @return         A GeoPoint which will be the conversion of pixelX and pixelY.
     */
    public static GeoPoint pixelToLatLng(double pixelX, double pixelY, float zoom)
    {
        int tileSize = tileSizeForZoom(zoom);

        // Canonicalize
        pixelX = wrapValue(pixelX, 0d, tileSize - 1d, tileSize);
        pixelY = wrapValue(pixelY, 0d, tileSize - 1d, tileSize);

        double longitude = clamp(pixelX, 0d, tileSize - 1d) / tileSize - 0.5;
        double latitude = 0.5 - (clamp(pixelY, 0d, tileSize - 1d) / tileSize);
        // Inverse mercator: a pixel row at tileSize/2 gives 0.5 - 0.5 = 0, and 90 - 360*atan(1)/pi
        // = 0 degrees.
        latitude = 90d - ((360d * Math.atan(Math.exp(-latitude * 2d * Math.PI))) / Math.PI);

        return new GeoPoint(latitude, (longitude * 360d));
    }

    /**
     * Shifts a point by the offset between the view's centre and the centre of the view rectangle.
     *
     * @param coordinate The point to shift
     * @param reuse If not null it will be filled with the result values.
     * @return Converted Point (maybe a new instance or a Point of reuse).
     */
    public PointF offsetToCenter(PointF coordinate, PointF reuse)
    {
        reuse = TileMath.orNewPoint(reuse);
        reuse.set(coordinate);

        // viewRect is centred on the scroll position, so this shift turns scroll-space pixels into
        // view-local ones. With centerX 400 and a rect centre of 100, x grows by 300.
        double x = centerX - viewRect.exactCenterX();
        double y = centerY - viewRect.exactCenterY();

        reuse.offset((float) x, (float) y);

        return reuse;
    }

    public static RectF boundsToRect(GeoBounds bounds, float zoom, RectF reuse)
    {
        if (reuse == null)
        {
            reuse = new RectF();
        }

        int tileSizeHalf = tileSizeForZoom(zoom) >> 1;

        // north/west becomes the left-top corner and south/east the right-bottom one. The rect is
        // not sorted, so swapped corners give an inverted rect.
        PointF leftTop = MapViewport.latLngToPixel(bounds.north, bounds.west, zoom, null);
        PointF rightBottom = MapViewport.latLngToPixel(bounds.south, bounds.east, zoom, null);


        reuse.set(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
        reuse.offset(-tileSizeHalf, -tileSizeHalf);

        return reuse;
    }
}
