/*
 * Checks that DateParser reads feed dates (RFC 822 style) and stored dates (ISO 8601 style) to the
 * same instant, returns null for anything unreadable, and formats relative ages in whole minutes.
 * The constant is the one instant that every form in the first test should give.
 */
package com.mivorio.dev137436.app610400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateParserTest {
    private static final long JUNE_10_2003_4H_UTC = 1055217600000L;

    @Test
    public void feedAndStoredFormsParseToTheSameInstant() {
        // The forms cover named zones, numeric offsets, missing seconds, fractions beyond
        // milliseconds and surrounding spaces, and all must land on the same millisecond; for
        // example, midnight EDT is 04:00 UTC.
        final String[] forms = {
                "Tue, 10 Jun 2003 04:00:00 GMT", "Tue, 10 Jun 2003 00:00:00 EDT", "10 Jun 2003 06:00 +0200",
                "2003-06-10T04:00:00Z", "2003-06-10T06:00:00.123456+02:00", " 2003-06-10T04:00Z ",
        };
        for (String form : forms) {
            assertEquals(form, JUNE_10_2003_4H_UTC, DateParser.parse(form).getTime());
        }
        // A date with no time is read as midnight UTC: 04:00 less 4 × 3600000 ms gives 00:00 on
        // the same day.
        assertEquals(JUNE_10_2003_4H_UTC - 4 * 3600000L, DateParser.parse("2003-06-10").getTime());
        final long now = System.currentTimeMillis();
        // What now() writes must parse back to within two seconds of the clock.
        assertTrue(Math.abs(DateParser.parse(DateParser.now()).getTime() - now) < 2000);
    }

    @Test
    public void unreadableDatesGiveNull() {
        assertNull(DateParser.parse("yesterday"));
        // Out-of-range months and days are rejected, not rolled over into later dates.
        assertNull(DateParser.parse("2003-13-40T04:00:00Z"));
        // Trailing text after a valid date makes the whole string unreadable.
        assertNull(DateParser.parse("2003-06-10T04:00:00Z and more"));
        assertNull(DateParser.parse(""));
    }

    @Test
    public void relativeDatesCountWholeMinutes() {
        final Date now = new Date(JUNE_10_2003_4H_UTC);
        // The minutes are floored: 200000 ms is 3 min 20 s, which shows as 3, and 59000 ms shows
        // as 0.
        assertEquals("3 min. ago", DateParser.formatRelative(new Date(now.getTime() - 200000), now));
        assertEquals("0 min. ago", DateParser.formatRelative(new Date(now.getTime() - 59000), now));
    }
}
