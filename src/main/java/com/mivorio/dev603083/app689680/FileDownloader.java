/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast that copies the request's extras. onHandleIntent reads the request,
 * downloadFile holds a WiFi lock around DownloadUtils.download, and DownloadProgressListener sends
 * progress and passes back the cancel flag. onStartCommand runs before queuing and can cancel the
 * running request at once. The volatile fields carry the current request and cancel state between
 * these two threads.
 */
package com.mivorio.dev603083.app689680;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

// Downloads file from given URI. Broadcasts progress, completed, cancelled and error states.
public class FileDownloader
        extends IntentService {
    /**
     * Set fresh for each actual download; onStartCommand and onDestroy set its flag to stop the
     * transfer in progress.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either argument is null or an IOException occurred;
     * other exceptions, such as the unguessable filename, propagate to onHandleIntent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File result = null;
        if ((fromUri != null) && (toPath != null)) {
            File file = new File(toPath);
            // A directory target gets a filename guessed from the URI, so both a folder and a full
            // path are accepted.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    file = new File(file, filename);
                }
            }
            // With overwrite off, an existing file is returned untouched, and the caller still
            // reports it as downloaded.
            if (overwrite || !file.exists()) {
                // acquire WiFi lock to keep it alive while downloading
                WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block fully
                        // frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // The download still proceeds without the lock if acquiring it is
                            // unsupported.
                            e.printStackTrace();
                        }
                    }

                    // intent for downloading broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev603083.app689680.FileDownloader" + ".broadcast" + ".DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        Bundle extras = intent.getExtras();
                        broadcast.putExtras(extras);
                    }
                    broadcast.putExtra("com.mivorio.dev603083.app689680" + ".extra" + ".FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev603083.app689680" + ".extra" + ".TO_PATH", file.getAbsolutePath());
                    localBroadcastManager.sendBroadcast(broadcast);

                    // download
                    this.progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                    // Blocks until the transfer ends; the listener lets the cancel flag reach the
                    // transfer while it runs.
                    DownloadUtils.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
                    result = file;

                } catch (IOException error) {
                    error.printStackTrace();
                    // result stays null, so onHandleIntent sends no DOWNLOADED broadcast after
                    // this error.
                    broadcastError(fromUri, error.getMessage(), intent);

                } finally {
                    if (wifiLock != null) {
                        // Checked because acquire may have thrown and left the lock unheld.
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            } else {
                result = file;
            }
        }
        return result;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app689680.FileDownloader" + ".broadcast" + ".CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            broadcast.putExtras(extras);
        }
        broadcast.putExtra("com.mivorio.dev603083.app689680" + ".extra" + ".FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app689680.FileDownloader" + ".broadcast" + ".ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            broadcast.putExtras(extras);
        }
        broadcast.putExtra("com.mivorio.dev603083.app689680" + ".extra" + ".FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev603083.app689680" + ".extra" + ".ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also marks the live listener so the running download learns of the cancel on its next
        // progress report.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand queues cancel intents too, so they arrive here after it has already acted
        // on them.
        if ("com.mivorio.dev603083.app689680.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // handled in onStartCommand
            return;
        }
        // Cleared per request so a cancel aimed at an earlier request does not stop this one.
        this.cancelled = false;
        String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689680" + ".extra" + ".FROM_URI");
        this.fromUri = fromUri;
        long timestamp = intent.getLongExtra("com.mivorio.dev603083.app689680" + ".extra" + ".TIMESTAMP", 0);
        this.timestamp = timestamp;
        String toPath = intent.getStringExtra("com.mivorio.dev603083.app689680" + ".extra" + ".TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev603083.app689680" + ".extra" + ".ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev603083.app689680" + ".extra" + ".UNACCEPTABLE_MIME_TYPES");
        // Missing extras mean timestamp 0, which disables the age check on cancel, and overwrite
        // true.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app689680" + ".extra" + ".OVERWRITE", true);

        // validate parameters
        if ((fromUri == null) || (toPath == null)) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after the download returns, so a cancel that lands mid-transfer suppresses the
        // DOWNLOADED broadcast.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
            return;
        }

        // broadcast finished
        if (file != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev603083.app689680.FileDownloader" + ".broadcast" + ".DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                Bundle extras = intent.getExtras();
                broadcast.putExtras(extras);
            }
            broadcast.putExtra("com.mivorio.dev603083.app689680" + ".extra" + ".FROM_URI", this.fromUri);
            broadcast.putExtra("com.mivorio.dev603083.app689680" + ".extra" + ".TO_PATH", file.getAbsolutePath());
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev603083.app689680.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689680" + ".extra" + ".FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev603083.app689680" + ".extra" + ".TIMESTAMP", 0);
                // A cancel older than the running request is ignored: cancel stamped 100 against a
                // running 150 gives 100 >= 150 false; a zero on either side skips the check.
                boolean timestampOkay = ((timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp));
                // A cancel without a URI stops whatever is running; an empty URI never matches.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && timestampOkay)) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // Ends the service at once, not after the queue drains, and onDestroy then
                    // sets the flags again.
                    stopSelf();
                }
            }
        }
        // Lets IntentService queue the intent for onHandleIntent, including cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }

    // Handles broadcast of download progress.
    final class DownloadProgressListener
            implements DownloadUtils.ProgressListener {
        private String fromUri;
        private Intent intent;
        boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Sends progress at most about every 5% of the total, with 2097152 bytes as the floor:
            // 100,000,000 total gives 5,000,000, while 10,000,000 gives 500,000, so 2097152 is
            // used.
            return Math.max((int) (this.totalBytes * 0.05D), 2097152);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!this.cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev603083.app689680.FileDownloader" + ".broadcast" + ".PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    Bundle extras = this.intent.getExtras();
                    broadcast.putExtras(extras);
                }
                broadcast.putExtra("com.mivorio.dev603083.app689680" + ".extra" + ".FROM_URI", this.fromUri);
                broadcast.putExtra("com.mivorio.dev603083.app689680" + ".extra" + ".PROGRESS_BYTES", downloadedBytes);
                broadcast.putExtra("com.mivorio.dev603083.app689680" + ".extra" + ".TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.localBroadcastManager.sendBroadcast(broadcast);
            }
            // Returns true once cancelled, which is how the transfer learns of a cancel.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long newTotalBytes) {
            // Stays 0 until set, so getBufferSize uses its floor and PROGRESS reports a zero
            // total.
            this.totalBytes = newTotalBytes;
        }
    }
}
