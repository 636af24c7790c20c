/*
 * Stand-in for HtmlSpanner's Style (library not served): the text style of a tag. Setters return
 * a changed copy, so a handler's own style is never altered.
 */
package net.nightwhistler.htmlspanner.style;

public final class Style {

    public enum TextDecoration { NONE, UNDERLINE, LINE_THROUGH }

    public String fontFamily;
    /**
     * The size and its unit as written: px and ps are pixels, em a factor, % a percentage.
     */
    public Float fontSize;
    public String fontSizeUnit;
    public Integer color;
    public boolean bold;
    public boolean italic;
    public TextDecoration textDecoration;

    private Style copy() {
        Style style = new Style();
        style.fontFamily = fontFamily;
        style.fontSize = fontSize;
        style.fontSizeUnit = fontSizeUnit;
        style.color = color;
        style.bold = bold;
        style.italic = italic;
        style.textDecoration = textDecoration;
        return style;
    }

    public Style setFontFamily(String fontFamily) {
        Style style = copy();
        style.fontFamily = fontFamily;
        return style;
    }

    public Style setFontSize(float size, String unit) {
        Style style = copy();
        style.fontSize = size;
        style.fontSizeUnit = unit;
        return style;
    }

    public Style setColor(int color) {
        Style style = copy();
        style.color = color;
        return style;
    }

    public Style setBold(boolean bold) {
        Style style = copy();
        style.bold = bold;
        return style;
    }

    public Style setItalic(boolean italic) {
        Style style = copy();
        style.italic = italic;
        return style;
    }

    public Style setTextDecoration(TextDecoration textDecoration) {
        Style style = copy();
        style.textDecoration = textDecoration;
        return style;
    }
}
