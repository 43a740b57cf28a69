package com.alvilio.canto.som.de.passaros;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset path for {@link TrackType#ASSET} tracks and a
 * web address otherwise.
 */
public class AudioItem implements Parcelable {

    /** The track types named by the screens' track_types arrays. */
    public enum TrackType {
        /**
         * Keys are the names used in track_types. REMOTE's key is "file" and LIVE's key is
         * "stream".
         */
        ASSET("asset"), REMOTE("file"), LIVE("stream"), PLAYLIST("playlist");

        public final String key;

        TrackType(String key) {
            this.key = key;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /** A name no constant has gives REMOTE for a url with a scheme, else ASSET. */
        public static TrackType fromKey(String key, String url) {
            for (TrackType type : values()) {
                // Matching ignores case and surrounding spaces; for example, " Stream " gives
                // LIVE. A null key is compared as "" and matches no constant.
                if (type.key.equalsIgnoreCase(key == null ? "" : key.trim())) {
                    return type;
                }
            }
            return url != null && url.contains("://") ? REMOTE : ASSET;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType source;

    public AudioItem(String url, String title, String description, TrackType source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A placeholder that is the same track as no real item. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isStream() {
        // Every type other than ASSET counts as a stream, PLAYLIST included.
        return source != TrackType.ASSET;
    }

    public boolean isLocalAsset() {
        return source == TrackType.ASSET;
    }

    /**
     * Only REMOTE files are downloadable. LIVE streams and playlists are not.
     */
    public boolean isDownloadable() {
        return source == TrackType.REMOTE;
    }

    /** Two items are the same track when both exist and name the same url. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null url never matches, not even another null url.
        return a != null && b != null && a.url != null && a.url.equals(b.url);
    }

    public boolean isSameTrack(AudioItem other) {
        return isSameTrack(this, other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // source must be set before parceling: name() is called on it here, and the reader
        // restores it with valueOf.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow the exact order of writeToParcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
