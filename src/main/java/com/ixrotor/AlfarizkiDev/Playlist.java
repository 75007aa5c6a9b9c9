/*
 * Models a playlist as an immutable value. A builder fills its tracks from four parallel string
 * arrays, and a handler writes it to or reads it from a private app file as JSON. Builder and
 * handler run on a worker thread and are cancelled from another through volatile state that they
 * check between tracks or reads. A handler works once: begin moves PENDING to RUNNING, and the
 * work ends DONE or FAILED unless a cancel got there first.
 */
package com.ixrotor.AlfarizkiDev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its id, title and other descriptive fields, and its tracks. It is immutable; a
 * {@link PlaylistBuilder} makes one, and a {@link PlaylistFileHandler} saves it to and loads it from
 * an app file.
 */
public final class Playlist {
    public final String id;
    public final String title;
    public final String description;
    /**
     * 0 after a load when the file has no iconRes, because load reads it with optInt.
     */
    public final int iconRes;
    public final String iconUri;
    public final String trackListDescription;
    public final String genre;
    public final String artist;
    public final String image;
    public final String version;
    public final String author;
    /**
     * The descriptive fields are taken from the builder as they are and may be null.
     */
    public final String created;
    /** Unmodifiable, in the order the tracks were added. */
    public final List<AudioItem> tracks;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        iconRes = builder.iconRes;
        iconUri = builder.iconUri;
        trackListDescription = builder.trackListDescription;
        genre = builder.genre;
        artist = builder.artist;
        image = builder.image;
        version = builder.version;
        author = builder.author;
        created = builder.created;
        // The copy means that tracks added to the builder after build() leave this playlist
        // unchanged. The AudioItem objects themselves are shared with the builder's list.
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    /**
     * Builds a playlist from its fields and the tracks of four parallel arrays. A manager runs
     * addTracks on its worker thread and may {@link #cancel()} it from the main thread: addTracks
     * then stops adding, and the caller should drop what build() returns.
     */
    public static final class PlaylistBuilder {
        /**
         * Public, so callers and load set them directly before build().
         */
        public String id;
        public String title;
        public String description;
        public int iconRes;
        public String iconUri;
        public String trackListDescription;
        public String genre;
        public String artist;
        public String image;
        public String version;
        public String author;
        public String created;
        /**
         * Only addTracks and load append here and nothing removes, so two addTracks calls give
         * both sets of tracks.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because cancel and the is-methods run on threads other than the one running
         * addTracks.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each entry of {@code files}, with the entries of the same index in
         * the other arrays ("" where one is shorter). Stops when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // started is set even when the builder is already cancelled, and then the loop adds
            // nothing.
            started = true;
            running = true;
            try {
                // The cancel flag is read before each track, so a cancel stops the loop after at
                // most the track being added. Every array must be non-null whenever files has
                // entries.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    // files[i] takes the position that load fills from a track's "url" entry.
                    tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                            entry(trackTypes, i)));
                }
            } finally {
                // In a finally, so running drops even when building a track throws.
                running = false;
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            // With titles of length 2, index 3 gives "" instead of an
            // ArrayIndexOutOfBoundsException.
            return (index < array.length) ? array[index] : "";
        }

        /** The playlist of the fields and the tracks added so far. */
        public Playlist build() {
            // Can be called at any time; it copies the tracks added so far, so after a cancel it
            // yields a partial list.
            return new Playlist(this);
        }

        /** Any thread may call it; a running addTracks stops at the next track. */
        public void cancel() {
            cancelled = true;
        }

