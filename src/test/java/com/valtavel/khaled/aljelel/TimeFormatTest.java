package com.valtavel.khaled.aljelel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks that TimeFormat.format writes milliseconds as m:ss below an hour and h:mm:ss from an hour
 * on, cutting off partial seconds (59999 gives 0:59), with negatives giving 0:00.
 */
public class TimeFormatTest {
    @Test
    public void minutesAndSecondsWithHoursInFront() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("3:07", TimeFormat.format(187000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
