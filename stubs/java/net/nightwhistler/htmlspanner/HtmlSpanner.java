/*
 * Stand-in for the HtmlSpanner library (not served): turns HTML into a Spannable. The HTML is
 * parsed by the served HtmlCleaner; each tag is handed to the handler registered for its name
 * after its children have been emitted. Only what the app calls is here.
 */
package net.nightwhistler.htmlspanner;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.handlers.FontHandler;
import net.nightwhistler.htmlspanner.handlers.StyledTextHandler;
import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import java.util.HashMap;

public class HtmlSpanner {

    private final HashMap<String, TagNodeHandler> handlers = new HashMap<>();
    private final HtmlCleaner cleaner = new HtmlCleaner();
    private FontResolver fontResolver;
    private boolean allowStyling = true;

    /**
     * Only nine tags get handlers here, and style and script content is dropped in handleContent.
     * The library's own HtmlSpanner also registers handlers for headings, lists, links and images,
     * so in this stub those tags add no spans or line breaks.
     */
    public HtmlSpanner() {
        registerHandler("b", new StyledTextHandler(new Style().setBold(true)));
        registerHandler("strong", new StyledTextHandler(new Style().setBold(true)));
        registerHandler("i", new StyledTextHandler(new Style().setItalic(true)));
        registerHandler("em", new StyledTextHandler(new Style().setItalic(true)));
        registerHandler("u", new StyledTextHandler(new Style().setTextDecoration(Style.TextDecoration.UNDERLINE)));
        registerHandler("font", new FontHandler());
        registerHandler("br", new LineBreakHandler(false));
        registerHandler("p", new LineBreakHandler(true));
        registerHandler("div", new LineBreakHandler(true));
    }

    public void registerHandler(String tagName, TagNodeHandler handler) {
        handlers.put(tagName, handler);
        handler.setSpanner(this);
    }

    public void setFontResolver(FontResolver fontResolver) {
        this.fontResolver = fontResolver;
    }

    public FontResolver getFontResolver() {
        return fontResolver;
    }

    public boolean isAllowStyling() {
        return allowStyling;
    }

    public void setAllowStyling(boolean allowStyling) {
        this.allowStyling = allowStyling;
    }

    public Spannable fromHtml(String html) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpanStack stack = new SpanStack();
        handleContent(builder, cleaner.clean(html), stack);
        stack.applySpans(builder);
        return builder;
    }

    private void handleContent(SpannableStringBuilder builder, Object node, SpanStack stack) {
        if (node instanceof ContentNode) {
            builder.append(TextUtil.replaceHtmlEntities(((ContentNode) node).getContent().toString(), false));
        } else if (node instanceof TagNode) {
            TagNode tag = (TagNode) node;
            if ("style".equals(tag.getName()) || "script".equals(tag.getName())) {
                return;
            }
            int start = builder.length();
            for (Object child : tag.getChildren()) {
                handleContent(builder, child, stack);
            }
            TagNodeHandler handler = handlers.get(tag.getName());
            if (handler != null) {
                handler.handleTagNode(tag, builder, start, builder.length(), stack);
            }
        }
    }

    /**
     * Ends a line after the tag (br), or after a block that holds text (p, div).
     */
    static final class LineBreakHandler extends TagNodeHandler {
        private final boolean block;

        LineBreakHandler(boolean block) {
            this.block = block;
        }

        @Override
        public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
            if (!block || (end > start && builder.charAt(end - 1) != '\n')) {
                builder.append('\n');
            }
        }
    }
}
