/*
 * Runs each start request on the IntentService worker thread, one at a time. onStartCommand puts
 * the service in the foreground with the saving notification before the request is queued.
 * onHandleIntent then marks the entry for KEY as saved and downloaded at PATH in the index named
 * by AUDIO_CACHE_FILENAME, and writes that index to the app's private file of that name. It
 * answers with a local broadcast whose action names the outcome.
 */
package com.mivorio.dev614087.app992430;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download (KEY, PATH) in the index AUDIO_CACHE_FILENAME when that index is not
 * the service's current one, and writes the index. It reports SAVED or ERROR with the extras it
 * was started with, AUTOPLAY and AUTOPLAY_INTENT among them. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so the service is already in the foreground when
        // the first request is handled.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildSavingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.PATH");
        String result = "SAVED";
        try {
            // The registered map if there is one, else the file, else a new index.
            File file = getFileStreamPath(filename);
            // A map the cache service already holds is updated in place, so the map in memory and
            // the written file agree.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while loading, updating or writing the index turns the answer into
            // ERROR.
            result = "ERROR";
        }

        // The outcome is the action's last part, for example ending in broadcast.SAVED, so
        // receivers register one action per outcome.
        Intent broadcast = new Intent("com.mivorio.dev614087.app992430.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get KEY, PATH and the autoplay extras
        // back unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
