package com.alvilio.canto.som.de.passaros;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded tags of a track that is neither an asset nor a live stream: a file path
 * (or file: url) or a remote file's http url.
 */
public class LocalInfoTask extends TrackInfoTask<String> {

    public LocalInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        // Only the first url is read; with none the task returns null.
        String url = urls != null && urls.length > 0 ? urls[0] : null;
        error = url;
        if (url == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url.startsWith("file://") ? url.substring(7) : url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, so the native retriever is freed after a failure too.
            release(retriever);
        }
    }

    static TrackResult readTags(MediaMetadataRetriever retriever) {
        TrackResult result = new TrackResult();
        result.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        result.albumArtist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        return result;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become empty strings, so the result fields are never null, and surrounding
        // whitespace is trimmed.
        return value != null ? value.trim() : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // already released or never opened
        }
    }
}
