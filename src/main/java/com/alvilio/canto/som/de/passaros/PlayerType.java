package com.alvilio.canto.som.de.passaros;

/** How the screens play their tracks; streaming is the only kind the app has. */
public enum PlayerType {
    /**
     * The fallback PodcastPreferences returns for an absent or unknown stored name.
     */
    STREAM
}
