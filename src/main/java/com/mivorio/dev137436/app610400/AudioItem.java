/*
 * Describes one playable track and carries it between components as a Parcelable. A Builder with
 * public fields collects the values, and the private constructor copies them into final fields, so
 * a built item doesn't change. The is* predicates read only the TrackType, except isBlocked, which
 * also asks the platform's network security policy. matches compares only the file, while equals
 * compares every field.
 */
package com.mivorio.dev137436.app610400;

import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;

/**
 * One track of a playlist. Two items are the same track when their files match; equals compares
 * every field.
 */
public final class AudioItem implements Parcelable {

    /**
     * Where the file lives. The names are the ones R.array.*_track_types holds.
     */
    public enum TrackType {
        ASSET,
        LOCAL_FILE,
        EXTERNAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM;

        /**
         * Only LIVE_STREAM counts here; AudioService passes the negation when it creates
         * PlayerControls.
         */
        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static final class Builder {
        public String file;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String date;
        /**
         * Builders default to REMOTE_FILE, so an item built with only a file, as
         * AudioService.handleUrl does, counts as streamable and downloadable.
         */
        public TrackType type = TrackType.REMOTE_FILE;
        public int durationSeconds;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    /**
     * Its file is null, so matches returns false for it against any item, itself included.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String file;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String date;
    public final TrackType type;
    public final int durationSeconds;

    private AudioItem(Builder builder) {
        file = builder.file;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        date = builder.date;
        type = builder.type;
        durationSeconds = builder.durationSeconds;
    }

    /**
     * An item with no file, which matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item is never the same, and a null second item is handled inside matches.
        return a != null && a.matches(b);
    }

    boolean matches(AudioItem other) {
        // Both files must be present and equal, so two items with null files never match.
        return other != null && file != null && file.equals(other.file);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Files bundled with the app or on the device play directly.
     */
    boolean isLocal() {
        return type == TrackType.ASSET || type == TrackType.LOCAL_FILE;
    }

    boolean isExternal() {
        return type == TrackType.EXTERNAL_FILE;
    }

    /**
     * Played over the network.
     */
    boolean isStreamable() {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    /**
     * A remote file of a known length, which the cache can hold.
     */
    boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /**
     * A plain http URL that the platform's network security policy refuses.
     */
    boolean isBlocked() {
        // Only http URLs are checked, and only on API 24 (N) and later, where
        // isCleartextTrafficPermitted takes a host; https, other schemes and null files are never
        // blocked.
        if (file == null || !file.startsWith("http:") || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        return !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(Uri.parse(file).getHost());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return TextUtils.equals(file, other.file) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && TextUtils.equals(album, other.album)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(date, other.date)
                && type == other.type && durationSeconds == other.durationSeconds;
    }

    @Override
    public int hashCode() {
        // Hashing the file alone agrees with equals, since equal items have equal files; items
        // that differ only in other fields share a hash.
        return file != null ? file.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(date);
        // type must not be null here because name() is called on it; createFromParcel reads the
        // fields back in this same order.
        dest.writeString(type.name());
        dest.writeInt(durationSeconds);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final Builder builder = new Builder();
            builder.file = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.date = in.readString();
            // valueOf throws if the name read is not a TrackType constant.
            builder.type = TrackType.valueOf(in.readString());
            builder.durationSeconds = in.readInt();
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
