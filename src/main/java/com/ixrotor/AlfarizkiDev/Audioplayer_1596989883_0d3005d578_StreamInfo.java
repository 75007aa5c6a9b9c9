/*
 * Runnable bound to one activity and item that rebuilds the activity's info fields from the item
 * alone. It closes dialog 3, cycles the time line, fills title and URL, then marks the info ready
 * and opens dialog 2.
 */
package com.ixrotor.AlfarizkiDev;

/**
 * Fallback that shows the info dialog with only title and URL filled.
 */
final class Audioplayer_1596989883_0d3005d578_StreamInfo
    implements Runnable
{

            Audioplayer_1596989883_0d3005d578_StreamInfo(Audioplayer_1596989883_0d3005d578 activity, AudioItem audioItem)
    {
        this.activity = activity;
        
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Ends in the same state as the track-info path, with artist, album, genre and comment
        // blank.
        activity.removeDialog(3);
        // hideTime and showTime run back to back here, before any field is filled.
        activity.hideTime();
        activity.showTime();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        activity.showTags();
        // infoReady turns true only once every info field holds this item's values, just before
        // dialog 2 is requested.
        activity.infoReady = true;
        activity.showDialog(2);
    }

    final Audioplayer_1596989883_0d3005d578 activity;
    final AudioItem item;
}
