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

/**
 * IntentService that loads, expands and saves playlists on a background thread.
 * <p/>
 * Results and status information are passed to Activities through local
 * broadcasts, SharedPreferences and static class variables.
 */
public class Audioplayer_1596989886_a1333c80a5_PlaylistManager extends IntentService {

    /**
     * Actions and broadcast actions share this prefix, while extras use EXTRA_PREFIX below;
     * senders and receivers must use the same keys.
     */
    private static final String PACKAGE_PREFIX = "com.ixrotor.ExampleStudio.Audioplayer_1596989886_a1333c80a5.PlaylistManager.";
    private static final String PREFS_NAME = "com.ixrotor.ExampleStudio.Audioplayer_1596989886_a1333c80a5.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.ixrotor.ExampleStudio.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the current playlist outlives this service instance and is shared with Activities
     * through getCurrentPlaylist() and setCurrentPlaylist().
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand() writes these on the main thread while onHandleIntent()
     * reads them on the worker thread.
     */
    private volatile PlaylistStatus mStatus          = PlaylistStatus.UNKNOWN;
    /**
     * Never cleared once set, so it affects every later load or expand handled by this instance.
     */
    private volatile boolean    mCancelled       = false;
    private volatile Playlist.PlaylistFileHandler mFileHandler = null;
    private volatile Playlist.PlaylistBuilder mBuilder = null;

    private LocalBroadcastManager mBroadcastMgr  = null;

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS      = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public Audioplayer_1596989886_a1333c80a5_PlaylistManager() {
        super("Audioplayer_1596989886_a1333c80a5_PlaylistManager");
    }

