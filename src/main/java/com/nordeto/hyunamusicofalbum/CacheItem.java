package com.nordeto.hyunamusicofalbum;

import java.io.Serializable;

/**
 * One url's entry in the audio cache: its download status, whether its file is downloaded, the
 * file's path and the progress the app keeps for it.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public boolean downloaded;
    public String path = "";
    public int progress;

    /**
     * A new entry: READY, not downloaded, no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
