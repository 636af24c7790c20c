package app.util;

import com.dratazo.sdk.external.PSCException;

import java.io.IOException;

/**
 * JSON helpers built on a shared object mapper, plus a helper producing a JS expression
 * that rebuilds a serialized value.
 */
public final class JsonBridge {

    /**
     * One instance shared by every helper in this class, so its configuration applies to every
     * read and write here.
     */
    public static com.fasterxml.jackson.databind.ObjectMapper engine = new com.fasterxml.jackson.databind.ObjectMapper();

    /** Deserializes {@code json} into an instance of {@code valueType}. Returns null on null input or on failure. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(final String json, final Class<T> valueType) {
        // A null json skips the engine entirely and yields null.
        T result = null;
        if (json != null) {
            try {
                result = engine.readValue(json, valueType);
            } catch (final Exception e) {
                // Every failure lands here, so
                // callers cannot tell bad JSON from null input.
                result = null;
            }
        }
        return result;
    }

    /** Serializes a value into a JS expression that parses the JSON into an object. */
    public static String toJsParseScript(final Object value) {
        // No exception holder is passed, so a serialization failure is dropped and becomes the
        // literal null, as a null value does.
        String json = toJson(value, null);
        if (json == null) {
            json = "null";
        }
        // The JSON sits percent-encoded inside a double-quoted JS literal, and decodeURIComponent
        // restores it before JSON.parse runs.
        return "JSON.parse(decodeURIComponent(\"" + escapeUriComponent(json) + "\"))";
    }

    /** Serializes a value to a JSON string, or null on failure (error reported into {@code exception}). */
    public static String toJson(final Object object, final PSCException exception) {
        String result = null;
        if (object != null) {
            try {
                result = engine.writeValueAsString(object);
            } catch (final Exception e) {
                // The exception holder is optional; without it a failure only shows as a null
                // result.
                if (exception != null) {
                    exception.setException(e);
                    exception.setType(PSCException.PSCExceptionType.GeneratingJSON);
                }
            }
        }
        return result;
    }

    /** Percent-encodes {@code text} with the shared URI escaper, returning it unchanged when nothing needs escaping. */
    private static String escapeUriComponent(final String text) {
        final PercentEscaper escaper = UriComponentEscaper.ESCAPER;
        final int length = text.length();
        for (int index = 0; index < length; index++) {
            // Fast path: text with no unsafe character is returned as is, without allocating.
            if (!isSafe(escaper, text.charAt(index))) {
                return escapeFrom(escaper, text, index);
            }
        }
        return text;
    }

    private static boolean isSafe(final PercentEscaper escaper, final int codePoint) {
        final boolean[] safe = escaper.safeOctets;
        // Characters beyond the end of the table always count as unsafe; the length check also
        // keeps the lookup in bounds.
        return codePoint < safe.length && safe[codePoint];
    }

    /** Escapes {@code text} starting at the first unsafe character {@code index}. */
    private static String escapeFrom(final PercentEscaper escaper, final String text, int index) {
        final int end = text.length();
        // This buffer is replaced rather than resized when too small, and only its first destIndex
        // chars are ever used.
        char[] dest = EscapeBuffer.PER_THREAD.get();
        int destIndex = 0;
        // Start of the pending run of safe characters, which is copied lazily in one getChars
        // call.
        int unescapedStart = 0;
        while (index < end) {
            final int codePoint = codePointAt(text, index, end);
            // A negative value marks a high surrogate in the last position, with no low half to
            // pair it with.
            if (codePoint < 0) {
                throw new IllegalArgumentException("Trailing high surrogate at end of input");
            }
            final char[] escaped = escapeCodePoint(escaper, codePoint);
            final int nextIndex = index + (Character.isSupplementaryCodePoint(codePoint) ? 2 : 1);
            if (escaped != null) {
                final int charsSkipped = index - unescapedStart;
                final int sizeNeeded = destIndex + charsSkipped + escaped.length;
                if (dest.length < sizeNeeded) {
                    // Leaves room for the rest of the input plus 32 chars, so later escapes rarely
                    // need another copy.
                    dest = growBuffer(dest, destIndex, end - index + sizeNeeded + 32);
                }
                if (charsSkipped > 0) {
                    text.getChars(unescapedStart, index, dest, destIndex);
                    destIndex += charsSkipped;
                }
                if (escaped.length > 0) {
                    System.arraycopy(escaped, 0, dest, destIndex, escaped.length);
                    destIndex += escaped.length;
                }
                unescapedStart = nextIndex;
            }
            // Skip over the following run of safe characters
            index = nextIndex;
            // Safe characters are not copied one by one; they stay pending from unescapedStart.
            while (index < end && isSafe(escaper, text.charAt(index))) {
                index++;
            }
        }
        // Copies the safe run that follows the last escaped character.
        final int charsLeft = end - unescapedStart;
        if (charsLeft > 0) {
            final int endIndex = destIndex + charsLeft;
            if (dest.length < endIndex) {
                dest = growBuffer(dest, destIndex, endIndex);
            }
            text.getChars(unescapedStart, end, dest, destIndex);
            destIndex = endIndex;
        }
        return new String(dest, 0, destIndex);
    }

