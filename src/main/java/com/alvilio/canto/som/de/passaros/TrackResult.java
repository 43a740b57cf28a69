package com.alvilio.canto.som.de.passaros;

/**
 * What a track-info task found: a live stream's server status (RemoteInfoTask) or a file's
 * embedded tags (AssetInfoTask, LocalInfoTask). Screens compare with {@link #empty()} by
 * reference to mean "nothing found".
 */
public final class TrackResult {

    /**
     * Shared by every caller of empty(). Its fields must stay unwritten, or every "nothing found"
     * result changes with them.
     */
    private static final TrackResult EMPTY = new TrackResult();

    /** Stream status: non-zero when the server reports the source as up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** Stream bitrate in kbit/s. */
    public int bitrate;

    /** The stream's current song title, or a file's title tag. */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String albumArtist = "";

    public static TrackResult empty() {
        return EMPTY;
    }

    /** The song (or tag) title, never null. */
    public String summary() {
        // title is public and can be set to null; this turns that into an empty string.
        return title != null ? title : "";
    }
}
