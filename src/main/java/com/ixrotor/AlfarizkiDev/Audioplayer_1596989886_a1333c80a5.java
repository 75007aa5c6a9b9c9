/*
 * A player screen that plugs its own playlist resources, playlist manager and callback classes
 * into Audioplayer through overrides. It keeps the last track's info in six string fields of its
 * own. The info callbacks fill those fields and then call the static helpers, and infoText formats
 * them with R.string.track_fields. Each create method hands back a new callback bound to this
 * screen and, where one is given, to one item.
 */
package com.ixrotor.AlfarizkiDev;

import android.content.Intent;

/**
 * Player screen of the third playlist, kept by Audioplayer_1596989886_a1333c80a5_PlaylistManager.
 * It keeps a track's info in its own fields, with the device path in place of the genre.
 */
public class Audioplayer_1596989886_a1333c80a5 extends Audioplayer {
    /**
     * All six start as "", so infoText has text to format before any info arrives; the info
     * callbacks overwrite them.
     */
    String trackPath = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackExtra = "";
    String trackUrl = "";

    /** Clears the track fields and hides the time line. */
    static void resetTrackInfo(Audioplayer_1596989886_a1333c80a5 screen) {
        screen.trackPath = "";
        screen.trackTitle = "";
        screen.trackArtist = "";
        screen.trackAlbum = "";
        screen.trackExtra = "";
        screen.trackUrl = "";
        // The reset also hides the time line, so a caller that wants it shown must call
        // prepareTrackDisplay after the reset.
        screen.hideTime();
    }

    /** Shows the track fields as the tags line. */
    static void applyTrackFields(Audioplayer_1596989886_a1333c80a5 screen) {
        screen.showTags();
    }

    /**
     * Only shows the time line; the track fields are left as they are.
     */
    static void prepareTrackDisplay(Audioplayer_1596989886_a1333c80a5 screen) {
        screen.showTime();
    }

    @Override
    String infoText() {
        // The arguments go in the order title, artist, album, path, URL, extra, and the
        // placeholders of R.string.track_fields are filled in that order.
        return getString(R.string.track_fields, trackTitle, trackArtist, trackAlbum, trackPath, trackUrl, trackExtra);
    }

    @Override
    int[] playlistResources() {
        // Seven ids in a fixed order: the playlist id, title and file name strings, then the file,
        // title, description and track-type arrays. The last four come in the same order in which
        // PlaylistBuilder.addTracks takes its arrays.
        return new int[] {R.string.audioplayer_1596989886_a1333c80a5_playlist_id,
                R.string.audioplayer_1596989886_a1333c80a5_title,
                R.string.audioplayer_1596989886_a1333c80a5_filename,
                R.array.audioplayer_1596989886_a1333c80a5_files,
                R.array.audioplayer_1596989886_a1333c80a5_titles,
                R.array.audioplayer_1596989886_a1333c80a5_descriptions,
                R.array.audioplayer_1596989886_a1333c80a5_track_types};
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1596989886_a1333c80a5_PlaylistManager.getPackagePrefix();
    }

    @Override
    String extraPrefix() {
        // A fixed string, unlike managerPrefix, which asks the manager for its prefix.
        return "com.ixrotor.ExampleStudio.PlaylistManager.";
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1596989886_a1333c80a5_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The current playlist is read and written through static methods of the manager, not
        // through a field of this screen.
        return Audioplayer_1596989886_a1333c80a5_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1596989886_a1333c80a5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlayerResultTask.PlayerListener createPlayerListener(AudioItem item) {
        // Each call makes a new listener bound to this screen and the given item, so a late result
        // still arrives with the item it was started for.
        return new Audioplayer_1596989886_a1333c80a5_PlayerListener(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1596989886_a1333c80a5_InfoListener(this, item);
    }

    @Override
    Runnable createStreamInfo(AudioItem item) {
        return new Audioplayer_1596989886_a1333c80a5_StreamInfo(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        // The failure callback needs no item, because it fills no track fields.
        return new Audioplayer_1596989886_a1333c80a5_InfoFailure(this);
    }
}
