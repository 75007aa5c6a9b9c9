/*
 * Screen that asks its playlist manager service for a playlist, lists the tracks and plays or
 * describes them. onCreate registers for the manager's three playlist broadcasts and then starts a
 * load. On PLAYLIST_NOT_LOADED, PlaylistReceiver sets an empty playlist and requests EXPAND from
 * the resource arrays; a loaded or expanded playlist is read from the manager's current playlist.
 * A tap runs a PlayerResultTask whose listener ends in onResult, which hands the player to
 * AudioService; a long tap fills the info fields shown on the tags line and in dialog 2. A
 * main-thread Handler refreshes the time line every second while it is visible.
 */
package com.ixrotor.AlfarizkiDev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Player screen: lists the tracks of its playlist, plays a tapped track and shows a long-tapped
 * track's info. The playlist comes from its PlaylistManager: loaded from its file, or expanded from
 * the screen's string arrays and saved when there is no file yet. The other two player screens
 * extend this one and differ only in their manager, playlist resources and listener classes.
 */
public class Audioplayer extends Activity {
    /**
     * The toast text onResult shows when no player came back.
     */
    String statusMessage;
    /**
     * Package-visible so the info listener classes can fill them; infoText formats them for
     * display.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoUrl = "";
    /**
     * showInfo sets it false when reading starts, and the info listener sets it true once every
     * field is filled.
     */
    boolean infoReady;

    private TextView timeView;
    private TextView tagsView;
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Bound to the main looper so the time updates run on the thread that may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks can find and drop the pending update.
     */
    private final Runnable timeUpdater = this::updateTime;
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    // ---------- what sets the screens apart ----------

    /** The playlist id, title and file name strings and the files, titles, descriptions and track types arrays. */
    int[] playlistResources() {
        // Callers read this array by index, so a subclass must return its ids in this same order.
        return new int[] {R.string.audioplayer_1596989878_d05fc28940_playlist_id,
                R.string.audioplayer_1596989878_d05fc28940_title,
                R.string.audioplayer_1596989878_d05fc28940_filename,
                R.array.audioplayer_1596989878_d05fc28940_files,
                R.array.audioplayer_1596989878_d05fc28940_titles,
                R.array.audioplayer_1596989878_d05fc28940_descriptions,
                R.array.audioplayer_1596989878_d05fc28940_track_types};
    }

    /** The prefix of the manager's actions and broadcasts, ending in '.'. */
    String managerPrefix() {
        return Audioplayer_1596989878_d05fc28940_PlaylistManager.getActionPrefix();
    }

    /** The prefix of the manager's extras. */
    String extraPrefix() {
        // Prepended to every extra name PlaylistReceiver puts into the EXPAND intent.
        return "com.ixrotor.AlfarizkiDev.PlaylistManager.";
    }

    /**
     * Subclasses override these hooks to reach their own manager and listener classes; the base
     * versions use the first playlist's classes.
     */
    Intent createLoadIntent(String filename) {
        return Audioplayer_1596989878_d05fc28940_PlaylistManager.createLoadIntent(this, filename);
    }

    Playlist getCurrentPlaylist() {
        return Audioplayer_1596989878_d05fc28940_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1596989878_d05fc28940_PlaylistManager.setCurrentPlaylist(playlist);
    }

    PlayerResultTask.PlayerListener createPlayerListener(AudioItem item) {
        return new Audioplayer_PlayerListener(this, item);
    }

    TrackInfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_InfoListener(this, item);
    }

    Runnable createStreamInfo(AudioItem item) {
        return new Audioplayer_StreamInfo(this, item);
    }

    Runnable createInfoFailure() {
        return new Audioplayer_InfoFailure(this);
    }

    /** The info fields as the tags line and dialog 2 show them. */
    String infoText() {
        return getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoGenre, infoUrl);
    }

    // ---------- screen ----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        // Index 1 is a string resource id, so setTitle(int) looks up the text.
        setTitle(playlistResources()[1]);
        timeView = (TextView) findViewById(R.id.time);
        tagsView = (TextView) findViewById(R.id.tags);
        DetachingRecyclerView tracks = (DetachingRecyclerView) findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        // Each action is built on the manager's own prefix, e.g. the prefix plus
        // "broadcast.PLAYLIST_LOADED".
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
            filter.addAction(managerPrefix() + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so an early answer is not lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The answer comes back later as one of the three broadcasts above.
        startService(createLoadIntent(getString(playlistResources()[2])));
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and pending time updates removed, so neither touches a
        // destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        handler.removeCallbacks(timeUpdater);
        super.onDestroy();
    }

    /** Handles the manager's answers: shows a loaded or expanded playlist, expands one that isn't saved. */
    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, LOADED or EXPANDED, means the manager's current playlist is ready
            // to show.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                int[] res = playlistResources();
                // An empty playlist with this screen's id and title is set as current before the
                // expansion is requested.
                setCurrentPlaylist(new Playlist.PlaylistBuilder(getString(res[0]), getString(res[1])).build());
                Intent expand = createLoadIntent(getString(res[2]));
                // The load intent is reused with its filename extra but given the EXPAND action;
                // the four resource ids tell the manager which arrays to read, and
                // SAVE_AFTER_EXPANDING asks it to write the playlist file.
                expand.setAction(managerPrefix() + "action.EXPAND");
                expand.putExtra(extraPrefix() + "extra.FILES_RES_ID", res[3]);
                expand.putExtra(extraPrefix() + "extra.TITLES_RES_ID", res[4]);
                expand.putExtra(extraPrefix() + "extra.DESCRIPTIONS_RES_ID", res[5]);
                expand.putExtra(extraPrefix() + "extra.TRACK_TYPES_RES_ID", res[6]);
                expand.putExtra(extraPrefix() + "extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    }

    void showPlaylist(Playlist playlist) {
        // A null playlist shows an empty list instead of failing.
        adapter.tracks = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
        adapter.notifyDataSetChanged();
    }

    /** Prepares the track's player; onResult plays it. */
    void play(AudioItem item) {
        new PlayerResultTask(item, createPlayerListener(item)).execute();
    }

    void onResult(AudioItem item, PlayerResult result) {
        // A null result, or one without a player, means preparation failed, and statusMessage is
        // shown instead.
        if (result != null && result.player != null) {
            // AudioService releases whatever was playing before, so only one track sounds at a
            // time.
            AudioService.play(getCurrentPlaylist(), result.player);
            // Makes the time line visible and starts its once-a-second refresh.
            showTime();
        } else {
            Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows dialog 3 while the track's tags are read, then dialog 2 with the info. */
    void showInfo(AudioItem item) {
        infoReady = false;
        // Dialog 3 is the progress dialog from onCreateDialog; the info listener or the failure
        // runnable removes it.
        showDialog(3);
        // Stream tracks skip TrackInfo.Reader; their info is produced on the main thread through
        // the handler.
        if ("stream".equals(item.type))
            handler.post(createStreamInfo(item));
        else
            new TrackInfo.Reader(createInfoListener(item), createInfoFailure()).execute(item);
    }

    void showTags() {
        tagsView.setText(infoText());
    }

    void hideTime() {
        handler.removeCallbacks(timeUpdater);
        // GONE also ends the refresh loop, since updateTime reposts itself only while the view is
        // visible.
        timeView.setVisibility(View.GONE);
    }

    void showTime() {
        timeView.setVisibility(View.VISIBLE);
        updateTime();
    }

    private void updateTime() {
        // Any pending run is dropped first, so a call from showTime never leaves two loops
        // running.
        handler.removeCallbacks(timeUpdater);
        MediaPlayer player = AudioService.getPlayer();
        // With no player the previous text stays as it was.
        if (player != null)
            timeView.setText(String.format(Locale.US, "%s / %s",
                    clock(player.getCurrentPosition()), clock(player.getDuration())));
        // Re-arms itself every second for as long as the time line is visible.
        if (timeView.getVisibility() == View.VISIBLE)
            handler.postDelayed(timeUpdater, 1000);
    }

    private static String clock(int millis) {
        // Negative values, such as a duration of -1 while it is unknown, clamp to 0:00; 75 000 ms
        // gives 75 seconds, shown as 1:15.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates dialog 3 once and reuses it until removeDialog drops it.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) // made anew for each track: dropped when it closes
            return new AlertDialog.Builder(this).setMessage(infoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> removeDialog(2)).create();
        return super.onCreateDialog(id);
    }

    /** The track list: a tap plays a track, a long tap shows its info. */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * showPlaylist swaps the whole list; it starts empty so getItemCount works before any
         * playlist arrives.
         */
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_2 has two lines: text1 takes the title, text2 the description.
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
            // The listeners are set on every bind because a holder is recycled across positions
            // and must act on its current item.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.itemView.setOnLongClickListener(view -> {
                showInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }
}
