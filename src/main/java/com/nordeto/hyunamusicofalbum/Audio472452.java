package com.nordeto.hyunamusicofalbum;

/**
 * The album screen under another name: the fields its own callback classes set that
 * {@link AudioActivity} lacks.
 */
public class Audio472452 extends AudioActivity {
    /**
     * Set by the item callback only for error codes -3 and -1.
     */
    String errorMessage;
    String infoDetails;
    String infoComment;
    String infoDescription;
    boolean infoRequested;
}
