package com.alvilio.canto.som.de.passaros;

import com.alvilio.canto.som.de.passaros.CacheItem.CacheState;

/** Told when the cache state of a source changes. */
public interface StatusListener {
    /**
     * fromUri is the source whose state changed; status is its new state.
     */
    void onStatusChanged(String fromUri, CacheState status);
}
