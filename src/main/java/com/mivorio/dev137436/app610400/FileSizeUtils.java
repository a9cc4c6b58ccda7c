package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.content.res.Resources;

/*************************************************************************
 * Utility class that generates various file size and duration strings
 * given sizes in bytes or durations in seconds or milliseconds.
 */
public final class FileSizeUtils {
    /**
     * Ordered largest first, so the formatters pick the first unit the value reaches; UNIT_LABELS
     * names each size at the same index.
     */
    static final long[] UNIT_SIZES = {1024L * 1024L * 1024L * 1024L, 1024L * 1024L * 1024L, 1024L * 1024L, 1024L, 1L};
    static final String[] UNIT_LABELS = {"TB", "GB", "MB", "KB", "bytes"};

    public static int castToInt(long value) {
    // Out-of-range values throw instead of truncating; for example, 3000000000L is rejected.
    if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
      throw new IllegalArgumentException
              (value + " cannot be cast to int without changing its value.");
    }
    return (int) value;
  }

  /**
   * Returns a string representation of the time, specified in duration
   * in milliseconds.
   */
  public static String formatMillis(int durationMs) {
    // Integer division drops the remainder, so 1999 ms formats as 0:01.
    return formatDuration(durationMs / 1000);
  }

  /**
   * Returns a string representation of the time, specified in duration
   * in seconds. The string format depends on whether duration is one hour
   * or longer.
   */
  public static String formatDuration(int durationSec) {
    // For example, 3725 s gives 1:02:05 and 125 s gives 2:05; zero or negative gives 0:00.
    if (durationSec >= 3600) {
      final int h = durationSec / 3600;
      final int m = (durationSec % 3600) / 60;
      final int s = durationSec % 60;
      return String.format("%d:%02d:%02d", h, m, s);
    } else if (durationSec > 0) {
      final int m = durationSec / 60;
      final int s = durationSec % 60;
      return String.format("%d:%02d", m, s);
    } else {
      return "0:00";
    }
  }

  /**
   * Returns a string representation of the percent of progress that
   * current/total bytes represents.
   */
  public static String formatPercent(int current, int total) {
    // For example, 1 of 3 gives 33%. A zero total divides by zero and prints NaN or Infinity.
    double percent = (double) current / (double) total * 100.0;
    return String.format("%.0f%%", percent);
  }

  /**
   * Returns a string representation of how much of max bytes status
   * represents, in the largest unit that max reaches.
   */
  public static String formatProgress(Context context, long status, long max, String format) {
    String[] units = UNIT_LABELS;
    if (context != null) {
      Resources resources = context.getResources();
      if (resources != null) {
        try {
          units = resources.getStringArray(R.array.bytesizes);
          // A resource array shorter than UNIT_SIZES would overrun the index, so the built-in
          // labels are used instead.
          if (units == null || units.length < UNIT_SIZES.length) {
            units = UNIT_LABELS;
          }
        } catch (Resources.NotFoundException e) {
          e.printStackTrace();
          units = UNIT_LABELS;
        }
      }
    }
    if (units == null || units.length < UNIT_SIZES.length) {
      units = UNIT_LABELS;
    }
    double maximum = (double) max;
    // For example, a max of 1536 first reaches 1 at KB, so the format gets status/1024, 1.5 and
    // the KB label.
    for (int i = 0, count = UNIT_SIZES.length; i < count; i++) {
      double check = maximum / UNIT_SIZES[i];
      if (check >= 1.0) {
        double curr = (double) status / UNIT_SIZES[i];
        return String.format(format, curr, check, units[i]);
      }
    }
    // Reached only when max is below one byte, i.e. zero or negative.
    return "0 of <unknown> bytes";
  }

  /**
   * Returns a string representation of how many total bytes are being
   * displayed, in the largest unit that size reaches.
   */
  public static String formatSize(Context context, long size, String format) {
    String[] units = UNIT_LABELS;
    if (context != null) {
      Resources resources = context.getResources();
      if (resources != null) {
        try {
          units = resources.getStringArray(R.array.bytesizes);
          if (units == null || units.length < UNIT_SIZES.length) {
            units = UNIT_LABELS;
          }
        } catch (Resources.NotFoundException e) {
          e.printStackTrace();
          units = UNIT_LABELS;
        }
      }
    }

    if (units == null || units.length < UNIT_SIZES.length) {
      units = UNIT_LABELS;
    }

    double bytes = (double) size;
    for (int i = 0, count = UNIT_SIZES.length; i < count; i++) {
      double check = bytes / UNIT_SIZES[i];
      if (check >= 1.0) {
        // The format receives the size scaled to the unit, then the unit label.
        return String.format(format, check, units[i]);
      }
    }
    // Reached only when size is below one byte, i.e. zero or negative.
    return "<unknown> bytes";
  }
}
