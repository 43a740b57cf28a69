package com.alvilio.canto.som.de.passaros;

import android.os.Environment;

/** The cache rules the screens and the cache service ask for. */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** @return True: downloaded entries are kept only while their files exist. */
    public static boolean isCleanupEnabled() {
        return true;
    }

    /** @return False: queued entries are not downloaded until the user asks. */
    public static boolean isPrefetchEnabled() {
        return false;
    }

    /** @return True if the shared storage holding the cache directory can be written. */
    public static boolean isStorageWritable() {
        // Only MEDIA_MOUNTED counts. Read-only, removed, unmounted or shared storage all give
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
