/*
 * Opens and prepares a MediaPlayer for one AudioItem off the main thread and reports through one
 * PlayerListener. onPreExecute and onPostExecute run on the main thread, with doInBackground
 * between them. The failure code and message recorded in fields by doInBackground are read
 * afterwards in onPostExecute.
 */
package com.ixrotor.AlfarizkiDev;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Prepares a MediaPlayer for a track in the background. The listener hears the status codes first
 * (STATUS_PREPARING while it works; STATUS_UNAVAILABLE or STATUS_REFUSED with a message when it
 * fails), then the result, which is null after a failure.
 */
final class PlayerResultTask extends AsyncTask<Void, Void, PlayerResult> {
    static final int STATUS_PREPARING = 1;
    /** The source could not be opened or read. */
    static final int STATUS_UNAVAILABLE = -1;
    /** The source was refused (bad address or no permission). */
    static final int STATUS_REFUSED = -3;

    interface PlayerListener {
        void onResult(PlayerResult result);

        void onStatus(String message, int code);
    }

    private final String source;
    private final PlayerListener listener;
    private String message;
    private int code;

    PlayerResultTask(AudioItem item, PlayerListener listener) {
        // A non-empty local path wins; an item whose path is "" plays from its url.
        this.source = item.path.length() > 0 ? item.path : item.url;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // The message here is the source itself; the listeners in this package keep messages only
        // for the two failure codes.
        listener.onStatus(source, STATUS_PREPARING);
    }

    @Override
    protected PlayerResult doInBackground(Void... voids) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(source);
            player.prepare();
            return new PlayerResult(player);
        } catch (IOException e) {
            // IOException means the source could not be opened or read; the argument, permission
            // and state exceptions below count as refusals.
            code = STATUS_UNAVAILABLE;
            message = e.getMessage();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            code = STATUS_REFUSED;
            message = e.getMessage();
        }
        // Reached only after a failure: the unprepared player is released here, and the null
        // result carries the failure.
        player.release();
        return null;
    }

    @Override
    protected void onPostExecute(PlayerResult result) {
        // An exception message may be null, and then the source is reported instead. On failure
        // onStatus always comes before onResult(null).
        if (result == null)
            listener.onStatus(message != null ? message : source, code);
        listener.onResult(result);
    }
}
