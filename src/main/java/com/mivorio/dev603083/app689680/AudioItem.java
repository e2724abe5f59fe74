package com.mivorio.dev603083.app689680;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a {@link Playlist}: an asset file, a remote file, a live stream or a feed entry.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is; the lower-case names are the values of the *_track_types arrays.
     */
    public enum TrackType {
        ASSET,
        REMOTE,
        STREAM,
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title = "";
    /** file name in the playlist's audioFolder for an asset, else a URL */
    public String uri = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    /** publication date as the feed gives it (RFC 822) */
    public String date = "";
    public String description = "";
    public String author = "";
    public String subtitle = "";
    /** length in seconds, 0 if unknown */
    public int duration;
    public TrackType type = TrackType.REMOTE;

    public AudioItem() {
    }

    /** An item with no track; its members are safe to use. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True when both are null or the same track. */
    public static boolean tracksMatch(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is a public web address that can be shared. */
    public boolean isShareableUrl() {
        return type != TrackType.ASSET && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file (not a live stream) that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE && isShareableUrl();
    }

    /** A file on the device itself. */
    public boolean isLocalFile() {
        return type != TrackType.ASSET && uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** Playable without the network. */
    public boolean isOfflineReady() {
        return isAsset() || isLocalFile();
    }

    /** Nothing to play: no address, or a feed that has not been expanded. */
    public boolean isUnavailable() {
        return uri == null || uri.length() == 0 || type == TrackType.FEED;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        date = in.readString();
        description = in.readString();
        author = in.readString();
        subtitle = in.readString();
        duration = in.readInt();
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(date);
        dest.writeString(description);
        dest.writeString(author);
        dest.writeString(subtitle);
        dest.writeInt(duration);
        dest.writeString(type.name());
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
