/*
 * Checks AudioCacheMap's rules on their own: which calls add a source, when the listener hears a
 * change, how progress is clamped, and when an item counts as cached. It also checks how file
 * paths come from urls, and that both a map and the shared EMPTY map come back whole from a
 * Parcel, which Robolectric supplies.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.alvilio.canto.som.de.passaros.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * The query string checks that the file path still ends in the url path's extension.
     */
    private static final String URI = "http://127.0.0.1/a/song.mp3?x=1";

    @Test
    public void stateRules() {
        AudioCacheMap map = new AudioCacheMap("/cache");
        final List<String> heard = new ArrayList<String>();
        map.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheState status) {
                heard.add(status.name());
            }
        });

        // Progress alone does not add a source; a status does, and only a change is heard.
        map.setProgress(URI, 50);
        assertFalse(map.contains(URI));
        map.setStatus(URI, CacheState.QUEUED);
        // The repeated QUEUED is not heard, as the list checked below shows.
        map.setStatus(URI, CacheState.QUEUED);
        // Progress 150 is clamped to 100.
        map.setProgressWithStatus(URI, 150, CacheState.DOWNLOADING);
        assertEquals(100, map.getItem(URI).progress);
        assertEquals("[QUEUED, DOWNLOADING]", heard.toString());

        // Downloaded needs a file path.
        map.setDownloaded(URI, true);
        // setDownloaded before any file path is set leaves the item uncached.
        assertFalse(map.isCached(URI));
        map.setFilePath(URI, map.createFilePath(URI));
        map.setDownloaded(URI, true);
        assertTrue(map.isCached(URI));

        // An unknown source reads as an empty item; the shared EMPTY map ignores every change.
        assertEquals(CacheState.NONE, map.getStatus("http://127.0.0.1/other.mp3"));
        AudioCacheMap.EMPTY.setStatus(URI, CacheState.QUEUED);
        assertFalse(AudioCacheMap.EMPTY.contains(URI));
    }

    @Test
    public void filePathsComeFromTheUrlAndTheMapSurvivesAParcel() {
        AudioCacheMap map = new AudioCacheMap("/cache");
        String path = map.createFilePath(URI);
        assertEquals(new File("/cache").getPath(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        // The same url always gives the same path, and a url differing only in its directory gives
        // another one.
        assertEquals(path, map.createFilePath(URI));
        assertNotEquals(path, map.createFilePath("http://127.0.0.1/b/song.mp3?x=1"));
        // The download is written next to its final path, under FileDownloader's suffix.
        assertEquals(path + FileDownloader.TEMP_SUFFIX, map.getTempPath(URI));

        map.setFilePath(URI, path);
        map.setDownloaded(URI, true);
        map.setStatus(URI, CacheState.DOWNLOADED);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(map, 0);
        // EMPTY is written after the map, so the two are read back in that order.
        parcel.writeParcelable(AudioCacheMap.EMPTY, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader(), AudioCacheMap.class);
        AudioCacheMap empty = parcel.readParcelable(AudioCacheMap.class.getClassLoader(), AudioCacheMap.class);
        parcel.recycle();

        assertEquals("/cache", copy.getCacheDirectory());
        assertTrue(copy.isCached(URI));
        assertEquals(path, copy.getFilePath(URI));
        assertEquals(CacheState.DOWNLOADED, copy.getStatus(URI));
        // EMPTY comes back as the same instance, so reference checks against it still hold after a
        // Parcel.
        assertSame(AudioCacheMap.EMPTY, empty);
    }
}
