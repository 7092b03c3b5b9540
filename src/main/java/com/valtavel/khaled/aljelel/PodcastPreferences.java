package com.valtavel.khaled.aljelel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    /**
     * The preference key of the player type, stored as the PlayerType's name.
     */
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * Return the chosen player type, or STREAM when none was chosen.
     * @param context The current context
     * @return The player type
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
