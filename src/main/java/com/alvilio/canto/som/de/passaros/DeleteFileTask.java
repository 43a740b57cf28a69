/*
 * Deletes each given path on a background thread, then reports on the main thread whether every
 * needed deletion succeeded.
 */
package com.alvilio.canto.som.de.passaros;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread and tells its callback whether all are gone. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result stays true.
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already missing counts as success; only an existing file that cannot
            // be deleted makes the result false, and the loop keeps going so later paths are still
            // tried.
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
