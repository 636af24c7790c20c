/*
 * Shows a deep-zoom tile map inside an EffectLayout and keeps its scroll and zoom in two-way sync
 * with percentage values. onCreate and onPause build the TouchInterceptLayout if needed and load
 * the tile source from the "resources" data on the main thread. Map scroll and zoom events call
 * syncPosition, which turns the viewport's place inside the source bounds into x, y and zoom
 * percentages for the Syncable. applySyncValue does the reverse: it scrolls, zooms, or picks a
 * marker by percentage. While values are applied, the Syncable's syncing flag stays set until
 * SyncIdleChecker sees 100 ms with no change.
 */
package app.widget;

import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import events.MapListener;
import events.ScrollEvent;
import events.ZoomEvent;
import app.util.AssetFiles;
import geo.GeoBounds;
import geo.GeoPoint;
import app.gesture.TouchInterceptLayout;
import overlay.MapOverlay;
import app.map.MapViewport;
import sync.PropertyHost;
import provider.TileProvider;
import source.DeepZoomTileSource;
import source.FileDeepZoomSource;
import source.TileSource;
import sync.Syncable;
import tiles.Tile;
import views.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class MarkerMapView extends EffectLayout implements PropertyHost {
    /**
     * Null until createTileView runs and again after TileViewRemover. Most methods here check it
     * before use.
     */
    public TouchInterceptLayout tileView = null;
    /**
     * Its bounds define the range that x and y percentages run across.
     */
    public DeepZoomTileSource tileSource = null;
    public Syncable syncable = null;
    /**
     * -1 means no SyncIdleChecker is pending. Otherwise it holds the time in milliseconds of the
     * last applySyncValue call.
     */
    public long lastChangeTime = -1;
    public String defMarker = null;
    public String bounds = null;
    public Number minZoom = Integer.valueOf(0);
    /**
     * The tile view's maximum level is set to maxZoom + 0.99, so the default 18 becomes 18.99.
     */
    public Number maxZoom = Integer.valueOf(18);
    /**
     * Marker keys in the order produced by setMarkers. A "markers" percentage is turned into an
     * index into this list.
     */
    public ArrayList markerNames = new ArrayList();
    /**
     * Kept so that repeated loadTileSource calls reuse one listener, which the contains check then
     * stops from being added twice.
     */
    private MapListener mapListener = null;

    /**
     * Polls every 100 ms while values are being applied. Once more than 100 ms has passed since
     * the last applySyncValue, it clears syncing and resets lastChangeTime to -1 so the next call
     * posts a fresh checker. Otherwise it reposts itself.
     */
    public final class SyncIdleChecker implements Runnable {
        @Override
        public final void run() {
            if ((System.currentTimeMillis() - MarkerMapView.this.lastChangeTime) > 100) {
                MarkerMapView.this.lastChangeTime = -1;
                MarkerMapView.this.getSyncable().syncing = false;
                return;
            }
            MarkerMapView.this.postDelayed(this, 100);
        }
    }

    public MarkerMapView(Context context) {
        super(context);
    }

    /**
     * Builds the full-size tile view and adds it as a child. The work runs directly when already
     * on the main looper's thread and is posted otherwise, because Android views must be changed
     * on the UI thread.
     */
    public final void createTileView() {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                MarkerMapView.this.tileView = new TouchInterceptLayout(MarkerMapView.this.getContext());
                MarkerMapView.this.tileView.setVerticalScrollBarEnabled(false);
                MarkerMapView.this.tileView.setHorizontalScrollBarEnabled(false);
                MarkerMapView.this.tileView.setBackgroundColor(33554431);
                MarkerMapView.this.setBackgroundColor(0);
                MarkerMapView.this.addView(MarkerMapView.this.tileView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            task.run();
        } else {
            post(task);
        }
    }

    /**
     * Reads data.resources.deepzoom[0].data as a cache file name and points the tile view at it.
     * The task does nothing if the tile view is null, deepzoom is not an ArrayList, the first
     * entry is not a Map, or its "data" entry is not a String.
     */
    public final void loadTileSource() {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                if (MarkerMapView.this.tileView != null) {
                    Object resources = MarkerMapView.this.data.get("resources");
                    Map resourceMap = (Map) resources;
                    Object deepzooms = resourceMap.get("deepzoom");
                    if (deepzooms instanceof ArrayList) {
                        ArrayList<Object> deepzoomList = (ArrayList<Object>) deepzooms;
                        Object deepzoom = deepzoomList.get(0);
                        if (deepzoom instanceof Map) {
                            Map deepzoomData = (Map) deepzoom;
                            Object value = deepzoomData.get("data");
                            if (value instanceof String) {
                                MarkerMapView.this.tileSource = new FileDeepZoomSource(AssetFiles.getCacheFile((String) value));
                                MarkerMapView.this.tileView.setTileSource(new TileSource[]{MarkerMapView.this.tileSource});
                                // Scrolling is limited to the source's bounds, which syncPosition
                                // later treats as the 0 to 100 range.
                                MarkerMapView.this.tileView.setScrollableAreaLimit(MarkerMapView.this.tileSource.bounds);
                                MarkerMapView.this.tileView.setMinZoomLevel(MarkerMapView.this.minZoom.floatValue());
                                MarkerMapView.this.tileView.setMaxZoomLevel(maxZoom.floatValue() + 0.99f);
                                // Get center
                                float latSum = 0.0f;
                                // The start center is the average of all tile centers. For
                                // example, tiles centered at (10, 20) and (12, 24) give (11, 22).
                                float lngSum = 0.0f;
                                int count = 0;
                                MapView mapView = MarkerMapView.this.tileView;
                                TileProvider tileProvider = (TileProvider) mapView.getTileProvider();
                                // Sums under the tiles list's monitor. Tiles whose center is null
                                // are left out of both the sums and the count.
                                synchronized (tileProvider.tiles) {
                                    for (Tile tile : (ArrayList<Tile>) tileProvider.tiles) {
                                        GeoPoint center = tile.getCenter();
                                        if (center != null) {
                                            latSum += center.latitude;
                                            lngSum += center.longitude;
                                            count++;
                                        }
                                    }
                                }

                                GeoPoint centerPoint = null;
                                // With no counted tiles, centerPoint stays null and is passed to
                                // setCenter as is.
                                if (count > 0) {
                                    centerPoint = new GeoPoint((latSum / count), (lngSum / count));
                                }

                                mapView.setCenter(centerPoint);
                                // The overlay is hidden and its mask and line alpha are set to 0.
                                // The shared static MapOverlay.cache is cleared only when one of
                                // those values actually changes.
                                tileView.getMapOverlay().visible = false;
                                MapOverlay mapOverlay = tileView.getMapOverlay();
                                if (mapOverlay.alphaMask != 0) {
                                    mapOverlay.alphaMask = 0;
                                    MapOverlay.cache = null;
                                }
                                MapOverlay lineOverlay = tileView.getMapOverlay();
                                if (lineOverlay.alphaLines != 0) {
                                    lineOverlay.alphaLines = 0;
                                    lineOverlay.linePaint.setColor(0);
                                    MapOverlay.cache = null;
                                }
                                // Copies the current interaction flag, since setUserInteraction
                                // can only forward it once the tile view exists.
                                tileView.userInteraction = MarkerMapView.this.userInteractionEnabled;
                                // Map scrolls and zooms push the new position out through
                                // syncPosition(true, false).
                                MapListener listener = MarkerMapView.this.mapListener != null ? MarkerMapView.this.mapListener : new MapListener() {

                                    @Override
                                    public final void onScroll(ScrollEvent event) {
                                        MarkerMapView.this.syncPosition(true, false);
                                    }

                                    @Override
                                    public final void onZoom(ZoomEvent event) {
                                        MarkerMapView.this.syncPosition(true, false);
                                    }
                                };
                                MarkerMapView.this.mapListener = listener;
                                if (!MarkerMapView.this.tileView.mapListeners.contains(listener)) {
                                    MarkerMapView.this.tileView.mapListeners.add(listener);
                                }
                                // A default marker, when set, decides the first view through its
                                // extent. Otherwise the map starts at its minimum zoom level.
                                if (MarkerMapView.this.defMarker != null) {
                                    MarkerMapView.this.zoomToExtent(MarkerMapView.this.defMarker);
                                } else {
                                    MarkerMapView.this.tileView.setZoomLevel(MarkerMapView.this.tileView.getMinZoomLevel());
                                }
                            }
                        }
                    }
                }
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            task.run();
        } else {
            post(task);
        }
    }

    /**
     * Returning false while interaction is off stops the event from reaching this layout's
     * children as well.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent e) {
        if (!getUserInteraction()) {
            return false;
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * Runs only once started. It creates the tile view at most once but reloads the tile source on
     * every call.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        if (this.started) {
            if (this.tileView == null) {
                createTileView();
            }
            loadTileSource();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Same steps as onCreate, but gated on the active flag instead of started.
        if (this.active) {
            if (this.tileView == null) {
                createTileView();
            }
            loadTileSource();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removal goes through TileViewRemover on the main thread. That also nulls tileView and
        // tileSource, so a later onCreate or onPause rebuilds them.
        if (this.tileView != null) {
            TileViewRemover task = new TileViewRemover(this);
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                task.run();
            } else {
                post(task);
            }
        }
    }

    @Override
    public Syncable getSyncable() {
        // Created lazily, and this same instance is reused afterwards.
        if (this.syncable == null) {
            this.syncable = new Syncable(this);
        }
        return this.syncable;
    }

    /**
     * Converts the source bounds and the visible bounds to pixels at the current zoom, then pushes
     * zoom, x and y percentages to the Syncable. It returns true if any update call returned true.
     */
    @Override
    public final boolean syncPosition(boolean snap, boolean linear) {
        PointF ndeBottomRight;
        PointF ndeTopLeft;
        PointF viewTopLeft;
        PointF viewBottomRight;
        boolean updated = false;
        // With no tile view there is nothing to measure, and tileSource is never read.
        if (this.tileView == null) {
            return false;
        }
        GeoBounds ndeRegion = this.tileSource.bounds;
        GeoBounds viewRegion = this.tileView.getBoundingBox();
        float zoom = this.tileView.getZoomLevel();
        // If either bounds is null, only the zoom percentage is pushed.
        if (ndeRegion == null || viewRegion == null) {
            viewBottomRight = null;
            viewTopLeft = null;
            ndeTopLeft = null;
            ndeBottomRight = null;
        } else {
            ndeTopLeft = MapViewport.latLngToPixel(ndeRegion.north, ndeRegion.west, zoom, null);
            ndeBottomRight = MapViewport.latLngToPixel(ndeRegion.south, ndeRegion.east, zoom, null);
            viewTopLeft = MapViewport.latLngToPixel(viewRegion.north, viewRegion.west, zoom, null);
            viewBottomRight = MapViewport.latLngToPixel(viewRegion.south, viewRegion.east, zoom, null);
        }
        if (this.minZoom != null) {
            // Zoom percent is (zoom - (min + 0.99)) * 100 / (max - min). With min 0 and max 18, a
            // zoom of 9.99 gives 9 * 100 / 18 = 50.
            if (getSyncable().update("zoom", (zoom - (this.minZoom.floatValue() + 0.99f)) * 100.0f / (this.maxZoom.floatValue() + 0.99f - (this.minZoom.floatValue() + 0.99f)), snap, linear)) {
                updated = true;
            }
        }
        if (!(ndeTopLeft == null || ndeBottomRight == null || viewTopLeft == null || viewBottomRight == null)) {
            // x is the view's left offset inside the content divided by the scrollable slack. For
            // content from 0 to 1000 px and a view from 200 to 400 px, that is 200 * 100 / 800 =
            // 25.
            if (getSyncable().update("x", ((viewTopLeft.x - ndeTopLeft.x) * 100.0f) / ((ndeBottomRight.x - ndeTopLeft.x) - (viewBottomRight.x - viewTopLeft.x)), snap, linear)) {
                updated = true;
            }
            // y is inverted, so the content's top edge reads as 100 and its bottom edge as 0.
            if (getSyncable().update("y", 100.0f - (((viewTopLeft.y - ndeTopLeft.y) * 100.0f) / ((ndeBottomRight.y - ndeTopLeft.y) - (viewBottomRight.y - viewTopLeft.y))), snap, linear)) {
                updated = true;
            }
        }
        return updated;
    }

    /**
     * The marker is selected right away only when the view is both started and active. Otherwise
     * loadTileSource uses defMarker later through zoomToExtent.
     */
    public void setDefMarker(String defMarker) {
        this.defMarker = defMarker;
        if (this.started && this.active) {
            selectMarker(defMarker);
        }
    }

    public final void selectMarker(String name) {
        // Posted even when called on the main thread, so the selection runs on a later loop pass.
        post(new MarkerTask(this, name));
    }

    /**
     * Animates to markers[name].extent, whose n, e, s and w values may be Numbers or numeric
     * Strings. Nothing happens if the marker or its extent is not a Map.
     */
    public final void zoomToExtent(String name) {
        Object markersData = this.markers.get(name);
        if (markersData instanceof Map) {
            Map markerData = (Map) markersData;
            Object extentData = markerData.get("extent");
            if (extentData instanceof Map) {
                Map extent = (Map) extentData;
                Object nData = extent.get("n");
                Object eData = extent.get("e");
                Object sData = extent.get("s");
                Object wData = extent.get("w");
                if (nData instanceof String) {
                    nData = Double.valueOf((String) nData);
                }
                if (eData instanceof String) {
                    eData = Double.valueOf((String) eData);
                }
                if (sData instanceof String) {
                    sData = Double.valueOf((String) sData);
                }
                if (wData instanceof String) {
                    wData = Double.valueOf((String) wData);
                }
                // GeoBounds takes its values in north, east, south, west order.
                this.tileView.animateTo(new GeoBounds(((Number) nData).doubleValue(), ((Number) eData).doubleValue(), ((Number) sData).doubleValue(), ((Number) wData).doubleValue()), false, true, false);
            }
        }
    }

    public void setBounds(String bounds) {
        if (bounds != null) {
            bounds.split(",");
        }
    }

    /**
     * A String is parsed as a double and null falls back to 0. The tile view gets the new value
     * only when it is both active and started, and unlike maxZoom no 0.99 is added.
     */
    public void setMinZoom(Object minZoom) {
        if (minZoom instanceof String) {
            minZoom = Double.valueOf((String) minZoom);
        } else if (minZoom == null) {
            minZoom = Integer.valueOf(0);
        }
        this.minZoom = (Number) minZoom;
        if (this.active && this.started) {
            this.tileView.setMinZoomLevel(this.minZoom.floatValue());
        }
    }

    /**
     * A String is parsed as a double and null falls back to 18. When both active and started, the
     * tile view gets the value plus 0.99.
     */
    public void setMaxZoom(Object maxZoom) {
        if (maxZoom instanceof String) {
            maxZoom = Double.valueOf((String) maxZoom);
        } else if (maxZoom == null) {
            maxZoom = Integer.valueOf(18);
        }
        this.maxZoom = (Number) maxZoom;
        if (this.active && this.started) {
            this.tileView.setMaxZoomLevel(this.maxZoom.floatValue() + 0.99f);
        }
    }

    @Override
    public void setUserInteraction(Boolean enabled) {
        // If the tile view does not exist yet, loadTileSource copies the flag when it builds the
        // map.
        super.setUserInteraction(enabled);
        if (this.tileView != null) {
            this.tileView.userInteraction = enabled;
        }
    }

    @Override
    public void setMarkers(Map value) {
        super.setMarkers(value);
        ArrayList<ArrayList> sorter = new ArrayList();
        for (String name : (Set<String>) value.keySet()) {
            ArrayList list = new ArrayList();
            list.add(name);
            list.add(value.get(name));
            sorter.add(list);
        }
        Collections.sort(sorter, new MarkerNameComparator());
        // The initial capacity is size + 5 + size / 10, so 20 markers reserve 27 slots.
        ArrayList<String> markers = new ArrayList((int) ((((long) sorter.size()) + 5) + (((long) sorter.size()) / 10)));
        for (ArrayList entry : sorter) {
            markers.add((String) entry.get(0));
        }
        this.markerNames = markers;
    }

    @Override
    public final void applySyncValue(String field, float percent, boolean slide) {
        getSyncable().syncing = true;
        PointF ndeBottomRight;
        PointF ndeTopLeft;
        PointF viewTopLeft;
        PointF viewBottomRight;
        if (field.equals("markers")) {
            // The percent is clamped to 0 to 100, scaled to the last index, and rounded. With 5
            // markers, 60% gives round(4 * 0.6) = 2, the third name. With no markers the result is
            // -1, which the bounds check below rejects.
            int target = Math.min(Math.max(0, (int) (((float) Math.round((((float) (this.markerNames.size() - 1)) * Math.max(Math.min(percent, 100.0f), 0.0f)) / 100.0f)) + 0.0f)), this.markerNames.size() - 1);
            if (target >= 0 && target < this.markerNames.size()) {
                selectMarker((String) this.markerNames.get(target));
            }
        } else {
            // Every field except "markers" needs both tileSource and tileView to be present.
            GeoBounds ndeRegion = this.tileSource.bounds;
            GeoBounds viewRegion = this.tileView.getBoundingBox();
            float zoom = this.tileView.getZoomLevel();
            if (ndeRegion == null || viewRegion == null) {
                viewBottomRight = null;
                viewTopLeft = null;
                ndeTopLeft = null;
                ndeBottomRight = null;
            } else {
                ndeTopLeft = MapViewport.latLngToPixel(ndeRegion.north, ndeRegion.west, zoom, null);
                ndeBottomRight = MapViewport.latLngToPixel(ndeRegion.south, ndeRegion.east, zoom, null);
                viewTopLeft = MapViewport.latLngToPixel(viewRegion.north, viewRegion.west, zoom, null);
                viewBottomRight = MapViewport.latLngToPixel(viewRegion.south, viewRegion.east, zoom, null);
            }
            if (field.equals("x") && !(ndeTopLeft == null || ndeBottomRight == null || viewTopLeft == null || viewBottomRight == null)) {
                // This is the inverse of the x value in syncPosition: the target left edge minus
                // the current one, so 50% over an 800 px range aims 400 px past the content's left
                // edge.
                this.tileView.controller.scrollTo((int) (((ndeBottomRight.x - ndeTopLeft.x) - (viewBottomRight.x - viewTopLeft.x)) * percent / 100.0f + ndeTopLeft.x - viewTopLeft.x), 0, false);
            } else if (field.equals("y") && !(ndeTopLeft == null || ndeBottomRight == null || viewTopLeft == null || viewBottomRight == null)) {
                // 100 - percent mirrors the inverted y value in syncPosition.
                this.tileView.controller.scrollTo(0, (int) (((ndeBottomRight.y - ndeTopLeft.y) - (viewBottomRight.y - viewTopLeft.y)) * (100.0f - percent) / 100.0f + ndeTopLeft.y - viewTopLeft.y), false);
            } else if (field.equals("zoom") && this.minZoom != null) {
                float minLevel = this.minZoom.floatValue() + 0.99f;
                // Inverse of the zoom percent. With min 0 and max 18, 50% gives round(18 * 0.5 +
                // 0.99) = round(9.99) = 10. The level is set only when it differs from the current
                // one.
                float newZoom = Math.round((this.maxZoom.floatValue() + 0.99f - minLevel) * percent / 100.0f + minLevel);
                if (zoom != newZoom) {
                    tileView.setZoomLevel(newZoom);
                }
            }
        }
        // Only one checker runs at a time. Each call refreshes the timestamp, which keeps that
        // checker polling.
        if (this.lastChangeTime == -1) {
            postDelayed(new SyncIdleChecker(), 100);
        }
        this.lastChangeTime = System.currentTimeMillis();
    }
}
