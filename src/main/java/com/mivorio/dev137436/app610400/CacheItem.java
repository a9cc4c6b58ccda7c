/*
 * Holds one cache entry: a status, a priority that doubles as a play position, a file path and a
 * downloaded flag. It is copied field by field through a Parcel, and written whole by Java
 * serialization.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One entry of an {@link AudioCacheMap}. It is Parcelable to travel inside the map, and
 * Serializable for the cache index file.
 */
public class CacheItem implements Parcelable, Serializable {

    /**
     * Fixed, so that index files already written stay readable while the fields change compatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each constant keeps a string resource id for its label, resolved only when asked.
     */
    public enum CacheEntryStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        private final int textId;

        CacheEntryStatus(final int textId) {
            this.textId = textId;
        }

        /**
         * Resolves through the given context, so the label follows the current locale.
         */
        public String getDisplayText(final Context context) {
            return context.getString(textId);
        }
    }

    public CacheEntryStatus status = CacheEntryStatus.NONE;
    // Also the saved play position in milliseconds; negative when none is saved.
    public int priority = -1;
    public String filePath = "";
    public boolean downloaded;

    /**
     * A fresh item: status NONE, priority -1 (no saved position), an empty path, and not
     * downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // createFromParcel reads these fields back in this same order, so changing one side alone
        // misreads every field after it. Status goes by name, so reordering the enum constants
        // does not break parcels.
        out.writeString(status.name());
        out.writeInt(priority);
        out.writeString(filePath);
        out.writeInt(downloaded ? 1 : 0);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(final Parcel in) {
            final CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException when the name is not a constant, for example
            // after a constant is renamed.
            item.status = CacheEntryStatus.valueOf(in.readString());
            item.priority = in.readInt();
            item.filePath = in.readString();
            // Any nonzero int reads as true, matching the 1 or 0 written above.
            item.downloaded = in.readInt() != 0;
            return item;
        }

        @Override
        public CacheItem[] newArray(final int size) {
            return new CacheItem[size];
        }
    };
}
