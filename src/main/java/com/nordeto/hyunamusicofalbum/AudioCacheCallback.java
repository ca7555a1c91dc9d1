package com.nordeto.hyunamusicofalbum;

/**
 * What the app calls on {@link AudioCacheService} through its {@link LocalBinder}: a download.
 */
public interface AudioCacheCallback {

    boolean download(String url);
}
