/*
 * Reads the embedded metadata of one bundled audio asset on a background thread. The caller opens
 * the asset as an AssetFileDescriptor and passes it in; the task points a MediaMetadataRetriever
 * at that descriptor's byte range and returns what LocalInfoTask.readTags builds from it. Both the
 * retriever and the descriptor are closed whatever happens.
 */
package com.alvilio.canto.som.de.passaros;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the embedded tags of a bundled asset, opened by the caller as an AssetFileDescriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; a null or empty argument array gives a null result.
        AssetFileDescriptor file = files != null && files.length > 0 ? files[0] : null;
        if (file == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length matter: an asset's descriptor can cover a whole packed file, so
            // the retriever must read only this asset's slice of it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return LocalInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A failure is kept as text in the inherited error field and the result is null.
            error = e.toString();
            return null;
        } finally {
            LocalInfoTask.release(retriever);
            try {
                // The task owns the descriptor from here on, so the caller must not reuse it after
                // execution.
                file.close();
            } catch (IOException ignored) {
                // nothing left to read from it
            }
        }
    }
}
