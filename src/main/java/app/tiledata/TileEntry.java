package app.tiledata;

import android.graphics.Bitmap;

import app.tiles.TileStore;
import listeners.ClearListener;
import tiles.TileKey;

/**
 * A cached tile bitmap. It is active while drawn in the current frame; list is the store that
 * owns it.
 */
public final class TileEntry implements ClearListener {
    public final TileKey key;
    public final Bitmap bitmap;
    public final TileStore list;
    public boolean active;

    public TileEntry(TileKey key, Bitmap bitmap, TileStore list) {
        this.key = key;
        this.bitmap = bitmap;
        this.list = list;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }
}
