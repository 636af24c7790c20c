package utils;

import android.graphics.Rect;

public final class CoroutineUtils {
    /** The intersection of the two rects; an empty rect when they do not overlap. */
    public static Rect clipRect(Rect a, Rect b) {
        Rect result = new Rect();
        return result.setIntersect(a, b) ? result : new Rect();
    }
}
