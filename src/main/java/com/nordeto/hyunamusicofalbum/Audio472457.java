package com.nordeto.hyunamusicofalbum;

/**
 * The album screen under another name: the fields its own callback classes set that
 * {@link AudioActivity} lacks.
 */
public class Audio472457 extends AudioActivity {
    String errorMessage;
    String infoComment;
    String infoDescription;
    /**
     * Set to true by both the fallback and the track-info callback.
     */
    boolean infoDialogShown;
}
