package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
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
        int type = intent != null ? intent.getIntExtra(RINGTONE_TYPE, -1) : -1;
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(AUDIO_ITEM) : null;
        String folder = folderFor(type);
        boolean done = false;
        if (item != null && item.url != null && folder != null && !item.source.isLive()) {
            try {
                File file = copy(item, intent.getStringExtra(AUDIO_FOLDER), folder);
                Uri uri = register(file, item.title, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                done = true;
            } catch (IOException | RuntimeException e) {
                done = false;
            }
        }
        Intent report = new Intent(done ? RINGTONE_SET : ERROR);
        report.setPackage(getPackageName());
        report.putExtra(RINGTONE_TYPE, type);
        sendBroadcast(report);
    }

    private File copy(AudioItem item, String assetFolder, String folder) throws IOException {
        String url = item.url;
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            throw new IOException("no file name in " + url);
        }
        File file = new File(dir, name);
        InputStream in;
        if (item.isLocalAsset()) {
            in = getAssets().open(assetFolder != null && assetFolder.length() > 0
                    ? assetFolder + "/" + url : url);
        } else if (url.contains("://")) {
            in = new URL(url).openStream();
        } else {
            in = new FileInputStream(url);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Adds (or replaces) the file's media-store row, flagged for its sound type. */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mime = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("media store refused " + path);
        }
        return uri;
    }
}
