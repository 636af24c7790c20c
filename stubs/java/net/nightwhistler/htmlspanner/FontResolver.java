/*
 * Stand-in for HtmlSpanner's FontResolver (library not served): gives the typeface of a font
 * family name, or null when there is none.
 */
package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;

public interface FontResolver {
    Typeface getFont(String name);
}
