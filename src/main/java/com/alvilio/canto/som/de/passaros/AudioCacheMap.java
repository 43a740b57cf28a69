/*
 * Holds the audio cache index: one CacheItem per source URL, with its file path, downloaded flag,
 * state and progress, plus the directory the cached files live in. Every setter passes through
 * isWritable and creates entries on demand through obtain, so the read-only EMPTY map never
 * changes. setStatus alone reports to the listener, and only for a real change of state. The index
 * is stored with writeTo and read back with readFrom, and passed between components as a
 * Parcelable; neither form carries the listener.
 */
package com.alvilio.canto.som.de.passaros;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvilio.canto.som.de.passaros.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: one {@link CacheItem} per source URL, and the directory that holds the files.
 * {@link #EMPTY} is a shared placeholder that ignores every change.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {

    /**
     * The parcel creator returns this same instance for any map whose read-only flag is set.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap("", true);

    /**
     * readFrom rejects a file whose leading int differs, so changing the layout of writeTo needs a
     * new number.
     */
    private static final int FILE_VERSION = 1;

    private final String cacheDirectory;
    private final boolean readOnly;
    /**
     * Insertion order is kept, so writeTo and writeToParcel emit entries in the order they were
     * first added and readFrom restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
        this(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.alvilio.canto.som.de.passaros/cache/audio").getPath(), false);
    }

    public AudioCacheMap(String cacheDirectory) {
        this(cacheDirectory, false);
    }

    private AudioCacheMap(String cacheDirectory, boolean readOnly) {
        this.cacheDirectory = cacheDirectory;
        this.readOnly = readOnly;
    }

    /**
     * Not synchronized itself: it is called from synchronized methods, and from readFrom and the
     * creator on a map no other thread can see yet.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    private boolean isWritable(String fromUri) {
        // Null or empty sources are refused here, so no entry is ever stored under such a key.
        return !readOnly && fromUri != null && fromUri.length() > 0;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        // An unknown source gets a fresh empty item that is not stored, so changing it has no
        // effect on the map.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getTempPath(String fromUri) {
        // Built from createFilePath, not from the stored file path, so the partial download always
        // sits next to the file it will become.
        return createFilePath(fromUri) + FileDownloader.TEMP_SUFFIX;
    }

    /**
     * @return The cache file of a source: a hash of the whole URL (so two sources never share a file),
     * keeping the extension of its last path segment.
     */
    @Override
    public String createFilePath(String fromUri) {
        // An empty path here means no file can be made for this source.
        if (fromUri == null || fromUri.length() == 0) {
            return "";
        }
        // Example: a source ending in /calls/bird.mp3 gives the segment bird.mp3; any query string
        // is not part of the segment.
        String name = Uri.parse(fromUri).getLastPathSegment();
        String extension = "";
        if (name != null) {
            int dot = name.lastIndexOf('.');
            // With bird.mp3 the dot is at 4 of length 8, and 8 - 4 = 4 <= 6, so ".mp3" is kept. A
            // leading dot, a trailing dot, or an extension longer than five characters (as in
            // name.backup12) yields none.
            if (dot > 0 && dot < name.length() - 1 && name.length() - dot <= 6) {
                // Characters other than the dot, letters and digits are dropped, so the extension
                // cannot add path separators.
                extension = name.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
            }
        }
        return new File(cacheDirectory, sha1(fromUri) + extension).getPath();
    }

    private static String sha1(String text) {
        try {
            // 20 digest bytes become 40 lowercase hex characters, two per byte through %02x.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply SHA-1, so this should not occur in practice.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        // Only an existing entry is updated, and the value is clamped to 0..100: 150 becomes 100
        // and -5 becomes 0.
        if (isWritable(fromUri) && contains(fromUri)) {
            items.get(fromUri).progress = Math.max(0, Math.min(100, progress));
        }
    }

    @Override
    public synchronized void setProgressWithStatus(String fromUri, int progress, CacheState status) {
        if (isWritable(fromUri)) {
            // The entry is created first so that the contains check inside setProgress passes for
            // a new source.
            obtain(fromUri);
            setProgress(fromUri, progress);
            setStatus(fromUri, status);
        }
    }

    /** Adds the source if needed; the listener hears only real changes. */
    @Override
    public synchronized void setStatus(String fromUri, CacheState status) {
        if (isWritable(fromUri) && status != null) {
            CacheItem item = obtain(fromUri);
            // Setting the same state again is a no-op, and the listener is not called for it.
            if (item.state != status) {
                item.state = status;
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        }
    }

    @Override
    public synchronized void setFilePath(String fromUri, String filePath) {
        if (isWritable(fromUri)) {
            // Null is stored as an empty path, which setDownloaded reads as no file.
            obtain(fromUri).filePath = filePath != null ? filePath : "";
        }
    }

    /** A source without a file path cannot be downloaded. */
    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        if (isWritable(fromUri)) {
            CacheItem item = obtain(fromUri);
            // Example: a source with an empty path asked to be marked downloaded stays false; it
            // becomes true only once setFilePath has given it a path.
            item.downloaded = downloaded && item.filePath.length() > 0;
        }
    }

    /** Writes the index (not the listener). */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: version, directory, entry count, then per entry the key, path, flag, state name
        // and progress. readFrom reads exactly this order. writeUTF throws an IOException for a
        // string over 65535 encoded bytes.
        out.writeInt(FILE_VERSION);
        out.writeUTF(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads an index written by {@link #writeTo}. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // Any other version stops the read before anything else is parsed.
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache index version");
        }
        // The read-only flag is not stored, so a map read from file is always writable.
        AudioCacheMap map = new AudioCacheMap(in.readUTF());
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // If a key appears twice, obtain returns the same item and the later entry's values
            // win.
            CacheItem item = map.obtain(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                // An unknown state name becomes an IOException, so the loader reports ERROR
                // instead of crashing.
                item.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cacheDirectory);
        // The flag is true only for EMPTY, the one map built read-only.
        dest.writeInt(readOnly ? 1 : 0);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            String directory = in.readString();
            // The count is read before EMPTY is returned so the header is consumed; EMPTY holds no
            // entries, so nothing follows it.
            boolean empty = in.readInt() == 1;
            int count = in.readInt();
            if (empty) {
                return EMPTY;
            }
            AudioCacheMap map = new AudioCacheMap(directory);
            for (int i = 0; i < count; i++) {
                CacheItem item = map.obtain(in.readString());
                item.filePath = in.readString();
                item.downloaded = in.readInt() == 1;
                // Unlike readFrom, an unknown state name here throws IllegalArgumentException.
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
