/*
 * Stand-in for HtmlSpanner's CSSCompiler (library not served): turns one CSS property into an
 * update of a Style. Only text-decoration is known; other properties give null.
 */
package net.nightwhistler.htmlspanner.css;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.style.Style;

public final class CSSCompiler {

    public interface StyleUpdater {
        Style updateStyle(Style style, HtmlSpanner spanner);
    }

    public static StyleUpdater getStyleUpdater(String key, final String value) {
        if (!"text-decoration".equalsIgnoreCase(key)) {
            return null;
        }
        final Style.TextDecoration decoration;
        if (value.contains("underline")) {
            decoration = Style.TextDecoration.UNDERLINE;
        } else if (value.contains("line-through")) {
            decoration = Style.TextDecoration.LINE_THROUGH;
        } else if (value.contains("none")) {
            decoration = Style.TextDecoration.NONE;
        } else {
            return null;
        }
        return new StyleUpdater() {
            @Override
            public Style updateStyle(Style style, HtmlSpanner spanner) {
                return style.setTextDecoration(decoration);
            }
        };
    }
}
