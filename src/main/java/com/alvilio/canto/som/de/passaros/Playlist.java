/*
 * Holds an ordered track list with a current index and moves through it by repeat and shuffle
 * rules, builds such lists from resource arrays and M3U assets, and saves or loads them as JSON.
 * Navigation runs through step(), which walks either an identity order or the index array that
 * shuffle() fills with the current track first. PlaylistExpander gathers AudioItems, reading each
 * playlist-type row's M3U asset through the static application context that remember() keeps from
 * any context handed in; build() then copies its settings onto a new Playlist. PlaylistStore
 * writes a Playlist to a temporary JSON file and renames it into place, and load() parses it back.
 * Expander and store share LoaderState, and a CANCELLED state makes their reading loops stop
 * early.
 */
package com.alvilio.canto.som.de.passaros;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. Rows show the tracks in list order; while
 * shuffled, next and previous follow a separate play order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: next was asked for; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Application context for reading M3U assets, kept from any context a caller passed in: the
     * PlaylistManagers build their expanders without one.
     */
    private static volatile Context appContext;

    public String id;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    /** Asset folder the asset urls are relative to: the key's part before its first '/'. */
    public String folder;
    public String className;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Playback position (ms) that Audio185937's manager carries over an expand. */
    public int currentPosition;

    /**
     * The playlist's own copy of the tracks; no method of Playlist adds or removes rows after
     * construction, so item indices stay valid for the play order.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track (an empty list, or set so by a caller); any other value is a
     * list-order index that setCurrentIndex keeps in range.
     */
    private int currentIndex;
    /** Play order (item indices) while shuffled; made on first need. */
    private int[] order;

    /**
     * Copies the list, so later changes to the caller's list do not reach this playlist; an empty
     * list starts with no current track (-1), any other at row 0.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<>(items);
        currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /**
     * Keeps the application context, which outlives the caller's context, falling back to the
     * given one when it has none; a null context leaves the stored one unchanged.
     */
    private static void remember(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isInRange(int index) {
        return index >= 0 && index < items.size();
    }

    /** True for the current track's row. */
    public boolean isSelectable(int index) {
        return isInRange(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        // Returns null instead of throwing for any index outside 0..size-1, including the -1 of no
        // current track; currentItem and urlAt depend on this.
        return isInRange(index) ? items.get(index) : null;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Indices out of range, other than -1 (no current track), are ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isInRange(index)) {
            currentIndex = index;
        }
    }

    /**
     * Matches by AudioItem.isSameTrack rather than by reference and returns the first matching
     * row, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        // The url != null check in the loop condition makes a null url return -1 without reading
        // the items; otherwise the first row with an equal url wins.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list (same id), whatever its tracks or order now. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are the same only when they are one object; track count and
        // order are not looked at.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /** The same list holding the same tracks in the same list order. */
    public boolean matches(Playlist other) {
        // Adds the track comparison to isSamePlaylist; shuffle order, current index and modes are
        // not compared.
        return other == this || isSamePlaylist(other) && sameTracks(other);
    }

    /** Same tracks, and next/previous would visit them in the same order. */
    public boolean sharesOrderWith(Playlist other) {
        if (other == this) {
            return true;
        }
        // Unlike matches, the ids are not compared here, only the tracks and their play order.
        if (other == null || !sameTracks(other)) {
            return false;
        }
        // playOrder(false) never makes an order, so the check has no side effect; a shuffled list
        // with no order yet yields null and compares unequal. Example: two sequential three-track
        // lists both give {0, 1, 2}.
        int[] mine = playOrder(false);
        int[] theirs = other.playOrder(false);
        return mine != null && Arrays.equals(mine, theirs);
    }

    /**
     * Compares position by position with isSameTrack, so the same tracks in another list order do
     * not count.
     */
    private boolean sameTracks(Playlist other) {
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Collects every index but the current one, shuffles them, then puts the current index in
        // front. Example: four tracks with current 2 may give {2, 3, 0, 1}; with current -1
        // nothing is excluded and all four are shuffled. The order is only used while shuffleMode
        // is SHUFFLE.
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        Collections.shuffle(indices);
        if (isInRange(currentIndex)) {
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /** Item indices in play order; null while shuffled without an order, unless create. */
    private int[] playOrder(boolean create) {
        // With create set, a missing order or one whose length no longer equals the track count is
        // made anew; without it the stored order, possibly null, is returned as it is.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (create && (order == null || order.length != items.size())) {
                shuffle();
            }
            return order;
        }
        // Sequential order is a fresh identity array on each call, so no stored state backs it.
        int[] identity = new int[items.size()];
        for (int i = 0; i < identity.length; i++) {
            identity[i] = i;
        }
        return identity;
    }

    /**
     * Moves to the next track in play order and returns its index. A finished track stays current
     * under ONE_TRACK; ONE_TRACK and ALL_TRACKS wrap around at the end; OFF returns -1 at the end
     * and keeps the index.
     */
    public int advance(AdvanceReason reason) {
        // Only a COMPLETED advance under ONE_TRACK with a valid current track stays put; a MANUAL
        // advance under ONE_TRACK moves on and wraps like ALL_TRACKS.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isInRange(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /** Moves back in play order, wrapping unless repeat is OFF; returns -1 at the start. */
    public int previous() {
        return step(-1);
    }

    /**
     * Finds the current track's position in play order and moves delta places; with no current
     * track, going forward starts at position 0 and going back at the last one.
     */
    private int step(int delta) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        // create is true so a shuffled list without an order gets one, starting at the current
        // track, before it is searched.
        int[] ord = playOrder(true);
        int pos;
        if (isInRange(currentIndex)) {
            pos = 0;
            // Every order from shuffle() holds each item index exactly once and its length matches
            // the track count, so this linear search stops at the current track's one position.
            while (ord[pos] != currentIndex) {
                pos++;
            }
            pos += delta;
        } else {
            pos = delta > 0 ? 0 : n - 1;
        }
        // Past either end, OFF returns -1 and leaves currentIndex unchanged; other modes wrap with
        // (pos + n) % n, so with n = 3 a pos of 3 becomes 0 and -1 becomes 2.
        if (pos < 0 || pos >= n) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            pos = (pos + n) % n;
        }
        // The result is an item index in list order, not a play-order position.
        currentIndex = ord[pos];
        return currentIndex;
    }

    /** Playlists keep no shared state to bring up to date; kept for the screens that call it. */
    public static void validateState() {
    }

    /** True when the track types name a playlist (M3U) entry with a file. */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        // Stores the context for later M3U reads as a side effect of this check.
        remember(context);
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesId);
        String[] files = res.getStringArray(trackFilesId);
        // Walks the two arrays side by side up to the shorter one's length and stops at the first
        // playlist-type row with a non-empty file name.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromKey(types[i], files[i]) == AudioItem.TrackType.PLAYLIST
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four track arrays; a playlist-type entry names an M3U asset whose
     * entries become tracks.
     */
    public static class PlaylistExpander {
        /**
         * Becomes the built playlist's id; its part before the first '/' also names the asset
         * folder (see folder()).
         */
        public String key;
        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Current track (-1: the first) and position given to the built playlist. */
        public int currentIndex = -1;
        public int currentPosition;

        /**
         * Tracks gathered across addTracks calls in reading order; each call appends to them.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the loops, which check it between
         * rows and between M3U lines.
         */
        private volatile PlaylistStore.LoaderState state = PlaylistStore.LoaderState.PENDING;

        /**
         * Only stores the context for readM3u; the key, set separately, decides the asset folder.
         */
        public PlaylistExpander(Context context) {
            remember(context);
        }

        /**
         * Stores no context, so M3U rows can be read only if some earlier call has stored one.
         */
        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /**
         * Resolves the four string arrays by id and hands them to addTracks, where the files array
         * sets the row count.
         */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            remember(context);
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        public PlaylistExpander addTracks(String[] urls, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays cancelled: nothing is read and the state is not reset to
            // RUNNING.
            if (state == PlaylistStore.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistStore.LoaderState.RUNNING;
            try {
                // urls sets the row count; titles, descriptions and types may be shorter or null,
                // and at() gives null for their missing rows.
                for (int i = 0; i < urls.length && !isCancelled(); i++) {
                    String description = at(descriptions, i);
                    AudioItem.TrackType type = AudioItem.TrackType.fromKey(at(types, i), urls[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // A playlist row is replaced by the M3U's entries, each carrying this
                        // row's description; the row's own title is not used.
                        readM3u(urls[i], description);
                    } else {
                        items.add(new AudioItem(urls[i], at(titles, i), description, type));
                    }
                }
                // A cancel during the loop keeps CANCELLED instead of DONE, so build returns null.
                if (!isCancelled()) {
                    state = PlaylistStore.LoaderState.DONE;
                }
            } catch (IOException e) {
                // An IOException ends the whole call, keeping the tracks added so far, and ERROR
                // then makes build return null.
                e.printStackTrace();
                state = PlaylistStore.LoaderState.ERROR;
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        private String folder() {
            // Example: key "Audio185928/playlist" gives "Audio185928"; a key with no '/' or one
            // starting with '/' gives null, and asset paths are then opened as they are.
            return key != null && key.indexOf('/') > 0 ? key.substring(0, key.indexOf('/')) : null;
        }

        /**
         * Reads an M3U asset in the folder. "#EXTINF:seconds,Title" names the next entry; relative
         * entries are next to the M3U.
         */
        private void readM3u(String path, String description) throws IOException {
            // Reads the stored application context, since this expander may have been made without
            // one.
            Context ctx = appContext;
            if (ctx == null) {
                throw new IOException("No context to open " + path);
            }
            // The M3U's directory with its trailing '/': "lists/birds.m3u" gives "lists/", and
            // "birds.m3u" gives "".
            String dir = path.lastIndexOf('/') >= 0 ? path.substring(0, path.lastIndexOf('/') + 1) : "";
            String folder = folder();
            // The M3U is opened under the folder, while the entry urls stay relative to it,
            // matching the Playlist.folder that build sets.
            try (InputStream in = ctx.getAssets().open(folder != null ? folder + "/" + path : path);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                String entryTitle = null;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // The title is everything after the first comma, so commas inside it survive;
                    // with no comma the next entry falls back to its file name.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Reached only for non-blank lines not starting with '#'; blank lines and
                        // other '#' lines leave a pending title in place.
                        boolean remote = line.contains("://");
                        // A url with "://" is kept whole and marked REMOTE; a leading '/' makes it
                        // relative to the folder root ("/a.wav" gives "a.wav"); any other is
                        // joined to the M3U's directory ("lists/" + "a.wav").
                        String url = remote ? line : line.startsWith("/") ? line.substring(1) : dir + line;
                        if (entryTitle == null || entryTitle.length() == 0) {
                            entryTitle = url.substring(url.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(url, entryTitle, description,
                                remote ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
                        // Cleared so an #EXTINF title applies only to the entry right after it.
                        entryTitle = null;
                    }
                }
            }
        }

        /** Null once cancelled or failed. */
        public Playlist build() {
            // An expander still PENDING, with addTracks never called, builds an empty playlist
            // with no current track.
            if (isCancelled() || state == PlaylistStore.LoaderState.ERROR) {
                return null;
            }
            Playlist playlist = new Playlist(key, items);
            playlist.title = title;
            playlist.folder = folder();
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // -1 keeps the constructor's choice (row 0, or -1 when empty); setCurrentIndex ignores
            // any other out-of-range value.
            if (currentIndex != -1) {
                playlist.setCurrentIndex(currentIndex);
            }
            // Shuffling after the index is set makes the play order begin at the chosen track;
            // shuffled before, it would begin at row 0.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.currentPosition = currentPosition;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistStore.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistStore.LoaderState.CANCELLED;
        }
    }

    /** Saves a playlist to, and loads one from, a JSON file in the app's files directory. */
    public static class PlaylistStore {
        public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Public and volatile, so another thread may set CANCELLED to stop a load between chunks
         * or tracks; save refuses to start once it is set.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in epoch milliseconds. */
        public long timestamp;
        /**
         * Set by the constructor for save, or by a successful load; a failed or cancelled load
         * leaves the earlier value.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /** Throws FileNotFoundException for a missing file, IOException for an unreadable one. */
        public void load(Context context, String filename) throws IOException {
            remember(context);
            // A cancelled store returns without reading or throwing, leaving playlist as it was.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                // Reads 8192-byte chunks until the end of the stream; a cancel stops the copy
                // early and the partial data is dropped below.
                while ((n = in.read(chunk)) > 0 && !isCancelled()) {
                    buffer.write(chunk, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = fromJson(json);
                // Results are committed only if no cancel came during parsing; a late cancel
                // discards the parsed playlist and keeps CANCELLED.
                if (!isCancelled()) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = LoaderState.DONE;
                }
            } catch (JSONException | RuntimeException e) {
                // Malformed JSON, a missing key, or an unknown enum name (valueOf throws
                // IllegalArgumentException) all become one IOException with the cause attached.
                state = LoaderState.ERROR;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                // FileNotFoundException, an IOException subclass, is rethrown unchanged so callers
                // can tell a missing file from a bad one.
                state = LoaderState.ERROR;
                throw e;
            }
        }

        /** The playlist load read, or the one given to save; null if there is none. */
        public Playlist createPlaylist(Context context) {
            // Returns the same object on each call, not a copy; the context only feeds remember().
            remember(context);
            return playlist;
        }

        /** Writes to a temporary file first, so an earlier file survives a failed save. */
        public void save(Context context, String filename) throws IOException {
            remember(context);
            if (isCancelled()) {
                // Unlike load, a cancelled save fails with an exception rather than returning
                // quietly, and the state stays CANCELLED.
                throw new IOException("Save cancelled");
            }
            if (playlist == null) {
                state = LoaderState.ERROR;
                throw new IOException("No playlist to save");
            }
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            // The temporary name is the target name plus ".tmp" in the same directory.
            File tmp = new File(context.getFilesDir(), filename + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                // The timestamp is set before the write and stays set even if the write fails.
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                state = LoaderState.ERROR;
                tmp.delete();
                // JSONException is wrapped so callers only ever see IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // The rename runs only after the whole file has been written and closed; a failed
            // rename deletes the temporary copy.
            if (!tmp.renameTo(file)) {
                state = LoaderState.ERROR;
                tmp.delete();
                throw new IOException("Cannot write " + file);
            }
            state = LoaderState.DONE;
        }

        /**
         * org.json's put removes the key for a null value, so null strings come back as null
         * through text(). Enums are stored by name(); the shuffle order and currentPosition are
         * not stored, so a reloaded shuffled list gets a new order on its first step.
         */
        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("creator", p.creator);
            json.put("info", p.info);
            json.put("annotation", p.annotation);
            json.put("image", p.image);
            json.put("folder", p.folder);
            json.put("className", p.className);
            json.put("source", p.source.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("url", item.url);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                // The track's source is stored under "type", which fromJson reads back as a
                // TrackType name.
                t.put("type", item.source.name());
                tracks.put(t);
            }
            json.put("tracks", tracks);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            // A cancel stops the track loop early; load then discards the partial result.
            for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // A missing "type" makes getString throw JSONException and an unknown name makes
                // valueOf throw; load reports both as an unreadable file.
                AudioItem item = new AudioItem(text(t, "url"), text(t, "title"), text(t, "description"),
                        AudioItem.TrackType.valueOf(t.getString("type")));
                item.artist = text(t, "artist");
                item.album = text(t, "album");
                item.year = text(t, "year");
                items.add(item);
            }
            // Built with the loaded tracks first, so the stored current index is checked against
            // their count.
            Playlist p = new Playlist(text(json, "id"), items);
            p.title = text(json, "title");
            p.creator = text(json, "creator");
            p.info = text(json, "info");
            p.annotation = text(json, "annotation");
            p.image = text(json, "image");
            p.folder = text(json, "folder");
            p.className = text(json, "className");
            p.source = PlaylistSource.valueOf(json.getString("source"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Without a stored index the constructor's default (0, or -1 for no tracks) stays; an
            // out-of-range stored one is ignored.
            p.setCurrentIndex(json.optInt("currentIndex", p.currentIndex));
            return p;
        }

        private static String text(JSONObject json, String key) {
            // isNull is true both for a missing key and for a JSON null, so absent fields read
            // back as null rather than the text "null".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
