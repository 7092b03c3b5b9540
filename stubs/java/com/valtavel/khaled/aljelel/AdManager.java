package com.valtavel.khaled.aljelel;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here (see README): no ad network is called
 * and the ad layout stays empty. It only logs the requests it gets.
 */
public final class AdManager {
    private static final String TAG = "AdManager";

    /**
     * Would fill the layout with an ad for the activity.
     */
    public static void load(Activity activity, LinearLayout layout) {
        Log.d(TAG, "no ad for " + activity.getLocalClassName() + (layout != null ? "" : " (no ad layout)"));
    }

    /**
     * Would resume the ads that were paused while the screen was away.
     */
    public static void resume() {
        Log.d(TAG, "no ads to resume");
    }
}
