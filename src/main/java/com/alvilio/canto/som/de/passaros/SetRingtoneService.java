/*
 * Runs on the IntentService worker thread: onHandleIntent reads the ringtone type and AudioItem
 * from the intent, maps the type to a public folder, and save() copies the track there and
 * registers it in the media store. On API 29 and later the media store creates the file and the
 * bytes go through its uri; earlier releases write the file directly and insert a row naming its
 * path. Both paths first drop rows for the same file. The new uri becomes the default sound for
 * that type, and a broadcast kept within this package reports the outcome.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset or a file) into the public ringtones, notifications or alarms
 * folder, registers it with the media store and makes it the default sound of its type.
 * Reports RINGTONE_SET or ERROR by broadcast (with RINGTONE_TYPE).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespace for the extra and action names below.
     */
    static final String PREFIX = "com.alvilio.canto.som.de.passaros.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /** The public folder for RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4), else null. */
    static String folderFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing intent or RINGTONE_TYPE gives -1, which folderFor maps to null, so nothing is
        // copied and ERROR is broadcast.
        int type = intent != null ? intent.getIntExtra(RINGTONE_TYPE, -1) : -1;
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(AUDIO_ITEM) : null;
        String folder = folderFor(type);
        boolean done = false;
        // Live sources are not copied; like a missing item or url, they end in ERROR.
        if (item != null && item.url != null && folder != null && !item.source.isLive()) {
            try {
                Uri uri = save(item, intent.getStringExtra(AUDIO_FOLDER), type, folder);
                // Reached only with a real uri, since save throws rather than returning null.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                done = true;
            } catch (IOException | RuntimeException e) {
                // IOException and RuntimeException are logged and turned into the ERROR broadcast
                // instead of ending the service.
                Log.w("SetRingtoneService", "cannot set " + item.url, e);
            }
        }
        Intent report = new Intent(done ? RINGTONE_SET : ERROR);
        // setPackage keeps the report inside this app; both actions carry the requested type so a
        // receiver knows which sound it concerns.
        report.setPackage(getPackageName());
        report.putExtra(RINGTONE_TYPE, type);
        sendBroadcast(report);
    }

    /** Copies the track into the public folder as a media-store audio entry of the given type. */
    private Uri save(AudioItem item, String assetFolder, int type, String folder) throws IOException {
        String url = item.url;
        // The file name after the last '/': "sounds/t1.ogg" gives "t1.ogg"; a url ending in '/'
        // gives an empty name and fails.
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            throw new IOException("no file name in " + url);
        }
        // The extension is lowercased before the MIME lookup; an unknown or missing extension
        // falls back to audio/mpeg below.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mime = extension != null
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // Exactly one of the three flags is true, matching the type, and the track is never marked
        // as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Opened before either branch and closed in finally, because copy closes only the output
        // stream.
        InputStream in = open(item, assetFolder);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store creates the file, we write it through the uri.
                String relativePath = folder + "/";
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Environment.DIRECTORY_RINGTONES is "Ringtones", so a ringtone's relative path
                // becomes "Ringtones/".
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // Rows with the same display name and relative path are removed before the insert,
                // so setting the same track twice leaves one entry.
                removeOld(resolver, table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                        + MediaStore.MediaColumns.RELATIVE_PATH + "=?", name, relativePath);
                Uri uri = insert(resolver, table, values);
                // A null stream from the resolver becomes an IOException instead of a
                // NullPointerException inside copy.
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("cannot write " + uri);
                }
                copy(in, out);
                return uri;
            }
            // Before API 29 the file is written directly into the public folder, which is created
            // here if missing.
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File file = new File(dir, name);
            // Before the copy: deleting the old row also deletes its file.
            removeOld(resolver, table, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
            // copy closes the FileOutputStream both on success and on failure.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Read after copy has closed the file, so it is the written length.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            return insert(resolver, table, values);
        } finally {
            in.close();
        }
    }

    private InputStream open(AudioItem item, String assetFolder) throws IOException {
        String url = item.url;
        if (item.isLocalAsset()) {
            // Local assets sit under the playlist's asset folder when one is passed, matching the
            // folder-relative urls the expander stores.
            return getAssets().open(assetFolder != null && assetFolder.length() > 0 ? assetFolder + "/" + url : url);
        }
        // Anything with "://" is opened as a URL stream; any other url is read as a file path.
        if (url.contains("://")) {
            return new URL(url).openStream();
        }
        return new FileInputStream(url);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The output is closed on both paths; the input stays open for the caller to close.
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * The media store may return null instead of throwing; that becomes an IOException naming the
     * values.
     */
    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("media store refused " + values);
        }
        return uri;
    }

    /** Drops an earlier entry for the same file, so setting it again does not pile up copies. */
    private static void removeOld(ContentResolver resolver, Uri table, String selection, String... args) {
        try {
            // Only _ID is needed to build each row's uri for the delete.
            Cursor cursor = resolver.query(table, new String[]{BaseColumns._ID}, selection, args, null);
            if (cursor == null) {
                return;
            }
            try {
                while (cursor.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, cursor.getLong(0)), null, null);
                }
            } finally {
                cursor.close();
            }
        } catch (RuntimeException e) {
            // Another app's entry (or an old install's) may not be ours to delete; keep both.
            Log.w("SetRingtoneService", "cannot remove old entry", e);
        }
    }
}
