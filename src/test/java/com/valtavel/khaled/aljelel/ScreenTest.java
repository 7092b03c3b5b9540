/*
 * Launches the screen and checks its first state: title, empty track fields, the six-row list,
 * idle controls and the bar colour. It then checks that the shuffle and repeat modes set from the
 * indicators and the options submenu survive a reopen and a recreation, and what text the share
 * intent carries. Modes are read from the running AudioService through Host, which has to be
 * looked up again after each restart.
 */
package com.valtavel.khaled.aljelel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import android.content.Intent;

import com.valtavel.khaled.aljelel.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

/**
 * Jobs 1, 6, 7 (the controls), 8 and the screen's part of 16: the screen opens with its bar,
 * themed controls, the shipped list and an idle player; the modes are kept; tracks are shared.
 */
public class ScreenTest extends PlayerTestBase {
    @Test
    public void opensWithTheShippedListAndNoTrack() {
        open();
        assertEquals("Khaled Aljelel", screen.getSupportActionBar().getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // the album playlist is expanded into its two songs
        assertEquals(6, screen.<android.support.v7.widget.RecyclerView>findViewById(R.id.recycler)
                .getAdapter().getItemCount());
        assertEquals("Morning", rowText(0, R.id.row_title));
        assertEquals("A short tone", rowText(0, R.id.row_description));
        assertEquals("Second song", rowText(5, R.id.row_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // the controls take the bar's colour, and their icons the contrast of the toolbar style
        assertEquals(0xff3f51b5, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertTrue(((ImageView) screen.findViewById(R.id.play)).getColorFilter() != null);
        // Launching starts no other activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAcrossAStart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        AudioService service = Host.service(AudioService.class);
        Playlist list = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals(new HashSet<>(list.originalItems), new HashSet<>(list.items));
        // From the starting mode, the first click gives ONE_TRACK, with the toast shown, and the
        // second click gives ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // the options submenu sets the modes too
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The submenu clicks leave ONE_TRACK and SEQUENTIAL, so the shuffle click below is what
        // the reopen has to keep.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        reopen();
        // Looked up again because the reopen may leave the old reference pointing at a destroyed
        // instance.
        service = Host.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // a recreation keeps them as well, and the status text
        String title = rowText(0, R.id.row_title);
        row(0).performClick();
        Host.idle();
        // After recreation, the title and the visible pause button come from the playing service,
        // not from the old screen.
        screen = controller.recreate().get();
        Host.idle();
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.service(AudioService.class).getRepeatMode());
    }

    /**
     * Each call consumes one started activity, so each share has to be followed by exactly one
     * call.
     */
    String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTexts() {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        // With no track playing, only the app name is shared.
        assertEquals("Listening to Khaled Aljelel", shared());
        // a remote track is shared with its address
        choose(2, 4);
        assertEquals("Listening to Remote song " + REMOTE, shared());
        row(0).performClick();
        Host.idle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning", shared());
    }
}
