package com.valtavel.khaled.aljelel;

import android.util.Log;

/**
 * STAND-IN for the analytics service, which is not rebuilt here (see README): no event leaves
 * the device. It only logs the events it gets.
 */
public final class Analytics {
    /**
     * Would send the event.
     */
    public static void track(String category, String action, String label) {
        Log.d("Analytics", category + " / " + action + " / " + label);
    }
}
