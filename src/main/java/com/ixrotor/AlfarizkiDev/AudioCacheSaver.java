/*
 * Saves the AudioCacheMap that AudioCacheService returns for a file path, on the IntentService
 * worker thread, and reports the outcome as a local broadcast with action SAVED, CANCELLED or
 * ERROR that carries the request's extras. onStartCommand runs on the main thread before each
 * request is queued. On Android O and later it makes the service foreground with a notification on
 * the channel that onCreate creates. A CANCEL action signals the running task and stops the
 * service. The cacheTask field is the only state the two threads share, and the foreground flag is
 * cleared after each handled request and in onDestroy.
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

import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 *
 */
public class AudioCacheSaver extends IntentService {
  // ********** Local fields **********

  private static String audioCacheChannelId = "audio_cache";
  /**
   * AudioCacheUpdater uses the same channel id and the same notification id, so both services show
   * one shared notification slot.
   */
  private static int notificationId = R.id.audio_cache_save_notification;

  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the worker thread and read on the main thread in onStartCommand and onDestroy;
   * volatile makes the newest signal visible across the threads.
   */
  private volatile CancellableTask cacheTask;
  /**
   * Becomes true only on Android O and later, where onStartCommand calls startForeground.
   */
  private boolean foreground;

  /**
   * Creates the service and names its worker thread.
   */
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /*******************************************************************************************
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();

    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // NotificationChannel exists only from API 26, so older devices skip this, and onStartCommand
    // never posts there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(audioCacheChannelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      // Low importance, a hidden lock-screen entry, and no badge, light or vibration keep the
      // progress notification quiet.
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
    // Cancelling lets a save still running on the worker see the signal through the reference it
    // kept.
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
    Intent broadcastIntent;

    String filePath = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FILENAME");
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filePath);

    // A missing map, a null path or an empty path all go to the ERROR branch below without
    // touching the file.
    if ((cacheMap != null) && (filePath != null) && (filePath.length() > 0)) {
      try {
        // Each request gets a new signal. A CANCEL arriving through onStartCommand acts on this
        // field while save runs on the worker thread; the worker keeps its own reference, as
        // onDestroy clears the field.
        final CancellableTask task = this.cacheTask = new CancelSignal();
        cacheMap.save(this, filePath, task);
        // The check comes after save returns, so a cancel arriving at any point before it, even
        // after the write finished, is reported as CANCELLED.
        if (task.isCancelled()) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.ixrotor.ExampleStudio.AudioCacheSaver.broadcast.CANCELLED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        else {
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.ixrotor.ExampleStudio.AudioCacheSaver.broadcast.SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      catch (IOException e) {
        e.printStackTrace();

        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixrotor.ExampleStudio.AudioCacheSaver.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
          broadcastIntent.putExtras(intent.getExtras());
        this.broadcastManager.sendBroadcast(broadcastIntent);
      }
    }
    else {
      broadcastIntent = new Intent();
      broadcastIntent.setAction("com.ixrotor.ExampleStudio.AudioCacheSaver.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null)
        broadcastIntent.putExtras(intent);
      this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Runs after every request, so the notification is removed (true) as soon as the queue item
    // finishes.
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
      // The notification is posted for every non-null intent, CANCEL included, before the action
      // is examined.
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
      // A cancel signals the current task, then drops the foreground state and stops the service.
      if ((action != null) && action.equals("com.ixrotor.ExampleStudio.AudioCacheSaver.action.CANCEL")) {
        if (this.cacheTask != null)
          this.cacheTask.cancel();
        stopForeground(true);
        this.foreground = false;
        this.stopSelf();
      }
    }

    // The superclass queues the intent, CANCEL included, for onHandleIntent on the worker thread.
    return super.onStartCommand(intent, flags, startId);
  }

}
