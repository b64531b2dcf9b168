/*
 * Holds a width, height and orientation together. getSquare turns a size to a given orientation by
 * setting its long and short sides.
 */
package com.teltetix.util;

import android.content.res.Configuration;

/**
 * Capture sizes and the orientation they are meant for.
 */
public class OrientationUtil {
    public static class rec {
        public final int width;
        public final int height;
        public final int orientation;

        public rec(int width, int height, int orientation) {
            this.width = width;
            this.height = height;
            this.orientation = orientation;
        }
    }

    /**
     * The same size turned to the orientation: the long side across in landscape, down in
     * portrait. Any other orientation leaves the size as it is.
     */
    public static rec getSquare(rec size, int orientation) {
        // For 1280x720 or 720x1280, landscape gives 1280x720 and portrait gives 720x1280,
        // whichever way round the input was.
        int longSide = Math.max(size.width, size.height);
        int shortSide = Math.min(size.width, size.height);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return new rec(longSide, shortSide, orientation);
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return new rec(shortSide, longSide, orientation);
        }
        // The same object comes back, carrying its own orientation rather than the one passed in.
        return size;
    }
}
