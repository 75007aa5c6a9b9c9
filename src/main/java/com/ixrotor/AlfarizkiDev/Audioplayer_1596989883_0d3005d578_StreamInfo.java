package com.ixrotor.AlfarizkiDev;

/**
 * Fallback that shows the info dialog with only title and URL filled.
 */
final class Audioplayer_1596989883_0d3005d578_StreamInfo
    implements Runnable
{

            Audioplayer_1596989883_0d3005d578_StreamInfo(Audioplayer_1596989883_0d3005d578 activity, AudioItem audioItem)
    {
        this$0 = activity;
        
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Ends in the same state as the track-info path, with artist, album, genre and comment
        // blank.
        this$0.removeDialog(3);
        this$0.hideTime();
        this$0.showTime();
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        this$0.showTags();
        this$0.infoReady = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1596989883_0d3005d578 this$0;
    final AudioItem item;
}
