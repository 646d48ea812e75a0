/*
 * Looks the map up in AudioCacheService by the FILENAME extra, so it writes whatever that
 * registered map holds when the request runs. onStartCommand moves the service to the foreground
 * before IntentService queues the request. One local broadcast reports each request.
 */
package com.mivorio.dev614087.app992430;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map registered under FILENAME to that private file, and reports SAVED or
 * ERROR with the FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app992430.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, on the download cache's channel.
     */
    static Notification buildSavingNotification(Context context) {
        // Uses the "audio_cache" channel id; on Android versions with notification channels, that
        // channel must exist for the notification to be shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before the request is queued, and always uses the same
        // notification id, so repeated starts update one notification.
        startForeground(R.id.audio_cache_save_notification, buildSavingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a file name with no registered map and a failing save both
        // report ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The action ends in SAVED or ERROR; unlike the loader, no MERGE_AND_DELETE flag is
        // echoed.
        Intent broadcast = new Intent("com.mivorio.dev614087.app992430.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
