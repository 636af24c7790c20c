package app.tiles;

import java.util.LinkedHashMap;
import java.util.Map;

import app.tiledata.TileEntry;
import tiles.TileKey;

/**
 * LRU Cache specialized for tiles
 *
 */
public final class TileLruCache extends LinkedHashMap<TileKey, TileEntry> {

    public final int maxEntries = 40;
    public final TileStore owner;

    public TileLruCache(final TileStore owner, int initialCapacity) {
        // accessOrder: a cache hit moves the key to the tail.
        super(initialCapacity, 0.1f, true);
        this.owner = owner;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry<TileKey, TileEntry> eldest) {
        // Eviction goes through the owning store until the size fits again
        while (size() > maxEntries) {
            TileEntry entry = owner.pollEldestEntry();
            entry.list.unlink(entry);
        }
        return false;
    }
}