        /** True until addTracks is first called, unless cancelled. */
        public boolean isPending() {
            // After cancel() with no addTracks, this is false and isCancelled is true; once
            // addTracks has run, it stays false for good.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            // During a cancelled addTracks, running stays true until the loop exits, yet this
            // already reports false.
            return running && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves one playlist to an app file, or loads one from it, once per handler. The file is UTF-8
     * JSON:
     * <pre>
     * {"timestampMillis": 1596989878000,
     *  "playlist": {"id": "...", "title": "...", "description": "...", "iconRes": 0, "iconUri": "...",
     *               "trackListDescription": "...", "genre": "...", "artist": "...", "image": "...",
     *               "version": "...", "author": "...", "created": "...",
     *               "tracks": [{"title": "...", "description": "...", "url": "...", "type": "url"}]}}
     * </pre>
     * timestampMillis is when it was saved; a null field is left out. The work runs on a manager's
     * worker thread; another thread cancels it by setting {@link #state} to CANCELLED. A load then
     * stops and returns; a save stops before it touches the file and throws InterruptedIOException.
     */
    public static final class PlaylistFileHandler {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The updater finds the field by the name "state", which must keep that name and stay
         * volatile, or newUpdater throws when the class is initialized.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistFileHandler, StoreState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFileHandler.class, StoreState.class, "state");

        /** Other threads may only set it to CANCELLED; the handler never moves it from there. */
        public volatile StoreState state = StoreState.PENDING;
        /** When the loaded file was saved, or when the save wrote it. */
        public long timestampMillis;
        /**
         * Set by the save constructor or by a completed load; in a load handler it stays null
         * until then.
         */
        private Playlist playlist;

        /** A handler for a load. */
        public PlaylistFileHandler() {
        }

        /** A handler for saving {@code playlist}. */
        public PlaylistFileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app file {@code name}: its timestamp and its playlist. Returns early, leaving
         * the state CANCELLED, when cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is no playlist file (the state is FAILED)
         */
        public void load(Context context, String name) throws IOException {
            // A handler cancelled before it started loads nothing, so createPlaylist later throws.
            if (!begin()) {
                return;
            }
            try {
                // openFileInput throws FileNotFoundException for a missing file. Being an
                // IOException, it is caught below and leaves the state FAILED.
                String text = read(context.openFileInput(name));
                if (text == null) {
                    // read returned null because of a cancel, so the state stays CANCELLED and
                    // playlist stays null.
                    return;
                }
                JSONObject file = new JSONObject(text);
                JSONObject fields = file.getJSONObject("playlist");
                PlaylistBuilder builder = new PlaylistBuilder(
                        fields.optString("id", null), fields.optString("title", null));
                builder.description = fields.optString("description", null);
                builder.iconRes = fields.optInt("iconRes");
                builder.iconUri = fields.optString("iconUri", null);
                builder.trackListDescription = fields.optString("trackListDescription", null);
                builder.genre = fields.optString("genre", null);
                builder.artist = fields.optString("artist", null);
                builder.image = fields.optString("image", null);
                builder.version = fields.optString("version", null);
                builder.author = fields.optString("author", null);
                builder.created = fields.optString("created", null);
                JSONArray tracks = fields.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track, so a cancel partway through leaves
                    // timestampMillis and playlist untouched.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    builder.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.optString("url", null),
                            track.optString("type", null)));
                }
                // Read only after every track, so a file without timestampMillis fails even when
                // all its tracks parsed.
                timestampMillis = file.getLong("timestampMillis");
                playlist = builder.build();
                // compareAndSet keeps a CANCELLED that arrived during the work: the playlist is
                // then loaded, but the state still reads CANCELLED.
                STATE.compareAndSet(this, StoreState.RUNNING, StoreState.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, StoreState.RUNNING, StoreState.FAILED);
                // Malformed JSON, a missing required key or a track entry that is no object all
                // end here. Each is reported as an IOException that keeps the cause.
                throw new IOException("Not a playlist file: " + name, e);
            } catch (IOException | RuntimeException e) {
                STATE.compareAndSet(this, StoreState.RUNNING, StoreState.FAILED);
                // Rethrown unchanged, so a caller still sees FileNotFoundException for a missing
                // file.
                throw e;
            }
        }

