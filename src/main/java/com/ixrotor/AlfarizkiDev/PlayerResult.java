/*
 * Hands the prepared MediaPlayer from PlayerResultTask to its listener, which then owns it.
 */
package com.ixrotor.AlfarizkiDev;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that PlayerResultTask prepared for a track, ready to start.
 */
final class PlayerResult {
    final MediaPlayer player;

    PlayerResult(MediaPlayer player) {
        this.player = player;
    }
}
