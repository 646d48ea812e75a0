/*
 * Handles each load request on the IntentService worker thread, one at a time. The FILENAME extra
 * names a file in the app's private files directory, and each request ends in exactly one local
 * broadcast whose action ends in the result word. MERGE_AND_DELETE is not acted on here; it is
 * only echoed back, defaulting to false.
 */
package com.mivorio.dev614087.app992430;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a cache index from the app's private files, registers it with
 * {@link AudioCacheService#registerCacheMap} and then reports LOADED, FILE_NOT_FOUND or ERROR,
 * with the FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app992430.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev614087.app992430.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // Registered before LOADED is sent, because the service looks the map up by name.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file));
            } catch (Exception e) {
                // Any failure, such as a short line, an unknown status name or a bad number, ends
                // as ERROR, and no map is registered because load throws before registerCacheMap
                // runs.
                e.printStackTrace();
                result = "ERROR";
            }
        }

        // The result is the last segment of the action, so a receiver registers for LOADED,
        // FILE_NOT_FOUND or ERROR separately. The default category is added so filters that
        // declare it still match.
        Intent broadcast = new Intent("com.mivorio.dev614087.app992430.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoed from the request so the receiver gets the file name and the flag back together.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
