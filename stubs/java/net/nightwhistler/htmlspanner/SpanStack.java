/*
 * Stand-in for HtmlSpanner's SpanStack (library not served): spans collected while the tree is
 * walked, set on the text at the end so that inner tags' spans win over outer ones.
 */
package net.nightwhistler.htmlspanner;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;

public final class SpanStack {

    private final ArrayList<Object[]> spans = new ArrayList<>();

    public void pushSpan(Object span, int start, int end) {
        if (end > start) {
            spans.add(new Object[]{span, start, end});
        }
    }

    public void applySpans(SpannableStringBuilder builder) {
        // A handler may have shortened the text after inner spans were pushed: they are clipped.
        int length = builder.length();
        for (int i = spans.size() - 1; i >= 0; i--) {
            Object[] span = spans.get(i);
            int start = Math.min((Integer) span[1], length);
            int end = Math.min((Integer) span[2], length);
            if (end > start) {
                builder.setSpan(span[0], start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
