/*
 * Keeps download state per episode URI in a HashMap and implements AudioCacheStore over it. Reads
 * never add entries: getItem answers with CacheItem.empty() for an unknown URI, while every setter
 * creates the entry on demand through entry. Only the items cross a parcel or the index file, so a
 * map rebuilt by CREATOR has no listener until setListener is called again.
 */
package com.mivorio.dev137436.app610400;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;

/**
 * The {@link AudioCacheStore} itself: a map from URI to {@link CacheItem}. It is Parcelable
 * because it travels to {@link AudioCacheSaver} and back from {@link AudioCacheLoader} in an
 * intent extra. The listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Serialized as is into the cache index file.
    final HashMap<String, CacheItem> items = new HashMap<>();
    private AudioCacheListener listener;

    /**
     * Get-or-create is the only way an entry is added, and all the setters go through it.
     */
    private CacheItem entry(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // Unknown URIs read as CacheItem.empty(), so getItem and the getters built on it never
        // work on a null item.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // The path is fixed under external storage, and createPath puts each file in it.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev137436.app610400/cache/audio").getPath();
    }

    @Override
    public void setListener(final AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPriority(final String uri, final int priority) {
        entry(uri).priority = priority;
    }

    @Override
    public void setStatusWithPriority(final String uri, final int priority, final CacheItem.CacheEntryStatus status) {
        // Priority is set first, so a listener told of the new status already sees the new
        // priority.
        setPriority(uri, priority);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(final String uri, final CacheItem.CacheEntryStatus status) {
        final CacheItem item = entry(uri);
        // Setting the same status again changes nothing and notifies no one.
        if (item.status != status) {
            item.status = status;
            if (listener != null) listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setFilePath(final String uri, final String filePath) {
        entry(uri).filePath = filePath;
    }

    @Override
    public void setComplete(final String uri, final boolean complete) {
        entry(uri).downloaded = complete;
    }

    @Override
    public boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(final String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public int getPriority(final String uri) {
        return getItem(uri).priority;
    }

    @Override
    public CacheItem.CacheEntryStatus getStatus(final String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(final String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getTempPath(final String uri) {
        final String path = getFilePath(uri);
        // The temporary file sits beside the final one with .tmp added, while a zero-length path
        // gives back a zero-length path rather than ".tmp" alone.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public String createPath(final String uri) {
        // The hash keeps apart episodes whose URLs end in the same file name.
        final String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        // Example: a URI whose hashCode is 255 and whose guessed file name is ep.mp3 becomes
        // ff_ep.mp3 inside the cache directory; a negative hash gives eight hex digits.
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Only the items are written, and CREATOR reads them back the same way into a new map.
        ParcelMaps.writeParcelableMap(items, out);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            map.items.putAll(ParcelMaps.readParcelableMap(in, CacheItem.class));
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
