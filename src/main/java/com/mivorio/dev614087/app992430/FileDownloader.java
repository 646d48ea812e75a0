/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage as a local
 * broadcast that carries the request's own extras. onStartCommand runs on the main thread and can
 * flag a cancel while onHandleIntent is still busy with an earlier download; the volatile fields
 * cancelled, currentUri and lastTimestamp carry that state between the two threads. startDownload
 * holds a Wi-Fi lock, sends DOWNLOADING, and hands a ProgressReporter to
 * DownloadHelper.downloadToFile. The reporter sends PROGRESS and passes the cancel flag back
 * through onProgress. onHandleIntent then sends CANCELLED or DOWNLOADED; a failure inside
 * startDownload sends ERROR instead.
 */
package com.mivorio.dev614087.app992430;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
  /**
   * The {@link LocalBroadcastManager}.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * The action type.
   */
  private static final String ACTION_CANCEL = "com.mivorio.dev614087.app992430.FileDownloader.action.CANCEL";

  /**
   * Extra keys read from incoming requests; FROM_URI and TO_PATH are also written onto outgoing
   * broadcasts.
   */
  private static final String EXTRA_FROM_URI = "com.mivorio.dev614087.app992430.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.mivorio.dev614087.app992430.extra.TO_PATH";

  private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev614087.app992430.extra.ACCEPT_HEADER";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614087.app992430.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_OVERWRITE = "com.mivorio.dev614087.app992430.extra.OVERWRITE";
  private static final String EXTRA_TIMESTAMP = "com.mivorio.dev614087.app992430.extra.TIMESTAMP";

  /**
   * Actions of the local broadcasts, one per stage of a download.
   */
  private static final String ACTION_DOWNLOADING = "com.mivorio.dev614087.app992430.FileDownloader.broadcast.DOWNLOADING";
  private static final String ACTION_DOWNLOADED = "com.mivorio.dev614087.app992430.FileDownloader.broadcast.DOWNLOADED";
  private static final String ACTION_CANCELLED = "com.mivorio.dev614087.app992430.FileDownloader.broadcast.CANCELLED";
  private static final String ACTION_PROGRESS = "com.mivorio.dev614087.app992430.FileDownloader.broadcast.PROGRESS";
  private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev614087.app992430.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev614087.app992430.extra.TOTAL_BYTES";

  private static final String ACTION_ERROR = "com.mivorio.dev614087.app992430.FileDownloader.broadcast.ERROR";
  private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app992430.extra.ERROR_MESSAGE";
  /**
   * Set on the main thread by onStartCommand or onDestroy and read on the worker thread, so it is
   * volatile.
   */
  private volatile boolean cancelled;
  /**
   * Written by onHandleIntent for the request in progress, and compared against each cancel
   * request in onStartCommand.
   */
  private volatile String currentUri;
  private volatile long lastTimestamp;

  /**
   * Reporter of the current download; a new one is made for each download, so a cancel flags only
   * the running one.
   */
  ProgressReporter progressListener;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, because every broadcast method depends on it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Both flags are set so that a download still running on the worker thread sees the cancel at
    // its next progress callback.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals(ACTION_CANCEL)) {
          String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
          long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
          // Example: a cancel stamped 100 against a running request stamped 150 is ignored as
          // older; a stamp of 0 on either side skips the check.
          boolean valid = timestamp == 0 || lastTimestamp == 0 || (timestamp >= lastTimestamp);
          // A cancel with no URI stops whatever is running; one with a URI must equal currentUri
          // exactly, and an empty URI never matches.
          if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && valid)) {
            cancelled = true;
            if (progressListener != null) {
              progressListener.cancelled = true;
            }
            broadcastCancelled(currentUri, intent);
            // stopSelf() without a start id asks for the whole service to stop, even when other
            // requests are still queued.
            stopSelf();
          }
        }
      }
    }
    // Every intent, cancels included, is passed up so IntentService queues it and stops its start
    // id in order.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel is handled in onStartCommand. It comes here only so that its start id is stopped in turn.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    // The URI and timestamp are stored before validation, so a cancel can target this request as
    // soon as it starts.
    currentUri = intent.getStringExtra(EXTRA_FROM_URI);
    lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String path = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    if (currentUri == null || path == null) {
      broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }
      // Blocks this worker thread for the whole transfer.
      File file =  startDownload(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
      // Checked before the result, so a cancelled download reports CANCELLED even when a file was
      // returned.
      if (cancelled) {
        broadcastCancelled(currentUri, intent);
        return;
      }
      // Null means the IOException path has already sent ERROR; a kept existing file is reported
      // as downloaded without any transfer.
      if (file != null) {
        broadcastDownloaded(currentUri, file.getAbsolutePath(), intent);
      }
  }

  /**
   * Downloads {@code from} into {@code toPath}, or into a guessed file name when
   * {@code toPath} is a directory. An existing file is kept unless {@code overwrite} is set.
   *
   * @return The file saved on the file system, or null if the download failed
   */
  private File startDownload(String from, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent originalIntent) {
    // Stays null only when an argument is null or the download throws IOException.
    File dst = null;
    if (from != null && toPath != null) {
      dst = new File(toPath);
      // Example: a URI ending in /files/report.pdf with toPath /sdcard/Download saves to
      // /sdcard/Download/report.pdf.
      if (dst.isDirectory()) {
        String fileName = URLUtil.guessFileName(from, null, null);
        if (fileName == null) {
          // This exception is not caught here and produces no ERROR broadcast.
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
        dst = new File(dst, fileName);
      }
      // With overwrite false, an existing file is returned untouched and no lock is taken and no
      // broadcast is sent.
      if (overwrite || !dst.exists()) {
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
          if (wifiLock != null) {
            // Without reference counting, one release frees the lock however many times it was
            // acquired.
            wifiLock.setReferenceCounted(false);
            try {
              wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
              e.printStackTrace();
            }
          }
          broadcastDownloading(from, dst.getAbsolutePath(), originalIntent);
          // The reporter gets its own copy of the request intent for its progress broadcasts.
          progressListener = new ProgressReporter(from, new Intent(originalIntent));
          DownloadHelper.downloadToFile(from, dst, acceptHeader, unacceptableTypes, progressListener);
        } catch (IOException e) {
          e.printStackTrace();
          broadcastError(from, e.getMessage(), originalIntent);
          dst = null;
        } finally {
          // Runs on success, on IOException and on any other exception, so the lock is never left
          // held.
          if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
          }
        }
      }
    }
    return dst;
  }

  private void broadcastCancelled(String from, Intent originalIntent) {
    // Each broadcast helper copies the request's extras first and then puts its own keys, so
    // FROM_URI here overrides the copied value.
    Intent intent = new Intent();
    intent.setAction(ACTION_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    Bundle extras = originalIntent != null ? originalIntent.getExtras() : null;
    if (extras != null) {
      intent.putExtras(extras);
    }
    intent.putExtra(EXTRA_FROM_URI, from);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String from, String message, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    Bundle extras = originalIntent != null ? originalIntent.getExtras() : null;
    if (extras != null) {
      intent.putExtras(extras);
    }
    intent.putExtra(EXTRA_FROM_URI, from);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Receives callbacks from DownloadHelper for one download; its cancelled flag is set from the
   * main thread.
   */
  final class ProgressReporter implements DownloadHelper.ProgressListener {
    private String fromUri;
    private long totalBytes;
    private Intent sourceIntent;
    volatile boolean cancelled;
    ProgressReporter(String fromUri, Intent sourceIntent) {
      this.fromUri = fromUri;
      this.sourceIntent = sourceIntent;
    }

    @Override
    public final int getProgressInterval() {
      // Example: a 100 MiB total gives 5 MiB (5242880 bytes); a 10 MiB total gives 524288, so the
      // 2 MiB floor (2097152) applies, as it also does for an unknown total of 0.
      return Math.max((int) (totalBytes * 0.05), 2097152);
    }

    @Override
    public final void setTotalBytes(long bytes) {
      // Stored for the interval and for the TOTAL_BYTES extra of each progress broadcast.
      totalBytes = bytes;
    }

    @Override
    public final boolean onProgress(long bytes) {
      // Once cancelled, no more progress is sent, and returning true reports the cancel to the
      // caller.
      if (!cancelled) {
        broadcastProgress(fromUri, bytes, totalBytes, sourceIntent);
      }
      return cancelled;
    }
  }

  /**
   * totalBytes stays 0 if setTotalBytes was never called.
   */
  private void broadcastProgress(String from, long progressBytes, long totalBytes, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PROGRESS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    Bundle extras = originalIntent != null ? originalIntent.getExtras() : null;
    if (extras != null) {
      intent.putExtras(extras);
    }
    intent.putExtra(EXTRA_FROM_URI, from);
    intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
    intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent once the file is on disk, with its absolute path.
   */
  private void broadcastDownloaded(String from, String toPath, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(ACTION_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    Bundle extras = originalIntent != null ? originalIntent.getExtras() : null;
    if (extras != null) {
      intent.putExtras(extras);
    }
    intent.putExtra(EXTRA_FROM_URI, from);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloading(String from, String toPath, Intent originalIntent) {
    // Sent before the transfer starts, with the final target path after any directory name guess.
    Intent intent = new Intent();
    intent.setAction(ACTION_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    Bundle extras = originalIntent != null ? originalIntent.getExtras() : null;
    if (extras != null) {
      intent.putExtras(extras);
    }
    intent.putExtra(EXTRA_FROM_URI, from);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }
}
