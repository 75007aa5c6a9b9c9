/*
 * Fills the base player's info fields for one item from the item alone and opens dialog 2; the
 * item supplies only the title and URL.
 */
package com.ixrotor.AlfarizkiDev;

/**
 * Same display steps as onTrackInfo, but only the title and URL are filled; the other tags are
 * cleared.
 */
final class Audioplayer_StreamInfo implements Runnable {

  Audioplayer_StreamInfo(Audioplayer player, AudioItem audioitem) {
    audioplayer = player;
    item = audioitem;
  }

  @Override
  public final void run() {
    audioplayer.removeDialog(3);
    // Here the time line is hidden and shown again before any field is set, whereas onTrackInfo
    // shows it only after filling the fields.
    audioplayer.hideTime();
    audioplayer.showTime();
    audioplayer.infoTitle = item.title;
    audioplayer.infoArtist = "";
    audioplayer.infoAlbum = "";
    audioplayer.infoGenre = "";
    audioplayer.infoComment = "";
    audioplayer.infoUrl = item.url;
    audioplayer.showTags();
    audioplayer.infoReady = true;
    audioplayer.showDialog(2);
  }

  final Audioplayer audioplayer;
  final AudioItem item;
}
