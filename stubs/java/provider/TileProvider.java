// Stand-in for the map library's tile provider (not served): holds the map's tile sources, draws
// their tiles from a cache of 40 and reads missing ones on a background thread, redrawing the map
// as they arrive.
package provider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.map.MapViewport;
import app.tiledata.TileEntry;
import app.tiles.NamedThreadFactory;
import app.tiles.TileLruCache;
import app.tiles.TileStore;
import app.tiles2.TileLayer;
import source.TileSource;
import tiles.Tile;
import tiles.TileKey;
import views.MapView;

public final class TileProvider extends TileLayer implements TileStore {
    public final ArrayList<Tile> tiles = new ArrayList<>();
    private final MapView mapView;
    private final TileLruCache cache = new TileLruCache(this, 16);
    private final HashSet<TileKey> loading = new HashSet<>();
    private final ExecutorService loader = Executors.newSingleThreadExecutor(new NamedThreadFactory("TileProvider"));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int currentZoom;

    public TileProvider(MapView mapView) {
        this.mapView = mapView;
    }

    public void setSources(TileSource[] sources) {
        synchronized (tiles) {
            tiles.clear();
            for (TileSource source : sources) {
                tiles.add(source);
            }
        }
    }

    /**
     * Draws every source's tiles overlapping rect, given in pixels at the whole zoom level.
     */
    public void draw(Canvas canvas, float zoom, Rect rect, Rect clipRect) {
        ArrayList<Tile> sources;
        synchronized (tiles) {
            sources = new ArrayList<>(tiles);
        }
        for (Tile source : sources) {
            drawTiles(canvas, ((TileSource) source).getName(), zoom, 0, rect, clipRect);
        }
    }

    @Override
    public void drawTile(Canvas canvas, String name, int i, TileKey key, int tileX, int tileY, Rect clipRect) {
        // The world repeats east to west but not north to south.
        if (key.y != tileY) {
            return;
        }
        int size = MapViewport.TILE_SIZE;
        Rect square = new Rect(tileX * size, tileY * size, (tileX + 1) * size, (tileY + 1) * size);
        TileEntry entry = cache.get(key);
        if (entry == null) {
            mapView.getMapOverlay().drawPlaceholder(canvas, square);
            load(name, key);
        } else if (entry.bitmap != null) {
            entry.setActive(true);
            listeners.add(entry);
            canvas.drawBitmap(entry.bitmap, null, square, null);
        }
    }

    @Override
    public void onZoomChanged(float zoom, int i) {
        currentZoom = (int) Math.floor(zoom);
    }

    private void load(String name, TileKey key) {
        TileSource source = null;
        synchronized (tiles) {
            for (Tile tile : tiles) {
                if (((TileSource) tile).getName().equals(name)) {
                    source = (TileSource) tile;
                }
            }
        }
        synchronized (loading) {
            if (source == null || !loading.add(key)) {
                return;
            }
        }
        TileSource from = source;
        loader.execute(() -> {
            // A tile of a zoom level the map has left is not read.
            Bitmap bitmap = key.z == currentZoom ? from.getTileBitmap(key.z, key.x, key.y) : null;
            mainHandler.post(() -> {
                synchronized (loading) {
                    loading.remove(key);
                }
                if (bitmap != null || key.z == currentZoom) {
                    cache.put(key, new TileEntry(key, bitmap, this));
                    mapView.invalidate();
                }
            });
        });
    }

    @Override
    public TileEntry pollEldestEntry() {
        Iterator<TileEntry> eldest = cache.values().iterator();
        TileEntry entry = eldest.next();
        eldest.remove();
        return entry;
    }

    @Override
    public void unlink(TileEntry entry) {
        if (!entry.active && entry.bitmap != null) {
            entry.bitmap.recycle();
        }
    }
}
