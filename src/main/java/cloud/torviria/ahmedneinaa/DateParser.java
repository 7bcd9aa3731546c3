package cloud.torviria.ahmedneinaa;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates podcasts carry: RFC 822 ("Tue, 03 Jun 2025 10:00:00 GMT"), ISO 8601
 * ("2025-06-03T10:00:00Z", with or without fraction and offset) and plain "yyyy-MM-dd".
 * Forms without a zone are read in the device's time zone.
 */
public class DateParser {
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm zzz",
            "dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    /**
     * Returns null when no pattern matches the whole (trimmed) text.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }

        String value = text.trim();

        for (String pattern : PATTERNS) {
            // A new format is built for each attempt because SimpleDateFormat is not thread-safe.
            // Locale.US keeps day and month names in English on any device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Parsing is strict, so "2025-02-30" fails instead of rolling over into March.
            format.setLenient(false);

            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);

            // The whole text must be consumed. "2025-06-03T10:00" has no zone, so it is rejected
            // rather than read by "yyyy-MM-dd" as midnight.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }

        return null;
    }
}
