package com.nordeto.hyunamusicofalbum;

/**
 * The album screen under another name: the fields its own callback classes set that
 * {@link AudioActivity} lacks.
 */
public class Audio472459 extends AudioActivity {
    /**
     * Kept apart from the base class's lookupMessage and infoDialogRequested fields.
     */
    String errorMessage;
    String infoComment;
    boolean infoReady;
}
