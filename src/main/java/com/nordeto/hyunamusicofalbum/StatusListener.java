package com.nordeto.hyunamusicofalbum;

/**
 * Told of each status change of a url in an {@link AudioCacheMap}.
 */
public interface StatusListener {

    /**
     * The status is a CacheItem.Status, not a PlaylistStatus; the two enums are separate.
     */
    void onStatusChanged(String url, CacheItem.Status status);
}
