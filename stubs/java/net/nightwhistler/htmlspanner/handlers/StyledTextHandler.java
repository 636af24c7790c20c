/*
 * Stand-in for HtmlSpanner's StyledTextHandler (library not served): sets the spans of a Style
 * (typeface, size, color, bold/italic, decoration) on the tag's text.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.TagNode;

public class StyledTextHandler extends TagNodeHandler {

    private final Style style;

    public StyledTextHandler() {
        this(new Style());
    }

    public StyledTextHandler(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
        handleTagNode(node, builder, start, end, getStyle(), spanStack);
    }

    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, Style useStyle, SpanStack spanStack) {
        if (useStyle.fontFamily != null && getSpanner().getFontResolver() != null) {
            Typeface typeface = getSpanner().getFontResolver().getFont(useStyle.fontFamily);
            if (typeface != null) {
                spanStack.pushSpan(new TypefaceSpan(typeface), start, end);
            }
        }
        if (useStyle.fontSize != null) {
            if ("em".equals(useStyle.fontSizeUnit)) {
                spanStack.pushSpan(new RelativeSizeSpan(useStyle.fontSize), start, end);
            } else if ("%".equals(useStyle.fontSizeUnit)) {
                spanStack.pushSpan(new RelativeSizeSpan(useStyle.fontSize / 100f), start, end);
            } else {
                spanStack.pushSpan(new AbsoluteSizeSpan(Math.round(useStyle.fontSize)), start, end);
            }
        }
        if (useStyle.color != null) {
            spanStack.pushSpan(new ForegroundColorSpan(useStyle.color), start, end);
        }
        if (useStyle.bold || useStyle.italic) {
            int typefaceStyle = useStyle.bold && useStyle.italic ? Typeface.BOLD_ITALIC : useStyle.bold ? Typeface.BOLD : Typeface.ITALIC;
            spanStack.pushSpan(new StyleSpan(typefaceStyle), start, end);
        }
        if (useStyle.textDecoration == Style.TextDecoration.UNDERLINE) {
            spanStack.pushSpan(new UnderlineSpan(), start, end);
        } else if (useStyle.textDecoration == Style.TextDecoration.LINE_THROUGH) {
            spanStack.pushSpan(new StrikethroughSpan(), start, end);
        }
    }

    /**
     * Draws and measures the text with a given typeface, keeping the paint's bold/italic request.
     */
    static final class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            Typeface old = paint.getTypeface();
            int oldStyle = old != null ? old.getStyle() : 0;
            paint.setTypeface(Typeface.create(typeface, oldStyle));
        }
    }
}
