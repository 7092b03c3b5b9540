package com.valtavel.khaled.aljelel;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable, since the screen keeps it in its saved state and
 * hands it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of tracks, named as in the track types resource array.
     */
    public enum Type {
        /** A file among the app's assets, relative to the playlist's folder. */
        ASSET("asset"),
        /** A file on the device, by its path. */
        FILE("file"),
        /** A file on a server, by its URL. */
        REMOTE("remote"),
        /** A live stream, by its URL. */
        STREAM("stream"),
        /** A playlist file (.m3u) that expansion replaces by its entries. */
        PLAYLIST("playlist");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * @param name A name from the track types array
         * @return The type, or FILE for a name that is none of them
         */
        public static Type fromName(String name) {
            for (Type type : values()) {
                if (type.key.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type = Type.FILE;

    public AudioItem() {
        title = "";
    }

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /**
     * @return The item that stands for no track; its uri is null
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true for a file or stream on a server
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a server's address means something to the people a track is shared with; an asset or
     * a path on this device does not.
     * @return true if a share text carries the uri
     */
    public boolean showsUri() {
        return isRemote() && uri != null && uri.length() > 0;
    }

    /**
     * @return true if both items are the same track: their uris agree after normalizing, ignoring
     * case
     */
    public static boolean isSame(AudioItem first, AudioItem second) {
        return first != null && second != null && first.uri != null && second.uri != null
                && normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
    }

    /**
     * Bring a uri to one spelling: trimmed, with its scheme in lower case and without a trailing
     * slash. null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = Uri.parse(uri.trim()).normalizeScheme().toString();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return type == item.type
                && ObjectUtils.equal(uri, item.uri)
                && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(year, item.year)
                && ObjectUtils.equal(description, item.description);
    }

    @Override
    public int hashCode() {
        return (uri != null ? uri.hashCode() : 0) * 31 + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
