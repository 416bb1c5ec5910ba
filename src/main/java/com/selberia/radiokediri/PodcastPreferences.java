/*
 * Reads audio settings from the default shared preferences, without caching them.
 */
package com.selberia.radiokediri;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's audio preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * @return The player type stored under "player_type", STREAM by default.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name is not a PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
