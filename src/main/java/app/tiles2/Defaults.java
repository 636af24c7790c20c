/*
 * Holds NO_INDEX, a shared one-element int array containing -1.
 */
package app.tiles2;

public final class Defaults {
    public static final int[] NO_INDEX = {-1};
}
