package app.tiles;

import app.tiledata.TileEntry;

/**
 * Owner of a TileLruCache: gives up its least recently used tile and releases tiles dropped from
 * the cache.
 */
public interface TileStore {
    /**
     * Removes the least recently used tile from the cache and returns it.
     */
    TileEntry pollEldestEntry();

    /**
     * Releases a tile dropped from the cache; a tile still drawn in the current frame keeps its
     * bitmap.
     */
    void unlink(TileEntry entry);
}
