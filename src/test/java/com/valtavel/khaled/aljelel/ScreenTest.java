package com.valtavel.khaled.aljelel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

/**
 * Job 1: the screen opens with its bar, its themed controls, the shipped list and an idle
 * player.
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
        assertNotEquals(null, screen.findViewById(R.id.music_controls).getBackground());
        assertTrue(((ImageView) screen.findViewById(R.id.play)).getColorFilter() != null);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
