/*
 * Static holder for the single active MediaPlayer and the playlist it came from, shared by all
 * screens under the class lock. play swaps players, releasing the previous one. The two playlist
 * hooks compare against the remembered playlist, by id for a load and by identity for an
 * expansion, and stop playback only on a match.
 */
package com.ixrotor.AlfarizkiDev;

import android.media.MediaPlayer;

/**
 * Holds the one playing MediaPlayer and the playlist its track came from. The playlist managers
 * tell it when they replace a playlist, so that a track of the old one stops. The managers call it
 * on their worker threads and the screens on the main thread, so every member is synchronized.
 */
public final class AudioService {
    private static MediaPlayer player;
    private static Playlist playlist;

    private AudioService() {
    }

    /** Releases the current player, if another, then starts this one and remembers both. */
    static synchronized void play(Playlist fromPlaylist, MediaPlayer newPlayer) {
        // Passing the player it already holds does not release it; that player is just started
        // again.
        if (player != newPlayer) {
            stop();
        }
        player = newPlayer;
        playlist = fromPlaylist;
        newPlayer.start();
    }

    /** Releases the current player (which stops it in any state) and forgets it and its playlist. */
    static synchronized void stop() {
        if (player != null) {
            // A released player cannot be used again, so the fields are cleared along with it.
            player.release();
        }
        player = null;
        playlist = null;
    }

    /** The playing player, or null. */
    static synchronized MediaPlayer getPlayer() {
        return player;
    }

    /** A loaded playlist replaces the one with its id: stops a track of that one. */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        // A remembered playlist with a null id never matches, so its track keeps playing.
        if ((loaded != null) && (playlist != null) && (playlist.id != null) && playlist.id.equals(loaded.id)) {
            stop();
        }
    }

    /** The expanded playlist replaces {@code original}: stops a track of that very instance. */
    static synchronized void onPlaylistExpanded(Playlist original) {
        if ((original != null) && (playlist == original)) {
            stop();
        }
    }
}
