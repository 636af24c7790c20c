/*
 * Names length-unit codes 1 to 4 and tests a code against a bit-flag mask or for validity.
 */
package style;

public final class LengthUnitUtils {
    /**
     * Code n maps to bit n-1; for example, unit 3 with flags 4 is true, but with flags 3 it is
     * false. Code 0 throws NullPointerException.
     */
    public static final boolean hasFlag(int iLengthUnit, int flags) {
        if (iLengthUnit != 0) {
            return (flags & 1 << (iLengthUnit - 1)) != 0;
        }
        throw null;
    }

    /**
     * This never returns false, since any code outside 1 to 4 reaches throw null.
     */
    public static boolean isValidUnit(int iLengthUnit) {
        switch (iLengthUnit) {
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
            default:
                throw null;
        }
    }

    /**
     * Unknown codes give the text "null", which Length.toString then prints after the number.
     */
    public static String unitName(int iLengthUnit) {
        if (iLengthUnit == 1) {
            return "PX";
        }
        if (iLengthUnit == 2) {
            return "EM";
        }
        if (iLengthUnit == 3) {
            return "PERCENTAGE";
        }
        if (iLengthUnit == 4) {
            return "PS";
        }
        return "null";
    }
}
