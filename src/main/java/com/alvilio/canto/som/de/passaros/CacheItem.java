package com.alvilio.canto.som.de.passaros;

/**
 * One entry of the audio cache: where the file of a source lives and what is happening to it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    /**
     * A new item is NONE, with an empty path, zero progress and not downloaded.
     */
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int progress;

    /** @return A new item for a source that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
