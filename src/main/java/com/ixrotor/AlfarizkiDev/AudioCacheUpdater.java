/*
 * Applies a SET_DOWNLOADED request on the IntentService worker thread. It prepares a new
 * AudioCacheMap from a file path, sets the path, flag and DOWNLOADED state of one key, and saves
 * the map back to the same file. The result is broadcast locally as SAVED, CANCELLED or ERROR.
 * Prepare and save each get a new CancelSignal stored in the volatile cacheTask field. Through
 * that field, a CANCEL handled by onStartCommand on the main thread, or onDestroy, can stop
 * whichever step is running. Foreground handling and the notification match AudioCacheSaver, with
 * the same channel and notification id.
 */
package com.ixrotor.AlfarizkiDev;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 *
 */
public class AudioCacheUpdater extends IntentService {
  // ********** Local fields **********

  private static String audioCacheChannelId = "audio_cache";
  private static int notificationId = R.id.audio_cache_save_notification;

  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the signal for the step now running, or null between steps; the main thread reads it to
   * cancel.
   */
  private volatile CancellableTask cacheTask;
  private boolean foreground;

  /**
   * Creates the service and names its worker thread.
   */
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  /*******************************************************************************************
   * Broadcasts that the update was cancelled.
   */
  private void broadcastCancelled(Intent intent) {
    Intent broadcastIntent;

    broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixrotor.ExampleStudio.AudioCacheUpdater.broadcast.CANCELLED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null)
      broadcastIntent.putExtras(intent.getExtras());
    // LocalBroadcastManager delivers only to receivers registered with it inside this process.
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  /*******************************************************************************************
   * Broadcasts that the update failed.
   */
  private void broadcastError(Intent intent) {
    Intent broadcastIntent;

    broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixrotor.ExampleStudio.AudioCacheUpdater.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The Intent form of putExtras copies the request's extras here, while broadcastCancelled
    // copies a Bundle.
    if (intent != null)
      broadcastIntent.putExtras(intent);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  /*******************************************************************************************
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();

    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(audioCacheChannelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      manager.createNotificationChannel(channel);
    }
  }

  /*******************************************************************************************
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // Cancels whichever step, prepare or save, is still running on the worker.
    if (this.cacheTask != null) {
      this.cacheTask.cancel();
      this.cacheTask = null;
    }

    if (this.foreground) {
      stopForeground(true);
      this.foreground = false;
    }

    super.onDestroy();
  }

  /*******************************************************************************************
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    String action;

    // Each break leaves this labeled block so that the broadcastError fallback at the end is
    // skipped after a result is already broadcast.
    handling:
    if (intent != null) {
      action = intent.getAction();
      if ("com.ixrotor.ExampleStudio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
        final String filePath = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.AUDIO_CACHE_FILENAME");
        // Filename, key and path must all be non-empty; if any is missing, control falls through
        // to the ERROR broadcast.
        if ((filePath != null) && (filePath.length() > 0)) {
          final String key = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.KEY");
          if ((key != null) && (key.length() > 0)) {
            final String path = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.PATH");
            if ((path != null) && (path.length() > 0)) {
              // Starts from an empty map, so a missing file yields a map holding only the entry
              // set below.
              final AudioCacheMap cacheMap = new AudioCacheMap();
              // The worker keeps its own reference to each signal, as onDestroy clears the field.
              CancellableTask task = this.cacheTask = new CancelSignal();
              try {
                cacheMap.prepare(this, filePath, task);
                // Cancelled during prepare: CANCELLED is broadcast and the signal cleared, and
                // nothing is changed or saved.
                if (task.isCancelled()) {
                  this.broadcastCancelled(intent);
                  this.cacheTask = null;
                  break handling;
                }
                this.cacheTask = null;
              }
              catch (FileNotFoundException e) {
                // a missing cache map file is not an error here
              }
              catch (IOException e) {
                e.printStackTrace();
                this.broadcastError(intent);
                this.cacheTask = null;
                break handling;
              }

              // The entry for key receives its path, flag and DOWNLOADED state only after prepare
              // has finished without cancellation or error.
              cacheMap.setItemPath(key, path);
              cacheMap.setFlag(key, true);
              cacheMap.setState(key, CacheItem.State.DOWNLOADED);
              if ((filePath != null) && (filePath.length() > 0)) {
                // A new signal for the save step keeps an earlier cancellation separate from this
                // one.
                task = this.cacheTask = new CancelSignal();
                try {
                  cacheMap.save(this, filePath, task);
                  if (task.isCancelled()) {
                    this.broadcastCancelled(intent);
                    break handling;
                  }
                  this.cacheTask = null;

                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.ixrotor.ExampleStudio.AudioCacheUpdater.broadcast.SAVED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                  this.broadcastManager.sendBroadcast(broadcastIntent);
                  break handling;
                }
                catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }
          }
        }

        // Reached when an extra is missing or the save threw an IOException.
        this.broadcastError(intent);
      }
      else if ("com.ixrotor.ExampleStudio.AudioCacheUpdater.action.CANCEL".equals(action)) {
      }
    }

    // Runs for every request, including a null intent and a queued CANCEL, which does nothing else
    // here.
    if (this.foreground) {
      stopForeground(true);
      this.foreground = false;
    }
  }

  /*******************************************************************************************
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), audioCacheChannelId)
          .setContentTitle(this.getString(R.string.audio_notification_saving))
          .setContentText("")
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(R.drawable.ic_save_white_24dp)
          .setShowWhen(false)
          .build();

        this.foreground = true;
        startForeground(notificationId, notification);
      }

      final String action = intent.getAction();
      // Signals whichever step is current, then leaves the foreground and stops the service.
      if ((action != null) && action.equals("com.ixrotor.ExampleStudio.AudioCacheUpdater.action.CANCEL")) {
        if (this.cacheTask != null)
          this.cacheTask.cancel();
        stopForeground(true);
        this.foreground = false;
        this.stopSelf();
      }
    }

    // The superclass queues this intent for onHandleIntent, CANCEL included.
    return super.onStartCommand(intent, flags, startId);
  }

}
