/*
 * Declares a broadcast receiver whose onReceive body is empty, so any intent delivered to it
 * causes no action.
 */
package com.ixrotor.AlfarizkiDev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

  public AudioIntentReceiver() {
  }

  /*******************************************************************************************
   * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
   */
  @Override
  public void onReceive(Context context, Intent intent) {
  }

}
