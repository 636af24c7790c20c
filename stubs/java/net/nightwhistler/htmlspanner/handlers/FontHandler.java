/*
 * Stand-in for HtmlSpanner's FontHandler (library not served): the font tag's face, size and
 * color attributes on top of the given style.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.graphics.Color;
import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.TagNode;

public class FontHandler extends StyledTextHandler {

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, Style useStyle, SpanStack spanStack) {
        Style style = useStyle;
        String face = node.getAttributeByName("face");
        if (face != null) {
            style = style.setFontFamily(face);
        }
        String size = node.getAttributeByName("size");
        if (size != null) {
            // px and ps (pixels already scaled) are pixels; em and % are relative.
            String unit = size.endsWith("%") ? "%" : size.endsWith("em") ? "em" : "px";
            try {
                style = style.setFontSize(Float.parseFloat(size.replaceAll("(px|ps|em|%)$", "").trim()), unit);
            } catch (NumberFormatException e) {
                // An unreadable size leaves the size as it is.
            }
        }
        String color = node.getAttributeByName("color");
        if (color != null) {
            try {
                style = style.setColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                // An unknown color leaves the color as it is.
            }
        }
        super.handleTagNode(node, builder, start, end, style, spanStack);
    }
}