    /** Returns the code point at {@code index}, or its negated high surrogate when the input ends after it. */
    private static int codePointAt(final String text, final int index, final int end) {
        if (index >= end) {
            throw new IndexOutOfBoundsException("Index exceeds specified range");
        }
        final char c = text.charAt(index);
        if (c < Character.MIN_SURROGATE || c > Character.MAX_SURROGATE) {
            return c;
        }
        // A low surrogate that has no high surrogate before it is rejected.
        if (c > Character.MAX_HIGH_SURROGATE) {
            throw new IllegalArgumentException("Unexpected low surrogate character '" + c + "' with value " + (int) c
                    + " at index " + index + " in '" + text + "'");
        }
        final int next = index + 1;
        if (next == end) {
            // High surrogates lie between 0xD800 and 0xDBFF, so -c is always negative and never
            // collides with a valid code point.
            return -c;
        }
        final char low = text.charAt(next);
        if (!Character.isLowSurrogate(low)) {
            throw new IllegalArgumentException("Expected low surrogate but got char '" + low + "' with value " + (int) low
                    + " at index " + next + " in '" + text + "'");
        }
        return Character.toCodePoint(c, low);
    }

    /** Returns the UTF-8 percent-encoded form of a code point, or null when it is safe. */
    private static char[] escapeCodePoint(final PercentEscaper escaper, int codePoint) {
        if (isSafe(escaper, codePoint)) {
            return null;
        }
        // When escaper.plusForSpace is set, a space maps to PercentEscaper.PLUS_SIGN instead of a
        // percent sequence.
        if (codePoint == ' ' && escaper.plusForSpace) {
            return PercentEscaper.PLUS_SIGN;
        }
        final char[] hex = PercentEscaper.UPPER_HEX_DIGITS;
        // One UTF-8 byte. Example: 0x22 gives '%', hex[2], hex[2].
        if (codePoint <= 0x7F) {
            final char[] dest = new char[3];
            dest[0] = '%';
            dest[2] = hex[codePoint & 0xF];
            dest[1] = hex[codePoint >>> 4];
            return dest;
        }
        // Two bytes, 110xxxxx 10xxxxxx. Example: U+00E9 gives the lead nibbles hex[0xC], hex[3]
        // and the continuation nibbles hex[0xA], hex[9].
        if (codePoint <= 0x7FF) {
            final char[] dest = new char[6];
            dest[0] = '%';
            dest[3] = '%';
            dest[5] = hex[codePoint & 0xF];
            codePoint >>>= 4;
            dest[4] = hex[8 | (codePoint & 0x3)];
            codePoint >>>= 2;
            dest[2] = hex[codePoint & 0xF];
            codePoint >>>= 4;
            dest[1] = hex[0xC | codePoint];
            return dest;
        }
        // Three bytes. The lead byte's high nibble is always E; surrogates never reach this branch
        // because codePointAt pairs them.
        if (codePoint <= 0xFFFF) {
            final char[] dest = new char[9];
            dest[0] = '%';
            dest[1] = 'E';
            dest[3] = '%';
            dest[6] = '%';
            dest[8] = hex[codePoint & 0xF];
            codePoint >>>= 4;
            dest[7] = hex[8 | (codePoint & 0x3)];
            codePoint >>>= 2;
            dest[5] = hex[codePoint & 0xF];
            codePoint >>>= 4;
            dest[4] = hex[8 | (codePoint & 0x3)];
            codePoint >>>= 2;
            dest[2] = hex[codePoint];
            return dest;
        }
        if (codePoint > 0x10FFFF) {
            throw new IllegalArgumentException("Invalid unicode character value " + codePoint);
        }
        // Four bytes. The lead byte is F0 to F7, since only the top 3 bits go into dest[2].
        final char[] dest = new char[12];
        dest[0] = '%';
        dest[1] = 'F';
        dest[3] = '%';
        dest[6] = '%';
        dest[9] = '%';
        dest[11] = hex[codePoint & 0xF];
        codePoint >>>= 4;
        dest[10] = hex[8 | (codePoint & 0x3)];
        codePoint >>>= 2;
        dest[8] = hex[codePoint & 0xF];
        codePoint >>>= 4;
        dest[7] = hex[8 | (codePoint & 0x3)];
        codePoint >>>= 2;
        dest[5] = hex[codePoint & 0xF];
        codePoint >>>= 4;
        dest[4] = hex[8 | (codePoint & 0x3)];
        codePoint >>>= 2;
        dest[2] = hex[codePoint & 0x7];
        return dest;
    }

    private static char[] growBuffer(final char[] dest, final int used, final int size) {
        // A negative size means the int size computation overflowed.
        if (size < 0) {
            throw new AssertionError("Cannot increase internal buffer any further");
        }
        final char[] copy = new char[size];
        if (used > 0) {
            System.arraycopy(dest, 0, copy, 0, used);
        }
        return copy;
    }
}
