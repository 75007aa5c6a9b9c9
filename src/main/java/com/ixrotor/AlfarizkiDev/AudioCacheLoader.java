/*
 * Loads a saved audio cache map in the background and reports the outcome to receivers in the same
 * process. onStartCommand runs on the main thread: it acts on CANCEL at once by signalling
 * cacheTask, which the worker polls, then queues every intent through the superclass.
 * onHandleIntent ignores CANCEL; for any other intent it reads the file, registers the map and
 * broadcasts exactly one result. cacheTask is the only state the two threads share, and onDestroy
 * signals it once more.
 */
package com.ixrotor.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} that loads the cache map saved under the FILENAME extra on its worker
 * thread, registers it with {@link AudioCacheService#putCacheMap} and broadcasts LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED with all of the request's extras. A CANCEL request stops the
 * load in progress.</p>
 *
 */
public class AudioCacheLoader extends IntentService {
  // ********** Local fields **********

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the main thread reads and cancels it while the worker thread sets and clears
   * it; it is null while no load runs.
   */
  private volatile CancellableTask cacheTask;

  /**
   * Creates the service and names its worker thread.
   */
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  /*******************************************************************************************
   * Broadcasts the outcome of a request with all of its extras, MERGE_AND_DELETE included.
   */
  private void broadcast(String action, Intent intent) {
    Intent broadcastIntent;

    broadcastIntent = new Intent();
    broadcastIntent.setAction(action);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // getExtras is null for an intent without extras, so the copy is skipped then; otherwise
    // FILENAME travels back, letting a receiver tell which load it answers.
    if (intent.getExtras() != null)
      broadcastIntent.putExtras(intent.getExtras());
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  /*******************************************************************************************
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();

    // Fetched here rather than in the constructor, because a service's context is usable only once
    // onCreate runs.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /*******************************************************************************************
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // Cancels a load that is still running so the worker thread can return before the service goes
    // away.
    if (this.cacheTask != null) {
      this.cacheTask.cancel();
      this.cacheTask = null;
    }

    super.onDestroy();
  }

  /*******************************************************************************************
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // CANCEL is acted on in onStartCommand; there is nothing to load for it.
    if ((intent == null) || "com.ixrotor.ExampleStudio.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
      return;

    // An absent or empty FILENAME goes straight to the ERROR broadcast without building a map.
    String filePath = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FILENAME");
    if ((filePath != null) && (filePath.length() > 0)) {
      // A fresh map of the default size with no delete listener; prepare fills it with the saved
      // items and evicts any beyond capacity.
      AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      try {
        // The worker keeps its own reference to the signal, as onDestroy clears the field.
        final CancellableTask task = this.cacheTask = new CancelSignal();
        // Throws FileNotFoundException when the app file does not exist and IOException for a bad
        // format; a cancelled task makes it return early with the map untouched.
        cacheMap.prepare(this, filePath, task);
        // Checked again because prepare returns normally on cancel, so only the flag tells a
        // partial load from a complete one.
        if (task.isCancelled()) {
          broadcast("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.CANCELLED", intent);
        }
        else {
          // Registered before LOADED is sent: the service takes the map from the registry.
          AudioCacheService.putCacheMap(filePath, cacheMap);
          broadcast("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.LOADED", intent);
        }
      }
      catch (FileNotFoundException e) {
        broadcast("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
      }
      catch (IOException e) {
        e.printStackTrace();
        broadcast("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.ERROR", intent);
      }
      // Cleared after every handled outcome, so a later CANCEL finds no finished load to signal.
      this.cacheTask = null;
    }
    else {
      broadcast("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.ERROR", intent);
    }
  }

  /*******************************************************************************************
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent may be null here, as onHandleIntent also allows, so the action is read only from
    // a non-null intent.
    final String action = (intent != null) ? intent.getAction() : null;
    // CANCEL is handled here on the main thread instead of waiting in the worker queue, so it can
    // reach a load already in progress. stopSelf then triggers onDestroy, which cancels again.
    if ((action != null) && action.equals("com.ixrotor.ExampleStudio.AudioCacheLoader.action.CANCEL")) {
      if (this.cacheTask != null)
        this.cacheTask.cancel();
      this.stopSelf();
    }

    // The superclass passes the intent on to the worker queue.
    return super.onStartCommand(intent, flags, startId);
  }

}
