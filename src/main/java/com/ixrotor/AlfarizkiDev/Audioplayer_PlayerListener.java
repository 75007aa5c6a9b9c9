/*
 * Adapts PlayerResultTask's callbacks to the base Audioplayer. Each result is passed on with the
 * item captured here, and failure messages are stored in statusMessage. The STATUS_PREPARING
 * notice from onPreExecute is not kept.
 */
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
  public final void onStatus(String message, int code) {
    // Only status codes -3 and -1 store the message; any other code is ignored.
    if (code == PlayerResultTask.STATUS_REFUSED || code == PlayerResultTask.STATUS_UNAVAILABLE) {
      audioplayer.statusMessage = message;
      return;
    } else {
      return;
    }
  }

  /**
   * Captured once, so each result is passed on with this item, whichever item the player is on
   * when it arrives.
   */
  final Audioplayer audioplayer;
  final AudioItem item;
}
