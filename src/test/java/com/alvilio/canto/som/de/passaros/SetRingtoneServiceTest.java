/*
 * Drives SetRingtoneService directly, one intent per request, and checks both its result broadcast
 * and what it leaves in the media store and the ringtone defaults. Each call runs the service's
 * handleIntent synchronously, so the broadcast and the store rows are in place when the assertions
 * run.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService: copy into the public folder, default set, result broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends one request and returns the action of the newest broadcast, after checking that the
     * broadcast carries back the same ringtone type; the folder extra is left null.
     */
    private String run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, (String) null);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // handleIntent runs the work on this thread, so no looper idle is needed before the
        // broadcasts are read.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(type, last.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        return last.getAction();
    }

    @Test
    public void assetBecomesDefaultSoundOfEachType() {
        AudioItem item = new AudioItem("Audio185928/track_1.wav", "Track 1", "", AudioItem.TrackType.ASSET);
        // folders[i] is the public folder expected for types[i]; the two arrays line up by index.
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.RINGTONE_SET, run(item, types[i]));
            // The new default URI must resolve to a media-store row whose relative path is the
            // folder plus a slash, such as Alarms/, whose display name is the asset's file name,
            // and whose data path holds a non-empty copy.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                assertTrue(uri + " in the media store", row.moveToFirst());
                assertEquals(folders[i] + "/", row.getString(1));
                assertEquals("track_1.wav", row.getString(2));
                File copy = new File(row.getString(0));
                assertTrue(copy + " written", copy.length() > 0);
            }
        }
        // Setting it again replaces the entry instead of adding "track_1 (1).wav".
        assertEquals(SetRingtoneService.RINGTONE_SET, run(item, RingtoneManager.TYPE_ALARM));
        // Counts audio rows in Alarms/ after the alarm was set twice; a count of one shows the
        // second copy replaced the first.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{"Alarms/"}, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void badRequestsReportErrorAndKeepTheDefault() {
        AudioItem asset = new AudioItem("Audio185928/track_1.wav", "Track 1", "", AudioItem.TrackType.ASSET);
        // 3 is no RingtoneManager type the service accepts (only 1, 2 and 4).
        assertEquals(SetRingtoneService.ERROR, run(asset, 3));
        // A REMOTE item whose file does not exist in the cache directory.
        AudioItem missing = new AudioItem(new File(app.getCacheDir(), "none.mp3").getPath(), "None", "", AudioItem.TrackType.REMOTE);
        assertEquals(SetRingtoneService.ERROR, run(missing, RingtoneManager.TYPE_ALARM));
        // A LIVE stream at an address nothing answers; it too must give ERROR.
        AudioItem live = new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.TrackType.LIVE);
        assertEquals(SetRingtoneService.ERROR, run(live, RingtoneManager.TYPE_ALARM));
        // None of the three failures set an alarm default, so it is still null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
