package com.nordeto.hyunamusicofalbum;

/**
 * Outcome of an {@link ItemRequest}: the item's url and its local file, or no path when the file
 * could not be had.
 */
final class ItemResult {
    final String url;
    final String path;

    ItemResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
