/*
 * Runs playlist work for an audio player on an IntentService worker thread: it loads a playlist
 * file with an optional age limit, expands the in-memory playlist with tracks from string-array
 * resources, and saves it to a file. Requests arrive as Intents and are handled one at a time in
 * onHandleIntent. Cancel requests are caught earlier, on the main thread in onStartCommand, which
 * sets a flag and marks the file handler and builder as cancelled; the worker checks these once
 * its load or build returns. Status is kept in a field and in private SharedPreferences, which the
 * static is* helpers read, and results go out as local broadcasts.
 */
package com.ixrotor.AlfarizkiDev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596989878_d05fc28940_PlaylistManager extends IntentService {

    /**
     * Static, so the loaded or expanded playlist is shared with other classes in the process and
     * outlives this service instance while the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * The handler and builder are volatile because the main thread (onStartCommand, onDestroy)
     * cancels them while the worker thread may be using them.
     */
    private volatile Playlist.PlaylistFileHandler store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status; setStatus also persists it so the static readers see the
     * same value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Serves as both the prefix of the action and broadcast names and the name of the
     * SharedPreferences file that holds the status.
     */
    private static final String PREFIX = "com.ixrotor.AlfarizkiDev.Audioplayer_1596989878_d05fc28940.PlaylistManager";
    private static final String ACTION_LOAD    = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE   = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    private static final String EXTRA_FILENAME         = "com.ixrotor.AlfarizkiDev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixrotor.AlfarizkiDev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID         = "com.ixrotor.AlfarizkiDev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = "com.ixrotor.AlfarizkiDev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.ixrotor.AlfarizkiDev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.ixrotor.AlfarizkiDev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixrotor.AlfarizkiDev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_STATUS       = "com.ixrotor.AlfarizkiDev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixrotor.AlfarizkiDev.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PREFIX = PREFIX + ".broadcast";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";;
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";;
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";;

    /**
     * Every ACTION_ and BROADCAST_ name starts with the string returned here.
     */
    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading and, in isSaving, as saving, because an expand request can end
     * in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; it returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFIX,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                String statusString = preferences.getString(
                        STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());

                // The stored string must be a PlaylistStatus name; saveStatus only ever writes
                // name() values.
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1596989878_d05fc28940_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
        // maxAgeMillisecs > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audioplayer_1596989878_d05fc28940_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1596989878_d05fc28940_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this LocalBroadcastManager, so only receivers inside this
        // app's process get the results.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is already running is not interrupted; loads and expansions that are pending
        // or running are marked cancelled so their results are dropped.
        if ((status != PlaylistStatus.SAVING) && (store != null) &&
                (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistFileHandler.StoreState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra gets one day (86400000 ms) as its age limit;
                // intents from createLoadIntent carry 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING, and no file handler
                // is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading after a cancel is still reported as CANCELLED_LOADING and is not
                    // stored.
                    if (cancelled ||
                            ((store != null) && store.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // By this point loadPlaylist has set the reason (STALE, NOT_FOUND or
                        // ERROR_LOADING), and its name goes out in EXTRA_STATUS.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpansion = false;

                // Expansion needs a playlist already in the static field, normally one placed
                // there by a load; without one the request ends with ERROR_EXPANDING and no
                // extras.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Each of these ids must name a string-array resource, since all four are
                    // passed to getStringArray.
                    filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A save is requested only when the filename is not empty; savePlaylist then
                    // rejects a null filename with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpansion = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the current playlist's id and title, so the
                            // expanded playlist replaces the old one under the same id.
                            expander = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id,
                                    currentPlaylist.title);

                            if (expander != null) {
                                String[] filesArray =
                                        resources.getStringArray(filesResId);
                                String[] titlesArray =
                                        resources.getStringArray(titlesResId);
                                String[] descriptionsArray =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray =
                                        resources.getStringArray(trackTypesResId);

                                // The icon and description fields are copied from the current
                                // playlist before the tracks are added, because build() only sees
                                // what is on the builder.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.iconRes = currentPlaylist.iconRes;
                                builder.iconUri = currentPlaylist.iconUri;
                                builder.description = currentPlaylist.description;
                                builder.trackListDescription = currentPlaylist.trackListDescription;
                                playlist = builder
                                        .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }

                    // If a cancel arrived during the build, the built playlist is thrown away and
                    // the static playlist stays as it was.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is handed the playlist captured before expansion; the
                        // static field switches to the expanded one just after.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // The save runs on the same worker call, so the status goes from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after checking its inputs, or ERROR_SAVING if the
                // checks fail.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * The broadcast carries the current status, so each caller sets the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(errorBroadcastIntent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(
                PREFIX,
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes at once on this thread, so the status is stored before any
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or IO error. Every case except
     * cancel also sets a matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark this
        // handler as cancelled.
        store = new Playlist.PlaylistFileHandler();
        if (store != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long currentTimeMillisecs = System.currentTimeMillis();

                store.load(this, filename);

                if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null without setting a status; the caller then reports
                // CANCELLED_LOADING.
                if (store.isCancelled() || store.isFailed()) {
                    return playlist;  // null
                }

                // Example: with a one-day limit (86400000) and a file stamped two days before
                // (172800000 ms old), the age exceeds the limit and the result is STALE. A
                // timestamp in the future gives a negative age, which also counts as stale.
                final long ageMillisecs = currentTimeMillisecs - store.timestampMillis;

                if ((maxAgeMillisecs > 0) &&
                        ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);

                    return playlist;  // null
                }

                // A fresh playlist is only created after the failure, cancel and age checks have
                // passed.
                playlist = store.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any load handler in the field, so a later cancel or onDestroy acts on this save
        // handler.
        store = new Playlist.PlaylistFileHandler(playlist);
        if (store == null) {
            return;
        }

        try {
            store.save(this, filename);

            // SAVED is set before the broadcast, so readStatus already shows it when receivers
            // run.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are acted on here, before the intent reaches the worker queue
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag and the handler and builder states are checked by the worker once its
                // current load or build returns.
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistFileHandler.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() ends the service, and onDestroy then cancels anything that is still
                // pending or running.
                stopSelf();
            }
        }

        // Every intent, including cancel, is still passed on to IntentService's own
        // onStartCommand.
        return super.onStartCommand(intent, flags, startId);
    }
}
