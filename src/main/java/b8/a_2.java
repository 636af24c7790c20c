package b8;

/** A percent-escaper's table: which characters pass unescaped, and whether a space becomes '+'. */
public final class a_2 {
    public static final char[] c = {'+'};
    public static final char[] d = "0123456789ABCDEF".toCharArray();
    public final boolean a;
    public final boolean[] b;

    public a_2(String safeChars, boolean plusForSpace) {
        this.a = plusForSpace;
        this.b = new boolean[128];
        for (char ch = 'a'; ch <= 'z'; ch++) {
            b[ch] = true;
            b[Character.toUpperCase(ch)] = true;
        }
        for (char ch = '0'; ch <= '9'; ch++) {
            b[ch] = true;
        }
        for (char ch : safeChars.toCharArray()) {
            b[ch] = true;
        }
    }
}
