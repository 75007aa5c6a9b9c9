/*
 * Failure callback for a track-info lookup on the base Audioplayer; it touches no info fields, so
 * they keep their previous values.
 */
package com.ixrotor.AlfarizkiDev;

import android.widget.Toast;

final class Audioplayer_InfoFailure implements Runnable {

  Audioplayer_InfoFailure(Audioplayer player) {
    audioplayer = player;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and reports the failure in a toast instead of opening dialog 2.
    audioplayer.removeDialog(3);
    Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audioplayer audioplayer;
}
