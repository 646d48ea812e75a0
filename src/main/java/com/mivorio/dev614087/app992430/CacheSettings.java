/*
 * Static answers about the cache; only the storage check reads the device's state, and the other
 * two answers are fixed.
 */
package com.mivorio.dev614087.app992430;

import android.os.Environment;

/**
 * The download cache's settings.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Downloads and deletes need the storage that holds the cache directory.
     */
    static boolean isAllowed() {
        // Storage mounted read-only gives false, so in that case nothing is written or deleted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cached files are kept from one run to the next.
     */
    static boolean isKeepCached() {
        return true;
    }

    /**
     * Queued entries are not downloaded again by themselves.
     */
    static boolean isAutoDownload() {
        return false;
    }
}
