/*
 * Builds 24-character hex IDs by joining a seconds timestamp, two random values drawn once and
 * then reused, and an incrementing counter, each zero-padded and cut to a fixed width.
 */
package app.util;

import java.util.Date;

/**
 * Generates 24 character hex identifiers (timestamp + two random parts + sequence).
 */
public final class IdGenerator {

    public static Integer sequence = 0;

    public static String processRandom;

    public static String clientRandom;

    public static String takeSuffix(final String str, final int numChars) {
        // A negative numChars keeps that many trailing characters: "000000001a2b" with -8 gives
        // "00001a2b".
        return str.substring(str.length() + numChars);
    }

    public static String generateId() {
        final String timestamp = Integer.toString((int) Math.floor(new Date().getTime() / 1000.0), 16);

        if (clientRandom == null) {
            clientRandom = Integer.toString((int) Math.floor(0x1000000 * Math.random()), 16);
        }

        if (processRandom == null) {
            processRandom = Integer.toString((int) Math.floor(0x7FFF * Math.random()), 16);
        }

        // The reset happens before the increment, so the counter restarts at 1.
        if (sequence > 0xFFFFFF) {
            sequence = 0;
        }
        sequence++;

        final String sequenceStr = Integer.toString(sequence, 16);

        return takeSuffix("00000000" + timestamp, -8) + takeSuffix("000000" + clientRandom, -6) + takeSuffix("0000" + processRandom, -4)
                + takeSuffix("000000" + sequenceStr, -6);
    }

}
