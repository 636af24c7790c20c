/*
 * Callback through which AudioLevelMonitor hands each level tick to modules.
 */
package app.feature;

public interface AudioLevelListener {
    void onLevelTick(long level, boolean dithering);
}
