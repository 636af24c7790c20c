package app.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the server's ISO 8601 timestamps ("2023-05-10T12:34:56.000Z", with or without
 * milliseconds, with a zone offset or in UTC).
 */
public final class DateParser {
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};

    /**
     * Milliseconds since the epoch, or 0 for a missing or unreadable date.
     */
    public static long parseMillis(String date) {
        if (date == null) {
            return 0L;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(date).getTime();
            } catch (ParseException ignored) {
                // tried with the next pattern
            }
        }
        return 0L;
    }
}
