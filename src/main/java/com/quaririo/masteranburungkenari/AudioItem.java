/*
 * Describes one playlist track and carries it between components as a Parcelable. Kind turns the
 * type strings of the track-type resource arrays into behaviour: hasUri, isAsset and isCacheable
 * all derive from it. AudioService uses them to choose between opening an asset, a cached copy or
 * the network URI. isSameTrack and isSame compare kind, URI and title, which is how a paused track
 * is recognised as the one being asked for again. The parcel constructor reads the fields in
 * exactly the order writeToParcel writes them.
 */
package com.quaririo.masteranburungkenari;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in Bundles and Intents, hence Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the resource arrays AudioN_track_types; type is the string used there.
     */
    public enum Kind {
        /** An audio file in the app's assets, relative to the playlist folder. */
        FILE("file"),
        /** An audio file on a web server, which can be downloaded into the cache. */
        REMOTE_FILE("remote"),
        /** A live stream, such as a SHOUTcast station. */
        LIVE_STREAM("stream"),
        /** An asset folder, relative to the playlist folder, that expands into its audio files. */
        FOLDER("folder");

        public final String type;

        Kind(String type) {
            this.type = type;
        }

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /** Unknown or missing types count as asset files. */
        public static Kind fromType(String type) {
            for (Kind kind : values()) {
                // The match ignores case, so "Remote" and "REMOTE" both give REMOTE_FILE; a null
                // type matches nothing and falls through to FILE.
                if (kind.type.equalsIgnoreCase(type)) {
                    return kind;
                }
            }
            return FILE;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Kind kind;

    public AudioItem(Kind kind, String uri, String title, String description) {
        this.kind = kind;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Kind travels by its enum constant name, not its type string; valueOf throws on any other
        // name, so this must stay in step with writeToParcel.
        kind = Kind.valueOf(in.readString());
    }

    /** A placeholder without a URI, so it is the same track as none. */
    public static AudioItem empty() {
        return new AudioItem(Kind.FILE, null, "", "");
    }

    /** True for web tracks, whose URI can be shared. */
    public boolean hasUri() {
        // Asset files and folders return false even when they have a URI.
        return (kind == Kind.REMOTE_FILE || kind == Kind.LIVE_STREAM) && uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return kind == Kind.FILE;
    }

    public boolean isCacheable() {
        return kind == Kind.REMOTE_FILE;
    }

    /** Same kind, URI and title. An item without a URI is the same track as none. */
    public boolean isSameTrack(AudioItem other) {
        // A null uri gives false even against an identical item, so empty() never matches
        // anything, itself included; two REMOTE_FILE items with URI "a" and null titles do match.
        return other != null && uri != null && uri.equals(other.uri) && kind == other.kind
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Null-safe on both sides: a null a returns false without a call, and a null b is rejected
        // inside isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // kind must be non-null when the item is parcelled, because its name is written.
        dest.writeString(kind.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
