/*
 * Runs download requests one at a time on the IntentService worker thread, writing each URI to a
 * file or directory path and reporting through local broadcasts: DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR and CANCELLED. Each broadcast copies the request intent's extras and then sets
 * its own, so receivers can match it to their request. Cancel intents are checked in
 * onStartCommand on the main thread before they are queued, and set volatile flags that the busy
 * worker reads. The fromUri and timestamp fields hold the current download so a cancel can be
 * matched against it. onCreate must set broadcastManager before any request is handled, since
 * every report goes through it.
 */
package com.ixrotor.AlfarizkiDev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * A cancel intent names the download to stop with EXTRA_FROM_URI and optionally
     * EXTRA_TIMESTAMP.
     */
    public static final String ACTION_CANCEL = "com.ixrotor.ExampleStudio.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.ixrotor.ExampleStudio.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.ixrotor.ExampleStudio.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.ixrotor.ExampleStudio.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.ixrotor.ExampleStudio.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.ixrotor.ExampleStudio.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixrotor.ExampleStudio.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixrotor.ExampleStudio.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.ixrotor.ExampleStudio.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.ixrotor.ExampleStudio.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixrotor.ExampleStudio.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.ixrotor.ExampleStudio.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.ixrotor.ExampleStudio.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.ixrotor.ExampleStudio.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixrotor.ExampleStudio.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Added to every broadcast, so receivers filtering on the default category get them.
     */
    private static final String CATEGORY = Intent.CATEGORY_DEFAULT;
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download, so a cancel can also stop the transfer now in progress through
     * this listener's own flag.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }


    /**
     * Returns the target file when it was written, or when it already existed and overwrite is
     * false. Returns null for a null URI or path, and after an IOException once ERROR has been
     * broadcast. Throws when the path is a directory and no file name can be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent fromIntent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // With no content disposition or MIME type, the name comes from the URI, e.g. a
                // URI ending in /docs/b.pdf into directory d gives d/b.pdf.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // No network access and no DOWNLOADING broadcast in this case, but onHandleIntent
            // still reports DOWNLOADED for the existing file.
            if (!overwrite && toFile.exists()) {
                result = toFile;
            } else {
                WifiManager.WifiLock wifiLock = null;
                Context context = getApplicationContext();
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally undoes the
                        // acquire. A failed acquire is only printed, and the download goes on
                        // without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String toPathActual = toFile.getAbsolutePath();
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(CATEGORY);
                    if (fromIntent != null) {
                        downloadingIntent.putExtras(fromIntent.getExtras());
                    }
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    // The actual path replaces the requested one, which differs when a directory
                    // was given.
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPathActual);
                    broadcastManager.sendBroadcast(downloadingIntent);
                    // The listener gets a copy of the request intent, so its progress broadcasts
                    // carry the same extras.
                    progressListener = new ProgressListener(fromUri, new Intent(fromIntent));
                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    result = toFile;
                    // The finally block still runs before this return and releases the lock.
                    return result;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The result stays null, so onHandleIntent sends no DOWNLOADED. If a cancel
                    // came first, it still also sends CANCELLED.
                    broadcastError(fromUri, e.getMessage(), fromIntent);
                } finally {
                    // Checked because the acquire may have failed, leaving nothing to release.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return result;
    }
    private void broadcastCancelled(String fromUri, Intent fromIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(CATEGORY);
        if (fromIntent != null) {
            cancelledIntent.putExtras(fromIntent.getExtras());
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
	}
    /**
     * Also used when the request lacks a URI or path, in which case EXTRA_FROM_URI holds whatever
     * was read from the request, possibly null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent fromIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(CATEGORY);
        if (fromIntent != null) {
            errorIntent.putExtras(fromIntent);
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Both flags are set so that a download still running returns true from its next
        // onProgress call.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request has been acted on in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Each download starts uncancelled. Remembered so that onStartCommand can match incoming
        // cancel requests against the current download.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // An absent timestamp reads as 0, which any cancel request matches.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File download = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled download reports CANCELLED even if the
            // file was complete, and never DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (download != null) {
                String toPathActual = download.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(CATEGORY);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, toPathActual);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy, so a cancel reaches the
		// running download instead of waiting behind it in the queue.
		if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String actFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long actTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                boolean correctDownload = false;
                // A cancel matches unless it is older than the download. For example, with a
                // current timestamp of 1000, a cancel stamped 1000, 1200 or 0 matches, and one
                // stamped 900 does not.
                if (actTimestamp == 0L || timestamp == 0L || actTimestamp >= timestamp) {
                    correctDownload = true;
                }
                // A null URI cancels whatever is running, an empty URI cancels nothing, and any
                // other URI must equal the current one and pass the timestamp check.
                if (actFromUri == null || (actFromUri.length() > 0 && actFromUri.equals(fromUri) && correctDownload)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent returns early on it.
        return super.onStartCommand(intent, flags, startId);
    }
    final class ProgressListener implements Downloader.ProgressCallback {
        private String fromUri;
        volatile boolean cancelled;
        private Intent intent;
        /**
         * Stays 0 until setTotalBytes is called, and getChunkSize then falls back to its minimum.
         */
        private long totalBytes;
        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }
        @Override
        public final int getChunkSize() {
            // For 104857600 total bytes, 5% is 5242880, which is above the 2097152 floor, so
            // chunks are 5 MB. For 10 MB or an unknown total of 0, the floor of 2 MB applies.
            return Math.max((int) (totalBytes * 0.05D), 2097152); // 5% of the total, but at least 2MB
        }
        @Override
        public final boolean onProgress(long downloadedBytes) {
            // After a cancel, no more progress is broadcast.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(CATEGORY);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // A true result asks the caller to stop the transfer.
            return cancelled;
        }
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
