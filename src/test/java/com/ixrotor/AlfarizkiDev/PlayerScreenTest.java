/*
 * Runs each of the three Audioplayer screens through the tap and long-tap flows. For every screen
 * it registers fake media in ShadowMediaPlayer and ShadowMediaMetadataRetriever, keyed by the same
 * source string the screen uses. It then clicks rows laid out by AppLaunchTest and idles the main
 * looper so posted work finishes, before checking the player, the time label, the info dialog, the
 * tags view and the toasts. AsyncTasks run inline because of the @Before method, and the @After
 * method tears down the screen and AudioService, whose player outlives any one screen.
 */
package com.ixrotor.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The three player screens as the launcher starts them: a tapped track plays, a long-tapped track
 * shows its info, with the stream fallback and the error toast.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private static final String[] SCREENS = {"com.ixrotor.AlfarizkiDev.Audioplayer",
            "com.ixrotor.AlfarizkiDev.Audioplayer_1596989883_0d3005d578",
            "com.ixrotor.AlfarizkiDev.Audioplayer_1596989886_a1333c80a5"};

    @Before
    public void runTasksInline() {
        // Background tasks run synchronously on the calling thread; their results still reach the
        // UI only when the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopPlayer() {
        AppLaunchTest.destroyLaunched();
        // AudioService keeps its player across launches, so stopping it here keeps playback from
        // one test out of the next.
        AudioService.stop();
    }

    private static AudioItem track(Audioplayer screen, String type) {
        for (AudioItem item : screen.getCurrentPlaylist().tracks)
            if (item.type.equals(type))
                return item;
        // Every screen's playlist must hold at least one track of the asked type, or the test
        // fails here.
        throw new AssertionError("no " + type + " track");
    }

    private static String source(AudioItem item) {
        // A non-empty path takes precedence over the url; the shadow registrations are keyed by
        // this string, so it has to match what the screen hands to the player and the retriever.
        return item.path.length() > 0 ? item.path : item.url;
    }

    private static View row(Audioplayer screen, AudioItem item) {
        // The child index equals the playlist index only while the list sits at its top with the
        // row laid out, since RecyclerView holds only its visible children.
        return AppLaunchTest.layOutTracks(screen).getChildAt(screen.getCurrentPlaylist().tracks.indexOf(item));
    }

    /** The text of the info dialog on the screen, which is then closed with its OK button. */
    private static String shownInfo() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal finish, so the next long tap's dialog is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    @Test
    public void tappedTrackPlaysAndFailedSourceToastsItsStatus() throws Exception {
        for (String name : SCREENS) {
            Audioplayer screen = (Audioplayer) AppLaunchTest.launch(name);
            AudioItem first = screen.getCurrentPlaylist().tracks.get(0);
            AudioItem second = screen.getCurrentPlaylist().tracks.get(1);
            // Duration 90000 ms with no preparation delay; 90000 ms is 1 min 30 s, which the time
            // label shows as 1:30.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source(first)), new ShadowMediaPlayer.MediaInfo(90000, 0));
            // Setting this source throws, and the message carries the screen name, so a toast left
            // over from an earlier screen cannot pass the check.
            ShadowMediaPlayer.addException(DataSource.toDataSource(source(second)), new IOException("gone: " + name));

            row(screen, first).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(name, AudioService.getPlayer().isPlaying());
            TextView time = (TextView) screen.findViewById(R.id.time);
            assertEquals(View.VISIBLE, time.getVisibility());
            assertEquals("0:00 / 1:30", time.getText().toString());

            row(screen, second).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("gone: " + name, ShadowToast.getTextOfLatestToast());
            // The failed second track leaves the first track's player running.
            assertTrue(AudioService.getPlayer().isPlaying());
        }
    }

    @Test
    public void longTappedTrackShowsItsInfoStreamFallbackOrError() throws Exception {
        for (String name : SCREENS) {
            Audioplayer screen = (Audioplayer) AppLaunchTest.launch(name);
            AudioItem tagged = screen.getCurrentPlaylist().tracks.get(0);
            DataSource taggedSource = DataSource.toDataSource(source(tagged));
            ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
            ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
            ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
            ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");

            row(screen, tagged).performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            String info = shownInfo();
            assertTrue(info, info.contains("Artist: Singer") && info.contains("Album: Record") && info.contains(tagged.url));
            // The tags view shows exactly the text of the dialog.
            assertEquals(info, ((TextView) screen.findViewById(R.id.tags)).getText().toString());
            assertTrue(screen.infoReady);

            AudioItem stream = track(screen, "stream");
            row(screen, stream).performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            info = shownInfo();
            // No metadata is registered for the stream, so its artist line is empty, and none of
            // the tagged track's values carry over.
            assertTrue(info, info.contains("URL: " + stream.url) && info.contains("Artist: \n"));
            assertFalse(info, info.contains("Singer"));

            // The same source now throws on read, which drives the error path.
            ShadowMediaMetadataRetriever.addException(taggedSource, new IllegalArgumentException("unreadable"));
            row(screen, tagged).performLongClick();
            Dialog reading = ShadowDialog.getLatestDialog();
            // Checked before idling: the progress dialog shows while the read's result is still
            // pending on the main looper.
            assertTrue(reading instanceof ProgressDialog && reading.isShowing());
            shadowOf(Looper.getMainLooper()).idle();
            // The failure shows the string resource, not the exception's message.
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
