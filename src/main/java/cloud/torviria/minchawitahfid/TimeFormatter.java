/*
 * Static formatting helpers for the screens. Playback times become clock strings. Byte counts
 * become locale-aware sizes filled into format strings the caller supplies, or whole kilobytes for
 * progress bars.
 */
package cloud.torviria.minchawitahfid;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Turns playback times and download byte counts into the texts and values the screens show.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on, for a time in milliseconds. */
    public static String formatMillis(final int millis) {
        // Truncates to whole seconds, so 1999 gives 1 second, "0:01".
        return formatSeconds(millis / 1000);
    }

    /** "m:ss", or "h:mm:ss" from one hour on, for a time in seconds. */
    public static String formatSeconds(final int seconds) {
        int h = seconds / 3600;
        // Whole hours go to h, so minutes are taken modulo 60: 3725 gives h 1, m 2, s 5,
        // "1:02:05", and 125 gives "2:05".
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        // Locale.US keeps ASCII digits; minutes are zero-padded only when hours lead.
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** Fills format's two %s with the downloaded and the total size, e.g. "1.2 MB". */
    public static String formatProgress(final Context context, final long bytes, final long total,
                                        final String format) {
        // formatFileSize chooses the units for the context's locale; a format with more than two
        // %s throws MissingFormatArgumentException, and one with fewer drops the extra values.
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, total));
    }

    /** Fills format's %s with the downloaded size. */
    public static String formatSize(final Context context, final long bytes, final String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Whole kilobytes, so byte counts fit a ProgressBar's int range. */
    public static int toKilobytes(final long bytes) {
        // Truncates, so 1536 bytes gives 1, and anything under 1024 gives 0.
        return (int) (bytes / 1024);
    }
}
