package com.nordeto.hyunamusicofalbum;

import java.io.Serializable;

/**
 * One track of a playlist: its file's url, title, description and track type.
 */
public class AudioItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String path;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
