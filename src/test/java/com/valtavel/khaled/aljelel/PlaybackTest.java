/*
 * Robolectric tests of playback. Each test opens the player screen and acts on it with taps,
 * clicks, menu items or seek bar events. It moves device time with Host.advance or Host.idle, then
 * checks AudioService's state, title and position against what the screen shows. Advancing 3100 ms
 * is enough to end the tracks these tests play. The last test sends a play request with no screen
 * running, which the service can serve only after the playlist manager loads the list.
 */
package com.valtavel.khaled.aljelel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.valtavel.khaled.aljelel.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 2 to 5, 7 and 15: the audio service plays the screen's tracks, and the screen follows it.
 */
public class PlaybackTest extends PlayerTestBase {
    /**
     * Gives null when no service is running, as the last test checks.
     */
    AudioService service() {
        return Host.service(AudioService.class);
    }

    /** Time on the device passes in steps, so a position lies a step behind the time asked. */
    static void assertNear(int expected, int actual) {
        // Accepts the expected value up to 199 ms past it: for 1000, anything from 1000 to 1199
        // passes.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 200);
    }

    /**
     * Clicks a row of the track list, then lets the service and screen catch up.
     */
    void tap(int index) {
        row(index).performClick();
        Host.idle();
    }

    @Test
    public void tapPlaysTheTrackAndTheScreenFollows() {
        open();
        tap(0);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Morning", text(R.id.track_title));
        // Morning lasts 3000 ms, so the label reads 0:03 and the seek bar's maximum is 3000.
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The row of the playing track shows its state.
        assertEquals("Playing", rowText(0, R.id.row_state));
        // it plays in the foreground, with a notification that opens the screen
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Morning", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one the notification's PendingIntent sends.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio626754.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
        // the time follows each second while playing
        Host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertNear(1000, seekBar.getProgress());
        Host.advance(1000);
        assertEquals("0:02", text(R.id.time_current));
        // a seek by the user moves the player and the time
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.idle();
        // 500 ms shows as 0:00 because the label counts whole seconds.
        assertEquals(500, service().getPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pausePlayAndStop() {
        open();
        tap(1);
        Host.advance(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // a paused time blinks
        View time = screen.findViewById(R.id.time_current);
        // The paused label's visibility changes after 500 ms and is back after another 500.
        int before = time.getVisibility();
        Host.advance(500);
        assertNotEquals(before, time.getVisibility());
        Host.advance(500);
        assertEquals(before, time.getVisibility());
        // play resumes where it paused, and the time stops blinking
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Evening", text(R.id.track_title));
        // Play resumes at the position reached before the pause, about one second in.
        assertNear(1000, service().getPosition());
        Host.advance(1500);
        // After 1500 ms of play the label must be visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.idle();
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping resets the time shown to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOnItsList() {
        open();
        tap(0);
        click(R.id.next);
        assertEquals("Evening", service().getTrackTitle());
        assertEquals(AudioService.State.Playing, service().getState());
        click(R.id.prev);
        // The first prev goes back to Morning, and the second wraps round.
        click(R.id.prev);
        // before the first track comes the last
        assertEquals("Second song", service().getTrackTitle());
        assertEquals("Second song", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWhileTheServicePlaysAnotherList() {
        open();
        // A list with another id makes the service's list differ from the screen's. next and prev
        // then only move the screen's selection, and nothing plays.
        Playlist other = new Playlist();
        other.id = "another screen's list";
        service().setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        // After two nexts, row 1 is marked and row 0 is not.
        assertEquals("Stopped", rowText(1, R.id.row_state));
        assertEquals("", rowText(0, R.id.row_state));
        click(R.id.prev);
        assertEquals("Stopped", rowText(0, R.id.row_state));
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        open();
        // off: the next track follows, and the list ends after its last
        tap(0);
        // 3100 ms passes the end of Morning.
        Host.advance(3100);
        assertEquals("Evening", service().getTrackTitle());
        tap(5);
        Host.advance(3100);
        assertEquals(AudioService.State.Stopped, service().getState());
        // one: the track plays again
        click(R.id.indicator_repeat);
        tap(0);
        Host.advance(3100);
        assertEquals("Morning", service().getTrackTitle());
        assertEquals(AudioService.State.Playing, service().getState());
        // all: the first track follows the last
        click(R.id.indicator_repeat);
        tap(5);
        Host.advance(3100);
        assertEquals("Morning", service().getTrackTitle());
        assertEquals(AudioService.State.Playing, service().getState());
    }

    @Test
    public void aSourceThatCannotBePlayedShowsTheError() {
        // A page served as audio/wav cannot be played, so the service stops and the title shows
        // the error.
        server.serve("/remote.wav", "<html>moved</html>".getBytes(), "audio/wav");
        open();
        tap(2);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("Unable to play Remote song", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void contextItemsPlayPauseRestartAndStop() {
        open();
        // Item 16 is absent while nothing plays. Below, 14 starts the row's track, 18 returns it
        // to 0, 16 pauses it and 17 stops it, as the checks after each show.
        assertEquals(null, item(contextMenu(1), 16));
        choose(1, 14);
        assertEquals("Evening", service().getTrackTitle());
        Host.advance(1500);
        choose(1, 18);
        assertEquals(0, service().getPosition());
        assertEquals("0:00", text(R.id.time_current));
        choose(1, 16);
        assertEquals(AudioService.State.Paused, service().getState());
        assertFalse(item(contextMenu(1), 17) == null);
        choose(1, 17);
        assertEquals(AudioService.State.Stopped, service().getState());
        // Item 17 is offered while paused and gone once stopped.
        assertTrue(item(contextMenu(1), 17) == null);
    }

    @Test
    public void aPlayForAListTheServiceLacksWaitsForThePlaylistManager() {
        open();
        // Destroying the screen ends the service, so the request below starts a new one.
        controller.pause().stop().destroy();
        Host.idle();
        assertEquals(null, service());
        // what a download-then-play request sends when its download ends after the screen closed
        Context app = RuntimeEnvironment.getApplication();
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio626754/playlist_0");
        // The pending intent asks the playlist manager to load the saved playlist file, since the
        // new service holds no list with this id.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, IdGenerator.next(),
                Audio626754_PlaylistManager.createLoadIntent(app, "Audio626754_playlist.json"), 0));
        app.startService(play);
        Host.idle();
        // The service plays index 1 of the loaded list, which is Evening.
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Evening", service().getTrackTitle());
        assertEquals("Audio626754/playlist_0", service().getPlaylist().id);
    }
}
