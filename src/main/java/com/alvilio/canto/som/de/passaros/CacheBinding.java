/*
 * Declares the audio cache's operations, each keyed by a source URI: looking up an entry, its
 * state and its final or temporary file path; setting its progress, state, file path and
 * downloaded flag; and registering a listener for status changes.
 */
package com.alvilio.canto.som.de.passaros;

import com.alvilio.canto.som.de.passaros.CacheItem.CacheState;

/** What the audio cache offers, both the in-memory map and the service that holds it. */
public interface CacheBinding {
    CacheItem getItem(String fromUri);
    String getCacheDirectory();
    boolean contains(String fromUri);
    boolean isCached(String fromUri);
    CacheState getStatus(String fromUri);
    String getFilePath(String fromUri);
    String getTempPath(String fromUri);
    String createFilePath(String fromUri);
    void setListener(StatusListener listener);
    void setProgress(String fromUri, int progress);
    void setProgressWithStatus(String fromUri, int progress, CacheState status);
    void setStatus(String fromUri, CacheState status);
    void setFilePath(String fromUri, String filePath);
    void setDownloaded(String fromUri, boolean downloaded);
}
