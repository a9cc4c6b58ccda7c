/*
 * Parses date text by trying a fixed list of patterns in turn and taking the first that consumes
 * the whole string. now() writes the current time in the stored pattern. Every call builds its own
 * SimpleDateFormat, which is not thread-safe, so these methods can run on any thread.
 */
package com.mivorio.dev137436.app610400;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of feeds and of the app's own records: RSS's RFC 822 dates, Atom's RFC 3339 (ISO 8601)
 * dates, and the stored form that now() gives (RFC 3339 in UTC).
 */
public final class DateParser {

    /**
     * XXX writes the zone as an ISO offset such as +02:00, or as Z for UTC, which is what now()
     * always gives.
     */
    private static final String STORED = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /** Tried in order; a pattern must take the whole text. Z also reads zone names (GMT, EST). */
    private static final String[] PATTERNS = {
            STORED,
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z",
    };

    private DateParser() {
    }

    public static String now() {
        // Locale.US keeps digits and names ASCII whatever the device locale is.
        final SimpleDateFormat format = new SimpleDateFormat(STORED, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The date, or null when no form reads the text. Fractions of a second are dropped. */
    public static Date parse(String text) {
        // Strips fractional seconds after the time, e.g. "T10:15:30.123Z" becomes "T10:15:30Z",
        // because no pattern has a field for them.
        final String trimmed = text.trim().replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1");
        for (String pattern : PATTERNS) {
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            format.setLenient(false);
            // A date without a zone (yyyy-MM-dd) is read in UTC.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(trimmed, position);
            // A prefix match is refused. "2020-05-01T10:15:30" without a zone fails the first two
            // patterns, and "yyyy-MM-dd" stops at index 10 of 19, so the loop moves on and returns
            // null rather than the date without its time.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }

    /** E.g. "3 min. ago", to the minute. */
    public static String formatRelative(Date date, Date now) {
        // A date later than now gives a span into the future rather than an error.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
}
