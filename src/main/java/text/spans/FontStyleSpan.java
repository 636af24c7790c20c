/*
 * Handles span tags for HtmlSpanner by rewriting the tag's own attributes before the base
 * FontHandler runs. When styling is allowed, a white-space of pre replaces the range with the
 * node's raw text. text-decoration updates the style. fontFamily or font-family is copied into
 * face, and fontSize or font-size into size. Unitless sizes gain "ps", and "ps" sizes are
 * multiplied by the scale attribute. super.handleTagNode then runs with the rewritten node and
 * style.
 */
package text.spans;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TextUtil;
import net.nightwhistler.htmlspanner.css.CSSCompiler;
import net.nightwhistler.htmlspanner.handlers.FontHandler;
import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.TagNode;

public class FontStyleSpan extends FontHandler {

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder text, int start, int end, Style objectStyle, SpanStack extra) {
        // All attribute rewriting below runs only when styling is allowed; super runs either way.
        if (getSpanner().isAllowStyling()) {
            // white-space is read as an attribute on the node itself, not parsed from a style
            // string.
            String tag = node.getAttributeByName("white-space");
            if (tag != null && tag.equalsIgnoreCase("pre")) {
                StringBuffer strBuffer = new StringBuffer();
                appendText(strBuffer, node);
                // The already-built range is replaced by the node's text rebuilt from its content
                // nodes with entities replaced.
                text.replace(start, end, strBuffer.toString());
            }

            tag = node.getAttributeByName("text-decoration");
            // Skipped when end is 0, so a span ending at offset 0 gets no decoration.
            if (tag != null && end != 0) {
                CSSCompiler.StyleUpdater tagDeclaration = CSSCompiler.getStyleUpdater("text-decoration", tag);
                if (tagDeclaration != null) {
                    // Only the local objectStyle changes, and that is the style passed to super
                    // below.
                    objectStyle = tagDeclaration.updateStyle(objectStyle, getSpanner());
                }
            }

            // When both are present, the camel-case names win over the hyphenated ones.
            String s = node.getAttributeByName("fontFamily");
            String s1 = node.getAttributeByName("fontSize");

            if (s == null) {
                s = node.getAttributeByName("font-family");
            }

            // An existing face is removed first, so the new value replaces it rather than sitting
            // next to it.
            if (s != null) {
                if (node.hasAttribute("face")) {
                    node.removeAttribute("face");
                }
                node.addAttribute("face", s);
            }

            if (s1 == null) {
                s1 = node.getAttributeByName("font-size");
            }

            if (s1 != null) {
                if (node.hasAttribute("size")) {
                    node.removeAttribute("size");
                }
                node.addAttribute("size", s1);
            }

            // Read again after the copy, so size comes from fontSize, then font-size, then the
            // original size attribute.
            s = node.getAttributeByName("size");

            if (s != null) {
                if (!s.endsWith("px") && !s.endsWith("%") && !s.endsWith("em")) {
                    // For example, size "3" becomes "3ps"; values ending in px, % or em are left
                    // as they are.
                    s = s + "ps";

                    if (node.hasAttribute("size")) {
                        node.removeAttribute("size");
                    }
                    node.addAttribute("size", s);
                }

                // For example, "12ps" with scale "1.5" becomes "18.0ps"; a missing or non-numeric
                // scale throws inside the try, and size keeps its ps value.
                if (s.endsWith("ps")) {
                    try {
                        s1 = s.substring(0, s.length() - 2);

                        float f = Float.parseFloat(s1);
                        float f1 = Float.parseFloat(node.getAttributeByName("scale"));

                        if (node.hasAttribute("size")) {
                            node.removeAttribute("size");
                        }
                        node.addAttribute("size", (f * f1) + "ps");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        super.handleTagNode(node, text, start, end, objectStyle, extra);
    }

    /**
     * Appends content leaves and recurses into tag children; any other node type adds nothing.
     */
    public void appendText(StringBuffer strBuffer, Object node) {
        if (node instanceof ContentNode) {
            strBuffer.append(TextUtil.replaceHtmlEntities(((ContentNode) node).getContent().toString(), true));
        } else if (node instanceof TagNode) {
            TagNode node2 = (TagNode) node;
            for (Object child : node2.getChildren()) {
                appendText(strBuffer, child);
            }
        }
    }
}
