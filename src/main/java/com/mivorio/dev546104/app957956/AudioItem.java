package com.mivorio.dev546104.app957956;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's folder) for an
 * asset, otherwise a web address; it is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /** Stands for "no item": it matches no item but itself. */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, PlayerType.FILE);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public PlayerType type;

    public AudioItem(String uri, String title, String description, PlayerType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are the same track (see matches), or both are null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and a non-null item never are.
        return a == b || (a != null && a.matches(b));
    }

    /** True when the other item is this one, or the same track: same uri, title and kind. */
    public boolean matches(AudioItem other) {
        if (other == this) {
            return true;
        }
        // Artist, album, year and description are not compared. An item with a null uri matches
        // only itself.
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title))
                && type == other.type;
    }

    public boolean isAsset() {
        return type == PlayerType.ASSET;
    }

    /** The asset's path: its uri under the playlist's folder (null or "" for the assets root). */
    public String getAssetPath(String folder) {
        // e.g. folder "music" with uri "a.mp3" gives "music/a.mp3".
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    /** True for a remote file that can be downloaded into the cache (live streams cannot). */
    public boolean isDownloadable() {
        // type must be non-null for a remote uri.
        return isRemote() && !type.isLiveStream();
    }

    /** True when the uri is a web address that can be shared. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // type must be non-null. It is stored by name, so renaming a PlayerType constant breaks
        // reading parcels.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the write order: uri and title first (Java evaluates arguments
            // left to right), then artist, album, year, description and type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // valueOf throws for a name that PlayerType no longer has.
            item.type = PlayerType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
