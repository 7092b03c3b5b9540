/*
 * Checks the track info dialog that context group 6 opens: a progress dialog first, then an info
 * dialog filled for a stream or an asset. The stream's figures are the ones the base test's server
 * serves, and a page that is not in that form hides the figures. Some tests make the server hold
 * its answer behind a latch, so that a cancel or a recreation can happen while the fetch runs. The
 * fetch then settles once the latch opens and Host.idle waits for it.
 */
package com.valtavel.khaled.aljelel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.valtavel.khaled.aljelel.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

/**
 * Job 9 and the info dialog's part of job 16: context item 6 fetches a track's info behind a
 * progress dialog and shows it.
 */
public class TrackInfoTest extends PlayerTestBase {
    /**
     * The dialog texts are joined with the platform line separator, so the expected strings use it
     * too.
     */
    static final String LS = System.getProperty("line.separator");

    String info(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    boolean shows(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The expected figures match serveFigures in the base: 12 listeners, 9 unique, a peak of 40, a
     * maximum of 100, a bitrate of 128, and the song "Morning show".
     */
    void assertShowsTheStreamsFigures() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live radio" + LS + LS + "Morning show", info(R.id.title_text));
        assertEquals("The stream is online" + LS + "12 listeners (9 unique)" + LS + "Peak: 40 listeners" + LS
                + "Maximum: 100 listeners" + LS + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
        assertEquals("The station on the server", info(R.id.description_text));
        assertFalse(shows(R.id.artist_heading));
    }

    /**
     * Choose context item 6 while the server holds its answer: only the main looper runs.
     */
    CountDownLatch askWhileTheServerHolds() {
        // The server waits on this latch before answering /7.html, which keeps the fetch's
        // background thread blocked.
        CountDownLatch gate = new CountDownLatch(1);
        server.hold("/7.html", 0, gate);
        // choose is not used here because it calls Host.idle, which would wait up to 60 seconds
        // for the held fetch; only the main looper runs instead.
        screen.onContextItemSelected(item(contextMenu(3), 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return gate;
    }

    @Test
    public void aStreamShowsTheServedFiguresAndSong() {
        open();
        choose(3, 6);
        assertShowsTheStreamsFigures();
    }

    @Test
    public void eachTrackShowsItsOwnInfo() {
        open();
        choose(3, 6);
        assertShowsTheStreamsFigures();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // the same dialog shows again, refilled for an asset
        choose(1, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Evening", info(R.id.title_text));
        assertEquals("A lower tone", info(R.id.description_text));
        // An asset shows its title and description, with no stream figures.
        assertFalse(shows(R.id.shoutcast_text));
    }

    @Test
    public void anAnswerThatIsNotSevenHtmlShowsNoFigures() {
        // This replaces the served page, so the answer does not parse as figures; the title stays
        // "Live radio" and both shoutcast views are hidden.
        server.serve("/7.html", "<html><body>Not found</body></html>".getBytes(), "text/html");
        open();
        choose(3, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live radio", info(R.id.title_text));
        assertFalse(shows(R.id.shoutcast_heading));
        assertFalse(shows(R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() {
        open();
        CountDownLatch gate = askWhileTheServerHolds();
        // The task is kept first because cancelling clears screen.pendingTask.
        MetadataTask<?> task = screen.pendingTask;
        ShadowDialog.getLatestDialog().cancel();
        // The latch is released only after the cancel, so the task ends cancelled and Host.idle
        // can settle.
        gate.countDown();
        Host.idle();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTask);
        assertFalse(screen.showingTrackInfo);
        // No info dialog replaces the cancelled progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recreationKeepsTheDialogAndAPendingFetch() {
        open();
        choose(3, 6);
        screen = controller.recreate().get();
        Host.idle();
        assertShowsTheStreamsFigures();
        ShadowDialog.getLatestDialog().dismiss();
        // The flag is cleared by hand along with the dismiss, so the second fetch starts from a
        // screen that shows no info.
        screen.showingTrackInfo = false;
        // a fetch under way when the screen is recreated goes on in the new screen
        CountDownLatch gate = askWhileTheServerHolds();
        screen = controller.recreate().get();
        // The latch opens only after recreation, so the fetch finishes into the new screen, which
        // then shows the figures.
        gate.countDown();
        Host.idle();
        assertShowsTheStreamsFigures();
    }
}
