package text.spans;

import android.text.SpannableStringBuilder;

import bb.e_2;
import bb.h_2;

import hi.i_2;
import hi.u_2;

public class FontStyleSpan extends db.a_2 {

    @Override
    public void g(u_2 node, SpannableStringBuilder text, int start, int end, gb.c_2 objectStyle, e_2 extra) {
        // All attribute rewriting below runs only when a.d holds; super.g runs either way.
        if (a.d) {
            String tag = node.f("white-space");
            // With white-space pre, the span's range is replaced by the raw text of all descendant
            // text nodes.
            if (tag != null && tag.equalsIgnoreCase("pre")) {
                StringBuffer strBuffer = new StringBuffer();
                appendText(strBuffer, node);
                text.replace(start, end, strBuffer.toString());
            }

            tag = node.f("text-decoration");
            // Skipped when end is 0, so nothing applies before any text has been emitted.
            if (tag != null && end != 0) {
                cb.a_2.v tagDeclaration = cb.a_2.b("text-decoration", tag);
                if (tagDeclaration != null) {
                    objectStyle = tagDeclaration.a(objectStyle, a);
                }
            }

            // camelCase fontFamily and fontSize take precedence over the hyphenated forms;
            // whichever is found replaces face or size.
            String s = node.f("fontFamily");
            String s1 = node.f("fontSize");

            if (s == null) {
                s = node.f("font-family");
            }

            if (s != null) {
                if (node.j("face")) {
                    node.m("face");
                }
                node.a("face", s);
            }

            if (s1 == null) {
                s1 = node.f("font-size");
            }

            if (s1 != null) {
                if (node.j("size")) {
                    node.m("size");
                }
                node.a("size", s1);
            }

            s = node.f("size");

            if (s != null) {
                // A unitless size gets a ps suffix. For example, size "12" with scale "1.5"
                // becomes "12ps" and then "18.0ps".
                if (!s.endsWith("px") && !s.endsWith("%") && !s.endsWith("em")) {
                    s = s + "ps";

                    if (node.j("size")) {
                        node.m("size");
                    }
                    node.a("size", s);
                }

                if (s.endsWith("ps")) {
                    try {
                        s1 = s.substring(0, s.length() - 2);

                        float f = Float.parseFloat(s1);
                        // A missing or non-numeric scale makes parseFloat throw; the exception is
                        // printed and size keeps its unscaled ps value.
                        float f1 = Float.parseFloat(node.f("scale"));

                        if (node.j("size")) {
                            node.m("size");
                        }
                        node.a("size", (f * f1) + "ps");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        super.g(node, text, start, end, objectStyle, extra);
    }

    /**
     * Appends i_2 leaves and recurses into u_2 children; any other node type adds nothing.
     */
    public void appendText(StringBuffer strBuffer, Object node) {
        if (node instanceof i_2) {
            strBuffer.append(h_2.b(((i_2) node).a(), true));
        } else if (node instanceof u_2) {
            u_2 node2 = (u_2) node;
            for (Object child : node2.d) {
                appendText(strBuffer, child);
            }
        }
    }
}
