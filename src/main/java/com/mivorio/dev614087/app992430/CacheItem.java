/*
 * A plain mutable record with a field-by-field copy. Every field holds a value or an immutable
 * object, so a change to a copy never reaches the original.
 */
package com.mivorio.dev614087.app992430;

/**
 * One entry of the download cache, keyed by the track's URI. The cache map hands out copies.
 */
public class CacheItem {
    /**
     * NONE and READY both mean that nothing is in progress for the entry.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    // Local path of the entry's file.
    public String fileName = "";
    // True when the file is on the device.
    public boolean saved;
    public Status status = Status.NONE;
    // Playback position in ms.
    public int progress;

    /**
     * Status NONE, an empty file name, not saved and progress 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.saved = saved;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
