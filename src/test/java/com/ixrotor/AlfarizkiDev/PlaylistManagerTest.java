/*
 * Tests the three playlist managers, IntentServices that answer the same protocol under different
 * action and extra prefixes. Each test builds LOAD, EXPAND, SAVE or CANCEL intents from a Names
 * record, runs them through Robolectric's service controllers and collects the broadcasts that a
 * receiver registered on LocalBroadcastManager saves. The assertions check each broadcast's action
 * and STATUS extra, every manager's static current playlist, the status kept in shared preferences
 * and the files in the app's files directory. The static playlists and AudioService are reset
 * before every test, because that state outlives a manager instance. The last tests cover
 * PlaylistFileHandler's cancellation and how AudioService reacts to loaded and expanded playlists.
 */
package com.ixrotor.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Drives the three playlist managers with intents, as Android does, and checks their broadcasts,
 * stored status and files; also the file handler's cancellation that the managers rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** A manager's names: its actions and broadcasts share one prefix, its extras another. */
    static final class Names {
        /**
         * The IntentService class that Robolectric instantiates for each run.
         */
        final Class<? extends IntentService> service;
        /**
         * Followed by "action." for actions and "broadcast." for broadcasts; without its trailing
         * dot it is also the shared-preferences name that statusQueriesReadTheStoredStatus writes
         * to.
         */
        final String prefix;
        /**
         * Prefix of every extra key, such as FILENAME, STATUS and PLAYLIST_ID.
         */
        final String extras;
        /**
         * Playlist file name inside the app's files directory.
         */
        final String file;
        /**
         * Resource ids in the order files, titles, descriptions, track types; expandAndSave and
         * assertTracks both index by this order.
         */
        final int[] arrays;

        Names(Class<? extends IntentService> service, String prefix, String extras, String file, int... arrays) {
            this.service = service;
            this.prefix = prefix;
            this.extras = extras;
            this.file = file;
            this.arrays = arrays;
        }
    }

    static final Names A = new Names(Audioplayer_1596989878_d05fc28940_PlaylistManager.class,
            "com.ixrotor.AlfarizkiDev.Audioplayer_1596989878_d05fc28940.PlaylistManager.",
            "com.ixrotor.AlfarizkiDev.PlaylistManager.extra.", "a.playlist",
            R.array.audioplayer_1596989878_d05fc28940_files, R.array.audioplayer_1596989878_d05fc28940_titles,
            R.array.audioplayer_1596989878_d05fc28940_descriptions, R.array.audioplayer_1596989878_d05fc28940_track_types);
    static final Names B = new Names(Audioplayer_1596989883_0d3005d578_PlaylistManager.class,
            "com.ixrotor.exampleapp.Audioplayer_1596989883_0d3005d578.PlaylistManager.",
            "com.ixrotor.exampleapp.PlaylistManager.extra.", "b.playlist",
            R.array.audioplayer_1596989883_0d3005d578_files, R.array.audioplayer_1596989883_0d3005d578_titles,
            R.array.audioplayer_1596989883_0d3005d578_descriptions, R.array.audioplayer_1596989883_0d3005d578_track_types);
    static final Names C = new Names(Audioplayer_1596989886_a1333c80a5_PlaylistManager.class,
            "com.ixrotor.ExampleStudio.Audioplayer_1596989886_a1333c80a5.PlaylistManager.",
            "com.ixrotor.ExampleStudio.PlaylistManager.extra.", "c.playlist",
            R.array.audioplayer_1596989886_a1333c80a5_files, R.array.audioplayer_1596989886_a1333c80a5_titles,
            R.array.audioplayer_1596989886_a1333c80a5_descriptions, R.array.audioplayer_1596989886_a1333c80a5_track_types);

    /** Manager A whose file read waits until the test has sent CANCEL. */
    public static class SlowA extends Audioplayer_1596989878_d05fc28940_PlaylistManager {
        /**
         * Counted down once the worker thread enters openFileInput, so the test knows the load is
         * under way.
         */
        final CountDownLatch reading = new CountDownLatch(1);
        /**
         * Released by the test once CANCEL has been delivered, so the load resumes only after the
         * cancel.
         */
        final CountDownLatch cancelSent = new CountDownLatch(1);

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            reading.countDown();
            try {
                // Blocks the service's worker thread, not the test thread; an interrupt fails the
                // test instead of letting the read go on unsynchronised.
                cancelSent.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return super.openFileInput(name);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives broadcasts on the main looper; broadcasts() idles the looper before copying, so
     * anything posted by then is included.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (Names m : new Names[] {A, B, C}) {
            // The five broadcast names of all three managers go into one filter, so a broadcast
            // under the wrong prefix would still be caught and then fail the action assert.
            for (String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
        }
        // An intent filter matches only if it holds every category the intent carries, so adding
        // the default category lets broadcasts carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlists are static, so without this reset a playlist set by one test would
        // be seen by the next.
        Audioplayer_1596989878_d05fc28940_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1596989883_0d3005d578_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1596989886_a1333c80a5_PlaylistManager.setCurrentPlaylist(null);
        AudioService.stop();
    }

    @After
    public void stopListening() {
        // The LocalBroadcastManager instance belongs to the application, so each test instance
        // must remove its receiver or receivers would pile up.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Intent intent(Names m, String action) {
        return new Intent(m.prefix + "action." + action);
    }

    private static Intent load(Names m, String file, long maxAge) {
        // maxAge is in milliseconds; the tests use 60000 for a fresh file and 1 for a stale one.
        return intent(m, "LOAD").putExtra(m.extras + "FILENAME", file).putExtra(m.extras + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expandAndSave(Names m) {
        Intent expand = intent(m, "EXPAND").putExtra(m.extras + "FILENAME", m.file)
                .putExtra(m.extras + "SAVE_AFTER_EXPANDING", true);
        // Same order as Names.arrays, so key i is paired with array i.
        String[] keys = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        for (int i = 0; i < keys.length; i++) {
            expand.putExtra(m.extras + keys[i], m.arrays[i]);
        }
        return expand;
    }

    /** Runs one intent through a new instance of the manager and returns the broadcasts it sent. */
    private List<Intent> run(Names m, Intent intent) {
        // A new instance every call; handleIntent runs the intent on the test thread, so its
        // broadcasts are already queued when broadcasts() idles.
        Robolectric.buildIntentService(m.service, intent).create().handleIntent();
        return broadcasts();
    }

    /** The broadcasts sent so far, after waiting (up to 10 s) for the worker thread to send count. */
    private List<Intent> broadcasts(int count) throws InterruptedException {
        // At most 1000 rounds of 10 ms, or 10 s. Each round idles the main looper so broadcasts
        // posted by the worker thread are delivered, and the loop ends early once count have
        // arrived. On timeout it returns fewer, and the caller's get fails.
        for (int i = 0; (i < 1000) && (received.size() < count); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return broadcasts();
    }

    private List<Intent> broadcasts() {
        shadowOf(Looper.getMainLooper()).idle();
        // Copy then clear, so each call returns only the broadcasts sent since the previous call.
        List<Intent> sent = new ArrayList<>(received);
        received.clear();
        return sent;
    }

    private static void assertBroadcast(Names m, String action, String status, Intent sent) {
        assertEquals(m.prefix + "broadcast." + action, sent.getAction());
        assertEquals(status, sent.getStringExtra(m.extras + "STATUS"));
    }

    private static Playlist playlist(String id, String title) {
        // A playlist with only an id and a title and no tracks.
        return new Playlist.PlaylistBuilder(id, title).build();
    }

    private void saveFile(String name, Playlist playlist) throws IOException {
        // Writes the playlist with the same handler the managers use, so LOAD reads the format it
        // expects.
        new Playlist.PlaylistFileHandler(playlist).save(app, name);
    }

    /** The playlist holds the tracks of the manager's four resource arrays, in order. */
    private void assertTracks(Names m, String id, Playlist playlist) {
        Resources res = app.getResources();
        String[] files = res.getStringArray(m.arrays[0]);
        assertEquals(id, playlist.id);
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem track = playlist.tracks.get(i);
            assertEquals(files[i], track.url);
            assertEquals(res.getStringArray(m.arrays[1])[i], track.title);
            assertEquals(res.getStringArray(m.arrays[2])[i], track.description);
            assertEquals(res.getStringArray(m.arrays[3])[i], track.type);
            // Only tracks of type "file" get their url as path; all others have an empty path.
            assertEquals("file".equals(track.type) ? files[i] : "", track.path);
        }
    }

    @Test
    public void loadFreshFileMakesItCurrent() throws IOException {
        saveFile(A.file, playlist("morning", "Morning"));

        // Written just before, so the file is well within the 60 s limit.
        List<Intent> sent = run(A, load(A, A.file, 60000L));

        assertEquals(1, sent.size());
        assertEquals(A.prefix + "broadcast.PLAYLIST_LOADED", sent.get(0).getAction());
        assertEquals("morning", sent.get(0).getStringExtra(A.extras + "PLAYLIST_ID"));
        assertEquals("Morning", Audioplayer_1596989878_d05fc28940_PlaylistManager.getCurrentPlaylist().title);
        // A successful load also stores FRESH as the manager's status.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1596989878_d05fc28940_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadStaleFileIsNotLoaded() throws Exception {
        saveFile(A.file, playlist("morning", "Morning"));
        // Sleeps 20 ms so the file is certainly older than the 1 ms max age below.
        Thread.sleep(20);

        List<Intent> sent = run(A, load(A, A.file, 1L));

        assertBroadcast(A, "PLAYLIST_NOT_LOADED", "STALE", sent.get(0));
        assertNull(Audioplayer_1596989878_d05fc28940_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadMissingFileIsNotFound() {
        // A missing file is reported as not loaded with NOT_FOUND, not as an error.
        assertBroadcast(A, "PLAYLIST_NOT_LOADED", "NOT_FOUND", run(A, load(A, "none.playlist", 0L)).get(0));
    }

    @Test
    public void loadEmptyFilenameIsAnError() {
        // An empty file name gives an ERROR broadcast with ERROR_LOADING, unlike the missing file
        // above.
        assertBroadcast(A, "ERROR", "ERROR_LOADING", run(A, load(A, "", 0L)).get(0));
    }

    @Test
    public void expandFromResourcesSavesTracksThatLoadReadsBack() {
        // Expanding fills the current playlist, so one must be set; its id "morning" is expected
        // to survive.
        Audioplayer_1596989878_d05fc28940_PlaylistManager.setCurrentPlaylist(playlist("morning", "Morning"));

        List<Intent> sent = run(A, expandAndSave(A));

        // SAVE_AFTER_EXPANDING produces two broadcasts in order, EXPANDED first and then SAVED.
        assertEquals(A.prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals("morning", sent.get(0).getStringExtra(A.extras + "PLAYLIST_ID"));
        assertEquals(A.prefix + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        assertTracks(A, "morning", Audioplayer_1596989878_d05fc28940_PlaylistManager.getCurrentPlaylist());

        // Cleared so that the second check can only pass if the saved file holds the expanded
        // tracks; createLoadIntent is the manager's own intent builder.
        Audioplayer_1596989878_d05fc28940_PlaylistManager.setCurrentPlaylist(null);
        run(A, Audioplayer_1596989878_d05fc28940_PlaylistManager.createLoadIntent(app, A.file));
        assertTracks(A, "morning", Audioplayer_1596989878_d05fc28940_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        // listen() cleared the current playlist, so there is nothing to save.
        List<Intent> sent = run(A, intent(A, "SAVE").putExtra(A.extras + "FILENAME", A.file));

        assertBroadcast(A, "ERROR", "ERROR_SAVING", sent.get(0));
        // A failed save leaves no file behind.
        assertFalse(app.getFileStreamPath(A.file).exists());
    }

    @Test
    public void cancelEndsLoadUnderWayAndQueuedExpand() throws Exception {
        saveFile(A.file, playlist("morning", "Morning"));
        Playlist current = playlist("current", "Current");
        Audioplayer_1596989878_d05fc28940_PlaylistManager.setCurrentPlaylist(current);
        // startCommand hands the LOAD to the service's worker thread; the await then holds the
        // test until that thread is blocked inside openFileInput.
        SlowA service = Robolectric.buildService(SlowA.class, load(A, A.file, 0L)).create().startCommand(0, 1).get();
        service.reading.await();

        // EXPAND queues behind the blocked LOAD, and CANCEL is delivered on the test thread while
        // both are pending. The test expects it to end the running load and the queued expand
        // alike.
        service.onStartCommand(expandAndSave(A), 0, 2);
        service.onStartCommand(intent(A, "CANCEL"), 0, 3);
        // Lets the worker thread go on with the load, now under the cancel.
        service.cancelSent.countDown();

        // The two broadcasts come from the worker thread, hence the waiting variant.
        List<Intent> sent = broadcasts(2);
        assertBroadcast(A, "ERROR", "CANCELLED_LOADING", sent.get(0));
        assertBroadcast(A, "ERROR", "CANCELLED_EXPANDING", sent.get(1));
        // Neither the cancelled load nor the cancelled expand replaced the current playlist.
        assertSame(current, Audioplayer_1596989878_d05fc28940_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAfterCancelIsOnlyCancelled() {
        Playlist current = playlist("current", "Current");
        Audioplayer_1596989878_d05fc28940_PlaylistManager.setCurrentPlaylist(current);
        Audioplayer_1596989883_0d3005d578_PlaylistManager.setCurrentPlaylist(current);
        Audioplayer_1596989886_a1333c80a5_PlaylistManager.setCurrentPlaylist(current);
        for (Names m : new Names[] {A, B, C}) {
            // create() does not handle the intent yet, so CANCEL reaches the instance first and
            // the expand runs only afterwards.
            IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(m.service, expandAndSave(m)).create();
            manager.get().onStartCommand(intent(m, "CANCEL"), 0, 1);
            manager.handleIntent();

            List<Intent> sent = broadcasts();
            // One broadcast only: a cancelled expand sends neither PLAYLIST_EXPANDED nor
            // PLAYLIST_SAVED.
            assertEquals(1, sent.size());
            assertBroadcast(m, "ERROR", "CANCELLED_EXPANDING", sent.get(0));
        }
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // With nothing stored the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1596989878_d05fc28940_PlaylistManager.readStatus(app));
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Rows follow stored, columns are isLoading, isExpanding, isSaving: EXPANDING counts as
        // all three, SAVING only as saving, SAVED as none.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // The preferences name is the action prefix minus its trailing dot, and the key is
            // STATUS; commit writes synchronously, so readStatus sees the value at once.
            app.getSharedPreferences(A.prefix.substring(0, A.prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", stored[i]).commit();
            assertEquals(PlaylistStatus.valueOf(stored[i]), Audioplayer_1596989878_d05fc28940_PlaylistManager.readStatus(app));
            assertEquals(expected[i][0], Audioplayer_1596989878_d05fc28940_PlaylistManager.isLoading(app));
            assertEquals(expected[i][1], Audioplayer_1596989878_d05fc28940_PlaylistManager.isExpanding(app));
            assertEquals(expected[i][2], Audioplayer_1596989878_d05fc28940_PlaylistManager.isSaving(app));
        }
    }

    @Test
    public void managerBLoadsExpandsSavesAndLoadsBack() {
        // No file yet, so the first load reports NOT_FOUND.
        assertBroadcast(B, "PLAYLIST_NOT_LOADED", "NOT_FOUND", run(B, load(B, B.file, 0L)).get(0));
        Audioplayer_1596989883_0d3005d578_PlaylistManager.setCurrentPlaylist(playlist("evening", "Evening"));
        // Expect EXPANDED and SAVED, as with manager A.
        assertEquals(2, run(B, expandAndSave(B)).size());
        Audioplayer_1596989883_0d3005d578_PlaylistManager.setCurrentPlaylist(null);

        List<Intent> sent = run(B, Audioplayer_1596989883_0d3005d578_PlaylistManager.createLoadIntent(app, B.file));

        assertEquals(B.prefix + "broadcast.PLAYLIST_LOADED", sent.get(0).getAction());
        assertTracks(B, "evening", Audioplayer_1596989883_0d3005d578_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1596989883_0d3005d578_PlaylistManager.readStatus(app));
    }

    @Test
    public void managerCLoadsExpandsSavesAndLoadsBack() {
        assertBroadcast(C, "PLAYLIST_NOT_LOADED", "NOT_FOUND", run(C, load(C, C.file, 0L)).get(0));
        Audioplayer_1596989886_a1333c80a5_PlaylistManager.setCurrentPlaylist(playlist("night", "Night"));
        assertEquals(2, run(C, expandAndSave(C)).size());
        Audioplayer_1596989886_a1333c80a5_PlaylistManager.setCurrentPlaylist(null);

        List<Intent> sent = run(C, Audioplayer_1596989886_a1333c80a5_PlaylistManager.createLoadIntent(app, C.file));

        assertEquals(C.prefix + "broadcast.PLAYLIST_LOADED", sent.get(0).getAction());
        assertTracks(C, "night", Audioplayer_1596989886_a1333c80a5_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1596989886_a1333c80a5_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelledFileHandlerStopsItsLoadAndSave() throws Exception {
        saveFile("x.playlist", playlist("kept", "Kept"));
        final Playlist.PlaylistFileHandler loader = new Playlist.PlaylistFileHandler();
        loader.load(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // Sets the state from another thread in the middle of the load; the join makes
                // that write visible before the read goes on.
                Thread other = new Thread(() -> loader.state = Playlist.PlaylistFileHandler.StoreState.CANCELLED);
                other.start();
                try {
                    other.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.openFileInput(name);
            }
        }, "x.playlist");
        assertTrue(loader.isCancelled());
        // A cancelled load leaves the timestamp at 0.
        assertEquals(0L, loader.timestampMillis);
        try {
            loader.createPlaylist(app);
            fail("a cancelled load has no playlist");
        } catch (IOException expected) {
        }

        Playlist.PlaylistFileHandler saver = new Playlist.PlaylistFileHandler(playlist("new", "New"));
        // Cancelled before the save starts, so save throws InterruptedIOException.
        saver.state = Playlist.PlaylistFileHandler.StoreState.CANCELLED;
        try {
            saver.save(app, "x.playlist");
            fail("a cancelled save writes nothing");
        } catch (InterruptedIOException expected) {
        }
        Playlist.PlaylistFileHandler reader = new Playlist.PlaylistFileHandler();
        reader.load(app, "x.playlist");
        // The file still holds the earlier playlist, so the cancelled save did not overwrite it.
        assertEquals("kept", reader.createPlaylist(app).id);
    }

    private static MediaPlayer startedPlayer(Playlist playlist) throws IOException {
        // All players from this helper share the data source "track", which lasts 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("track"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("track");
        player.prepare();
        // Hands the playlist and the prepared player to AudioService, which then reports it
        // through getPlayer.
        AudioService.play(playlist, player);
        return player;
    }

    @Test
    public void replacingThePlayingPlaylistStopsItsPlayer() throws IOException {
        Playlist playing = playlist("morning", "Morning");
        MediaPlayer player = startedPlayer(playing);
        // Neither an expanded playlist with the same id but a different instance nor a loaded
        // playlist with another id stops the player.
        AudioService.onPlaylistExpanded(playlist("morning", "Morning"));
        AudioService.onPlaylistLoaded(playlist("evening", "Evening"));
        assertTrue(player.isPlaying());

        // A loaded playlist with the playing id stops the player even though its title differs,
        // and the player ends in the END state.
        AudioService.onPlaylistLoaded(playlist("morning", "Reloaded"));
        assertNull(AudioService.getPlayer());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        player = startedPlayer(playing);
        // Expanding the very instance that is playing stops its player, unlike the equal-id copy
        // at the start of the test.
        AudioService.onPlaylistExpanded(playing);
        assertNull(AudioService.getPlayer());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
