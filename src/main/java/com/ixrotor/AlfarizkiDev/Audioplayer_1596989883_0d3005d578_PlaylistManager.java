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
 * Loads, saves, and expands playlists in background threads.
 */
public class Audioplayer_1596989883_0d3005d578_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions sent to local receivers. Receivers filter on these exact strings, so
	 * renaming one stops delivery to them.
	 */
	private static final String action_PLAYLIST_LOADED =
			"com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String action_PLAYLIST_SAVED =
			"com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String action_PLAYLIST_EXPANDED =
			"com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String action_PLAYLIST_NOT_LOADED =
			"com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String action_ERROR =
			"com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager.broadcast.ERROR";
	/**
	 * Command actions for this service. CANCEL is acted on in onStartCommand, the others in
	 * onHandleIntent.
	 */
	private static final String action_LOAD =
			"com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager.action.LOAD";
	private static final String action_SAVE =
			"com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager.action.SAVE";
	private static final String action_EXPAND =
			"com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager.action.EXPAND";
	private static final String action_CANCEL =
			"com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager.action.CANCEL";
	/**
	 * These extra keys are used both by incoming command intents and by outgoing broadcasts. Their
	 * prefix differs from the action strings.
	 */
	private static final String extra_FILENAME =
			"com.ixrotor.exampleapp.PlaylistManager.extra.FILENAME";
	private static final String extra_PLAYLIST_ID =
			"com.ixrotor.exampleapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extra_STATUS =
			"com.ixrotor.exampleapp.PlaylistManager.extra.STATUS";
	private static final String extra_FILES_RES_ID =
			"com.ixrotor.exampleapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String extra_TITLES_RES_ID =
			"com.ixrotor.exampleapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extra_DESCRIPTIONS_RES_ID =
			"com.ixrotor.exampleapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extra_TRACK_TYPES_RES_ID =
			"com.ixrotor.exampleapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extra_SAVE_AFTER_EXPANDING =
			"com.ixrotor.exampleapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra with milliseconds of playlist age after which it is considered "stale" and needs to be loaded again. If
	 * this extra isn't set, one day is used.
	 */
	private static final String extra_MAX_AGE_MILLISECS =
			"com.ixrotor.exampleapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Key under which the state of the playlist service is stored.
	 */
	private static final String pref_STATUS = "STATUS";
	/**
	 * The volatile fields are written on the IntentService worker thread and read from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the current playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFileHandler fileHandler;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Boolean flag checked before performing expensive operations and aborting if set to true.
	 */
	private volatile boolean cancelled;

	/**
	 * Required empty constructor.
	 */
	public Audioplayer_1596989883_0d3005d578_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super( "Audioplayer_1596989883_0d3005d578_PlaylistManager" );
	}

	/**
	 * Convenience method to create the Intent to load a playlist from file with a given filename.
	 * @param context the current Context
	 * @param filename the filename (not the full path) of the playlist file to load
	 * @return an Intent with the action, filename, and a maximum age of 0 (never stale)
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( action_LOAD, null, context,
		                            Audioplayer_1596989883_0d3005d578_PlaylistManager.class );
		intent.putExtra( extra_FILENAME, filename );
		// A maximum age of 0 disables the staleness check. Without this extra, onHandleIntent
		// defaults to one day.
		intent.putExtra( extra_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Attempt to load the playlist from internal storage.
	 * @param filename name of the file to load
	 * @param staleAfterMillisecs milliseconds after which the file is considered too old; 0 or less means it never
	 *        goes stale
	 * @return The Playlist object, if created, or null if not.
	 */
	private Playlist loadPlaylist( String filename, long staleAfterMillisecs ) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistFileHandler();
		if ( fileHandler != null ) {
			try {
				// The clock is read before opening, so time spent opening doesn't count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				fileHandler.load( this, filename );
				// A failure sets ERROR_LOADING; a cancel sets no status, as the caller reports it.
				if ( fileHandler.isFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );
				if ( fileHandler.isCancelled() || fileHandler.isFailed() )
					return playlist;
				final long age = now - fileHandler.timestampMillis;
				// A timestamp in the future (negative age) also counts as stale. Example: with a
				// limit of 86,400,000 ms, a file written 90,000,000 ms ago is stale.
				if ( staleAfterMillisecs > 0L && ( age < 0L || age > staleAfterMillisecs ) ) {
					setStatus( PlaylistStatus.STALE );
					return playlist;
				}
				// the file is neither cancelled, failed nor stale, so it can be read
				playlist = fileHandler.createPlaylist( this );
				// The status is stored before AudioService is notified, so readStatus already
				// returns FRESH during that call.
				setStatus( PlaylistStatus.FRESH );
				AudioService.onPlaylistLoaded( playlist );
			} catch ( final FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( final IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Read the playlist manager's current state from its preferences file.
	 * @param context the calling Context
	 * @return the current status
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The name and mode 0 (MODE_PRIVATE) must match storeStatus. Values are stored by enum
		// name, so renaming a PlaylistStatus constant makes valueOf throw IllegalArgumentException
		// for an old stored value.
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null ) {
			if ( prefs.contains( pref_STATUS ) )
				status = PlaylistStatus.valueOf( prefs.getString( pref_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	/**
	 * Getter for the common prefix of this class's names.
	 * @return the package name and class name, followed by a period
	 */
	public static String getActionPrefix() {
		return "com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager.";
	}

	/**
	 * Setter for the currently active Playlist.
	 * @param playlist the currently active Playlist instance, or null if none
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the given playlist with the given filename.
	 * @param playlist the Playlist object
	 * @param filename the name of the file into which to save the playlist; if null or empty, an error is reported
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		// A null playlist, a null or empty filename, and a failed write all end in ERROR_SAVING
		// plus an error broadcast. Only success returns early.
		if ( playlist != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			fileHandler = new Playlist.PlaylistFileHandler( playlist );
			if ( fileHandler == null )
				return;
			try {
				fileHandler.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastSaved( filename );
				return;
			} catch ( final IOException e ) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Save the given playlist status in the class's current state, and in the preferences for this manager class.
	 * @param newStatus the current state of the playlist manager class
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		// Both copies are kept: the field for this instance's broadcasts, the preferences for
		// static readers elsewhere.
		status = newStatus;
		storeStatus( pref_STATUS, newStatus );
	}

	/**
	 * Send a broadcast saying that the playlist was saved; include the filename the playlist was saved into.
	 * @param filename filename in which the playlist was saved
	 */
	private void broadcastSaved( String filename ) {
		final Intent intent = new Intent();
		intent.setAction( action_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( extra_FILENAME, filename );
		broadcaster.sendBroadcast( intent );
	}

	/**
	 * Save the current status of the playlist manager somewhere so that other classes can also see it.
	 * @param key the key to store the value with
	 * @param status the current state of the playlist manager class
	 */
	private void storeStatus( String key, PlaylistStatus status ) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( key, status.name() );
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Send a broadcast saying that an action failed or was cancelled; include the status and what the action applied
	 * to.
	 * @param filename filename the action applied to, or null
	 * @param playlistId id of the playlist the action applied to, or null
	 */
	private void broadcastError( String filename, String playlistId ) {
		final Intent intent = new Intent();
		intent.setAction( action_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status is read from the field at send time, so callers must call setStatus before
		// broadcastError.
		intent.putExtra( extra_STATUS, status.name() );
		if ( filename != null )
			intent.putExtra( extra_FILENAME, filename );
		if ( playlistId != null )
			intent.putExtra( extra_PLAYLIST_ID, playlistId );
		broadcaster.sendBroadcast( intent );
	}

	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check the current status of the playlist service to see whether or not it is expanding a playlist.
	 * @param context the current Context
	 * @return true if it is currently expanding a playlist, false if any other activity or none
	 */
	static boolean isExpanding( ContextWrapper context ) {
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check the current status of the playlist service to see whether or not it is loading or expanding a playlist.
	 * @param context the current Context
	 * @return true if it is currently loading or expanding a playlist, false if any other activity or none
	 */
	static boolean isLoading( ContextWrapper context ) {
		// These read from preferences, so they reflect the last stored status, not whether this
		// service is running.
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check the current status of the playlist service to see whether or not it is saving a playlist.
	 * @param context the current Context
	 * @return true if it is currently saving or expanding a playlist, false if any other activity or none
	 */
	static boolean isSaving( ContextWrapper context ) {
		// EXPANDING counts here as well, because an expand can end in savePlaylist when
		// SAVE_AFTER_EXPANDING is set.
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled. Every broadcast helper depends on it.
		broadcaster = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// A save in progress keeps running when the service is destroyed. Only other file work is
		// cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			// cancel reading or writing a file, if we're actively doing that
			if ( fileHandler != null && ( fileHandler.isRunning() || fileHandler.isPending() ) )
				fileHandler.state = Playlist.PlaylistFileHandler.StoreState.CANCELLED;
		}
		// cancel expansion, if we're actively expanding a playlist
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handle the action by starting the appropriate process.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( action_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( extra_FILENAME );
				// Default when the extra is missing: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra( extra_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L );
				if ( filename != null && !"".equals( filename ) ) {
					final Playlist playlist = loadPlaylist( filename, maxAge );
					// Cancellation is checked after the read returns. A cancel that lands during
					// the read discards a playlist that was read successfully, and that playlist
					// doesn't become current.
					if ( cancelled || fileHandler != null && fileHandler.isCancelled() ||
							 expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
						return;
					}
					if ( playlist != null ) {
						if ( playlist != null ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( action_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist( playlist );
							broadcastIntent.putExtra( extra_FILENAME, filename );
							broadcastIntent.putExtra( extra_PLAYLIST_ID, playlist.id );
							broadcaster.sendBroadcast( broadcastIntent );
						}
						return;
					} else {
						// STATUS carries what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( action_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( extra_STATUS, status.name() );
						broadcastIntent.putExtra( extra_FILENAME, filename );
						broadcaster.sendBroadcast( broadcastIntent );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if ( action_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				// Expansion works on the current playlist. With none, ERROR_EXPANDING is broadcast
				// with neither filename nor id.
				final Playlist originalPlaylist = getCurrentPlaylist();
				String originalPlaylistId = null;
				if ( originalPlaylist != null ) {
					originalPlaylistId = originalPlaylist.id;
					// All four ids are required. 0 is not a valid resource id, and getStringArray
					// throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra( extra_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( extra_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( extra_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( extra_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( extra_FILENAME );
					// An empty filename turns saving off. A null one passes here, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveToFile = !"".equals( filename ) &&
							intent.getBooleanExtra( extra_SAVE_AFTER_EXPANDING, false );
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, originalPlaylist.id );
						return;
					} else if ( originalPlaylist != null ) {
						final Resources resources = getResources();
						if ( resources != null ) {
							expander = new Playlist.PlaylistBuilder( originalPlaylist.id, originalPlaylist.title );
							if ( expander != null ) {
								final String[] files = resources.getStringArray( filesResId );
								final String[] titles = resources.getStringArray( titlesResId );
								final String[] descriptions = resources.getStringArray( descriptionsResId );
								final String[] trackTypes = resources.getStringArray( trackTypesResId );
								expander.description = originalPlaylist.description;
								expander.genre = originalPlaylist.genre;
								expander.artist = originalPlaylist.artist;
								expander.image = originalPlaylist.image;
								playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					if ( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, originalPlaylistId );
						return;
					} else if ( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService receives the original playlist, while the expanded one
						// becomes current below.
						AudioService.onPlaylistExpanded( originalPlaylist );
						if ( playlist != null ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( action_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							setCurrentPlaylist( playlist );
							broadcastIntent.putExtra( extra_PLAYLIST_ID, playlist.id );
							broadcaster.sendBroadcast( broadcastIntent );
						}
						// Saving runs after the EXPANDED broadcast, so the stored status then
						// moves on to SAVED or ERROR_SAVING.
						if ( saveToFile )
							savePlaylist( playlist, filename );
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, originalPlaylistId );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( action_SAVE.equals( action ) ) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING when no playlist is
				// current.
				setStatus( PlaylistStatus.SAVING );
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra( extra_FILENAME );
				savePlaylist( playlist, filename );
			} else if ( action_CANCEL.equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Hook for responding to a sent command to this service.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// This runs on the main thread, so CANCEL reaches the flag, the file handler and the
		// expander while onHandleIntent is still busy.
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( action_CANCEL.equals( action ) ) {
				cancelled = true;
				if ( fileHandler != null )
					fileHandler.state = Playlist.PlaylistFileHandler.StoreState.CANCELLED;
				if ( expander != null )
					expander.cancel();
				stopSelf();
			}
		}
		// super queues the intent for onHandleIntent, so CANCEL also arrives there and is ignored.
		return super.onStartCommand( intent, flags, startId );
	}
}
