/*
 * Adapts PlayerResultTask's two callbacks to one activity. Each prepared result goes to the
 * activity's onResult together with the item captured at construction. Failure messages are
 * written to the activity's statusMessage field. The STATUS_PREPARING notice that onPreExecute
 * sends is dropped here.
 */
package com.ixrotor.AlfarizkiDev;

/**
 * Load callback bound to one activity and one item.
 */
final class Audioplayer_1596989883_0d3005d578_PlayerListener
    implements PlayerResultTask.PlayerListener
{

            Audioplayer_1596989883_0d3005d578_PlayerListener(Audioplayer_1596989883_0d3005d578 activity, AudioItem audioItem)
    {
        this.activity = activity;
        
        item = audioItem;
    }

    @Override
    public final void onResult(PlayerResult result)
    {
        // Passes the result on together with the item that was requested.
        activity.onResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only these two codes keep the message. Errors with any other code are ignored.
        if (code == PlayerResultTask.STATUS_REFUSED || code == PlayerResultTask.STATUS_UNAVAILABLE)
            activity.statusMessage = message;
    }

    /**
     * Both references are fixed at construction, so one listener always reports to the same
     * activity and item; each track needs its own listener.
     */
    final Audioplayer_1596989883_0d3005d578 activity;
    final AudioItem item;
}
