package com.ixrotor.AlfarizkiDev;

/**
 * Forwards the player result for one item to its Audioplayer.
 */
final class Audioplayer_PlayerListener implements PlayerResultTask.PlayerListener {

  Audioplayer_PlayerListener(Audioplayer player, AudioItem audioitem) {
    audioplayer = player;
    item = audioitem;
  }

  @Override
  public final void onResult(PlayerResult playerresult) {
    audioplayer.onResult(item, playerresult);
  }

  @Override
  public final void onStatus(String s, int i) {
    // Only status codes -3 and -1 store the message; any other code is ignored.
    if (i == -3 || i == -1) {
      audioplayer.statusMessage = s;
      return;
    } else {
      return;
    }
  }

  final Audioplayer audioplayer;
  final AudioItem item;
}
