/*
 * Reuses the whole player screen and overrides each hook so it works with this playlist's manager,
 * resources and listener classes instead of the base ones. The overrides must all name the same
 * manager, so that the load, the broadcasts and the current playlist refer to one place.
 */
package com.ixrotor.AlfarizkiDev;

import android.content.Intent;

/**
 * Player screen of the second playlist, kept by Audioplayer_1596989883_0d3005d578_PlaylistManager.
 */
public class Audioplayer_1596989883_0d3005d578 extends Audioplayer {

    @Override
    int[] playlistResources() {
        // Same order as the base: playlist id, title, file name, then the files, titles,
        // descriptions and track types arrays.
        return new int[] {R.string.audioplayer_1596989883_0d3005d578_playlist_id,
                R.string.audioplayer_1596989883_0d3005d578_title,
                R.string.audioplayer_1596989883_0d3005d578_filename,
                R.array.audioplayer_1596989883_0d3005d578_files,
                R.array.audioplayer_1596989883_0d3005d578_titles,
                R.array.audioplayer_1596989883_0d3005d578_descriptions,
                R.array.audioplayer_1596989883_0d3005d578_track_types};
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1596989883_0d3005d578_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // This screen's EXPAND extras are built on this prefix.
        return "com.ixrotor.exampleapp.PlaylistManager.";
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1596989883_0d3005d578_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1596989883_0d3005d578_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1596989883_0d3005d578_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlayerResultTask.PlayerListener createPlayerListener(AudioItem item) {
        // Each listener receives this subclass instance, so its callbacks work on this screen's
        // fields and hooks.
        return new Audioplayer_1596989883_0d3005d578_PlayerListener(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1596989883_0d3005d578_InfoListener(this, item);
    }

    @Override
    Runnable createStreamInfo(AudioItem item) {
        return new Audioplayer_1596989883_0d3005d578_StreamInfo(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new Audioplayer_1596989883_0d3005d578_InfoFailure(this);
    }
}
