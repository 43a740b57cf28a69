/*
 * Round-trips a Playlist through PlaylistStore save and load in the app's files directory. It
 * checks that the timestamp, current index, repeat mode and per-track fields come back, that a
 * missing file or truncated JSON throws, and that a store marked CANCELLED neither builds a
 * playlist nor writes a file.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {

    private static final String PREFIX = "com.alvilio.canto.som.de.passaros.";
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist playlist() {
        // Three tracks, one of each type asset, file and stream. The descriptions cover a value, a
        // null and an empty string.
        return new Playlist.PlaylistExpander("Audio185928/birds", "Birds").addTracks(
                new String[]{"sounds/a.ogg", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
                new String[]{"A", "B", "Live"}, new String[]{"first", null, ""},
                new String[]{"asset", "file", "stream"}).build();
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception {
        Playlist saved = playlist();
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Taken before the save so the loaded timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(saved).save(app, "store.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "store.json");
        Playlist loaded = store.createPlaylist(app);
        assertFalse(store.hasError());
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.matches(saved));
        assertEquals("Birds", loaded.title);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The stream-type track loads back as live, and the file-type track as downloadable.
        assertTrue(loaded.getItem(2).source.isLive());
        assertTrue(loaded.getItem(1).isDownloadable());
        assertEquals("first", loaded.getItem(0).description);
    }

    @Test
    public void missingOrBrokenFilesFail() throws Exception {
        try {
            new Playlist.PlaylistStore().load(app, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Truncated JSON written straight into the files dir, where load reads from.
        Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "{\"tracks\":".getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        try {
            store.load(app, "broken.json");
            fail();
        } catch (IOException expected) {
            // hasError is already set by the time the IOException leaves load.
            assertTrue(store.hasError());
        }
    }

    @Test
    public void cancelledStoreNeitherLoadsNorSaves() throws Exception {
        new Playlist.PlaylistStore(playlist()).save(app, "kept.json");
        Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        // The state is set before load is called. load then returns without throwing, and
        // createPlaylist gives null.
        loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        loader.load(app, "kept.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(app));

        Playlist.PlaylistStore saver = new Playlist.PlaylistStore(playlist());
        saver.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        try {
            // A cancelled save throws IOException and creates no file.
            saver.save(app, "never.json");
            fail();
        } catch (IOException expected) {
            assertFalse(new File(app.getFilesDir(), "never.json").exists());
        }
    }
}
