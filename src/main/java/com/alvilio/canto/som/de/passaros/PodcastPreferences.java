package com.alvilio.canto.som.de.passaros;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads the player settings from the default shared preferences. */
public final class PodcastPreferences {

    /**
     * Holds the name of a PlayerType.
     */
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** An absent or unknown stored name gives STREAM. */
    public static PlayerType getPlayerType(Context context) {
        // Names must match exactly; a stored name with no matching type falls back to STREAM,
        // where valueOf would throw.
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
