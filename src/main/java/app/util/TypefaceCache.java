/*
 * Holds a single static map from string keys to Typeface objects, shared by all callers.
 */
package app.util;

import android.graphics.Typeface;

import java.util.HashMap;

public final class TypefaceCache {
    public static HashMap<String, Typeface> typefaces = new HashMap<>();
}
