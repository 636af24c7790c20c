/*
 * Stand-in for HtmlSpanner's TextUtil (library not served): decodes HTML entities, and unless
 * formatting is preserved, collapses runs of white space as HTML does.
 */
package net.nightwhistler.htmlspanner;

public final class TextUtil {

    public static String replaceHtmlEntities(String text, boolean preserveFormatting) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semi = c == '&' ? text.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String entity = text.substring(i + 1, semi);
                int decoded = decode(entity);
                if (decoded >= 0) {
                    out.appendCodePoint(decoded);
                    i = semi + 1;
                    continue;
                }
            }
            if (!preserveFormatting && Character.isWhitespace(c)) {
                if (out.length() == 0 || out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                }
            } else {
                out.append(c);
            }
            i++;
        }
        return out.toString();
    }

    private static int decode(String entity) {
        // Only these six named entities, plus decimal and hex numeric ones, are decoded here. Any
        // other named entity is left as written, whereas the library's TextUtil knows a much
        // longer list.
        switch (entity) {
            case "nbsp": return 0xA0;
            case "amp": return '&';
            case "lt": return '<';
            case "gt": return '>';
            case "quot": return '"';
            case "apos": return '\'';
            default:
                try {
                    if (entity.startsWith("#x") || entity.startsWith("#X")) {
                        return Integer.parseInt(entity.substring(2), 16);
                    }
                    if (entity.startsWith("#")) {
                        return Integer.parseInt(entity.substring(1));
                    }
                } catch (NumberFormatException e) {
                    return -1;
                }
                return -1;
        }
    }
}
