package com.mivorio.dev614087.app992430;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the notification channel for downloads.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating one whose id already exists does not add a
        // second channel. The id must match the one passed to the notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, so
            // download progress stays unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // After onDestroy cacheMap is null, so a recreated service starts with a fresh map; a map
        // that is already usable is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(CACHE_MAX_SIZE, deleteListener);
        }
        // The field initializer leaves the status listener unset. Without this line, status
        // changes would neither be broadcast nor update lastChangedTime.
        cacheMap.statusListener = statusBroadcaster;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, so a later onCreate registers it again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992430.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev614087.app992430.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev614087.app992430.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev614087.app992430.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app992430.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992430.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app992430.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app992430.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the in-flight save name so that the first save request is not taken for a
                // repeat.
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992430.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev614087.app992430.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev614087.app992430.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app992430.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears the in-flight load name so that the first load request is not taken for a
                // repeat.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992430.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app992430.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app992430.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev614087.app992430.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        }
        else if (action.equals("com.mivorio.dev614087.app992430.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file name. If both are empty,
            // the name stays empty and nothing is saved.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev614087.app992430.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save happens only when lastChangedTime is later than
            // lastSavedTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev614087.app992430.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev614087.app992430.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        }
        else if (action.equals("com.mivorio.dev614087.app992430.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app992430.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app992430.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app992430.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev614087.app992430.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FROM_URI");
            // deleteCached ignores null or empty URIs and URIs that are not cached.
            deleteCached(fromUri);
        }
        // The system does not recreate this service after killing it just to redeliver a start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Have onRebind called for later bindings.
        return true;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // saveFileName is reset here before the final save, so startSaver does not skip that save
        // as a repeat of one still running. Since every receiver is unregistered first, this
        // instance never hears that save's SAVED, CANCELLED or ERROR broadcast.
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save immediately if there are unsaved changes.
        saveIfChanged();

        // The map can stay in the static cacheMaps after this service is gone, so its listeners
        // are dropped and it keeps no link back to this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        // Every call raises the count by one and is balanced by finishActiveDownload. The same id
        // is used for the progress updates, so those replace this notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the media file cache if any changes were made since the last save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Initiates saving the cache for the specified file name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Launches the AudioCacheSaver service, saving the cache for the specified file name.
     *
     * @param filename Name of the file to save the cache to.
     * @param map Cache map with cached contents to write to the file.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Skips an empty name, a null map, and a name whose save is still running. The saver
        // receiver clears saveFileName on SAVED, CANCELLED and ERROR, so the same name can be
        // saved again after any of the three.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(saveFileName)) {
            // Create and initialize the Intent.
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so getCacheMap(filename) returns this map while
            // the save runs.
            registerCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev614087.app992430.extra.FILENAME", filename);

            // Save the file name being saved so the receiver will ignore any broadcasts from past attempts.
            saveFileName = filename;

            // From API 26, a service started this way must call startForeground soon after it
            // starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores an empty name and a name already being loaded. loadingFileName is cleared on a
     * LOADED for the current file, on CANCELLED, and on a reported error.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                // Create and initialize the Intent.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev614087.app992430.extra.FILENAME", filename);

                // Save the file name being loaded so the receiver will ignore any broadcasts from past attempts.
                loadingFileName = filename;

                startService(intent);

                // Clearing this keeps the saver receiver from starting the same load again once a
                // save finishes.
                if (filename.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Registers the specified cache map for the specified file name, or removes the registration if the map is null.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            // Initialize the map if it doesn't exist.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                // Register the specified map.
                if (map != null) {
                    cacheMaps.put(fileName, map);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Gets the cache map for the specified filename.
     *
     * @param filename File name associated with the cache map to find.
     * @return Cache map for the specified file name, or null if none is registered for that file name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, and before anything has been registered.
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Loads the cache file with the specified name, merges the cache from the file into the application's current
     * cache, and deletes the cache file.
     *
     * @param fileName Name of the cache file to be loaded and then deleted. Files are ignored if their filename has
     *                 previously been marked not found.
     */
    public final void mergeAndDeleteCache(String fileName) {
        // Skips empty names, names marked not found, and the current name. The result comes back
        // as LOADED with MERGE_AND_DELETE set and is handled by mergeCacheFile.
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev614087.app992430.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev614087.app992430.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers the current cache map to the current file name, and saves that map to that file name.
     */
    private void saveCurrent() {
        registerCacheMap(currentFileName, cacheMap);

        saveCache(currentFileName);
    }

    /**
     * Selects the cached settings for the specified file, copying settings from the current cache, if specified.
     *
     * @param newFileName New filename to switch to.
     * @param copyCurrent True to carry the current cache's items into the map for the new name.
     */
    private void selectCache(String newFileName, boolean copyCurrent) {
        // With no map registered, the current map (with copyCurrent) or an empty one is registered
        // for this name and a load is started. When LOADED comes back for this name, the loader
        // receiver calls here again with copyCurrent true and picks up whatever map is registered
        // by then.
        AudioCacheMap newMap = getCacheMap(newFileName);
        if (newMap == null) {
            // Create a cache map for this file name, unless the current one is carried over.
            if (!copyCurrent || cacheMap == null) {
                cacheMap = new AudioCacheMap(CACHE_MAX_SIZE, deleteListener);
            }
            cacheMap.statusListener = statusBroadcaster;
            registerCacheMap(newFileName, cacheMap);

            loadCache(newFileName);
        }
        else {
            // Use the map for this filename.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusBroadcaster;
            if (copyCurrent && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = newFileName;
    }

    /**
     * Switches to a different cache map, saving the current one first if a file name was already selected.
     *
     * If the cache map has not previously been registered for the new filename, a new map will be created for that
     * name.
     *
     * @param newFileName New name to use for the media cache.
     */
    public final void switchToCache(String newFileName) {
        // An empty name is ignored and the same name is a no-op. The first named selection carries
        // the unnamed cache's items into the new map. Later switches save the current map under
        // the old name first and copy nothing. With no cache map at all, the name is selected
        // directly.
        if (newFileName.length() > 0) {
            if (cacheMap != null) {
                // Only switch if the new file name is different than the current file name.
                if (newFileName.equals(currentFileName)) {
                    return;
                }

                // Copy settings from current cache when no file name was selected yet.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(newFileName, true);
                    return;
                }

                saveCurrent();
            }

            selectCache(newFileName, false);
        }
    }

    /**
     * Returns true if there are any unsaved settings changes.
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new instance reports no unsaved changes until a status
        // change or a load. The test is strict: a change stamped in the same millisecond as the
        // save's completion counts as saved.
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Adds the specified URI to the set of downloads requested by this service.
     */
    private void addPendingDownload(String fromUri) {
        // Created on first use; a URI that is already present is not added twice.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true if the specified URI was specified for a download that's in progress because this service requested
     * it.
     *
     * @param fromUri URI to check.
     * @return True if the URI is being downloaded by this service; otherwise false.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Downloads the file at the specified URI.
     *
     * Download is not immediately added to the cache. When the cache is updated, a DOWNLOADED intent will be
     * broadcast.
     *
     * @param fromUri URI to download onto the device and cache.
     * @return True if the download was queued and will happen shortly; otherwise false.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder downloadNotificationBuilder;

    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (downloadNotificationBuilder == null) {
            // The channel id must match the one created in onCreate. The builder is kept and
            // reused, and setOnlyAlertOnce stops each progress update from alerting again.
            downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    /**
     * Downloads the file at the specified URI.
     *
     * Download is not immediately added to the cache. When the cache is updated, a DOWNLOADED intent will be
     * broadcast.
     *
     * @param fromUri URI to download onto the device and cache.
     * @param overwrite True to force download of the file even if it's already on the device's local storage.
     * @param autoplay True to send the autoplay intent once the file is downloaded.
     * @param intent Intent to send once the file is downloaded, if autoplay is set.
     * @return True if the download was queued and will happen shortly; otherwise false.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // Always returns true if the file is already being downloaded.
        if (isPendingDownload(fromUri)) {
            // Returning before the foreground step means a repeated request for one URI never
            // raises activeDownloads a second time.
            return true;
        }

        // We are going to be downloading at least one file, so start a foreground service.
        Notification notification = getDownloadNotificationBuilder()
                .setContentText("")
                .build();
        // The builder is shared, so the text is reset here in case it still holds the file name
        // from an earlier progress update.
        startDownloadForeground(notification);

        // A missing cache map, or a null or empty URI, returns false.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Return true without downloading anything if the file is already in the cache.
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                // Reached only when overwrite is false. A cached entry counts only if its file
                // still exists at the recorded path; otherwise the item is downloaded again.
                String localPath = cacheMap.getPath(fromUri);
                File file = new File(localPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, localPath);
                    finishActiveDownload();
                    return true;
                }
            }

            // If downloading isn't allowed, undo the foreground start and return false.
            if (!CacheSettings.isAllowed()) {
                finishActiveDownload();
                return false;
            }

            // Pre-cache the item so that subsequent queries for it will find an item even if it doesn't save.
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

            // Create the cache directory if it doesn't exist.
            File directory = new File(cacheMap.getDirectory());
            directory.mkdirs();

            // Set up the item's path to point to a temporary file.
            String tempPath = cacheMap.createTempPath(fromUri);
            // The download is written straight to this path, which the item keeps.
            cacheMap.setPath(fromUri, tempPath);

            // Launch the file downloader to handle the requested download.
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.mivorio.dev614087.app992430.extra.FROM_URI", fromUri);
            // Read back after setPath, so this is the temporary path set above.
            downloadIntent.putExtra("com.mivorio.dev614087.app992430.extra.TO_PATH", cacheMap.getPath(fromUri));
            downloadIntent.putExtra("com.mivorio.dev614087.app992430.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.mivorio.dev614087.app992430.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache file that is current now. If the current file
            // changes before the download finishes, the downloader receiver sends the result to
            // the updater for this name.
            downloadIntent.putExtra("com.mivorio.dev614087.app992430.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.mivorio.dev614087.app992430.extra.TIMESTAMP", System.currentTimeMillis());
            if (intent != null) {
                downloadIntent.putExtra("com.mivorio.dev614087.app992430.extra.AUTOPLAY_INTENT", intent);
            }

            // The downloader is always told not to overwrite.
            downloadIntent.putExtra("com.mivorio.dev614087.app992430.extra.OVERWRITE", false);

            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            // Marks HTML responses as unacceptable for this download.
            downloadIntent.putStringArrayListExtra("com.mivorio.dev614087.app992430.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            startService(downloadIntent);

            // Add the download to the pending downloads so we will ignore other attempts to download it.
            addPendingDownload(fromUri);

            return true;
        }

        finishActiveDownload();
        return false;
    }

    /**
     * Cancels the download of the specified URI.
     *
     * @param fromUri URI to cancel.
     */
    public final void cancelDownload(String fromUri) {
        // Cancelling is allowed if the cache map isn't null and the cancelled URI is not null or empty.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Get the current status of the download.
            CacheItem.Status status = cacheMap.getStatus(fromUri);

            // Cancel only downloads in a cancellable state.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // Cancel the download.
                Context context = getApplicationContext();
                // Only the request is sent here. The status and the counters change when the
                // downloader's CANCELLED broadcast comes back.
                Intent cancelIntent = new Intent("com.mivorio.dev614087.app992430.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev614087.app992430.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev614087.app992430.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev614087.app992430.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Delete the cached file for the specified URI.
     *
     * If it succeeds, the item is marked unsaved and its status is set to READY.
     *
     * @param fromUri URI of the cached file to delete.
     * @return True if the URI is in the cache and deleting was allowed; otherwise false.
     */
    public final boolean deleteCached(String fromUri) {
        // Nothing is deleted when there's no cache map, when the URI is empty, when deleting isn't allowed or when
        // the URI isn't in the cache.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isAllowed()
                && cacheMap.isInCache(fromUri)) {
            // Remove the file from the device
            final String filePath = cacheMap.getPath(fromUri);
            if(filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // Mark the item unsaved and set its status to READY.
                                cacheMap.setSaved(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                                broadcastDeleted(fromUri, filePath);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    // Deletes on a background task, and the callback reports the result.
                    deleteTask.execute(filePath);
                }
                else {
                    // File didn't exist. Just reset the value in the cache.
                    cacheMap.setSaved(fromUri, false);
                    // The file is already gone, so the entry is only reset.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            // True is returned once the URI is in the cache and deleting is allowed, even when the
            // path is empty or the delete is still running. The outcome arrives as a DELETED or
            // ERROR broadcast, and a file that is already gone sends neither.
            return true;
        }
        return false;
    }

    /**
     * Returns the name of the cache directory.
     * @return Name of the cache directory.
     */
    public final String getCacheDirectory() {
        if(cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Gets a CacheItem with all the data from the cache for item with the specified ID. Without a cache map, an
     * empty CacheItem is returned.
     *
     * @param fromUri URI of the resource to get from the cache.
     * @return A CacheItem with the data for the specified item.
     */
    public final CacheItem getItem(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true if the resource associated with the specified URI is in the cache map.
     *
     * @param fromUri URI of the resource to find in the cache.
     * @return True if the specified URI is in the cache map.
     */
    public final boolean hasItem(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    /**
     * Returns true if the cache item for the specified URI is in the cache.
     *
     * @param fromUri URI to check.
     * @return True if the item is in the cache; otherwise false.
     */
    public final boolean isInCache(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.isInCache(fromUri);
        }
        return false;
    }

    /**
     * Sets the "is saved" value for the specified URI.
     *
     * @param fromUri URI of the item to set saved or unsaved.
     * @param saved True if the item is saved to storage or false if not.
     */
    public final void setSaved(String fromUri, boolean saved) {
        if(cacheMap != null) {
            cacheMap.setSaved(fromUri, saved);
        }
    }

    /**
     * Sets the stored playback position for the URI.
     *
     * @param fromUri URI whose progress is being set.
     * @param progress New playback position, in ms.
     */
    public final void setProgress(String fromUri, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Sets the status of the item associated with the specified URI to the new status.
     *
     * @param fromUri URI of the item to update.
     * @param status New status for the item.
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Sets the stored playback position and status for the specified URI.
     *
     * @param fromUri URI whose progress is changing.
     * @param progress New playback position, in ms.
     * @param status New status for the file.
     */
    public final void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    /**
     * Gets the local file path of the resource associated with the specified URI.
     * @param fromUri URI of the resource whose local path should be returned.
     * @return Local file path for the specified URI, or an empty string without a cache map.
     */
    public final String getPath(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Returns the file's temporary file path.
     *
     * @param fromUri URI whose temporary path to return.
     * @return Temporary path of the file associated with the URI, or an empty string without a cache map.
     */
    public final String getTempPath(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.getTempPath(fromUri);
        }
        return "";
    }

    LocalBroadcastManager localBroadcastManager;

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992430.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992430.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app992430.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992430.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992430.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app992430.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992430.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992430.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992430.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992430.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992430.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992430.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app992430.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992430.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A general error carries an empty FILE extra.
        intent.putExtra("com.mivorio.dev614087.app992430.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992430.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992430.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev614087.app992430.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, path);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Listener told about every status change, after the change is broadcast.
    private StatusListener statusListener;

    /**
     * Every status change marks the cache as changed, is broadcast, and is then passed to
     * statusListener. This broadcaster is attached to each map whenever that map becomes current.
     */
    private final StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Keep track of the time of the last change.
            lastChangedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev614087.app992430.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev614087.app992430.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev614087.app992430.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    private static final String NOTFOUND_MARKER = "notfound_";

    /**
     * Marks the specified file as "not found" by placing a flag in SharedPreferences.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NOTFOUND, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // The key is the prefix followed by the name, for example "notfound_" +
                    // "a.cache" gives "notfound_a.cache". This class never clears a marker.
                    editor.putBoolean(NOTFOUND_MARKER + fileName, true);
                    // apply writes to disk in the background, but the new value is visible at once
                    // to reads in this process.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns true if the specified filename's "not found" marker has been set.
     *
     * @param context Context to access SharedPreferences.
     * @param fileName Filename to check for in SharedPreferences.
     * @return True if the file is presumed to be missing. Otherwise false.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean isNotFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NOTFOUND, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                isNotFound = sharedPreferences.getBoolean(NOTFOUND_MARKER + fileName, false);
            }
        }
        return isNotFound;
    }

    /**
     * Merges in the opposite direction to what the name suggests: the current cache is merged into
     * the map registered under filename, and that map becomes the current one, registered under
     * currentFileName. The file is then deleted, marked not found and unregistered, so the same
     * file is never merged twice. Returns false for an empty name, for the current name, or when
     * no map is registered under filename.
     */
    private boolean mergeCacheFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // Don't allow a file to be merged if it's the current filename.
            if (!filename.equals(currentFileName)) {
                // Get a cache map for the specified filename.
                AudioCacheMap map = getCacheMap(filename);

                // Nothing to merge without a registered cache map.
                if (map == null) {
                    return false;
                }

                if (map != null) {
                    // Attach this cache to the cache map.
                    map.deleteListener = deleteListener;
                    map.statusListener = statusBroadcaster;

                    // Merge the current cache into the map if there is one loaded and if it's not the same map.
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }

                    // Replaced before the re-registration below, so currentFileName maps to the
                    // merged map.
                    cacheMap = map;

                    // Update the registration for the current filename with the newly loaded map.
                    registerCacheMap(currentFileName, cacheMap);
                }

                // Delete the merged cache file.
                File file = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // Nothing to do once the file is deleted.
                        }
                    });
                    deleteTask.execute(path);
                }
                // Marked even when the file was already gone, so later merge requests skip the
                // name.
                markNotFound(this, filename);
                if(filename != null && filename.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Reacts only to broadcasts whose FILENAME equals saveFileName, so results from earlier
     * attempts are ignored. All three outcomes clear saveFileName and start any deferred load, but
     * only SAVED moves lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app992430.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    // Keep track of when the save was done.
                    lastSavedTime = System.currentTimeMillis();

                    Intent completeIntent = new Intent();
                    completeIntent.setAction("com.mivorio.dev614087.app992430.AudioCache.broadcast.SAVED");
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completeIntent.putExtra("com.mivorio.dev614087.app992430.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(completeIntent);

                    saveFileName = "";

                    // loadCache also clears a matching pendingLoadName, and it is cleared here
                    // either way.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev614087.app992430.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastCancelled(filename);
                    saveFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev614087.app992430.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * The set is dropped when it becomes empty, so null means no pending downloads.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamps at 0 so that extra finish events cannot push the count below zero. When the last
     * download ends, pending changes are saved, and stopForeground(true) also removes the progress
     * notification.
     */
    private void finishActiveDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE goes to mergeCacheFile. A plain LOADED is applied only for
     * currentFileName, and a LOADED for any other name is ignored. FILE_NOT_FOUND and ERROR are
     * reported only for the name being loaded, and never for merge-and-delete loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app992430.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app992430.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCacheFile(filename)) {
                            // Marks the merged result as changed, so the next saveIfChanged writes
                            // it out.
                            lastChangedTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // copyCurrent is true, so the map that was current before the load is
                        // merged into the registered map rather than dropped.
                        selectCache(filename, true);
                        if (filename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }

                        lastChangedTime = System.currentTimeMillis();

                        // Broadcast to the app that the file was loaded.
                        broadcastLoaded(filename);

                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev614087.app992430.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev614087.app992430.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app992430.extra.MERGE_AND_DELETE", false);
                // Marking the name stops mergeAndDeleteCache from trying it again. No error is
                // broadcast for merge-and-delete loads.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev614087.app992430.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app992430.extra.MERGE_AND_DELETE", false);

                // If the filename matches the one being loaded, broadcast the error.
                // But don't do it for "merge and delete" operations.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * KEY holds the downloaded URI and PATH its local file. A download this service was counting
     * finishes here; any other download is only broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app992430.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.KEY");
                if (fromUri != null && fromUri.length()>0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.PATH");

                    // If the file was downloaded to run in autoplay mode, send the autoplay PendingIntent.
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app992430.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app992430.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download is still
                                // reported.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishActiveDownload();
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev614087.app992430.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.KEY");
                if (fromUri != null && fromUri.length()>0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    finishActiveDownload();
                }
            }
            else if ("com.mivorio.dev614087.app992430.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.KEY");
                if (fromUri != null && fromUri.length()>0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    finishActiveDownload();
                }
            }
        }
    }

    /**
     * All three values are required, and any null or empty one skips the update. The result comes
     * back to AudioCacheUpdaterReceiver.
     */
    private void startUpdater(String fileName, String fromUri, String toPath, Intent srcIntent) {
        // If any parameters are missing or empty, do nothing.
        if (fileName == null || fileName.isEmpty()) {
            return;
        }
        if (fromUri == null || fromUri.isEmpty()) {
            return;
        }
        if (toPath == null || toPath.isEmpty()) {
            return;
        }

        Intent updateIntent = new Intent("com.mivorio.dev614087.app992430.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

        // Pass on the extras of the source intent.
        if (srcIntent != null) {
            // Copies every extra of the downloader's broadcast, including AUTOPLAY and
            // AUTOPLAY_INTENT. The three extras below then override any of the same keys.
            updateIntent.putExtras(srcIntent.getExtras());
        }

        // Add the data that the updater will need.
        updateIntent.putExtra("com.mivorio.dev614087.app992430.extra.AUDIO_CACHE_FILENAME", fileName);
        updateIntent.putExtra("com.mivorio.dev614087.app992430.extra.KEY", fromUri);
        updateIntent.putExtra("com.mivorio.dev614087.app992430.extra.PATH", toPath);

        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Returns the last path segment. For example, "/a/b/song.mp3" gives "song.mp3", "C:\a\b.mp3"
     * gives "b.mp3", a name with no separator is returned unchanged, a trailing separator gives
     * "", and null gives "".
     */
    private static String getFileNameFromPath(String filePath) {
        if (filePath == null) {
            return "";
        }
        int offset = filePath.lastIndexOf('/');
        if(offset < 0) {
            // A backslash is searched for only when there is no forward slash.
            offset = filePath.lastIndexOf('\\');
        }
        if(offset >= 0) {
            return filePath.substring(offset + 1);
        }
        return filePath;
    }

    /**
     * Events tagged with currentFileName are always applied. Other events are applied only when
     * the URI already has an entry in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events for the current file are always handled; others only if the item is in the current cache map.
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

            if ("com.mivorio.dev614087.app992430.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.TO_PATH");

                    // Set the status.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Add the download to the pending items so that it will be treated as a request made by this service.
                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev614087.app992430.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev614087.app992430.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev614087.app992430.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.mivorio.dev614087.app992430.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Events for other cache files whose URI is not in the current map skip these
                // updates but still reach the updater below.
                if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.TO_PATH");

                    // Mark the cached item as saved and downloaded.
                    cacheMap.setSaved(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // If the file was downloaded to run in autoplay mode, send the autoplay PendingIntent.
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app992430.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app992430.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Update the pending downloads. The active download count only changes for the current file or
                    // for a download this service requested.
                    boolean finished = isCurrentFile || isPendingDownload(fromUri);
                    // finished is read before this removal, because after it isPendingDownload
                    // would return false.
                    removePendingDownload(fromUri);

                    // Broadcast to the app that the item was downloaded.
                    broadcastDownloaded(fromUri, toPath);

                    if (finished) {
                        finishActiveDownload();
                    }
                }

                // Downloads tagged with another cache file still have to be written into that
                // file's cache, so they go to the updater. This runs even when the item is not in
                // the current map. A null tag makes startUpdater return without starting anything.
                if (!isCurrentFile) {
                    // Start the updater service to record the download in that file's cache.
                    String path = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.TO_PATH");
                    startUpdater(fileName, fromUri, path, intent);
                }
            }
            else if ("com.mivorio.dev614087.app992430.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                    long progress = intent.getLongExtra("com.mivorio.dev614087.app992430.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev614087.app992430.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.TO_PATH");
                    // The notification shows only the file's name, not its full path.
                    String filename = toPath != null ? getFileNameFromPath(toPath) : "";
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev614087.app992430.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                    // Set the new status.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Update the pending downloads if this was a pending download.
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        finishActiveDownload();
                    }
                }
            }
            else if ("com.mivorio.dev614087.app992430.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                    // Set the new status.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // Broadcast the error.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev614087.app992430.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev614087.app992430.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev614087.app992430.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    // Update the pending downloads if this was a pending download.
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        finishActiveDownload();
                    }
                }
            }
        }
    }

    // The capacity of a cache map.
    private static final int CACHE_MAX_SIZE = 1024;

    // The current file name. This is the name for which cache data is currently loaded.
    private String currentFileName = "";

    // The media cache map.
    private AudioCacheMap cacheMap = new AudioCacheMap(CACHE_MAX_SIZE, deleteListener);

    // Name of the cache file being loaded.
    private String loadingFileName;

    // Time that the cache was last changed, compared to lastSavedTime to determine whether there are
    // unsaved changes.
    private long lastChangedTime;
    /**
     * Set only when the save named by saveFileName reports SAVED.
     */
    private long lastSavedTime;

    // Cache file to load once the current save is done, cancelled or failed. Blank if there is none.
    private String pendingLoadName = "";

    // Name of the cache file being saved.
    private String saveFileName;

    // Cache of filenames with their cache maps.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Number of downloads in progress. The service is set to foreground while > 0.
    private int activeDownloads;

    // Set of download URLs currently being downloaded through this service.
    private Set<String> pendingDownloads;

    /**
     * Name of the SharedPreferences file that holds the not-found markers.
     */
    private static final String SHARED_PREFERENCES_NOTFOUND = "AudioCacheService";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The capacity used for every cache map this service creates.
     */
    static int getDefaultCacheSize() {
        return CACHE_MAX_SIZE;
    }
}
