package app.packet;

/**
 * UTF-8 over strings of byte-valued chars, one char per byte, as the packet parser sends them.
 */
public final class Utf8 {
    /**
     * Coding options; strict mode, where a lone surrogate throws instead of becoming U+FFFD.
     */
    public static final class Options {
        public boolean strict;
    }

    /**
     * The code points of a string; a surrogate pair gives one, a lone surrogate stays as it is.
     */
    public static int[] codePoints(String text) {
        return text.codePoints().toArray();
    }

    /**
     * Whether a code point may be encoded: surrogates may not, and throw in strict mode.
     */
    public static boolean checkScalarValue(int codePoint, boolean strict) throws Utf8Exception {
        if (codePoint >= 0xD800 && codePoint <= 0xDFFF) {
            if (strict) {
                throw new Utf8Exception("Lone surrogate U+" + Integer.toHexString(codePoint).toUpperCase() + " is not a scalar value");
            }
            return false;
        }
        return true;
    }

    /**
     * The continuation byte holding the six bits of codePoint above shift.
     */
    public static char[] continuationByte(int codePoint, int shift) {
        return Character.toChars(((codePoint >> shift) & 0x3f) | 0x80);
    }

    /**
     * Decodes a string of UTF-8 byte values into text.
     */
    public static String decode(String bytes, Options options) throws Utf8Exception {
        StringBuilder text = new StringBuilder();
        int index = 0;
        while (index < bytes.length()) {
            int lead = bytes.charAt(index++);
            int count;
            int codePoint;
            if (lead < 0x80) {
                count = 0;
                codePoint = lead;
            } else if ((lead & 0xE0) == 0xC0) {
                count = 1;
                codePoint = lead & 0x1F;
            } else if ((lead & 0xF0) == 0xE0) {
                count = 2;
                codePoint = lead & 0x0F;
            } else if ((lead & 0xF8) == 0xF0 && lead < 0x100) {
                count = 3;
                codePoint = lead & 0x07;
            } else {
                throw new Utf8Exception("Invalid UTF-8 lead byte");
            }
            for (int i = 0; i < count; i++) {
                if (index >= bytes.length()) {
                    throw new Utf8Exception("Truncated UTF-8 sequence");
                }
                int next = bytes.charAt(index++);
                if ((next & 0xC0) != 0x80 || next >= 0x100) {
                    throw new Utf8Exception("Invalid UTF-8 continuation byte");
                }
                codePoint = (codePoint << 6) | (next & 0x3F);
            }
            int smallest = count == 1 ? 0x80 : count == 2 ? 0x800 : count == 3 ? 0x10000 : 0;
            if (codePoint < smallest || codePoint > 0x10FFFF) {
                throw new Utf8Exception("Invalid UTF-8 sequence");
            }
            text.appendCodePoint(checkScalarValue(codePoint, options.strict) ? codePoint : 0xFFFD);
        }
        return text.toString();
    }
}
