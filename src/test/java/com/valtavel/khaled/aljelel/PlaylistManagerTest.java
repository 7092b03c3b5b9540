/*
 * Checks where the shown list comes from: the playlist manager's broadcasts, its saved JSON file
 * and its stored status. A receiver registered before each test records every answer as its action
 * name plus its status extra, so a test can compare the exact sequence produced by open(),
 * reopen() or a refresh. Some tests first shape the saved file (backdating it or corrupting it),
 * or hold Playlist.LOCK to catch the manager partway through an expansion. Each test then checks
 * the answers, the file, readStatus and the row count of the running AudioService.
 */
package com.valtavel.khaled.aljelel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.valtavel.khaled.aljelel.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 11: the expandable playlist is loaded from its file while that is younger than a day, else
 * expanded from the track arrays by the playlist manager, and saved.
 */
public class PlaylistManagerTest extends PlayerTestBase {
    /**
     * Each received action has this prefix cut off, so an answer reads "PLAYLIST_SAVED null"
     * rather than the full action name; if it differed from the manager's actions by one
     * character, the filter would catch nothing.
     */
    static final String PREFIX = "com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.";

    /** The manager's answers, as "ACTION STATUS". */
    final List<String> answers = new ArrayList<>();

    /**
     * JUnit runs the superclass's startDevice first, so Host.install has already cleared
     * LocalBroadcastManager's instance and this receiver registers with the same fresh instance
     * the app will use.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + action);
        }
        // This lets broadcasts that carry the default category match; intents with no category
        // match the filter anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the status extra is absent, getStringExtra gives null, and string
                // concatenation turns it into "null", hence expected answers such as
                // "PLAYLIST_EXPANDED null".
                answers.add(intent.getAction().substring(PREFIX.length()) + " "
                        + intent.getStringExtra("com.valtavel.khaled.aljelel.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    static File file() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("Audio626754_playlist.json");
    }

    static PlaylistStatus status() {
        return Audio626754_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    /**
     * Counts the rows in the running AudioService's playlist rather than the adapter; Host.service
     * gives null when no AudioService runs, so call this only after open().
     */
    int rows() {
        return Host.service(AudioService.class).getPlaylist().size();
    }

    /**
     * The refresh item is found through the support toolbar's menu, because the test reads whether
     * its action view is expanded.
     */
    MenuItem refreshItem() {
        Toolbar bar = screen.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(R.id.refresh);
    }

    /**
     * No file exists on a first start, so the manager reports NOT_FOUND, then expands and saves,
     * and the expanded list has six rows.
     */
    @Test
    public void aFirstStartExpandsAndSaves() {
        open();
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), answers);
        assertTrue(file().exists());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(6, rows());
    }

    @Test
    public void aStartWithinADayLoadsTheSavedFileWithItsTrack() {
        open();
        row(1).performClick();
        Host.idle();
        // Stopping before the restart is what makes the loaded row read "Stopped" instead of a
        // playing state.
        shadowOf(screen).clickMenuItem(R.id.stop);
        // Cleared so that only the answers from the restart are checked.
        answers.clear();
        reopen();
        assertTrue(answers.contains("PLAYLIST_LOADED null"));
        assertFalse(answers.toString().contains("EXPANDED"));
        assertEquals(6, rows());
        assertEquals("Stopped", rowText(1, R.id.row_state));
    }

    @Test
    public void anOlderFileIsExpandedAgain() throws Exception {
        open();
        // The screen is destroyed and settled first, so the file is edited while no screen runs.
        controller.pause().stop().destroy();
        Host.idle();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
        // 25 hours is 90,000,000 ms in the past, one hour beyond the one-day limit, so the next
        // open must report STALE and expand again.
        saved.put("savedTimeMillis", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        answers.clear();
        open();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), answers);
    }

    @Test
    public void aBrokenFileIsReportedAndExpanded() throws Exception {
        // Written before open(), so the manager's first read hits malformed JSON; only the first
        // answer is checked, and the list is still expanded to six rows.
        Files.write(file().toPath(), "{ broken".getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", answers.get(0));
        assertEquals(6, rows());
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpanded() {
        open();
        answers.clear();
        // clickMenuItem only starts the refresh; the action view stays expanded until Host.idle
        // lets the manager answer.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        Host.idle();
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals("PLAYLIST_EXPANDED null", answers.get(0));
    }

    @Test
    public void aCancelledExpansionReportsIt() throws Exception {
        open();
        answers.clear();
        // the manager's thread waits to publish the expanded list while the cancel arrives
        Playlist.LOCK.lock();
        try {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            shadowOf(Looper.getMainLooper()).idle();
            // Polls for up to 10 seconds until the manager's thread is queued on the lock, so the
            // cancel arrives while the expansion is blocked; after the deadline, the test goes on
            // regardless.
            long deadline = System.currentTimeMillis() + 10000;
            while (!Playlist.LOCK.hasQueuedThreads() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            screen.startService(new Intent(Audio626754_PlaylistManager.ACTION_CANCEL, null, screen,
                    Audio626754_PlaylistManager.class));
            // Host delivers service starts by posting to the main looper, so this idle is what
            // hands the cancel to the manager.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Unlocked in finally, so a failure inside the block does not leave the lock held for
            // the following tests.
            Playlist.LOCK.unlock();
        }
        Host.idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // After the lock is released, the only answer is the cancel error: no EXPANDED or SAVED
        // answer follows it.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), answers);
    }
}
