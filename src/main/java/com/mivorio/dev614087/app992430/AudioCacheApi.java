/*
 * Lists what a bound client can ask of the download cache, with every entry keyed by its source
 * URI string. It covers swapping and merging whole index files, starting and cancelling downloads,
 * and reading an entry and its path. It also sets an entry's saved flag, progress and status, and
 * StatusListener reports changes back.
 */
package com.mivorio.dev614087.app992430;

import android.app.PendingIntent;

/**
 * What a client bound to the download cache can ask of it. The binder is a {@link ServiceBinder}
 * whose serviceRef holds the service.
 */
public interface AudioCacheApi {
    /**
     * Told about every change of an entry, with the entry's key (its URI) and its status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void switchToCache(String newFileName);

    void mergeAndDeleteCache(String fileName);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    boolean hasItem(String fromUri);

    CacheItem getItem(String fromUri);

    void setSaved(String fromUri, boolean saved);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status status);

    String getPath(String fromUri);
}
