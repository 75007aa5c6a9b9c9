/*
 * Static helpers that read the given Context's resource configuration and display metrics; the
 * private constructor keeps the class from being instantiated.
 */
package com.ixrotor.AlfarizkiDev;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size queries for the track list's column count.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True for screens of the large or xlarge size class.
     */
    static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits of screenLayout, and the size values rise from small
        // through normal, large and xlarge, so the comparison accepts both large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
