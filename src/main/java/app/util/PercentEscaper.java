/*
 * Builds the table of ASCII characters an escaper leaves as they are: letters, digits and the
 * given extra characters.
 */
package app.util;

/** A percent-escaper's table: which characters pass unescaped, and whether a space becomes '+'. */
public final class PercentEscaper {
    public static final char[] PLUS_SIGN = {'+'};
    public static final char[] UPPER_HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    public final boolean plusForSpace;
    public final boolean[] safeOctets;

    public PercentEscaper(String safeChars, boolean plusForSpace) {
        this.plusForSpace = plusForSpace;
        // One flag per ASCII code, so every character in safeChars must be below 128 or the
        // constructor throws ArrayIndexOutOfBoundsException.
        this.safeOctets = new boolean[128];
        for (char ch = 'a'; ch <= 'z'; ch++) {
            safeOctets[ch] = true;
            safeOctets[Character.toUpperCase(ch)] = true;
        }
        for (char ch = '0'; ch <= '9'; ch++) {
            safeOctets[ch] = true;
        }
        for (char ch : safeChars.toCharArray()) {
            safeOctets[ch] = true;
        }
    }
}
