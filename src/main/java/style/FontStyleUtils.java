/*
 * Maps font-style codes 1 and 2 to NORMAL and ITALIC and back, and names data-state codes 1 to 3.
 * Unknown codes give the text "null", while unknown font-style names throw. appendAll adds two
 * strings to a caller-supplied builder.
 */
package style;

import java.util.Objects;

public final class FontStyleUtils {

    /**
     * The caller's builder keeps both appended strings, and the return value is its whole content;
     * for example, a builder holding "a" with "b" and "c" returns "abc".
     */
    public static String appendAll(StringBuilder builder, String str, String str2) {
        builder.append(str);
        builder.append(str2);

        return builder.toString();
    }

    public static String fontStyleName(int iFontStyle) {
        if (iFontStyle == 1) {
            return "NORMAL";
        }
        if (iFontStyle == 2) {
            return "ITALIC";
        }
        return "null";
    }

    public static String dataStateName(int iDataState) {
        if (iDataState == 1) {
            return "INITIALIZE";
        }
        if (iDataState == 2) {
            return "SWITCH_TO_SOURCE_SERVICE";
        }
        if (iDataState == 3) {
            return "DECODE_DATA";
        }
        return "null";
    }

    /**
     * Matching is exact and case-sensitive. A null name throws NullPointerException with "Name is
     * null", and any other name throws IllegalArgumentException.
     */
    public static int parseFontStyle(String str) {
        Objects.requireNonNull(str, "Name is null");
        if (str.equals("NORMAL")) {
            return 1;
        }
        if (str.equals("ITALIC")) {
            return 2;
        }
        throw new IllegalArgumentException("No enum constant com.dratazo.sdk.core.misc.htmlText.htmlspanner.style.Style.FontStyle." + str);
    }
}
