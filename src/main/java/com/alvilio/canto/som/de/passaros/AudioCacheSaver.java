/*
 * Writes an audio cache index to the app's private files directory on IntentService's worker
 * thread and reports the outcome by broadcast. The map arrives as a parcelable extra and is
 * written in full to a sibling temporary file, which is then renamed over the real one. A failure
 * or cancellation therefore deletes only the temporary file and leaves the last saved index in
 * place. Every broadcast carries back the file name and the map it was given, so a receiver can
 * retry or match the request.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of the intent to the index file named by EXTRA_FILENAME (in the app's files
 * directory) and broadcasts SAVED, CANCELLED (service stopped meanwhile; the old file is kept) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.alvilio.canto.som.de.passaros.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.alvilio.canto.som.de.passaros.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.alvilio.canto.som.de.passaros.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fn = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // Without a name or a map nothing can be written; ERROR is sent and the map extra may be
        // null.
        if (fn == null || fn.length() == 0 || map == null) {
            broadcast(BROADCAST_ERROR, fn, map);
            return;
        }
        File file = new File(getFilesDir(), fn);
        // Example: a name of "index" is written first to "index.tmp" beside it.
        File temp = new File(file.getPath() + ".tmp");
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                map.writeTo(out);
            } finally {
                // The stream is closed before the rename so all buffered bytes have reached the
                // temporary file.
                out.close();
            }
            // A cancel during writing discards the new data; the previously saved file is
            // untouched.
            if (cancelled) {
                temp.delete();
                broadcast(BROADCAST_CANCELLED, fn, map);
            } else if (temp.renameTo(file)) {
                broadcast(BROADCAST_SAVED, fn, map);
            } else {
                temp.delete();
                broadcast(BROADCAST_ERROR, fn, map);
            }
        } catch (IOException e) {
            // A write error leaves a partial temporary file, which is removed here.
            temp.delete();
            broadcast(BROADCAST_ERROR, fn, map);
        }
    }

    private void broadcast(String action, String fn, AudioCacheMap map) {
        Intent out = new Intent(action);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(AudioCacheService.EXTRA_FILENAME, fn);
        out.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        sendBroadcast(out);
    }
}
