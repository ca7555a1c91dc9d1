package com.nordeto.hyunamusicofalbum;

/**
 * Tags read from a cached track's file.
 */
final class TrackInfo {
    /**
     * There is no constructor, so any tag never assigned stays null. The year is kept as text.
     */
    String artist;
    String album;
    String genre;
    String year;
    String details;
}
