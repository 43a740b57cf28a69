/*
 * Runs queued download intents one at a time on the IntentService worker thread. onHandleIntent
 * checks the source and target and skips the work when the target exists and overwrite is not set.
 * Otherwise fetch streams the HTTP body into a .part file, which is renamed onto the target on
 * success. A cancel is caught on the main thread in onStartCommand, which sets the volatile
 * cancelCurrent flag that the copy loop polls between reads. Each outcome goes out as a broadcast
 * carrying the source, target and autoplay flag, so the receiver can match it to its request.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH over HTTP(S) and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. The file is written beside the target and renamed when complete, so
 * TO_PATH never holds a partial download. A CANCEL action stops the running download of its URI.
 */
public class FileDownloader extends IntentService {

    /**
     * Acted on in onStartCommand; when the queued cancel intent later reaches onHandleIntent it is
     * dropped.
     */
    public static final String ACTION_CANCEL = "com.alvilio.canto.som.de.passaros.FileDownloader.action.CANCEL";

    /**
     * Optional Accept request header value, sent only when non-empty.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.alvilio.canto.som.de.passaros.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.alvilio.canto.som.de.passaros.extra.OVERWRITE";
    /**
     * Media types to refuse; the response type and each listed type are compared after parameters
     * are stripped and case is folded.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.alvilio.canto.som.de.passaros.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String BROADCAST_DOWNLOADING = "com.alvilio.canto.som.de.passaros.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.alvilio.canto.som.de.passaros.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.alvilio.canto.som.de.passaros.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.alvilio.canto.som.de.passaros.FileDownloader.broadcast.ERROR";

    /**
     * Appended to the target path to name the temporary file, so a target of a/b.mp3 downloads
     * into a/b.mp3.part.
     */
    static final String TEMP_SUFFIX = ".part";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * currentUri is null while no download runs.
     */
    private volatile String currentUri;
    private volatile boolean cancelCurrent;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A CANCEL is seen here at once; the queue would reach it only after the download it targets. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Only the download in progress can be cancelled; a cancel for a URI still waiting in
            // the queue changes nothing, since the flag is reset when that download starts.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelCurrent = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(BROADCAST_ERROR, fromUri, toPath, autoPlay, "Missing source or target");
            return;
        }
        File target = new File(toPath);
        // An existing target is reported as DOWNLOADED at once, with no DOWNLOADING broadcast
        // before it.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_DOWNLOADED, fromUri, toPath, autoPlay, null);
            return;
        }
        // Reset before currentUri is published, so a cancel aimed at an earlier download cannot
        // stop this one.
        cancelCurrent = false;
        currentUri = fromUri;
        File temp = new File(toPath + TEMP_SUFFIX);
        try {
            broadcast(BROADCAST_DOWNLOADING, fromUri, toPath, autoPlay, null);
            String error = fetch(fromUri, temp, intent.getStringExtra(EXTRA_ACCEPT_HEADER),
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES));
            // Cancellation is checked before the error, so a cancelled download reports CANCELLED
            // even if fetch also returned an error.
            if (cancelCurrent) {
                temp.delete();
                broadcast(BROADCAST_CANCELLED, fromUri, toPath, autoPlay, null);
            } else if (error != null) {
                temp.delete();
                broadcast(BROADCAST_ERROR, fromUri, toPath, autoPlay, error);
            } else if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                temp.delete();
                broadcast(BROADCAST_ERROR, fromUri, toPath, autoPlay, "Unable to write " + toPath);
            } else {
                broadcast(BROADCAST_DOWNLOADED, fromUri, toPath, autoPlay, null);
            }
        } finally {
            // Cleared in finally, so later cancels cannot match this URI even when something above
            // throws.
            currentUri = null;
        }
    }

    /** @return An error message, or null when the body is in {@code temp} (or the download was cancelled). */
    private String fetch(String fromUri, File temp, String accept, List<String> refusedTypes) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(fromUri);
            String protocol = url.getProtocol();
            // Only http and https are fetched; a file: or ftp: URI returns an error before any
            // connection is opened.
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                return "Unsupported address: " + fromUri;
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error, for example a 404 gives "HTTP 404 for"
            // followed by the URI.
            if (code < 200 || code > 299) {
                return "HTTP " + code + " for " + fromUri;
            }
            String type = mediaType(connection.getContentType());
            // A response with no content type is never refused.
            if (refusedTypes != null && type.length() > 0) {
                for (String refused : refusedTypes) {
                    if (type.equals(mediaType(refused))) {
                        return "Unacceptable content type " + type + " for " + fromUri;
                    }
                }
            }
            File dir = temp.getParentFile();
            if (dir != null) {
                // The result is ignored; if the directory cannot be made, FileOutputStream throws
                // and the catch turns that into the error message.
                dir.mkdirs();
            }
            // This is -1 when the server sends no length, which skips the completeness check
            // below.
            long expected = connection.getContentLengthLong();
            long total = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                // The flag is tested before each read, so a cancel stops the copy after at most
                // one more 16 KiB buffer, though a blocked read still waits for data or the 30 s
                // read timeout.
                while (!cancelCurrent && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download returns null here and the caller reports CANCELLED. If
            // Content-Length is 1000 but the stream ends after 600 bytes, the result is an
            // incomplete download error.
            if (!cancelCurrent && expected >= 0 && total != expected) {
                return "Incomplete download of " + fromUri;
            }
            return null;
        } catch (IOException | RuntimeException e) {
            // Covers malformed URLs, a failed cast and I/O failures; when the exception has no
            // message its toString is used.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String mediaType(String contentType) {
        if (contentType == null) {
            return "";
        }
        // For example "Audio/MPEG; charset=x" becomes "audio/mpeg".
        int semicolon = contentType.indexOf(';');
        String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.ROOT);
    }

    private void broadcast(String action, String fromUri, String toPath, boolean autoPlay, String error) {
        Intent out = new Intent(action);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        out.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        out.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
        // Only ERROR broadcasts carry a message extra.
        if (error != null) {
            out.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
        }
        sendBroadcast(out);
    }
}
