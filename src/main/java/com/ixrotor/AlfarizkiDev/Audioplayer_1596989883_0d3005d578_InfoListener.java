package com.ixrotor.AlfarizkiDev;

/**
 * Shows the info dialog once track info arrives.
 */
final class Audioplayer_1596989883_0d3005d578_InfoListener
    implements TrackInfoListener
{

            Audioplayer_1596989883_0d3005d578_InfoListener(Audioplayer_1596989883_0d3005d578 activity, AudioItem audioItem)
    {
        this$0 = activity;
        
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The dialog with id 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.hideTime();
        this$0.infoTitle = item.title;
        // With no track info, artist, album and genre are blanked so no values from an earlier
        // track remain.
        if (trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        this$0.showTags();
        // All info fields are set before dialog 2 is shown, so the dialog reads the new values.
        this$0.infoReady = true;
        this$0.showTime();
        this$0.showDialog(2);
    }

    final Audioplayer_1596989883_0d3005d578 this$0;
    final AudioItem item;
}
