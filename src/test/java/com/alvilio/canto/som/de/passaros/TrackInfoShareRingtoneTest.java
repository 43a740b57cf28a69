/*
 * Drives the row context menu of Audio185928 from long-press to result: the entries offered, the
 * track-info dialog for assets and live streams, sharing, and setting a sound as ringtone,
 * notification or alarm sound. Each test opens the screen through ScreenHost, long-presses a
 * laid-out row, picks an entry by its label and reads the resulting dialog, started activity,
 * toast or service. AsyncTasks run inline and the main looper idles after each click, so work a
 * click starts is done before the next assertion. A playlist saved before opening gives the screen
 * the streams a test needs.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio185928's row context menu: track info, ringtone/notification/alarm sound, share. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoShareRingtoneTest {

    /**
     * host.app is where the helpers look up started services and broadcasts.
     */
    private ScreenHost host;
    /**
     * Typed as the screen class, so its dialog, menu and permission callbacks can be called
     * directly.
     */
    private Audio185928 screen;

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread, so tag reads and status fetches finish within the
        // idle after a click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new ScreenHost();
    }

    /**
     * Opens the screen and runs the services it started; a playlist saved beforehand is loaded
     * during this step.
     */
    private void open() throws Exception {
        screen = Robolectric.buildActivity(Audio185928.class).setup().get();
        host.runStartedServices();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row; returns the context menu's entries. */
    private List<String> longPress(int row) {
        // Lays the list out first so the row views exist.
        RecyclerView rows = ScreenHost.rows(screen);
        // performLongClick is true only when a listener handled the press.
        assertTrue(rows.getChildAt(row).performLongClick());
        // Idling lets the screen show its menu dialog before it is read.
        idle();
        // The menu is a framework AlertDialog whose list adapter holds the labels in menu order.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private void choose(int row, int entryTitleId) {
        List<String> titles = longPress(row);
        // Looks the entry up by its label because the ringtone entry is left out without
        // telephony, which shifts later positions; the failure message lists what was offered.
        int position = titles.indexOf(screen.getString(entryTitleId));
        assertTrue(titles.toString(), position >= 0);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(entries).performItemClick(position);
        idle();
    }

    /**
     * A hidden field reads as an empty string, so a field the dialog hides and one left blank
     * compare equal.
     */
    private String infoText(int id) {
        Dialog info = ShadowDialog.getLatestDialog();
        TextView view = info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void rowMenuOffersInfoSoundsAndShareAndHidesRingtoneWithoutTelephony() throws Exception {
        open();
        List<String> entries = longPress(0);
        // With the default telephony setup the menu offers all five entries, in this order.
        assertEquals(List.of(screen.getString(R.string.audio_context_menu_track_info),
                screen.getString(R.string.audio_context_menu_ringtone),
                screen.getString(R.string.audio_context_menu_notification_sound),
                screen.getString(R.string.audio_context_menu_alarm_sound),
                screen.getString(R.string.audio_context_menu_share)), entries);
        // Closes the first menu before the second long-press opens a new one.
        ShadowDialog.getLatestDialog().dismiss();

        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // Reporting no phone makes the next menu leave out the ringtone entry.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(longPress(0).contains(screen.getString(R.string.audio_context_menu_ringtone)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleTagsAndDescription() throws Exception {
        // The retriever is given the asset's descriptor; every descriptor maps to this one's tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track_1");
        // No title tag is added, so the title field is expected to show the row's own title, Track
        // 1.
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Field Recordist");
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals("Track 1", infoText(R.id.title_text));
        assertEquals("Field Recordist", infoText(R.id.artist_text));
        assertEquals("Garden", infoText(R.id.album_text));
        assertEquals("2019", infoText(R.id.year_text));
        // An asset has no server status, so the shoutcast field stays hidden.
        assertEquals("", infoText(R.id.shoutcast_text));
        assertEquals("First placeholder sound", infoText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatusUnlessUnreachable() throws Exception {
        // Port 0 takes any free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // In the reply, 4 and 6 feed the current-listeners line, 10 the peak, 100 the maximum, 128
        // the bitrate, and the text after the last comma, Dawn Chorus, joins the title.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>4,1,10,100,6,128,Dawn Chorus</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        int closedPort;
        // Binds a free port and closes it at once, so the second stream points at a port where
        // nothing listens and its fetch cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // A saved playlist (as the screen's manager stores it) of two live streams.
        Playlist live = new Playlist.PlaylistExpander("Audio185928/live", "Live").addTracks(
                new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/live",
                        "http://127.0.0.1:" + closedPort + "/live"},
                new String[]{"Bird radio", "Silent radio"}, new String[]{"Live birds", "Gone"},
                new String[]{"stream", "stream"}).build();
        // Saved under the name the screen's manager loads, before the screen opens, so rows 0 and
        // 1 are the two streams.
        new Playlist.PlaylistStore(live).save(host.app, "Audio185928_playlist.json");
        try {
            open();
            choose(0, R.string.audio_context_menu_track_info);
        } finally {
            // The fetch has already run inline, so the server can stop before the dialog is read.
            server.stop(0);
        }
        // Lines are joined with the platform's line separator: the stream title, a blank line,
        // then the song from the reply.
        String n = System.getProperty("line.separator");
        assertEquals("Bird radio" + n + n + "Dawn Chorus", infoText(R.id.title_text));
        // Status lines in order: online, current listeners from 4 and 6, peak 10, maximum 100,
        // bitrate 128.
        assertEquals(String.join(n, screen.getString(R.string.metadata_status_online),
                screen.getString(R.string.metadata_current_listeners, 4, 6),
                screen.getString(R.string.metadata_peak_listeners, 10),
                screen.getString(R.string.metadata_max_listeners, 100),
                screen.getString(R.string.metadata_bitrate, 128)), infoText(R.id.shoutcast_text));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog calls onPrepareDialog only for a new dialog (Android does
        // it every time), so the screen's info dialog is dropped to be prepared afresh.
        screen.removeDialog(2);

        // The unreachable stream gives no status: the title alone, the shoutcast field hidden, the
        // description from the playlist.
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals("Silent radio", infoText(R.id.title_text));
        assertEquals("", infoText(R.id.shoutcast_text));
        assertEquals("Gone", infoText(R.id.description_text));
    }

    @Test
    public void shareSendsListeningToFromRowMenuAndOptionsMenu() throws Exception {
        open();
        // Row 1 is the second asset row, so the shared text names Track 2.
        choose(1, R.string.audio_context_menu_share);
        // getNextStartedActivity takes intents off a queue, so the later call returns the
        // options-menu share.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Track 2"), sent.getStringExtra(Intent.EXTRA_TEXT));

        Menu options = shadowOf(screen).getOptionsMenu();
        assertNotNull(options);
        // onOptionsItemSelected returns true when the share item is handled; this share names
        // Track 1, not the row shared before.
        assertTrue(screen.onOptionsItemSelected(options.findItem(R.id.share)));
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Track 1"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Runs the SetRingtoneService the screen started; returns its broadcast's action. */
    private String runRingtoneService() {
        // Idling delivers the startService call the screen made after the choice.
        idle();
        Intent start = shadowOf(host.app).getNextStartedService();
        // Fails unless the oldest unread start is SetRingtoneService.
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        // Runs the request synchronously, so its result broadcast is already recorded.
        Robolectric.buildIntentService(SetRingtoneService.class, start).create().handleIntent();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void notificationAndAlarmSoundsPassThePermissionsAndBecomeDefaults() throws Exception {
        // Mounted external storage and a refused write-settings app op, so the first choice must
        // go through the settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // A saved playlist with an asset and a live stream.
        Playlist saved = new Playlist.PlaylistExpander("Audio185928/mixed", "Mixed").addTracks(
                new String[]{"track_1.wav", "http://127.0.0.1:1/live"}, new String[]{"Track 1", "Bird radio"},
                new String[]{"", ""}, new String[]{"asset", "stream"}).build();
        // Row 0 is an asset and row 1 a live stream once the screen loads this file.
        new Playlist.PlaylistStore(saved).save(host.app, "Audio185928_playlist.json");
        open();

        // Notification sound: the user is sent to the write-settings screen and allows it there,
        // then grants storage access.
        choose(0, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The screen sent the user to the write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result is delivered, so the check that follows the result
        // finds it granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Next the screen asks for storage write access; the test grants it and calls the callback
        // with the same request code.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The notification default is now set to the copied asset.
        assertEquals(SetRingtoneService.RINGTONE_SET, runRingtoneService());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // Alarm sound, with both permissions in place, goes straight to the service.
        choose(0, R.string.audio_context_menu_alarm_sound);
        // With both permissions already in place, no dialog or request comes between the choice
        // and the service.
        assertEquals(SetRingtoneService.RINGTONE_SET, runRingtoneService());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        try (Cursor row = host.app.getContentResolver().query(alarm,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The alarm copy lands in the public Alarms folder and is not empty.
            assertEquals(Environment.DIRECTORY_ALARMS + "/", row.getString(1));
            assertTrue(new File(row.getString(0)).length() > 0);
        }

        // A live stream is refused with a toast; nothing is started.
        choose(1, R.string.audio_context_menu_alarm_sound);
        // Row 1 is the live stream; the refusal toast names the alarm sound.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Null shows nothing new was started, since runRingtoneService already took the earlier
        // starts off the queue.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
