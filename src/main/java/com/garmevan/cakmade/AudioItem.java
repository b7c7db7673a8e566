/*
 * Describes one playlist track and is parcelable, so it can travel in intents. The uri, title,
 * description and type are final, while the three tag fields can be changed. The type decides how
 * AudioService opens the track: ASSET from the app's assets, URL through the download cache when a
 * copy exists, and any other type as a plain path or address. Null strings given to the
 * constructor become empty, so comparisons need no null checks.
 */
package com.garmevan.cakmade;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called and what kind of source it is.
 */
public class AudioItem implements Parcelable {

    /** The track types named in the playlists' track_types arrays. */
    public enum Type {
        ASSET("asset"),
        FILE("file"),
        URL("url"),
        STREAM("stream");

        public final String code;

        Type(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type for a track_types entry; an unknown entry is a URL. */
        public static Type fromCode(String code) {
            for (Type type : values()) {
                // Matching ignores case and surrounding spaces, so " Stream " gives STREAM. A null
                // code becomes "", which matches no constant.
                if (type.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                    return type;
                }
            }
            // Unknown codes fall back to URL, which makes such a track downloadable and cacheable.
            return URL;
        }
    }

    /**
     * Shared instance returned by empty(). Its tag fields are public and mutable, so writing them
     * would change it for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isWebAddress() {
        // Lowercasing with Locale.US keeps the prefix test independent of the device's locale.
        final String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isSameAs(AudioItem other) {
        // Two items count as the same track when type and uri match. Title, description and tags
        // are ignored.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls are the same, and a null is never the same as a non-null item.
        return first == null ? second == null : first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type is written by enum name and read back with valueOf, so both sides must use the
        // same constant names.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the exact order writeToParcel wrote them. Java evaluates the
            // constructor arguments left to right, which keeps them in step.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            // The tags are set after construction because the constructor does not take them.
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
