package cloud.torviria.ahmedneinaa;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as "m:ss" (under an hour) or "h:mm:ss", and byte counts as readable sizes.
 */
public class TimeFormatter {

    public static String formatMillis(int millis) {
        // Integer division truncates, so 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        // Worked example: 3725 s gives 1 h, 2 min and 5 s, shown as "1:02:05". Under an hour, 125
        // s shows as "2:05", with minutes unpadded.
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Fills format (two string placeholders) with the readable sizes of done and total.
     */
    public static String formatByteProgress(Context context, long done, long total, String format) {
        // formatFileSize picks the units and decimals for the context, such as "1.5 MB".
        return String.format(format, Formatter.formatFileSize(context, done),
                Formatter.formatFileSize(context, total));
    }

    /**
     * Fills format (one string placeholder) with the readable size of bytes.
     */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    public static int toKilobytes(long bytes) {
        // Whole kilobytes, rounded down: 1536 bytes gives 1.
        return (int) (bytes / 1024L);
    }
}
