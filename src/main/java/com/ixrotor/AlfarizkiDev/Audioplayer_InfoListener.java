/*
 * Copies a finished track-info lookup for one item into the player's info fields and opens dialog
 * 2. The title always comes from the item and the tags from the TrackInfo, while the comment is
 * always cleared.
 */
package com.ixrotor.AlfarizkiDev;

final class Audioplayer_InfoListener implements TrackInfoListener {

  Audioplayer_InfoListener(Audioplayer player, AudioItem audioitem) {
    audioplayer = player;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Closes dialog 3 before the collected info is shown in dialog 2.
    audioplayer.removeDialog(3);
    audioplayer.hideTime();
    // The title is taken from the item, not the lookup, so it is filled even when trackinfo is
    // null.
    audioplayer.infoTitle = item.title;
    // With no track info, artist, album and genre become empty instead of keeping the previous
    // values.
    if (trackinfo != null) {
      audioplayer.infoArtist = trackinfo.artist;
      audioplayer.infoAlbum = trackinfo.album;
      audioplayer.infoGenre = trackinfo.genre;
    } else {
      audioplayer.infoArtist = "";
      audioplayer.infoAlbum = "";
      audioplayer.infoGenre = "";
    }
    audioplayer.infoComment = "";
    audioplayer.infoUrl = item.url;
    audioplayer.showTags();
    // infoReady is set after every field and showTags; only then is the time line shown again and
    // dialog 2 opened.
    audioplayer.infoReady = true;
    audioplayer.showTime();
    audioplayer.showDialog(2);
  }

  final Audioplayer audioplayer;
  final AudioItem item;
}
