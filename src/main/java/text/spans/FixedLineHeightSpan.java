/*
 * Both chooseHeight variants set ascent to minus height and descent to zero, so each line the span
 * covers is height tall above the baseline with nothing below it; top and bottom are left
 * unchanged.
 */
package text.spans;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

public final class FixedLineHeightSpan implements LineHeightSpan.WithDensity {
    public final int height;

    public FixedLineHeightSpan(int height) {
        this.height = height;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        fm.ascent = -height;
        fm.descent = 0;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm, TextPaint paint) {
        fm.ascent = -height;
        fm.descent = 0;

    }
}
