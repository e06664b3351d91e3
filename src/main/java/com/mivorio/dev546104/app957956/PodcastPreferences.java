package com.mivorio.dev546104.app957956;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings for playing remote audio.
 */
public class PodcastPreferences {

    private static final String PREFS_NAME = "com.mivorio.dev546104.app957956.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    /** The chosen player type, STREAM unless another one is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType, so
        // renaming a constant breaks saved settings.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
