/*
 * Runs as an Android service that records downloaded audio files in an AudioCacheMap, starts and
 * cancels downloads through FileDownloader, and saves, loads and merges cache maps through
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Those helpers are started with intents,
 * and four inner receivers, registered on the local broadcast manager in onCreate, turn their
 * result broadcasts into state changes on the current map and into this service's own AudioCache
 * broadcasts. A static registry maps cache file names to maps so a map can be found again by its
 * name. Each download that enqueueDownload starts raises foregroundCount and its end events lower
 * it; at zero the map is saved if it changed and the foreground notification is removed. The
 * fields loadingFileName and savingFileName let only one load and one save per name be in flight
 * and filter stale results.
 */
package com.ixrotor.AlfarizkiDev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a cache map of downloaded audio files, starts and cancels their downloads, and saves or loads
 * the cache map stored under a file name. A map loaded for merging is combined with the current one.
 */
public class AudioCacheService extends Service implements
		AudioCacheListener {
	/**
	 * Capacity passed to each AudioCacheMap this service creates.
	 */
	static int defaultCacheSize () { return 1024; }
	
	/**
	 * Maps FileDownloader broadcasts onto the current map. A download counts as current when its
	 * AUDIO_CACHE_FILENAME extra equals currentFileName, which enqueueDownload stamps on each
	 * request; a download started before a switchToFile therefore arrives as not current and is
	 * handled by the branches below only if its key is also in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.AUDIO_CACHE_FILENAME");
			boolean currentFile = fileName != null && fileName.equals(currentFileName);
				
			if ("com.ixrotor.ExampleStudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String download = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FROM_URI");
				// Marks the key pending so later end events for it are treated as a request of
				// this service and can lower foregroundCount.
				if (download != null && download.length() > 0 && (currentFile || cache.contains(download))) {
					String path = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.TO_PATH");
					cache.setState(download, CacheItem.State.DOWNLOADING);
					addPendingUrl(download);
					// Relays the event as an AudioCache DOWNLOADING broadcast carrying the same
					// URI and path.
					Intent broadcasted = new Intent();
					broadcasted.setAction ("com.ixrotor.ExampleStudio.AudioCache.broadcast.DOWNLOADING");
					broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
					broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.FROM_URI", download);
					broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(broadcasted);
				}
			} 
			if ("com.ixrotor.ExampleStudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String download = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FROM_URI");			
				if (download != null && download.length() > 0) {
					if (currentFile || cache.contains(download)) {
						String path = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.TO_PATH");
						// The file is recorded in the current map before anything is announced, so
						// listeners reacting to the broadcast below already see the new flag and
						// state.
						cache.setFlag(download, true);
						cache.setState(download, CacheItem.State.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.ixrotor.ExampleStudio.extra.AUTOPLAY", false);
						// The PendingIntent supplied with the request is fired only when AUTOPLAY
						// is set; a cancelled PendingIntent is silently skipped.
						if (autoplay) {
							PendingIntent onReady = intent.getParcelableExtra("com.ixrotor.ExampleStudio.extra.AUTOPLAY_INTENT");
							if (onReady != null)
								try { onReady.send(); } catch (PendingIntent.CanceledException e) { }
						}
						// Evaluated before the key is removed from pendingUrls below; after the
						// removal isPending would return false and the counter would not be
						// lowered.
						boolean isCurrentRequest = currentFile || isPending(download);
						if (pendingUrls != null) {
							pendingUrls.remove(download);
							// An emptied set is dropped to null; addPendingUrl recreates it on
							// demand and isPending treats null as empty.
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						AudioCacheService.this.broadcastDownloaded(download, path);
						if (isCurrentRequest) {
							// Example: two enqueued downloads give foregroundCount 2; the first
							// DOWNLOADED lowers it to 1 and the notification stays; the second
							// lowers it to 0, the map is saved if it changed, and
							// stopForeground(true) removes the notification. A value below zero is
							// clamped back to 0.
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// A download that belongs to another cache file cannot be recorded under that
					// file here, so the result is handed to AudioCacheUpdater with that file's
					// name, the key and the path; its SAVED broadcast comes back to
					// AudioCacheUpdaterReceiver. This also runs when the key was found in the
					// current map above.
					if (!currentFile) {
						String path = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty() && download != null && !download.isEmpty() && path != null && !path.isEmpty()) {
							Intent assignTrack = new Intent (
									"com.ixrotor.ExampleStudio.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, 
									getApplicationContext(), 
									AudioCacheUpdater.class);
							if (intent != null) {
								// All original extras, such as AUTOPLAY and AUTOPLAY_INTENT,
								// travel along; the three puts below then set the name, key and
								// path explicitly.
								assignTrack.putExtras(intent.getExtras());
							}
							assignTrack.putExtra("com.ixrotor.ExampleStudio.extra.AUDIO_CACHE_FILENAME", fileName);
							assignTrack.putExtra("com.ixrotor.ExampleStudio.extra.KEY", download);
							assignTrack.putExtra("com.ixrotor.ExampleStudio.extra.PATH", path);
							ContextCompat.startForegroundService (AudioCacheService.this, assignTrack);
						}
					}
				}
			} else if ("com.ixrotor.ExampleStudio.FileDownloader.broadcast.PROGRESS".equals(action)){
				String download = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FROM_URI");			
				if (download != null && download.length() > 0 && (currentFile || cache.contains(download))) {
					// Missing byte counts default to 0, and a progress of 0 out of 0 that is not
					// indeterminate hides the progress bar.
					long current = intent.getLongExtra("com.ixrotor.ExampleStudio.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.ixrotor.ExampleStudio.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.TO_PATH");
					// show only the file name part of the path
					String status = path;
					// Example: "/data/cache/a.mp3" is shown as "a.mp3"; a path with only
					// backslashes falls back to the last backslash; a path with neither separator
					// is shown whole, and a null path shows nothing.
					if (status != null) {
						int slash = status.lastIndexOf('/');
						if (slash < 0)
							slash = status.lastIndexOf('\\');
						if (slash >= 0)
							status = status.substring(slash + 1);
					}else status = "";
					// The shared builder is reused, so each update replaces text and progress on
					// the same notification id that startForeground uses. setProgress takes int,
					// so the long byte counts are narrowed.
					Notification notification = getNotificationBuilder()
							.setContentText(status)
							.setProgress((int)total, (int)current, false)							
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.ixrotor.ExampleStudio.FileDownloader.broadcast.CANCELLED".equals(action)){
				String download = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FROM_URI");			
				if (download != null && download.length() > 0 && (currentFile || cache.contains(download))) {
					// The key stays in the map with state CANCELLED; this branch sends no
					// AudioCache broadcast of its own.
					cache.setState(download, CacheItem.State.CANCELLED);
					if (currentFile || isPending(download)){
						if (pendingUrls != null) {
							pendingUrls.remove(download);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			} else if ("com.ixrotor.ExampleStudio.FileDownloader.broadcast.ERROR".equals(action)){
				String download = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FROM_URI");			
				if (download != null && download.length() > 0 && (currentFile || cache.contains(download))) {
					cache.setState(download, CacheItem.State.ERROR);
					String msg = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.ERROR_MESSAGE");
					// A non-empty message is relayed in the FILE extra of an AudioCache ERROR
					// broadcast; otherwise broadcastError sends the same action with an empty
					// FILE.
					if (msg != null && msg.length() > 0) {
						Intent broadcasted = new Intent();
						broadcasted.setAction ("com.ixrotor.ExampleStudio.AudioCache.broadcast.ERROR");
						broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
						broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.FILE", msg);
						localBroadcastManager.sendBroadcast(broadcasted);
					} else {
						AudioCacheService.this.broadcastError();
					}
					if (currentFile || isPending(download)){
						if (pendingUrls != null) {
							pendingUrls.remove(download);
							if (pendingUrls.isEmpty())
								pendingUrls = null;	
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Only the save named in savingFileName is acted on, so
	 * results for other names are ignored. Each of the three outcomes clears savingFileName so the
	 * same name can be saved again, then starts any load waiting in nextFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ixrotor.ExampleStudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {				
				String fileName = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Sets the time hasUnsavedChanges compares against; a status change after this
					// moment makes the map count as changed again.
					lastSavedTime = System.currentTimeMillis();
					Intent broadcasted = new Intent();
					broadcasted.setAction ("com.ixrotor.ExampleStudio.AudioCache.broadcast.SAVED");
					broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
					broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(broadcasted);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						startLoading(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.ixrotor.ExampleStudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				String fileName = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						startLoading(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.ixrotor.ExampleStudio.AudioCacheSaver.broadcast.ERROR".equals(action)){				
				String fileName = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					AudioCacheService.this.broadcastError();
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						startLoading(nextFileName);
						nextFileName = "";
					}
					
				}
			}			
		}
	}
	
	/**
	 * Handles AudioCacheLoader results for two kinds of load: a plain load of the current file
	 * started by startLoading, and a merge load started by startLoaderIfNeeded with
	 * MERGE_AND_DELETE set.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) { 
					// Merge load: the map registered under the loaded name takes in the entries of
					// the current map and becomes the current map, registered under
					// currentFileName; the loaded file is then deleted, marked not found and
					// dropped from the registry, so it is merged only once.
					if (intent.getBooleanExtra("com.ixrotor.ExampleStudio.extra.MERGE_AND_DELETE", false)) {
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							// If nothing is registered under that name the broadcast has no
							// further effect.
							AudioCacheMap next = getCacheMap(fileName);
							if (next != null) {
								if (next != null) {
									next.deleteListener = deleteListener;
									next.statusListener = statusListener;							
									// Direction matters: next receives the entries of cache, so
									// the loaded map object is the one kept.
									if (next != cache && cache != null) { // merge them
										next.mergeFrom(cache);
									}
									cache = next;
									putCacheMap(currentFileName, cache);
								}
								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted (boolean success) {
											// the merged file's deletion is not reported
										}
									}).execute(path);
								}
								// Recorded in SharedPreferences so startLoaderIfNeeded will not
								// start a merge of this name again.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
									cacheRegistry.remove(fileName);								
								}
								// Marks the merged map as changed so the next saveCurrentCache
								// writes it.
								lastModifiedTime = System.currentTimeMillis();
								AudioCacheService.this.broadcastLoaded(fileName);
								return;
							}					
						}
					} else if (fileName.equals(currentFileName)) {
						setCurrentFile(fileName, true);
						if (fileName.equals(nextFileName))
							nextFileName = "";
						lastModifiedTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(fileName);
						
						// Cleared last so the same file can be loaded again later.
						loadingFileName = "";
					}
				}
			} else if ("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FILENAME");
				// A merge source that does not exist is remembered so startLoaderIfNeeded skips it
				// next time; no error is announced for it.
				if (intent.getBooleanExtra("com.ixrotor.ExampleStudio.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					AudioCacheService.this.broadcastError();
					loadingFileName = "";
				}
			} else if ("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.FILENAME");
				// Failed merge loads are ignored; only a failing plain load of the name in
				// loadingFileName is announced and clears the guard.
				if (!intent.getBooleanExtra("com.ixrotor.ExampleStudio.extra.MERGE_AND_DELETE", false)
						&& fileName != null && fileName.equals(loadingFileName)) {
					AudioCacheService.this.broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to another cache file. A SAVED
	 * for a pending key ends that request as DOWNLOADED does; a SAVED for a key not pending here
	 * is still announced as downloaded. CANCELLED and ERROR only end pending requests and send no
	 * broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixrotor.ExampleStudio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {				
				String id = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.KEY");
				if (id != null && id.length() > 0) {
					String path = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.ixrotor.ExampleStudio.extra.AUTOPLAY", false);
					// As in the downloader receiver, the PendingIntent is fired only when AUTOPLAY
					// is set and a cancelled one is skipped.
					if (autoplay) {
						PendingIntent onReady = intent.getParcelableExtra("com.ixrotor.ExampleStudio.extra.AUTOPLAY_INTENT");
						if (onReady != null)
							try { onReady.send(); } catch (PendingIntent.CanceledException e) { }
					}
					if (isPending(id)) {
						if (pendingUrls != null) {
							pendingUrls.remove(id);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						AudioCacheService.this.broadcastDownloaded(id, path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						// update of an item that is not pending here
						AudioCacheService.this.broadcastDownloaded(id, path);
					}
				}
			} else if ("com.ixrotor.ExampleStudio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
				String id = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.KEY");
				if (id != null && id.length() > 0) {
					if (isPending(id)){
						if (pendingUrls != null) {
							pendingUrls.remove(id);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			} else if ("com.ixrotor.ExampleStudio.AudioCacheUpdater.broadcast.ERROR".equals(action)){				
				String id = intent.getStringExtra("com.ixrotor.ExampleStudio.extra.KEY");
				if (id != null && id.length() > 0) {
					if (isPending(id)){
						if (pendingUrls != null) {
							pendingUrls.remove(id);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}						
		}
	}

	
	/**
	 * Keys of downloads treated as requests of this service, or null when there are none;
	 * isPending reads it to decide whether an end event lowers foregroundCount.
	 */
	private Set<String> pendingUrls;
	/**
	 * Milliseconds since the epoch; the first moves on each status change, the second on each
	 * confirmed save, and hasUnsavedChanges compares them.
	 */
	private long lastModifiedTime;
	private long lastSavedTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Name under which the current map is registered, saved and stamped on download requests;
	 * empty until a file is chosen.
	 */
	private String currentFileName = "";
	private String nextFileName = "";
	/**
	 * Number of running downloads holding the foreground notification; raised only in
	 * startForegroundNotification, lowered by end events and clamped at 0.
	 */
	private int foregroundCount;
	/**
	 * Name of the load or save in flight, or empty; used to drop duplicate requests and to match
	 * result broadcasts to the request that caused them.
	 */
	private String loadingFileName;
	private String savingFileName;
	
	/**
	 * Attached to each map this service makes current, turning the map's delete results into
	 * DELETED broadcasts or ERROR broadcasts with a message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener () {
		@Override
		public void onDeleted (String fileName, String path, boolean success) {
			if (success) {
				AudioCacheService.this.broadcastDeleted(fileName, path);
			} else { 
				AudioCacheService.this.broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
			}
		}		
	};
	/**
	 * Starts with an empty map of default size; onCreate attaches statusListener to it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	
	/**
	 * Called after the STATUS_CHANGE broadcast when it is not null.
	 */
	private StatusListener listener;
	/**
	 * Each status change marks the map as modified, which is what makes hasUnsavedChanges true,
	 * and is relayed as a STATUS_CHANGE broadcast with the state name and the key.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged (String key, CacheItem.State status) {
			lastModifiedTime = System.currentTimeMillis();
			Intent broadcasted = new Intent();
			broadcasted.setAction ("com.ixrotor.ExampleStudio.AudioCache.broadcast.STATUS_CHANGE");
			broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
			broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.STATUS", status.name());
			broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.FILE", key);
			localBroadcastManager.sendBroadcast(broadcasted);
			if (listener != null)
				listener.onStatusChanged (key, status);
		}
	};
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;	
	
	/**
	 * Obtained in onCreate; the receivers and the broadcast helpers all use it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Each call raises foregroundCount by one and reposts the notification under the id that
	 * progress updates also use; enqueueDownload is the only caller.
	 */
	private void startForegroundNotification (Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	//================= static registry of cache maps by file name ===
	private static Map<String, AudioCacheMap> cacheRegistry;  
	/**
	 * Null or empty keys are ignored, and a null map removes the entry instead of being stored,
	 * since ConcurrentHashMap accepts no null key or value. The registry is static, so entries
	 * outlive this service instance within the process.
	 */
	public static void putCacheMap (String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<>();			
			if (cacheRegistry != null) {
				if (cache != null) 
					cacheRegistry.put(key, cache);
				else cacheRegistry.remove(key);
			}			
		}
	}
	/**
	 * Returns null for a null or empty key, before the registry exists, or when nothing is
	 * registered under the key.
	 */
	public static AudioCacheMap getCacheMap (String key) {
		if (key != null && key.length() > 0 && cacheRegistry != null)
			return cacheRegistry.get(key);
		else return null;
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------------
	
	// Remembers a file name for which AudioCacheLoader sent a FILE_NOT_FOUND broadcast,
	// so that it is not loaded for merging again.
	private static void markNotFound (Context context, String fileName) {
		// Writes the flag under "notfound_" plus the name in the "AudioCacheService" preferences
		// that startLoaderIfNeeded reads; apply() writes asynchronously.
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences notFound = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (notFound != null) {
				SharedPreferences.Editor notFoundChanger = notFound.edit();
				if (notFoundChanger != null) {
					notFoundChanger.putBoolean("notfound_" + fileName, true);
					notFoundChanger.apply();
				}
			}			
		}
	}
	
	/**
	 * Saves the current cache map under the given file name.
	 */
	private void saveCache (String fileName) {
		startSaving(fileName, cache);
	}	
	/**
	 * The same name is not sent again while its save is in flight. Only the file name travels in
	 * the intent; the map is registered under that name just before. savingFileName is set so
	 * AudioCacheSaverReceiver acts on the result for this name.
	 */
	private void startSaving (String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(savingFileName)) { 
				Intent saveMapFile = new Intent(this, AudioCacheSaver.class);
				putCacheMap(fileName, cache);
				saveMapFile.putExtra("com.ixrotor.ExampleStudio.extra.FILENAME", fileName);
				savingFileName = fileName;
				ContextCompat.startForegroundService (this, saveMapFile);
			}
		}	
	}
	
	/**
	 * Makes the map registered under fileName current. When none is registered, an empty map takes
	 * its place at once and a load is started; the later LOADED broadcast calls this again with
	 * merge true, folding entries made meanwhile into the loaded map. Without merge, the previous
	 * map's entries are left out of the next one.
	 */
	private void setCurrentFile (String fileName, boolean merge) {
		AudioCacheMap next = getCacheMap(fileName);
		if (next == null) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			putCacheMap(fileName, cache);									
			startLoading(fileName);
		} else {
			next.deleteListener = deleteListener;
			next.statusListener = statusListener;
			if (merge && cache != null && next != cache) { // merge them
				next.mergeFrom(cache);
			}
			cache = next;
		}
		currentFileName = fileName;
	}		
	/**
	 * Saves only when a status change happened after the last confirmed save.
	 */
	private void saveCurrentCache () {
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, cache);
		}
	}
	
	private void broadcastAlreadyInCache (String key, String path) {
		Intent broadcasted = new Intent();
		broadcasted.setAction ("com.ixrotor.ExampleStudio.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.FROM_URI", key);
		broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcasted);
	}
	
	/**
	 * Example: modified at 1000 and saved at 1500 gives false; a status change at 2000 then gives
	 * true. Both start at 0, so a new instance reports no unsaved changes.
	 */
	private boolean hasUnsavedChanges () {
		return lastModifiedTime > lastSavedTime;
	}
	
	/**
	 * Built once and reused for every download; the "audio_cache" channel id matches the channel
	 * created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder () {
		if (notificationBuilder == null) {  
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
								.setContentTitle(getString(R.string.status_downloading))
								.setCategory(NotificationCompat.CATEGORY_SERVICE)
								.setSmallIcon(android.R.drawable.stat_sys_download)
								.setTicker("")
								.setOnlyAlertOnce(true) // do not alert again on updates
								.setOngoing(true) // can't be dismissed
								.setShowWhen(false); // do not show the time
		}
		return notificationBuilder;
	}	
	
	/**
	 * ArraySet keeps duplicates out, so a key added both by enqueueDownload and by the DOWNLOADING
	 * broadcast is stored once.
	 */
	private void addPendingUrl(String download) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<String>();
		pendingUrls.add(download);
	}
	
	/**
	 * Starts loading the cache map saved under the given file name, unless it is already being loaded.
	 */
	final void startLoading (String next) {
		// A second request for the name already loading is ignored; loadingFileName is set before
		// the loader starts so its result broadcast can be matched.
		if (next != null && next.length() > 0 && !next.equals(loadingFileName)) {
			Intent loadMapFile = new Intent(this, AudioCacheLoader.class);
			loadMapFile.putExtra("com.ixrotor.ExampleStudio.extra.FILENAME", next);								
			loadingFileName = next;
			startService(loadMapFile);
			if (next.equals(nextFileName))
				nextFileName = ""; 
		}
	}

	/**
	 * The item setters forward to the current map and do nothing once onDestroy has cleared it.
	 */
	public final void setItemSize(String key, int size) {		
		if (cache != null)
			cache.setSize(key, size);
	}

	public final void setItemSizeAndState(String key, int size, CacheItem.State state) {		
		if (cache != null)
			cache.setSizeAndState(key, size, state);
	}

	public final void setItemState(String key, CacheItem.State state) {		
		if (cache != null)
			cache.setState(key, state);
	}
	
	/**
	 * Announces a finished file with its source URI and local path; also used when
	 * AudioCacheUpdater reports a save.
	 */
	final void broadcastDownloaded (String key, String path) {
		Intent broadcasted = new Intent();
		broadcasted.setAction ("com.ixrotor.ExampleStudio.AudioCache.broadcast.DOWNLOADED");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.FROM_URI", key);
		broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcasted);
	}

	public final void setItemFlag(String key, boolean flag) {
		if (cache != null)
			cache.setFlag(key, flag);
	}
	
	final void broadcastDeleted (String key, String path) {
		Intent broadcasted = new Intent();
		broadcasted.setAction ("com.ixrotor.ExampleStudio.AudioCache.broadcast.DELETED");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.FROM_URI", key);
		broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcasted);
	}
	
	final void broadcastLoaded (String fileName) {
		Intent broadcasted = new Intent();
		broadcasted.setAction ("com.ixrotor.ExampleStudio.AudioCache.broadcast.LOADED");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcasted);
	}
	
	final void broadcastCancelled (String fileName) {
		Intent broadcasted = new Intent();
		broadcasted.setAction ("com.ixrotor.ExampleStudio.AudioCache.broadcast.CANCELLED");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcasted);
	}
	
	/**
	 * Carries the message under ERROR_MESSAGE and the key under FILE, whereas the ERROR relay in
	 * FileDownloaderReceiver puts its message in FILE.
	 */
	final void broadcastErrorMessage (String key, String msg) {
		Intent broadcasted = new Intent();
		broadcasted.setAction ("com.ixrotor.ExampleStudio.AudioCache.broadcast.ERROR");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.ERROR_MESSAGE", msg);
		broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.FILE", key);
		localBroadcastManager.sendBroadcast(broadcasted);		
	}

	/**
	 * Same ERROR action with an empty FILE, used when no message or key is known.
	 */
	final void broadcastError () {
		Intent broadcasted = new Intent();
		broadcasted.setAction ("com.ixrotor.ExampleStudio.AudioCache.broadcast.ERROR");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("com.ixrotor.ExampleStudio.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcasted);
	}

	/**
	 * Returns an empty string once the map is gone after onDestroy.
	 */
	public final String getCacheDirectory () {
		if (cache != null)
			return cache.getDirectory();
		else return "";
	}
	
	
	/**
	 * Starts loading the cache map saved under the given file name so that it is merged into the current one,
	 * unless it was marked as not found or is the current file.
	 */
	public final void startLoaderIfNeeded(String nextFileName) {
		// The preferences flag is what limits a merge to one run: the merge handler marks the name
		// after deleting its file. loadingFileName is not set here, so merge loads do not touch
		// the plain-load guard.
		if (nextFileName.length() > 0) {
			boolean notFound = false;
			if (nextFileName.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null)
					notFound = preferences.getBoolean("notfound_" + nextFileName, false);
			}
			if (!notFound && !nextFileName.equals(currentFileName)) {
				Intent loadMapFile = new Intent(this, AudioCacheLoader.class);
				loadMapFile.putExtra("com.ixrotor.ExampleStudio.extra.FILENAME", nextFileName);
				loadMapFile.putExtra("com.ixrotor.ExampleStudio.extra.MERGE_AND_DELETE", true);
				startService(loadMapFile);
			}
		}
	}
	
	/**
	 * Makes the given file the current one, saving the cache map of the previous current file first.
	 */
	public final void switchToFile(String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFileName))
					return;
				// Example: with no current name, switching to "b" registers under "b" the map made
				// before any file was chosen merged into whatever "b" has.
				if (currentFileName == null || currentFileName.length() <= 0) { // no previous file to save, keep its changes
					setCurrentFile(fileName, true);
					return;
				}
				// The old map is registered and saved under its own name before the switch so it
				// can be found again; the new file then starts without merge, so the old entries
				// stay with the old file.
				putCacheMap(currentFileName, cache);
				saveCache(currentFileName);
			}		
			setCurrentFile(fileName, false);
		}
	}

	final boolean isPending(String download) {
		// False for a null key or when nothing is pending.
		return pendingUrls != null && download != null && pendingUrls.contains(download);
	}

	public final boolean download(String absoluteUrl) {
		return enqueueDownload(absoluteUrl, false, false, null);
	}
	
	/**
	 * Returns true when the request is already pending, the file is already cached, or a download
	 * was started; false for a null or empty key, a missing map, or no network. Example: a cached
	 * key whose file exists gets state READY and an ALREADY_IN_CACHE broadcast; if the map still
	 * lists it but the file is gone, it is downloaded again.
	 */
	public final boolean enqueueDownload(String absoluteUrl, boolean overwrite, boolean autoplay, PendingIntent onReady) {
		if (isPending(absoluteUrl))
			return true;
		
		
		if (cache == null || absoluteUrl == null || absoluteUrl.length() <= 0)
			return false; 				
		// With overwrite set, the cached-file shortcut is skipped and the download starts again.
		if (!overwrite && cache.isCached(absoluteUrl)) { 
			String localPath = cache.getLocalPath(absoluteUrl);
			File preAssigned = new File(localPath);
			if (preAssigned.exists()) {
				cache.setState(absoluteUrl, CacheItem.State.READY);
				broadcastAlreadyInCache(absoluteUrl, localPath);
				return true;
			}
		}
		
		if (NetworkUtils.isOnline()) { // check the connection before attempting to perform a download
			// Only a download that starts raises foregroundCount; its end broadcast lowers it.
			startForegroundNotification(getNotificationBuilder().setContentText("").build());    			
			cache.setState(absoluteUrl, CacheItem.State.QUEUED);
			File cacheDirectory = new File(cache.getDirectory());
			cacheDirectory.mkdirs();
			// The item gets its path through createPath and setItemPath before getLocalPath reads
			// it for TO_PATH, so the downloader writes where the map expects the file.
			String path = cache.createPath(absoluteUrl);	
			cache.setItemPath(absoluteUrl, path);
			Intent download = new Intent(this, FileDownloader.class);
			download.putExtra("com.ixrotor.ExampleStudio.extra.FROM_URI", absoluteUrl);
			download.putExtra("com.ixrotor.ExampleStudio.extra.TO_PATH", cache.getLocalPath(absoluteUrl));
			download.putExtra("com.ixrotor.ExampleStudio.extra.ACCEPT_HEADER", "audio/*");
			download.putExtra("com.ixrotor.ExampleStudio.extra.AUTOPLAY", autoplay);
			// Lets FileDownloaderReceiver tell whether the result still belongs to the current
			// file after a later switchToFile.
			download.putExtra("com.ixrotor.ExampleStudio.extra.AUDIO_CACHE_FILENAME", currentFileName); 
			download.putExtra("com.ixrotor.ExampleStudio.extra.TIMESTAMP", System.currentTimeMillis());
			if (onReady != null) {
				download.putExtra("com.ixrotor.ExampleStudio.extra.AUTOPLAY_INTENT", onReady);
			}
			download.putExtra("com.ixrotor.ExampleStudio.extra.OVERWRITE", false);
			ArrayList<String> unacceptable = new ArrayList<>();
			unacceptable.add("text/html");
			download.putStringArrayListExtra("com.ixrotor.ExampleStudio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			startService(download);					
			// Marked pending after the start request, so a repeated call for the same key returns
			// true at the top instead of starting another download.
			addPendingUrl(absoluteUrl);				
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only sends a cancel request; the state changes when the CANCELLED broadcast arrives. Items
	 * in any other state are left alone.
	 */
	public final void cancelDownload(String url) {
		if (cache == null || url == null || url.length() <= 0)
			return;	
		CacheItem.State state = cache.getState(url);
		if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) { // only queued or running downloads can be cancelled
			Intent download = new Intent("com.ixrotor.ExampleStudio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			download.putExtra("com.ixrotor.ExampleStudio.extra.FROM_URI", url);
			download.putExtra("com.ixrotor.ExampleStudio.extra.TIMESTAMP", System.currentTimeMillis());
			download.putExtra("com.ixrotor.ExampleStudio.extra.AUDIO_CACHE_FILENAME", currentFileName); 
			startService(download);	
		}
	}
	
	/**
	 * Deletes the cached file of an item and resets the item to READY.
	 * @return false if nothing was cached for the item or the device is offline
	 */
	public final boolean deleteCache (final String absoluteUrl) {
		// Returns true once a deletion has started, once an item whose file was already gone has
		// been reset, and also when the item has no local path. The callback runs later, so the
		// flag is cleared and the state set to READY only after the file is really removed; a
		// failed delete leaves the item as it was and sends an ERROR naming the path.
		if (cache == null || absoluteUrl == null || absoluteUrl.length() <= 0)
			return false;
		if (NetworkUtils.isOnline() == false)
			return false;   	
		if (cache.isCached(absoluteUrl) == false)
			return false;
		final String path = cache.getLocalPath(absoluteUrl);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) { 
				// delete in background (avoids freezing the UI)
				(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleted (boolean success) {
						if (success) {
							cache.setFlag(absoluteUrl, false);
							cache.setState(absoluteUrl, CacheItem.State.READY);
							broadcastDeleted(absoluteUrl, path);
						} else { 
							broadcastErrorMessage(absoluteUrl, getString(R.string.unable_to_delete_file, path));
						}
					}			
				})).execute(path);
			} else {
				// The file is already gone, so the item is reset at once and no DELETED broadcast
				// is sent.
				cache.setFlag(absoluteUrl, false);
				cache.setState(absoluteUrl, CacheItem.State.READY);	
			}
		}
		
		return true;
	}
	
	/**
	 * After onDestroy clears the map, CacheItem.empty() is returned instead of null.
	 */
	public final CacheItem getItem(String key) {
		CacheItem item;
		if (cache != null)
			item = cache.getItem(key);
		else item = CacheItem.empty();
		return item;
	}

	public final boolean containsItem(String key) {
		if (cache != null)
			return cache.contains(key);
		else return false;
	}

	public final boolean isCached(String key) {
		if (cache != null)
			return cache.isCached(key);
		else return false;
	}

	public final String getLocalPath(String key) {
		if (cache != null)
			return cache.getLocalPath(key);
		else return "";
	}

	public final String getItemDirectory (String url) {
		if (cache != null)
			return cache.getItemDirectory(url);
		else return "";
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new AudioCacheBinder over this service.
		return new AudioCacheBinder<>(this);
	}

	@Override
	public void onCreate () {
		// Sets up the broadcast manager, the notification channel and the current map, then
		// registers the four receivers. Each receiver is registered only when its field is null,
		// so a repeated call does not register it twice.
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only from API 26; low importance keeps the repeated progress
		// updates silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {			
			NotificationChannel channel = new NotificationChannel(
					"audio_cache", 
	    			getString(R.string.audio_manager_notification_channel), 
	    			NotificationManager.IMPORTANCE_LOW); 
			channel.setLockscreenVisibility (android.app.Notification.VISIBILITY_SECRET); // not shown on the lock screen
			channel.setShowBadge(false); 
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}   		
		// A map cleared by onDestroy or the shared AudioCacheMap.EMPTY is replaced with a fresh
		// one before the listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusListener;
		
    	if (downloaderReceiver == null) {
			IntentFilter downloaderEventsFilter = new IntentFilter ("com.ixrotor.ExampleStudio.FileDownloader.broadcast.DOWNLOADED");
			downloaderEventsFilter.addAction ("com.ixrotor.ExampleStudio.FileDownloader.broadcast.DOWNLOADING");
			downloaderEventsFilter.addAction ("com.ixrotor.ExampleStudio.FileDownloader.broadcast.PROGRESS");
			downloaderEventsFilter.addAction ("com.ixrotor.ExampleStudio.FileDownloader.broadcast.CANCELLED");
			downloaderEventsFilter.addAction ("com.ixrotor.ExampleStudio.FileDownloader.broadcast.ERROR");
			downloaderEventsFilter.addCategory(Intent.CATEGORY_DEFAULT);   		
			
	    	downloaderReceiver = new FileDownloaderReceiver();  
	    	if (downloaderReceiver != null) {
	    		localBroadcastManager.registerReceiver (downloaderReceiver, downloaderEventsFilter);   		    	
	    	}
    	}

    	if (saverReceiver == null) {
			IntentFilter saverEventsFilter = new IntentFilter ("com.ixrotor.ExampleStudio.AudioCacheSaver.broadcast.SAVED");
			saverEventsFilter.addAction ("com.ixrotor.ExampleStudio.AudioCacheSaver.broadcast.CANCELLED");
			saverEventsFilter.addAction ("com.ixrotor.ExampleStudio.AudioCacheSaver.broadcast.ERROR");
			saverEventsFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();   		
	    	if (saverReceiver != null) {
	    		localBroadcastManager.registerReceiver (saverReceiver, saverEventsFilter);   
	    		// The save guard starts empty once its receiver is listening; loadingFileName is
	    		// treated the same way below.
	    		savingFileName = ""; 
	    	}
    	}
    
    	if (loaderReceiver == null) {
    		IntentFilter loadEventsFilter = new IntentFilter ("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.LOADED");
    		loadEventsFilter.addAction ("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    		loadEventsFilter.addAction ("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.CANCELLED");
    		loadEventsFilter.addAction ("com.ixrotor.ExampleStudio.AudioCacheLoader.broadcast.ERROR");
    		loadEventsFilter.addCategory(Intent.CATEGORY_DEFAULT);   	
    		loaderReceiver = new AudioCacheLoaderReceiver();
    		if (loaderReceiver != null) {   
    			localBroadcastManager.registerReceiver(loaderReceiver, loadEventsFilter);  
    			loadingFileName = ""; 
    		}
    	}
    	
    	if (updaterReceiver == null) {
    		IntentFilter updaterEventsFilter = new IntentFilter ("com.ixrotor.ExampleStudio.AudioCacheUpdater.broadcast.SAVED");
    		updaterEventsFilter.addAction ("com.ixrotor.ExampleStudio.AudioCacheUpdater.broadcast.CANCELLED");
    		updaterEventsFilter.addAction ("com.ixrotor.ExampleStudio.AudioCacheUpdater.broadcast.ERROR");
    		updaterEventsFilter.addCategory(Intent.CATEGORY_DEFAULT);   	
    		updaterReceiver = new AudioCacheUpdaterReceiver();
    		if (updaterReceiver != null)
    			localBroadcastManager.registerReceiver(updaterReceiver, updaterEventsFilter);
    	}
	}
	
	@Override
	public void onDestroy () {
	    // Receivers are unregistered first so no helper result arrives during teardown, then the
	    // map is saved if it changed while it still exists, then both listeners are detached
	    // because the map may remain in the static registry after this instance is gone.
	    if (downloaderReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(downloaderReceiver);   		    	
	    	downloaderReceiver = null;
		}
	    if (saverReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(saverReceiver);   		    	
	    	saverReceiver = null;
	    	savingFileName = "";
	    }
	    if (loaderReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(loaderReceiver);   		    	
	    	loaderReceiver = null;
	    	loadingFileName = "";
	    }	    	
	    if (updaterReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(updaterReceiver);   		    	
	    	updaterReceiver = null;
	    } 
	    // Must run before cache is set to null, since saveCurrentCache saves cache; the saver's
	    // result is no longer heard because its receiver is already gone.
	    saveCurrentCache();
	    if (cache != null) {
	    	cache.statusListener = null;
	    	cache.deleteListener = null;
	    }
	    cache = null;	    
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}	
	
	@Override
	public int onStartCommand (Intent commands, int flags, int startId) {
   	    // Dispatches command intents: SAVE_CACHE and LOAD_CACHE fall back to currentFileName when
   	    // no name is given, SAVE_CACHE with ONLY_IF_CHANGED saves only when hasUnsavedChanges is
   	    // true, DOWNLOAD and DELETE pass the URI to enqueueDownload and deleteCache, and START and
   	    // SET_ITEM do nothing here.
   	    String action = commands.getAction();
   	    if (action.equals("com.ixrotor.ExampleStudio.AudioCache.action.START")) {    	    	
    	} else if (action.equals("com.ixrotor.ExampleStudio.AudioCache.action.SAVE_CACHE")) {
    		String fileName = commands.getStringExtra("com.ixrotor.ExampleStudio.extra.FILENAME");
    		if (fileName == null || fileName.length() == 0) {
    			if (currentFileName != null && currentFileName.length() > 0)
    				fileName = currentFileName;
    		}
    		
    		boolean onlyIfModified = commands.getBooleanExtra("com.ixrotor.ExampleStudio.extra.ONLY_IF_CHANGED", false);
	    	if (onlyIfModified == false || hasUnsavedChanges())
	    		saveCache(fileName);    		
    	} else if (action.equals("com.ixrotor.ExampleStudio.AudioCache.action.LOAD_CACHE")) {
    		String fileName = commands.getStringExtra("com.ixrotor.ExampleStudio.extra.FILENAME");
    		if (fileName == null || fileName.length() == 0) {
    			if (currentFileName != null && currentFileName.length() > 0)
    				fileName = currentFileName;
    		}
    		startLoading(fileName);    		
    	} else if (action.equals("com.ixrotor.ExampleStudio.AudioCache.action.SET_ITEM")) {
    		
    	} else if (action.equals("com.ixrotor.ExampleStudio.AudioCache.action.DOWNLOAD")) {
    		String key = commands.getStringExtra("com.ixrotor.ExampleStudio.extra.FROM_URI");
    		boolean overwrite = commands.getBooleanExtra("com.ixrotor.ExampleStudio.extra.OVERWRITE", false);
			boolean autoplay = commands.getBooleanExtra("com.ixrotor.ExampleStudio.extra.AUTOPLAY", false);
			PendingIntent onReady = commands.getParcelableExtra("com.ixrotor.ExampleStudio.extra.AUTOPLAY_INTENT");
    		enqueueDownload(key, overwrite, autoplay, onReady);    		
    	} else if (action.equals("com.ixrotor.ExampleStudio.AudioCache.action.DELETE")) {
    		String key = commands.getStringExtra("com.ixrotor.ExampleStudio.extra.FROM_URI");
    		deleteCache(key);    		
    	}
    	
	    // START_NOT_STICKY means the system does not recreate the service after killing it while
	    // no command is pending.
	    return START_NOT_STICKY;
	}//onStartCommand

	@Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public boolean onUnbind (Intent i) {
    	// Returning true asks the system to call onRebind when clients bind again later.
    	return true;
    }	
}
