/*
 * Holds one playlist track and carries it between components as a Parcelable. The constructor
 * turns null title, uri and description into "", so later string comparisons need no null checks.
 * Artist, album and year are public fields that callers set after construction. TrackType controls
 * how a track is opened: ASSET is read from bundled assets, and the others are opened by uri.
 * isRemote and isCacheable depend only on an http or https prefix. Two items count as the same
 * track when uri and title match, and the shared EMPTY instance matches nothing.
 */
package com.solmetix.laguminang.terbaru;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a local or remote file, a live stream, or a remote
 * playlist file (M3U or PLS) that expanding replaces with its entries.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        /**
         * A live stream: never cached nor set as a ringtone, and its info is the server's status.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Parses a track-type string of the resource arrays ("asset", "file", "stream" or
         * "playlist"); a missing type is taken from the file: a .m3u or .pls file is a playlist.
         */
        static TrackType of(String type, String file) {
            if (!TextUtils.isEmpty(type)) {
                // Trimming and upper-casing in Locale.ROOT let " stream " become STREAM in any
                // locale. An unknown name makes valueOf throw IllegalArgumentException.
                return valueOf(type.trim().toUpperCase(java.util.Locale.ROOT));
            }
            String name = file == null ? "" : file.toLowerCase(java.util.Locale.ROOT);
            // For example "List.M3U8" becomes "list.m3u8" and is a PLAYLIST. A null file becomes
            // "" and is a FILE.
            return name.endsWith(".m3u") || name.endsWith(".m3u8") || name.endsWith(".pls") ? PLAYLIST : FILE;
        }
    }

    /**
     * EMPTY is excluded only by reference in isSameAs. Two separately built items with empty
     * fields still match each other.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String uri;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String title, String uri, String description, TrackType trackType) {
        this.title = title == null ? "" : title;
        this.uri = uri == null ? "" : uri;
        this.description = description == null ? "" : description;
        this.trackType = trackType;
    }

    /**
     * A shared item that matches no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * May be downloaded to the audio cache: a remote file.
     */
    public boolean isCacheable() {
        return isRemote();
    }

    /**
     * The same track: same uri and title. The empty item matches none, and null matches none.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false. isSameAs handles a null second item.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // trackType must be non-null here, because name() is called on it. createFromParcel reads
        // it back with valueOf.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow the same order as writeToParcel. The null trackType passed
            // here is replaced at the last read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
