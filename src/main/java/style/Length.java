/*
 * Holds a length as either an Integer pixel count or a Float with a unit code. The codes are 1 PX,
 * 2 EM, 3 PERCENTAGE and 4 PS, as named by LengthUnitUtils.unitName. parse builds a Length from
 * suffixed text, and toString prints the number followed by the unit name. Each constructor sets
 * only one of the two value fields.
 */
package style;

public final class Length {
    /**
     * This is non-null only for lengths built by the pixel constructor.
     */
    public Integer intValue;

    public Float floatValue;

    public int unit;

    /**
     * The unit is fixed at 1, which is PX, and floatValue stays null.
     */
    public Length(int iPX) {
        this.unit = 1;
        this.intValue = iPX;
    }

    /**
     * The second argument is the unit code, whatever its name suggests, and intValue stays null.
     */
    public Length(float fPercentage, int iPercentage) {
        this.floatValue = fPercentage;
        this.unit = iPercentage;
    }

    /**
     * Unboxing a null field throws NullPointerException, so call each getter only on the matching
     * kind: float getter for EM, PERCENTAGE or PS lengths, int getter for PX.
     */
    public final float getFloatValue() { return floatValue; }

    public final int getIntValue() { return intValue; }

    /**
     * Suffixes are tested in order px, ps, %, em. An unknown suffix or a bad number returns null,
     * and a null str throws. The exact text "0" becomes 0.0 EM.
     */
    public static Length parse(String str) {
        if (str.equals("0")) {
            return new Length((float)0, 2);
        }

        Length percentage = null;

        if (str.endsWith("px")) {
            try {
                // Integer.parseInt rejects fractions, so "1.5px" returns null, while "12px" gives
                // 12 PX.
                int iPX = Integer.parseInt(str.substring(0, str.length() - 2));
                percentage = new Length(iPX);
            }
            catch (NumberFormatException unused) {
                return null;
            }
        } else if (str.endsWith("ps")) {
            try {
                float fPs = Float.parseFloat(str.substring(0, str.length() - 2));
                percentage = new Length(fPs, 4);
            }
            catch (NumberFormatException unused) {
                return null;
            }
        } else if (str.endsWith("%")) {
            try {
                // The percentage is rounded before it is scaled: "33.6%" rounds to 34 and is
                // stored as 0.34, and "50%" is stored as 0.5.
                int iNumber = Math.round(Float.parseFloat(str.substring(0, str.length() - 1)));
                float fPercentage = ((float) iNumber) / 100.0f;
                percentage = new Length(fPercentage, 3);
            }
            catch (NumberFormatException unused) {
                return null;
            }
        } else if (str.endsWith("em")) {
            try {
                float fEm = Float.parseFloat(str.substring(0, str.length() - 2));
                percentage = new Length(fEm, 2);
            }
            catch(NumberFormatException unused) {
                return null;
            }
        }

        return percentage;
    }

    @Override
    public final String toString() {
        if (this.intValue != null) {
            // The output has no space and an upper-case unit, such as "12PX" or "0.5PERCENTAGE".
            return "" + this.intValue + LengthUnitUtils.unitName(this.unit);
        } else {
            return "" + this.floatValue + LengthUnitUtils.unitName(this.unit);
        }
    }
}
