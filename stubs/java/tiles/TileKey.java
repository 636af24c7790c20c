// Stand-in for the map library's tile coordinate (not served): a tile of a named source at zoom z,
// column x and row y.
package tiles;

public final class TileKey {
    public final String source;
    public final int z;
    public final int x;
    public final int y;

    public TileKey(String source, int z, int x, int y) {
        this.source = source;
        this.z = z;
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TileKey)) {
            return false;
        }
        TileKey key = (TileKey) other;
        return z == key.z && x == key.x && y == key.y && source.equals(key.source);
    }

    @Override
    public int hashCode() {
        return ((source.hashCode() * 31 + z) * 31 + x) * 31 + y;
    }
}