    /**
     * Convenience method for creating an Intent for a loading a playlist file.
     * @param activity Activity that is passing the Intent as startService() parameter.
     * @param filename the name of the file to load.
     * @return the new Intent.
     */
    static Intent createLoadIntent(Context activity, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, activity,
                Audioplayer_1596989886_a1333c80a5_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check; without this extra onHandleIntent falls back to its
        // 24-hour default.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Loads a playlist file.
     *
     * @param filename the pathname of the file to load.
     * @param maxAgeMillisecs maximum age in milliseconds of the playlist file, using
     *                        the file's timestamp. If the file is older than this amount
     *                        of time, then it won't be loaded. A maxAge of
     *                        zero means always load the file no matter how old it is.
     * @return the loaded playlist, if successful. null is returned if it was unable
     *         to be loaded for some reason. Reasons for not being loaded include
     *         the playlist file not found, there was an error decoding the file,
     *         or the file is older than the specified max age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Breaking out of this block returns null without changing the status.
        loadFail :
        {
            mFileHandler = new Playlist.PlaylistFileHandler();
            if (mFileHandler == null)
                break loadFail;

            try {
                long currentTime = System.currentTimeMillis();
                // The static current playlist is only assigned in onHandleIntent, after its
                // cancellation check.
                Playlist playlist = null;
                mFileHandler.load(this, filename);
                // A failure sets ERROR_LOADING; onHandleIntent's cancellation check reports a
                // cancelled load.
                if (mFileHandler.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (mFileHandler.isCancelled() || mFileHandler.isFailed())
                    return null;

                // A negative age means the file timestamp is in the future, and it is treated as
                // stale too. For example, with a max age of 86400000 and a file written 90000000
                // ms ago, the result is STALE.
                long ageMillisecs = currentTime - mFileHandler.timestampMillis;
                if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0 ) || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = mFileHandler.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified before onHandleIntent checks for cancellation.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException fnfe) {
                // This must stay ahead of the IOException catch, because FileNotFoundException is
                // a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Returns the last known status of the PlaylistManager background thread,
     * loading the value from SharedPreferences.
     *
     * @return the last known status. UNKNOWN is returned if no status is found.
     */
    /* package */ static PlaylistStatus readStatus(ContextWrapper cw) {
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs == null)
            return PlaylistStatus.UNKNOWN;

        if (prefs.contains(STATUS_KEY)) {
            // valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
            // constant breaks statuses that are already persisted.
            return PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return PlaylistStatus.UNKNOWN;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Returns true if an expanding operation is in progress.
     */
    /* package */ static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a loading or expanding operation is in progress.
     */
    /* package */ static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a saving or expanding operation is in progress.
     */
    /* package */ static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Stores the input playlist to disk. A PLAYLIST_SAVED intent is broadcast
     * when it succeeds, an ERROR intent otherwise.
     *
     * @param playlist the playlist to store
     * @param filename Pathname of the file to store
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING, and the ERROR
        // broadcast may then carry no filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            mFileHandler = new Playlist.PlaylistFileHandler(playlist);

            if (mFileHandler == null)
                return;

            try {
                mFileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Also reached after an IOException from save().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        // The field feeds this instance's broadcasts, and the preference lets Activities read the
        // status through readStatus().
        persistStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastMgr.sendBroadcast(notifyIntent);
    }

    /**
     * Persists the status in SharedPreferences.
     *
     * @param key   key of the preference
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(key, status.name());
        // commit() writes synchronously, so the new status is visible as soon as setStatus()
        // returns; callers run on the worker thread.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports mStatus, so callers must call setStatus() before broadcastError().
        notifyIntent.putExtra(EXTRA_STATUS, mStatus.name());

        if (filename != null)
            notifyIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        mBroadcastMgr.sendBroadcast(notifyIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast uses this manager; onCreate() runs before any onHandleIntent().
        mBroadcastMgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only reads or other writes are marked cancelled.
        if (mStatus != PlaylistStatus.SAVING && mFileHandler  != null) {
            if (mFileHandler.isRunning()) {
                mFileHandler.state = Playlist.PlaylistFileHandler.StoreState.CANCELLED;
            }
        }

        if ((mBuilder != null) && (mBuilder.isRunning() || mBuilder.isPending()))
            mBuilder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set before the filename is checked, so readers see LOADING for the whole request.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 24 hours
            long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            final Playlist playlist;

            if (filename != null && !"".equals(filename))
                playlist = loadPlaylist(filename, maxAgeInMilliseconds);
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Checked after loading, so a cancel that arrives mid-load is reported as
            // CANCELLED_LOADING rather than as loaded or not loaded.
            if (mCancelled || ((mFileHandler != null) && mFileHandler.isCancelled())
                    || ((mBuilder != null) && mBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {

                if (playlist != null) {
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    mBroadcastMgr.sendBroadcast(notifyIntent);
                }
            }
            else {
                Intent notifyIntent = new Intent();
                notifyIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                notifyIntent.putExtra(EXTRA_STATUS, mStatus.name());
                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                mBroadcastMgr.sendBroadcast(notifyIntent);
            }
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String savePlaylistFilename = "";
            Playlist expandedPlaylist = null;
            // Takes a snapshot of the static playlist, so a concurrent setCurrentPlaylist() does
            // not change what is being expanded.
            final Playlist origPlaylist = currentPlaylist;
            String playlistId = null;

            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            boolean saveAfterExpanding = false;

            if (origPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = origPlaylist.id;

            // Callers must supply all four array IDs, because 0 is not a valid resource ID and
            // getStringArray() would throw.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A save happens only if the flag is set and the filename is not empty.
            saveAfterExpanding = (!"".equals(savePlaylistFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


            // This handles a cancel that arrived before expanding started.
            if (mCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (origPlaylist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // Keeps the original id and title, so the expanded broadcast reports the same
                    // playlist id.
                    mBuilder = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
                    if (mBuilder != null) {

                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        mBuilder.description = origPlaylist.description;
                        mBuilder.version = origPlaylist.version;
                        mBuilder.author = origPlaylist.author;
                        mBuilder.created = origPlaylist.created;

                        expandedPlaylist = mBuilder.addTracks(files,
                                titles, descriptions, trackTypes).build();
                    }
                }
            }

            // This handles a cancel that arrived during addTracks() or build().
            if ((mBuilder != null) && mBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // This receives the original playlist, before currentPlaylist is replaced with the
                // expanded one.
                AudioService.onPlaylistExpanded(origPlaylist);
                if (expandedPlaylist != null) {
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    mBroadcastMgr.sendBroadcast(notifyIntent);
                }

                // savePlaylist moves the status from EXPANDED to SAVING, then to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, savePlaylistFilename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // This saves whatever currentPlaylist holds when the intent runs; a null one gives
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel reaches a load
            // or expand that is already running on the worker thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                mCancelled = true;
                if (mFileHandler != null) {
                    mFileHandler.state = Playlist.PlaylistFileHandler.StoreState.CANCELLED;
                }
                if (mBuilder != null) {
                    mBuilder.cancel();
                }
                // Stopping the service also runs onDestroy(), which cancels the builder and any
                // active read or write.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
