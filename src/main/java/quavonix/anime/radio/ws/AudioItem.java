package quavonix.anime.radio.ws;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a live station stream, an asset file, a downloadable remote file or a
 * remote playlist that a playlist manager expands.
 */
public class AudioItem implements Parcelable {

    /**
     * The track type, from the words of the <Screen>_track_types arrays.
     */
    public enum TrackType {
        STREAM, ASSET, REMOTE, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * "stream", "asset", "remote" or "playlist"; any other word throws IllegalArgumentException.
         */
        public static TrackType parse(String word) {
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType source;

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return source == TrackType.REMOTE;
    }

    /**
     * True when the URI is a URL worth appending to share text.
     */
    public boolean isRemote() {
        return source != TrackType.ASSET;
    }

    public boolean matches(AudioItem other) {
        return (other != null) && (source == other.source) && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.matches(b));
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    @Override
    public int describeContents() {
        return 0;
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
