/*
 * Checks FileSizeUtils' duration, percent, size and progress formatting and its int cast against
 * worked values, and checks that ParcelMaps writes maps to a Parcel and reads them back, null and
 * empty cases included.
 */
package com.mivorio.dev137436.app610400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void fileSizeStringsUseTheResourceUnitLabels() {
        final Context context = RuntimeEnvironment.getApplication();
        // Unit labels come from resources, so the expected strings are built from the same array
        // rather than fixed text.
        final String[] labels = context.getResources().getStringArray(R.array.bytesizes);
        // 3725 s is 1 h, 2 min and 5 s; 125 s, under an hour, shows minutes and seconds only.
        assertEquals("1:02:05", FileSizeUtils.formatDuration(3725));
        assertEquals("2:05", FileSizeUtils.formatDuration(125));
        // A negative duration shows as zero.
        assertEquals("0:00", FileSizeUtils.formatDuration(-3));
        // 1999 ms is cut down to 1 s, not rounded up to 2.
        assertEquals("0:01", FileSizeUtils.formatMillis(1999));
        // 1 of 3 is 33.3...%, shown as a whole 33.
        assertEquals("33%", FileSizeUtils.formatPercent(1, 3));
        // 512 and 1536 are divided by 1024 to 0.5 and 1.5, and share the unit label at index 3.
        assertEquals("0.5 of 1.5 " + labels[3], FileSizeUtils.formatProgress(context, 512, 1536, "%.1f of %.1f %s"));
        // 2 * 1024^3 bytes is printed as 2.0 with the label at index 1.
        assertEquals("2.0 " + labels[1], FileSizeUtils.formatSize(context, 2L * 1024 * 1024 * 1024, "%.1f %s"));
        // A size of 0 is shown as unknown, not as zero bytes.
        assertEquals("<unknown> bytes", FileSizeUtils.formatSize(context, 0, "%.1f %s"));
        // A total of 0 gives the unknown text even with a null context, and the 1 done is printed
        // as a bare 0.
        assertEquals("0 of <unknown> bytes", FileSizeUtils.formatProgress(null, 1, 0, "%.1f of %.1f %s"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void castToIntRejectsValuesOutOfRange() {
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the cast must throw rather than
        // wrap to a negative int.
        FileSizeUtils.castToInt(3000000000L);
    }

    @Test
    public void parcelableMapsReadBackEqual() {
        final Map<String, Rect> map = new HashMap<>();
        map.put("a", new Rect(1, 2, 3, 4));
        map.put("b", new Rect(5, 6, 7, 8));
        final Parcel parcel = Parcel.obtain();
        ParcelMaps.writeParcelableMap(map, parcel);
        // A null map is written too, and must read back as an empty map, not null.
        ParcelMaps.writeParcelableMap(null, parcel);
        // Rewinds so both maps are read in the order they were written.
        parcel.setDataPosition(0);
        assertEquals(map, ParcelMaps.readParcelableMap(parcel, Rect.class));
        assertTrue(ParcelMaps.readParcelableMap(parcel, Rect.class).isEmpty());
        // A null parcel also gives an empty map.
        assertTrue(ParcelMaps.readParcelableMap(null, Rect.class).isEmpty());
        parcel.recycle();
    }
}
