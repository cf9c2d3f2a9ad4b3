/*
 * Tries each pattern in order, strictly and with US month and day names, and accepts the first one
 * that consumes the whole trimmed text.
 */
package cloud.torviria.minchawitahfid;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a feed's pubDate: RFC 822, with or without weekday and seconds; Z takes a zone name or offset.
 */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z"
    };

    private DateParser() {
    }

    /** The date the text names, or null when it is in none of the known forms. */
    public static Date parse(final String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = parser.parse(s, pos);
            // parse() alone accepts text with extra characters after a match. Checking the end
            // index rejects that, so text with anything after the zone fails every pattern and
            // yields null.
            if (date != null && pos.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
