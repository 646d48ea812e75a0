/*
 * Reads the player type, stored by constant name in the default shared preferences, and falls back
 * to STREAM's name when nothing is stored.
 */
package com.mivorio.dev614087.app992430;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * STREAM unless another type is stored.
     */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
