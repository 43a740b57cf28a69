package com.alvilio.canto.som.de.passaros;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks: runs in the background and reports to a
 * {@link TrackInfoCallback} on the main thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackResult> {

    /**
     * May be null, in which case outcomes are dropped.
     */
    private final TrackInfoCallback callback;
    /** Set by doInBackground when it fails; passed to onTrackInfoException. */
    protected volatile String error;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // AsyncTask calls onCancelled instead of this method after cancel, so a cancelled task
        // never gets here.
        if (callback == null) {
            return;
        }
        // A null result means failure. error holds whatever doInBackground set, or null if it set
        // nothing.
        if (result != null) {
            callback.onComplete(result);
        } else {
            callback.onTrackInfoException(error);
        }
    }
}

/**
 * Receives a track-info task's outcome. Declared here because TrackInfoCallback.java holds a
 * screen helper of the same name that stays out of the build.
 */
interface TrackInfoCallback {

    void onComplete(TrackResult result);

    /** @param error the url that could not be read (or a message) */
    void onTrackInfoException(String error);
}
