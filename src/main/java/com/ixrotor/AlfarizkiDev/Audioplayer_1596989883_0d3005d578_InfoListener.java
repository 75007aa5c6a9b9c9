/*
 * Callback for this screen's info reader: it copies the track and its tags into the screen's info
 * fields, updates the tags line and opens dialog 2.
 */
package com.ixrotor.AlfarizkiDev;

/**
 * Shows the info dialog once track info arrives.
 */
final class Audioplayer_1596989883_0d3005d578_InfoListener
    implements TrackInfoListener
{

            Audioplayer_1596989883_0d3005d578_InfoListener(Audioplayer_1596989883_0d3005d578 activity, AudioItem audioItem)
    {
        this.activity = activity;
        
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The dialog with id 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        // The time refresh is stopped while the fields change and restarted by showTime, so the
        // time line is visible again when the dialog opens.
        activity.hideTime();
        activity.infoTitle = item.title;
        // With no track info, artist, album and genre are blanked so no values from an earlier
        // track remain.
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment field is always cleared, whatever the tags hold.
        activity.infoComment = "";
        // The URL comes from the track itself, never from the tags.
        activity.infoUrl = item.url;
        activity.showTags();
        // All info fields are set before dialog 2 is shown, so the dialog reads the new values.
        activity.infoReady = true;
        activity.showTime();
        activity.showDialog(2);
    }

    final Audioplayer_1596989883_0d3005d578 activity;
    final AudioItem item;
}
