package util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One frame of a background tween: colours and gradient stops blended linearly by f (0 to 1).
 */
public final class GradientInterpolator {

    /**
     * rgba maps hold red, green and blue (0 to 255) and alpha (0 to 1). A missing channel, as in
     * the empty map of a transparent background, counts as 0.
     */
    public static HashMap<String, Object> interpolateRgba(Map from, Map to, float f) {
        HashMap<String, Object> rgba = new HashMap<>();
        for (String channel : new String[]{"red", "green", "blue", "alpha"}) {
            double start = channel(from, channel);
            rgba.put(channel, start + (channel(to, channel) - start) * f);
        }
        return rgba;
    }

    /**
     * Stops are paired by index (tweens only run between equal counts); each blends its rgba and
     * its ratio.
     */
    public static ArrayList<Object> interpolateEntries(ArrayList from, ArrayList to, float f) {
        ArrayList<Object> entries = new ArrayList<>();
        for (int i = 0; i < from.size(); i++) {
            Map start = (Map) from.get(i);
            Map end = (Map) to.get(i);
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("rgba", interpolateRgba((Map) start.get("rgba"), (Map) end.get("rgba"), f));
            double ratio = ((Number) start.get("ratio")).doubleValue();
            entry.put("ratio", ratio + (((Number) end.get("ratio")).doubleValue() - ratio) * f);
            entries.add(entry);
        }
        return entries;
    }

    private static double channel(Map rgba, String channel) {
        Object value = rgba.get(channel);
        return value == null ? 0 : Double.parseDouble(value.toString());
    }
}
