package com.nordeto.hyunamusicofalbum;

/**
 * The app's resource tables that its views read by index.
 */
final class LibraryResources {

    static final class Styleable {
        /** Indices: 0 drivenBy flags, 1 heightRatio, 2 sourceViewId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
