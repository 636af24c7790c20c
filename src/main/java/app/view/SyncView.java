package app.view;

import android.graphics.Typeface;

import net.nightwhistler.htmlspanner.FontResolver;

import app.util.TypefaceCache;

/**
 * Resolves the font families of rich text: the publication's fonts loaded into TypefaceCache
 * first, then the system's.
 */
public final class SyncView implements FontResolver {

    public static SyncView instance;

    @Override
    public Typeface getFont(String name) {
        String family = name.split(",")[0].trim().replace("\"", "").replace("'", "");
        Typeface typeface = TypefaceCache.typefaces.get(family);
        return typeface != null ? typeface : Typeface.create(family, Typeface.NORMAL);
    }
}
