package com.mivorio.dev137436.app610400;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*************************************************************************
 * A collection of map-related utils that provides accessors for Parcel.
 */
@SuppressWarnings("unchecked")
public final class ParcelMaps {
  private static final String[] EMPTY_STRING_ARRAY = new String[0];

  /**
   * Static utility that reads a {@link HashMap} of parcelable values of the
   * supplied class from the supplied {@link Parcel}.
   *
   * @param parcel The {@link Parcel} holding the map.
   * @return A new {@link HashMap} instance filled from parcel values.
   */
  public static <V extends Parcelable> Map<String, V> readParcelableMap(Parcel parcel, Class<? extends V> valueClass) {
    Map<String, V> result = new HashMap<String, V>();

    // A null parcel yields an empty map instead of an exception.
    if (parcel != null) {
		/* Get key array from the parcel to use as a Bundle key and value map. */
      String[] keys = parcel.createStringArray();
      // The value class's loader is needed to unparcel values of that class.
      Bundle bundle = parcel.readBundle(valueClass.getClassLoader());
		/* Use bundle to acquire objects and add them to the map unconditionally. */
      for (String key : keys) {
        // A key with no bundle entry maps to null; a value of another class throws
        // ClassCastException.
        result.put(key, (valueClass.cast(bundle.getParcelable(key))));
      }
    }
    return result;
  }

  /**
   * Static utility that writes a {@link Map} of parcelables to the supplied
   * {@link Parcel}.
   */
  public static void writeParcelableMap(Map<String, ? extends Parcelable> map, Parcel parcel) {
    if (null != map && 0 < map.size()) {
        /* Construct a new Bundle based on the incoming map entries. */
      Bundle bundle = new Bundle();

      for (Map.Entry<String, ?> entry : map.entrySet()) {
        bundle.putParcelable(entry.getKey(), (Parcelable) entry.getValue());
      }
        /* Write the keys, then the bundle holding the values. */
      Set<String> keys = map.keySet();
      // Keys must be written before the bundle, because readParcelableMap reads them in that
      // order. An empty map still writes both, so the reader always finds the pair.
      parcel.writeStringArray(keys.toArray(new String[keys.size()]));
      parcel.writeBundle(bundle);

    } else {
        /* The supplied map was null or empty: write an empty key set and bundle. */
      parcel.writeStringArray(EMPTY_STRING_ARRAY);
      parcel.writeBundle(Bundle.EMPTY);
    }
  }
}
