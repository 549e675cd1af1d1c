package os.useful.radio.manele.romania;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Formats a position in milliseconds as "m:ss" (minutes are not wrapped into hours); negative reads as 0. */
    static String formatTime(int position) {
        // Integer division drops partial seconds.
        int seconds = Math.max(position, 0) / 1000;
        // For example, 3725000 ms gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
