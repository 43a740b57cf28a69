/*
 * Checks track-info behaviour of three screens against a local HTTP server and seeded media tags,
 * driving each screen through ScreenHost. A test opens the screen so that ScreenHost delivers the
 * services it starts. It then long-presses a row, picks the track-info entry of the context menu
 * by its label and reads the dialog's fields. AsyncTasks run inline, so any tag read or status
 * fetch is done before the main looper idles and the dialog is read. The stream tests count
 * requests to the server to show how often a status is asked for.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Track info as Audio185947, Audio186386 and Audio187734 do it where the baseline does otherwise. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTrackInfoVariantsTest {
    /**
     * Package prefix shared by the screen classes, the manager's load action and its filename
     * extra.
     */
    private static final String P = "com.alvilio.canto.som.de.passaros.";

    private ScreenHost host;
    private Activity screen;

    @Before
    public void setUp() {
        // Runs every AsyncTask on the calling thread, so background work finishes inside the
        // looper idle that follows a click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new ScreenHost();
    }

    /**
     * Builds the screen through create, start and resume, then runs the services it started, such
     * as its playlist manager and AudioService, so the rows are filled before any row is pressed.
     */
    private void open(Class<? extends Activity> type) throws Exception {
        screen = Robolectric.buildActivity(type).setup().get();
        host.runStartedServices();
    }

    /**
     * Matches the entry by its label, not its position, because entries such as the ringtone one
     * can be left out of the menu and shift the rest.
     */
    private void chooseTrackInfo(int row) {
        RecyclerView rows = ScreenHost.rows(screen);
        assertTrue(rows.getChildAt(row).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        shadowOf(entries).performItemClick(titles.indexOf(screen.getString(R.string.audio_context_menu_track_info)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A hidden field reads as an empty string, so a missing tag and a blank one compare the same.
     */
    private String infoText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void audio186386ShowsAnAssetsTitleArtistAlbumAndYearTags() throws Exception {
        // Maps every file descriptor the retriever is given to the key track_1, so the asset's
        // descriptor finds the tags added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track_1");
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_TITLE, "Wren");
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Field Recordist");
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open(Audio186386.class);
        chooseTrackInfo(0);
        // On this screen the title tag, Wren, is shown in place of the row's own title.
        assertEquals("Wren", infoText(R.id.title_text));
        assertEquals("Field Recordist", infoText(R.id.artist_text));
        assertEquals("Garden", infoText(R.id.album_text));
        assertEquals("2019", infoText(R.id.year_text));
        assertEquals("First placeholder sound", infoText(R.id.description_text));
    }

    @Test
    public void audio185947DoesNotAskAStreamAgainAfterABadReply() throws Exception {
        streamWithBadReplyIsAskedOnce(Audio185947.class);
    }

    @Test
    public void audio187734DoesNotAskAStreamAgainAfterABadReply() throws Exception {
        streamWithBadReplyIsAskedOnce(Audio187734.class);
    }

    /** The screen loads a saved live stream through its manager; its server answers with no status. */
    private void streamWithBadReplyIsAskedOnce(Class<? extends Activity> type) throws Exception {
        // Counts requests to the status page across both info views.
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port; it is read back when the stream's
        // address is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers the status page with 200 and a body holding no comma-separated status fields.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html><body>Server is down</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String name = type.getSimpleName();
            open(type);
            // One live stream whose URL points at the local server, saved under the file name the
            // screen's manager is then told to load.
            Playlist live = new Playlist.PlaylistExpander(name + "/live", "Live").addTracks(
                    new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                    new String[]{"Bird radio"}, new String[]{"Live birds"}, new String[]{"stream"}).build();
            new Playlist.PlaylistStore(live).save(host.app, name + "_playlist.json");
            // Sends the screen's manager an explicit LOAD with the file name; runStartedServices
            // sees the class name ending in _PlaylistManager and calls its onHandleIntent
            // directly.
            screen.startService(new Intent(P + name + ".PlaylistManager.action.LOAD", null, screen,
                    Class.forName(P + name + "_PlaylistManager"))
                    .putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json"));
            host.runStartedServices();

            chooseTrackInfo(0);
            // One request so far, and the shoutcast field stays hidden because the reply held no
            // status.
            assertEquals(1, asked.get());
            assertEquals("Bird radio", infoText(R.id.title_text));
            assertEquals("", infoText(R.id.shoutcast_text));
            // Closing and removing the dialog makes the next showDialog build and prepare it
            // again, so the second look runs the screen's info code afresh.
            ShadowDialog.getLatestDialog().dismiss();
            screen.removeDialog(2);

            chooseTrackInfo(0);
            // Still one request: a second look at the same stream does not ask the server again,
            // and the description comes from the playlist.
            assertEquals(1, asked.get());
            assertEquals("Bird radio", infoText(R.id.title_text));
            assertEquals("Live birds", infoText(R.id.description_text));
        } finally {
            // Stops the server even when an assertion fails, freeing its port.
            server.stop(0);
        }
    }
}
