package com.nordeto.hyunamusicofalbum;

/**
 * The album screen under another name: the fields its own callback classes set that
 * {@link AudioActivity} lacks.
 */
public class Audio472461 extends AudioActivity {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    /**
     * Set to true by both the fallback dialog and the track-info listener.
     */
    boolean showTrackInfo;
}
