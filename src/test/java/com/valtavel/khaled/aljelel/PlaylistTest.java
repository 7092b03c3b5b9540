/*
 * Tests Playlist on its own, without the screen: where next and previous land at the ends under
 * each repeat mode, what shuffle keeps, and how lists match by id. list(size) builds a playlist
 * with the id "list" and asset items named by their index.
 */
package com.valtavel.khaled.aljelel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The playlist rules that playback and the list controls rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static Playlist list(int size) {
        Playlist playlist = new Playlist();
        playlist.id = "list";
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("Track " + i, "track" + i + ".wav", "", AudioItem.Type.ASSET));
        }
        return playlist;
    }

    @Test
    public void nextAtTheEndFollowsTheRepeatMode() {
        Playlist playlist = list(3);
        playlist.setCurrentIndex(2);
        // With repeat off, an automatic next from the last index gives -1 and leaves the current
        // index at 2.
        assertEquals(-1, playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.next(Playlist.Advance.AUTOMATIC));
        // a user's next leaves the one track
        assertEquals(0, playlist.next(Playlist.Advance.MANUAL));
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0, and previous from 0 wraps back to 2; an empty list gives
        // -1 even for a manual next.
        assertEquals(0, playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.previous());
        assertEquals(-1, list(0).next(Playlist.Advance.MANUAL));
    }

    @Test
    public void shuffleKeepsEveryItemOnceAndTheCurrentTrack() {
        Playlist playlist = list(20);
        ArrayList<AudioItem> first = new ArrayList<>(playlist.items);
        playlist.setCurrentIndex(7);
        playlist.shuffle();
        // The order before the shuffle is kept in originalItems, and assertSame checks that the
        // current item is the same object as before.
        assertEquals(first, playlist.originalItems);
        assertEquals(20, playlist.items.size());
        assertEquals(new HashSet<>(first), new HashSet<>(playlist.items));
        assertSame(first.get(7), playlist.getCurrentItem());
    }

    @Test
    public void aListMatchesItsCopiesById() {
        Playlist copy = list(1);
        assertTrue(list(3).matches(copy));
        copy.id = "another";
        assertFalse(list(3).matches(copy));
        assertFalse(list(3).matches(null));
        // Two new playlists whose id is never set do not match each other.
        assertFalse(new Playlist().matches(new Playlist()));
    }
}
