/*
 * Mutable holder for a single long, starting at zero.
 */
package app.tiles2;

public final class ValueHolder {
    public long value = 0L;
}
