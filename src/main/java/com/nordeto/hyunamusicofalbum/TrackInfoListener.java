package com.nordeto.hyunamusicofalbum;

/**
 * Receives the tags read for a track, or null when it has none.
 */
interface TrackInfoListener {
    /**
     * Callers must test for null before reading any field.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
