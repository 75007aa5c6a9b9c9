/*
 * Reads a track's tags on a background thread and hands them back on the main thread.
 * Reader.doInBackground points a MediaMetadataRetriever at the item's device path or its url,
 * builds a TrackInfo from it and releases the retriever on every path. onPostExecute then passes
 * the tags to the TrackInfoListener, or runs onFailure when reading threw and left null.
 */
package com.ixrotor.AlfarizkiDev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * A track's tags (title, artist, album, genre), read with MediaMetadataRetriever.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;

    /**
     * The retriever must already have a data source; all four fields are filled from it in one
     * pass and are never null.
     */
    private TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    /**
     * extractMetadata gives null for an absent tag, which becomes an empty string here.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Reads the tags of a device file (path) or a web file (url) in the background, then tells the
     * listener, or runs onFailure when the source can't be read.
     */
    static final class Reader extends AsyncTask<AudioItem, Void, TrackInfo> {
        private final TrackInfoListener listener;
        private final Runnable onFailure;

        Reader(TrackInfoListener listener, Runnable onFailure) {
            this.listener = listener;
            this.onFailure = onFailure;
        }

        @Override
        protected TrackInfo doInBackground(AudioItem... items) {
            // Only items[0] is read, so extra items passed to execute are ignored.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A non-empty path takes precedence over url; an empty path means the item is read
                // from its url with an empty header map.
                if (items[0].path.length() > 0)
                    retriever.setDataSource(items[0].path);
                else
                    retriever.setDataSource(items[0].url, new HashMap<String, String>());
                return new TrackInfo(retriever);
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // nothing left to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (info != null)
                listener.onTrackInfo(info);
            else
                onFailure.run();
        }
    }
}
