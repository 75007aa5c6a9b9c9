/*
 * Robolectric tests of the track list: the span count that ColumnGridLayoutManager picks for a
 * view width under different screen-size qualifiers, the Audioplayer screen's RecyclerView losing
 * its adapter once it is removed from its parent, and the decode format Glide is built with.
 * columnsFor lays out a fresh view and attaches a new manager, so each call is independent of the
 * others.
 */
package com.ixrotor.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The track list's controls: the column count, the adapter dropped on detach, and Glide's options.
 */
@RunWith(RobolectricTestRunner.class)
public class ListControlsTest {

    /**
     * Lays the view out before attaching, because an unlaid view has width zero and, as the next
     * test shows, then keeps the requested count until a global layout.
     */
    private static int columnsFor(int viewWidth) {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, viewWidth, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void largeScreenPicksColumnsCloseToAThirdOfTheScreen() {
        // goal 1200 / 3 = 400: 2000 / 5 hits it exactly; 1000 / 3 (333) beats 1000 / 4 (250)
        assertEquals(5, columnsFor(2000));
        assertEquals(3, columnsFor(1000));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void otherScreensKeepTheRequestedColumns() {
        // With the normal size qualifier the requested 3 stays, even at the width that gives 5 on
        // xlarge.
        assertEquals(3, columnsFor(2000));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void unmeasuredViewIsRecountedAfterItsLayout() {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 1);
        view.setLayoutManager(manager);
        manager.onAttachedToWindow(view);
        // Width is still zero here, so the requested 1 is kept.
        assertEquals(1, manager.getSpanCount());
        view.layout(0, 0, 2400, 800);
        // Dispatched by hand so the recount hooked on the tree observer runs before the next
        // assert; at 2400 px it yields 2.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void detachedListDropsItsAdapter() throws Exception {
        Audioplayer screen = (Audioplayer) AppLaunchTest.launch("com.ixrotor.AlfarizkiDev.Audioplayer");
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.tracks);
        assertNotNull(tracks.getAdapter());
        ((ViewGroup) tracks.getParent()).removeView(tracks);
        assertNull(tracks.getAdapter());
        AppLaunchTest.destroyLaunched();
    }

    @Test
    public void glideTakesTheDecodeFormatOfGlideConfiguration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Glide glide = Glide.get(context);
        // Glide's private field is read by reflection, so renaming it makes this test fail with
        // NoSuchFieldException.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
