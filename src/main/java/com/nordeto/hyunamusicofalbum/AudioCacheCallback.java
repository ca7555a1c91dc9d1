package com.nordeto.hyunamusicofalbum;

import android.app.PendingIntent;

/**
 * What the app calls on {@link AudioCacheService} through its {@link LocalBinder}: downloads,
 * deletes, the current cache file and the state of each url's entry.
 */
public interface AudioCacheCallback {

    boolean download(String url);

    boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    void setCurrentFile(String key);

    void loadAndMerge(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getPath(String key);

    void setStatus(String key, CacheItem.Status status);

    void setDownloaded(String key, boolean isDownloaded);

    void setProgress(String key, int position);
}
