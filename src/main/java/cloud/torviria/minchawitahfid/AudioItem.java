/*
 * A track's fields are public and set directly, with album, artist, date and duration filled in
 * after construction. Value comparison goes through isSameAs and areSame, which the player uses to
 * decide whether a PLAY resumes the loaded track. The Parcel form writes the fields in a fixed
 * order that CREATOR reads back in the same order.
 */
package cloud.torviria.minchawitahfid;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: what it is called, where it plays from and what kind of source that is.
 * Parcelable so screens can keep it in Bundles and Intents.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of source a track plays from. The names are also the type strings of the content
     * arrays (R.array.*_track_types).
     */
    public enum Type {
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * All fields are null and duration is 0; because the fields are public, writing to this shared
     * instance would change it for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public Type type;
    /** Asset path below the playlist folder, file path or URL. */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    /** Publication date as the feed gives it, read with DateParser. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;

    public AudioItem(final Type type, final String uri, final String title, final String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** The sentinel for "no item"; it is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or are the same by value. */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Example: areSame(null, null) is true; areSame(null, x) and areSame(x, null) are false,
        // the latter because isSameAs rejects null.
        return a == null ? b == null : a.isSameAs(b);
    }

    /** Compares every field by value. */
    public boolean isSameAs(final AudioItem other) {
        // equals and hashCode are not overridden, so two items with identical fields are still
        // unequal for equals and in hash collections; use this method instead.
        return other != null && type == other.type && duration == other.duration
                && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(date, other.date);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    /** True for tracks played over the network, live streams included. */
    public boolean isRemote() {
        // A null type is neither asset, local nor remote, so every type check reads false for it.
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The type travels as its name, with null allowed, so the reader checks for null before
        // valueOf, and valueOf must find the same constant name.
        out.writeString(type == null ? null : type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            String type = in.readString();
            // Java evaluates arguments left to right, so the three readString calls take uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(type == null ? null : Type.valueOf(type),
                    in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
