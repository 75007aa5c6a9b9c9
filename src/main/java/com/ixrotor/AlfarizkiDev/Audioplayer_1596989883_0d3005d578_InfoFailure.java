/*
 * Runnable for a track-info read that failed: it closes the progress dialog that showInfo opened
 * on the screen it holds and reports the failure.
 */
package com.ixrotor.AlfarizkiDev;

import android.widget.Toast;

/**
 * Failure path: the dialog with id 3 is removed and a toast is shown.
 */
final class Audioplayer_1596989883_0d3005d578_InfoFailure
    implements Runnable
{

            Audioplayer_1596989883_0d3005d578_InfoFailure(Audioplayer_1596989883_0d3005d578 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // removeDialog also discards the dialog, so the next showDialog(3) builds it anew.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1596989883_0d3005d578 activity;
}
