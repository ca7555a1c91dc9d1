package com.nordeto.hyunamusicofalbum;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by url, and the folder downloads go to. Serializable so that
 * {@link AudioCacheSaver} and {@link AudioCacheLoader} can write and read it; the listeners are
 * not saved. The entries are a ConcurrentHashMap because the saver writes the map on its worker
 * thread while the service changes it.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteCallback {
        void onDeleteResult(String url, String path, boolean result);
    }

    public transient StatusListener statusListener;
    public transient DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The url's entry, added as a new one when the url is not tracked yet.
     */
    private CacheItem track(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    public boolean isTracked(String url) {
        return items.containsKey(url);
    }

    public boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /**
     * The url's entry, or a new empty one (not added) when the url is not tracked.
     */
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public void setStatus(String url, CacheItem.Status status) {
        track(url).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(url, status);
    }

    public void setDownloaded(String url, boolean downloaded) {
        track(url).downloaded = downloaded;
    }

    public void setProgress(String url, int progress) {
        track(url).progress = progress;
    }

    public String getPath(String url) {
        return getItem(url).path;
    }

    public void setPath(String url, String path) {
        track(url).path = path;
    }

    /**
     * The folder downloads go to: "audio_cache" in java.io.tmpdir, which Android sets to the
     * app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A file in {@link #getDirectory()} named from the url: the hash of the whole url, then the
     * url's last part with characters other than letters, digits, '.', '_' and '-' made '_'.
     */
    public String createPath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes in the other map's entries. Where both track a url, the other's entry wins unless only
     * this one is downloaded; the file of the entry dropped, when it is another file that exists,
     * is deleted and the result reported through deleteCallback.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(url);
            CacheItem kept = theirs;
            CacheItem dropped = mine;
            if (mine != null && mine.downloaded && !theirs.downloaded) {
                kept = mine;
                dropped = theirs;
            }
            items.put(url, kept);
            if (dropped != null && dropped.path.length() > 0 && !dropped.path.equals(kept.path) && new File(dropped.path).exists()) {
                boolean result = new File(dropped.path).delete();
                if (deleteCallback != null)
                    deleteCallback.onDeleteResult(url, dropped.path, result);
            }
        }
    }
}
