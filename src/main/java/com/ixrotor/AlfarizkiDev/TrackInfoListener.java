/*
 * A callback with one method; TrackInfo.Reader calls it on the main thread after a successful
 * read.
 */
package com.ixrotor.AlfarizkiDev;

/**
 * Receives the tags that TrackInfo read for a track.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
