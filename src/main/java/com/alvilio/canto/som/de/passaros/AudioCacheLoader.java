/*
 * Loads the saved audio cache index on IntentService's worker thread and reports the outcome by
 * broadcast. The file name comes from the intent, and the file is read from the app's private
 * files directory with AudioCacheMap.readFrom. A missing file is not an error: it yields a new,
 * empty map. The volatile cancelled flag is set by onDestroy on the main thread and checked only
 * after reading, so a stopped service reports CANCELLED instead of handing over a map.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the index file named by EXTRA_FILENAME (in the app's files directory) and broadcasts LOADED with
 * the cache map (an empty one when the file does not exist yet), CANCELLED (service stopped meanwhile)
 * or ERROR (unreadable file).
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.alvilio.canto.som.de.passaros.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.alvilio.canto.som.de.passaros.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.alvilio.canto.som.de.passaros.AudioCacheLoader.broadcast.ERROR";

    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        // A null or empty name cannot name a file, so it is reported as ERROR with no map.
        if (fn == null || fn.length() == 0) {
            broadcast(BROADCAST_ERROR, fn, null);
            return;
        }
        File file = new File(getFilesDir(), fn);
        AudioCacheMap map;
        // A first run has no index yet; the new map uses the default cache directory and has no
        // entries.
        if (!file.exists()) {
            map = new AudioCacheMap();
        } else {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    // A version mismatch, an unknown state name or a truncated file all surface as
                    // IOException and end in ERROR.
                    map = AudioCacheMap.readFrom(in);
                } finally {
                    // Closing inside finally releases the file even when readFrom throws.
                    in.close();
                }
            } catch (IOException e) {
                broadcast(BROADCAST_ERROR, fn, null);
                return;
            }
        }
        // Checked only after the whole read, so a cancel that arrives mid-read still costs the
        // full read.
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, fn, null);
        } else {
            broadcast(BROADCAST_LOADED, fn, map);
        }
    }

    private void broadcast(String action, String fn, AudioCacheMap map) {
        Intent out = new Intent(action);
        // The file name goes back in every broadcast so a receiver can tell which request it
        // answers; the map is attached only on LOADED.
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(AudioCacheService.EXTRA_FILENAME, fn);
        if (map != null) {
            out.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(out);
    }
}
