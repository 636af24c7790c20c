/*
 * Converts small integer codes to names and back. Border-style codes 1 to 4 map to SOLID, DASHED,
 * DOTTED and DOUBLE, and parseBorderStyle turns those names back into the same codes. Event codes
 * 1 to 11 map to event names. Unknown border codes give the text "null", while unknown event codes
 * throw.
 */
package style;

import java.util.Objects;

public final class BorderStyleUtils {
    /**
     * String.valueOf turns a null str into the text "null", so the result is then 4 + offset; for
     * example, "abc" with offset 2 gives 5.
     */
    public static int lengthOffset(String str, int offset) {
        return String.valueOf(str).length() + offset;
    }

    /**
     * Any code outside 1 to 11, including 0, reaches throw null and raises a NullPointerException.
     */
    public static String eventName(int iEvents) {
        switch (iEvents) {
            case 1: return "Start";
            case 2: return "Progress";
            case 3: return "Finish";
            case 4: return "Error";
            case 5: return "Update";
            case 6: return "Display";
            case 7: return "DisplayError";
            case 8: return "Reloading";
            case 9: return "Reload";
            case 10: return "BackPressed";
            case 11: return "Close";
            default: throw null;
        }
    }

    /**
     * For unknown codes such as 0 or 5, this returns the four-letter text "null", not a null
     * reference.
     */
    public static String borderStyleName(int iBorderStyle) {
        if (iBorderStyle == 1) {
            return "SOLID";
        }
        if (iBorderStyle == 2) {
            return "DASHED";

        }
        if (iBorderStyle == 3) {
            return "DOTTED";
        }
        if (iBorderStyle == 4) {
            return "DOUBLE";
        }
        return "null";
    }

    /**
     * This is the inverse of borderStyleName, with an exact, case-sensitive match, so "solid"
     * throws IllegalArgumentException. A round trip such as parseBorderStyle(borderStyleName(3))
     * gives 3.
     */
    public static int parseBorderStyle(String str) {
        Objects.requireNonNull(str, "Name is null");
        if (str.equals("SOLID")) {
            return 1;
        }
        if (str.equals("DASHED")) {
            return 2;
        }
        if (str.equals("DOTTED")) {
            return 3;
        }
        if (str.equals("DOUBLE")) {
            return 4;
        }
        throw new IllegalArgumentException("No enum constant com.dratazo.sdk.core.misc.htmlText.htmlspanner.style.Style.BorderStyle." + str);
    }
}
