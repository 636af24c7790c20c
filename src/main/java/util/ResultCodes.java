package util;

/**
 * Codes of an enum stored as ints: 1 to count, in declaration order.
 */
public final class ResultCodes {
    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }
}
