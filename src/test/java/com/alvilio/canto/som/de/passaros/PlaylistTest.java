/*
 * Robolectric tests of Playlist: stepping under each repeat mode, shuffled orders that visit every
 * track once from the current one, index bounds, the identity checks, and the expander reading an
 * M3U asset from resource arrays. The playlist helper passes only "asset" rows, so it builds
 * without a context or any M3U reading; the last test passes the application context so readM3u
 * can open the asset.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvilio.canto.som.de.passaros.Playlist.AdvanceReason;
import com.alvilio.canto.som.de.passaros.Playlist.RepeatMode;
import com.alvilio.canto.som.de.passaros.Playlist.ShuffleMode;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Rows are "sounds/t0.ogg" onward, with titles equal to the urls and an empty descriptions
     * array, so every description is null.
     */
    private static Playlist playlist(String id, int count) {
        String[] urls = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            urls[i] = "sounds/t" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(id, "Birds").addTracks(urls, urls, new String[0], types).build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist p = playlist("p", 3);
        assertEquals(0, p.getCurrentIndex());
        assertEquals(1, p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.advance(AdvanceReason.COMPLETED));
        // At the last track with OFF, advance returns -1 and the current index stays at 2.
        assertEquals(-1, p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous from 0 wraps back to 2.
        assertEquals(0, p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.previous());

        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the finished track, but a MANUAL advance moves on and wraps from 2 to 0.
        assertEquals(2, p.advance(AdvanceReason.COMPLETED));
        assertEquals(0, p.advance(AdvanceReason.MANUAL));

        p.repeatMode = RepeatMode.OFF;
        // Back at 0 with OFF, previous returns -1 without moving.
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist("p", 6);
        p.setCurrentIndex(3);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        // shuffle() puts track 3 first in the order, so each of the five advances must return a
        // new index.
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        for (int i = 1; i < 6; i++) {
            assertTrue(seen.add(p.advance(AdvanceReason.MANUAL)));
        }
        assertEquals(-1, p.advance(AdvanceReason.COMPLETED));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // After the end, ALL_TRACKS wraps to order position 0, which holds the starting track 3.
        assertEquals(3, p.advance(AdvanceReason.COMPLETED));
    }

    @Test
    public void aShuffledBuildPlaysEveryTrackOnceFromTheChosenOne() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "Birds");
        expander.shuffleMode = ShuffleMode.SHUFFLE;
        expander.currentIndex = 3;
        String[] urls = {"t0.ogg", "t1.ogg", "t2.ogg", "t3.ogg", "t4.ogg", "t5.ogg"};
        // Null descriptions and types make at() give null for every row.
        Playlist p = expander.addTracks(urls, urls, null, null).build();
        // build sets the index before shuffling, so the order starts at 3 and the next five
        // advances cover the other tracks.
        assertEquals(3, p.getCurrentIndex());
        Set<Integer> seen = new HashSet<>();
        seen.add(3);
        for (int i = 1; i < 6; i++) {
            int next = p.advance(AdvanceReason.MANUAL);
            assertTrue(p.isInRange(next) && seen.add(next));
        }
        assertEquals(-1, p.advance(AdvanceReason.COMPLETED));
    }

    @Test
    public void rangeAndCurrentTrackChecks() {
        Playlist p = playlist("p", 2);
        assertFalse(p.isInRange(-1));
        assertFalse(p.isInRange(2));
        assertNull(p.getItem(2));
        p.setCurrentIndex(5);
        // 5 is out of range for two tracks, so the index stays at 0.
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.isSelectable(1));
        assertFalse(p.isSelectable(0));
        assertEquals("sounds/t1.ogg", p.urlAt(1));
        assertEquals(1, p.indexOf(p.currentItem()));
        assertEquals(-1, p.indexOf("sounds/none.ogg"));
    }

    @Test
    public void samePlaylistMatchesAndSharedOrder() {
        Playlist a = playlist("p", 10);
        Playlist sameTracks = playlist("p", 10);
        Playlist fewerTracks = playlist("p", 9);
        // isSamePlaylist compares ids only, so nine tracks still count; matches also needs the
        // same tracks.
        assertTrue(a.isSamePlaylist(fewerTracks));
        assertFalse(a.isSamePlaylist(playlist("q", 10)));
        assertFalse(a.isSamePlaylist(null));
        assertTrue(a.matches(sameTracks));
        assertFalse(a.matches(fewerTracks));

        assertTrue(a.sharesOrderWith(sameTracks));
        sameTracks.shuffleMode = ShuffleMode.SHUFFLE;
        sameTracks.shuffle();
        // sameTracks now follows its stored shuffled order, while a uses the identity order {0,
        // ..., 9}.
        assertFalse(a.sharesOrderWith(sameTracks));
        // A playlist always shares order with itself through the other == this shortcut.
        assertTrue(sameTracks.sharesOrderWith(sameTracks));
    }

    @Test
    public void expanderReadsTheM3uEntryIntoTracks() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context, R.array.Audio185928_track_types, R.array.Audio185928_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The key's part before '/' becomes the asset folder the M3U is opened under.
        expander.key = "Audio185928/playlist";
        Playlist p = expander.fromResources(context, R.array.Audio185928_track_files, R.array.Audio185928_track_titles,
                R.array.Audio185928_track_descriptions, R.array.Audio185928_track_types).build();
        assertEquals("Audio185928", p.folder);
        assertEquals(3, p.size());
        // The third entry's url stays relative to the folder, and its title "Track 3" differs from
        // the file name, so it comes from the entry's #EXTINF line.
        assertEquals("track_3.wav", p.urlAt(2));
        assertEquals("Track 3", p.getItem(2).title);
        assertTrue(p.getItem(2).isLocalAsset());

        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Audio185928/x", "X");
        // With no such asset, readM3u throws, the expander ends in ERROR and build returns null.
        assertNull(missing.addTracks(new String[]{"none.m3u"}, null, null, new String[]{"playlist"}).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio185928/x", "X");
        // Cancelled before adding, so addTracks reads nothing and build returns null.
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[]{"a.wav"}, null, null, new String[]{"asset"}).build());
    }
}
