/*
 * Launches launcher activities the way the launcher does and runs the services they start, then
 * measures the track list at a fixed size and reads the title and description of each visible row.
 * launch records each controller in a static list, and destroyLaunched pauses, stops and destroys
 * them after every test. The second test checks that the playlist saved to its file on the first
 * launch produces a FRESH status and three rows on the next launch, once the manager's current
 * playlist has been cleared.
 */
package com.ixrotor.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does: every MAIN/LAUNCHER activity of the manifest, each showing
 * its playlist. Prints what each screen shows (the README's start command runs this).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    /** The screens started by launch, destroyed after each test: their receivers outlive the test. */
    private static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    @After
    public void destroyScreens() {
        destroyLaunched();
    }

    /**
     * Static so that the static launch can record into the list; clearing it keeps destroyed
     * controllers from being destroyed again in the next test.
     */
    static void destroyLaunched() {
        for (ActivityController<? extends Activity> screen : launched)
            screen.pause().stop().destroy();
        launched.clear();
    }

    static Activity launch(String activityClass) throws Exception {
        // The intent matches what the launcher sends, so the activity sees ACTION_MAIN with
        // CATEGORY_LAUNCHER.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), activityClass);
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before any service it started runs.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(activityClass).asSubclass(Activity.class), intent).setup();
        launched.add(controller);
        Activity screen = controller.get();
        // Services started during setup run only here, on this thread; the screen is returned
        // after they and the main-thread work they posted have finished.
        AppHost.runStartedServices();
        return screen;
    }

    /** The track list, laid out as on a 480 x 800 screen. */
    static RecyclerView layOutTracks(Activity screen) {
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.tracks);
        // Without a measure and layout pass the RecyclerView creates no child views; exact specs
        // give the same rows on every run.
        tracks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        tracks.layout(0, 0, 480, 800);
        return tracks;
    }

    static List<String> shownTracks(Activity screen) {
        RecyclerView tracks = layOutTracks(screen);
        List<String> shown = new ArrayList<>();
        // Only rows that fit in the 800-pixel height exist as children, so this collects the
        // visible rows, not every track.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // Each row must contain android.R.id.text1 and text2 TextViews; if either is missing,
            // findViewById returns null and the getText call below throws.
            TextView title = (TextView) tracks.getChildAt(i).findViewById(android.R.id.text1);
            TextView description = (TextView) tracks.getChildAt(i).findViewById(android.R.id.text2);
            shown.add(title.getText() + " - " + description.getText());
        }
        return shown;
    }

    @Test
    public void eachLauncherScreenShowsItsPlaylist() throws Exception {
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // The manifest must declare exactly three MAIN/LAUNCHER activities.
        assertEquals(3, launchers.size());
        for (ResolveInfo launcher : launchers) {
            Activity screen = launch(launcher.activityInfo.name);
            List<String> shown = shownTracks(screen);
            System.out.println("== " + screen.getTitle() + " (" + launcher.activityInfo.name + ")");
            for (String track : shown)
                System.out.println("   " + track);
            // Each screen must show at least two rows.
            assertTrue(shown.size() >= 2);
            // Every launcher activity is cast to Audioplayer; index 4 of playlistResources() must
            // name a string array whose first entry is the first row's title.
            String[] titles = screen.getResources().getStringArray(((Audioplayer) screen).playlistResources()[4]);
            assertTrue(shown.get(0).startsWith(titles[0] + " - "));
        }
    }

    @Test
    public void savedPlaylistIsLoadedFromItsFileOnTheNextStart() throws Exception {
        Activity first = launch("com.ixrotor.AlfarizkiDev.Audioplayer");
        String file = first.getString(R.string.audioplayer_1596989878_d05fc28940_filename);
        assertTrue(first.getFileStreamPath(file).exists());
        // With the current playlist cleared through the static setter, the next launch has to take
        // its tracks from the file checked above.
        Audioplayer_1596989878_d05fc28940_PlaylistManager.setCurrentPlaylist(null);

        Activity next = launch("com.ixrotor.AlfarizkiDev.Audioplayer");
        // The status is read back through the new screen, and three rows must then be shown.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1596989878_d05fc28940_PlaylistManager.readStatus(next));
        assertEquals(3, shownTracks(next).size());
    }
}
