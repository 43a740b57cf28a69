/*
 * Tests the two track-info tasks: RemoteInfoTask fetches and parses a stream server's 7.html
 * status page, and LocalInfoTask reads a file's embedded tags through MediaMetadataRetriever. Each
 * task reports to a TrackInfoCallback, captured here by Recorder. Background work is made to run
 * inline, and idling the main looper then delivers the callback.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The track-info tasks: live-stream status (7.html) and embedded tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Records what a task reported. */
    static final class Recorder implements TrackInfoCallback {
        /**
         * Result stays null when the task reports an error, and calls counts both callbacks so a
         * test can check that exactly one report arrived.
         */
        TrackResult result;
        String error;
        int calls;

        @Override
        public void onComplete(TrackResult r) {
            result = r;
            calls++;
        }

        @Override
        public void onTrackInfoException(String e) {
            error = e;
            calls++;
        }
    }

    @Before
    public void runTasksInline() {
        // This must happen before any execute call, so that background work runs on the calling
        // thread and only the main-looper idle is needed to deliver the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void parsesStatusPage() {
        // The body fields map in order: 12 current, 1 online, 30 peak, 100 max, 25 unique and 128
        // bitrate. Everything after the sixth comma, commas included, becomes the summary, with
        // the ampersand entity decoded.
        TrackResult r = RemoteInfoTask.parseStatus("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,25,128,Birds, Dawn &amp; Dusk</body></html>");
        assertEquals(12, r.currentListeners);
        assertEquals(1, r.online);
        assertEquals(30, r.peakListeners);
        assertEquals(100, r.maxListeners);
        assertEquals(25, r.uniqueListeners);
        assertEquals(128, r.bitrate);
        assertEquals("Birds, Dawn & Dusk", r.summary());

        // A body without the number list, a non-numeric field like "x", or an empty page each give
        // null rather than a partial result.
        assertNull(RemoteInfoTask.parseStatus("<html><body>Server is down</body></html>"));
        assertNull(RemoteInfoTask.parseStatus("<html><body>1,x,3,4,5,6,t</body></html>"));
        assertNull(RemoteInfoTask.parseStatus(""));
    }

    @Test
    public void liveStreamStatusIsFetchedFromItsServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the stream url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,9,50,7,64,Morning Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only the /7.html context is served, so success shows the task requests that page on the
        // stream's host and port, not the /live path.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        try {
            Recorder ok = new Recorder();
            new RemoteInfoTask(ok).execute(stream);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ok.calls);
            assertEquals("Morning Song", ok.result.summary());
            assertEquals(3, ok.result.currentListeners);
            assertEquals(64, ok.result.bitrate);
        } finally {
            // stop(0) closes at once, so the second run meets no listener and must fail.
            server.stop(0);
        }

        // The server is gone now: the task reports the stream url as failed.
        Recorder failed = new Recorder();
        new RemoteInfoTask(failed).execute(stream);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failed.calls);
        assertNull(failed.result);
        assertEquals(stream, failed.error);
    }

    @Test
    public void localFileTagsAreRead() {
        String path = "/sdcard/Music/wren.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Wren");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Field Recordist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Recorder tags = new Recorder();
        new LocalInfoTask(tags).execute("file://" + path);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wren", tags.result.summary());
        assertEquals("Field Recordist", tags.result.artist);
        assertEquals("Garden", tags.result.album);
        assertEquals("2019", tags.result.year);
    }
}
