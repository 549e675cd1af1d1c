/*
 * Describes one playable entry (its tags, its uri, and whether it is a live stream or a file) and
 * passes between components as a Parcelable. Equality compares every field, so two items are equal
 * only when all of their tags match. Helper checks on the uri decide whether it is a web URL, an
 * asset path or a downloadable file.
 */
package os.useful.radio.manele.romania;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/** One playlist entry: a live stream or an audio file, given by its uri. */
public class AudioItem implements Parcelable {
    /** Parsed from the words of the track types array ("stream", "file"), ignoring case. */
    public enum Type {
        STREAM, FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Fields are read in the same order writeToParcel writes them. Changing one order without the
     * other would mix up the fields.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        String typeName = in.readString();
        // The type travels as its name, and null stands for no type.
        type = typeName == null ? null : Type.valueOf(typeName);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** A non-null item with no uri, for "nothing is playing". */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectsUtil.equals(a, b);
    }

    /** Trims the uri and drops one trailing slash, so "http://h/x/ " and "http://h/x" match. */
    public static String normalizeUri(String uri) {
        String s = uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public boolean hasPublicUrl() {
        String s = uri == null ? "" : uri.toLowerCase(Locale.US);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /** An asset is named by a path inside the playlist's audio folder, without a scheme. */
    public boolean isAsset() {
        return uri != null && !uri.contains(":");
    }

    public boolean isDownloadable() {
        return type != null && !type.isLiveStream() && hasPublicUrl();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(title, other.title) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && Objects.equals(uri, other.uri) && Objects.equals(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist, album, year, uri, description, type);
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
        out.writeString(type == null ? null : type.name());
    }
}