        /** Returns the text, or null when cancelled before the end. Closes the stream. */
        private String read(InputStream in) throws IOException {
            // Decodes as UTF-8, the charset that save writes.
            Reader reader = new InputStreamReader(in, "UTF-8");
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                for (int n; (n = reader.read(buffer)) != -1; ) {
                    // Checked after each read of up to 8192 chars, so a cancel during a long file
                    // takes effect within one buffer.
                    if (isCancelled()) {
                        return null;
                    }
                    text.append(buffer, 0, n);
                }
                return text.toString();
            } finally {
                // Closing the reader also closes the stream from openFileInput, on every way out,
                // the cancel included.
                reader.close();
            }
        }

        /**
         * The playlist that load read.
         *
         * @throws IOException when load read none (not run, cancelled or failed)
         */
        public Playlist createPlaylist(Context context) throws IOException {
            // Null here after a cancelled or failed load, or for a load handler that never ran. A
            // save handler returns the playlist it was given.
            if (playlist == null) {
                throw new IOException("No playlist was loaded");
            }
            return playlist;
        }

        /**
         * Writes the playlist, with the current time as its timestamp, to the app file
         * {@code name}, replacing it.
         *
         * @throws InterruptedIOException when cancelled; the file is then left as it was
         * @throws IOException when it cannot be written (the state is FAILED)
         */
        public void save(Context context, String name) throws IOException {
            if (!begin()) {
                throw new InterruptedIOException("Saving " + name + " was cancelled");
            }
            try {
                // One timestamp is taken up front, so the file and timestampMillis hold the same
                // value.
                long now = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                // On a handler made for load, playlist is null, so this throws
                // NullPointerException and the catch below sets FAILED.
                for (AudioItem track : playlist.tracks) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("Saving " + name + " was cancelled");
                    }
                    // Putting a null value removes the key in org.json, which is how null fields
                    // stay out of the file.
                    tracks.put(new JSONObject().put("title", track.title)
                            .put("description", track.description).put("url", track.url)
                            .put("type", track.type));
                }
                JSONObject fields = new JSONObject().put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("iconRes", playlist.iconRes).put("iconUri", playlist.iconUri)
                        .put("trackListDescription", playlist.trackListDescription)
                        .put("genre", playlist.genre).put("artist", playlist.artist)
                        .put("image", playlist.image).put("version", playlist.version)
                        .put("author", playlist.author).put("created", playlist.created)
                        .put("tracks", tracks);
                byte[] bytes = new JSONObject().put("timestampMillis", now).put("playlist", fields)
                        .toString().getBytes("UTF-8");
                // Last cancel check, because openFileOutput in MODE_PRIVATE replaces the existing
                // file. A cancel after this point no longer stops the write.
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + name + " was cancelled");
                }
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    // Closed in a finally, so a failed write still releases the file.
                    out.close();
                }
                // Set only once the bytes are written and the stream is closed, so a failed save
                // keeps the previous value.
                timestampMillis = now;
                STATE.compareAndSet(this, StoreState.RUNNING, StoreState.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, StoreState.RUNNING, StoreState.FAILED);
                throw new IOException("Cannot write the playlist to " + name, e);
            } catch (IOException | RuntimeException e) {
                STATE.compareAndSet(this, StoreState.RUNNING, StoreState.FAILED);
                throw e;
            }
        }

        /** Moves PENDING to RUNNING; false when cancelled first. A second load or save throws. */
        private boolean begin() {
            // Only one caller can win the move from PENDING to RUNNING, so the work runs once even
            // if load and save race.
            if (STATE.compareAndSet(this, StoreState.PENDING, StoreState.RUNNING)) {
                return true;
            }
            // A cancel before the start gives false. RUNNING, DONE or FAILED mean the handler was
            // already used, and that throws.
            if (isCancelled()) {
                return false;
            }
            throw new IllegalStateException("A file handler loads or saves once");
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * FAILED is set only in the catch blocks, and only when the state was still RUNNING.
         */
        public boolean isFailed() {
            return state == StoreState.FAILED;
        }
    }
}
