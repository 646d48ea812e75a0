/*
 * Holds one download-cache index as an access-ordered LinkedHashMap from source URI to CacheItem,
 * capped at maxSize entries. Every setter goes through change, which creates a missing entry and
 * applies the edit under the lock, then deletes evicted files and notifies statusListener outside
 * it. mergeFrom and the path helpers work on the same map, and save and load turn it into a
 * tab-separated UTF-8 file and back.
 */
package com.mivorio.dev614087.app992430;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache index, keyed by URI, least recently used first. When more than maxSize
 * entries exist, the oldest is dropped and its file deleted. It is used from the main thread and
 * from background threads, so every method locks the map.
 */
public class AudioCacheMap {
    /**
     * Its maxSize of 0 keeps at most one entry. put never removes the item it just added, so each
     * change to a new key evicts the previous one.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean result);
    }

    // Told about every change, so that the service knows when to save.
    AudioCacheApi.StatusListener statusListener;
    /**
     * Told after each evicted file's delete attempt, with the outcome; maps made by load have
     * none.
     */
    DeleteListener deleteListener;

    private final int maxSize;
    /**
     * With access order on, each get or put moves the key to the end, so iteration starts at the
     * least recently used. containsKey in hasItem does not count as an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's own folder on the external storage, which needs no permission.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev614087.app992430/files/audio_cache").getPath();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * An entry that exists but is not marked saved gives false, unlike hasItem.
     */
    synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() rather than null, so callers need no null check.
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // NONE for an unknown key, so callers can compare without a null check.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The recorded path of a key. Anything else is taken for a path: kept when absolute, else
     * inside the cache directory.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        if (key == null || key.length() == 0) {
            return "";
        }
        // Example: an unknown key "song.mp3" becomes getDirectory() + "/song.mp3", while
        // "/x/song.mp3" is returned unchanged.
        return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getPath();
    }

    /**
     * The file a download is written to, which is also its final name.
     */
    synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty string, with no fallback path as in getPath.
        return item != null ? item.fileName : "";
    }

    /**
     * A path in the cache directory named after the URI, that neither exists nor belongs to
     * another entry.
     */
    synchronized String createTempPath(String key) {
        // Example: a URI ending in /music/track.mp3 gives "track.mp3", then "track-1.mp3",
        // "track-2.mp3" while those are taken. With dot > 0, a name like ".hidden" has no
        // extension and becomes ".hidden-1".
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // An existing file always counts as taken, even the key's own. Another entry's recorded
        // name counts even when its file is not on disk yet.
        for (int i = 1; file.exists() || isPathOfOtherEntry(key, file.getPath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Called only from createTempPath, which already holds the lock; it scans every entry.
     */
    private boolean isPathOfOtherEntry(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each setter creates the entry when missing, so touching an unknown key adds it and may evict
     * the eldest.
     */
    void setStatus(String key, CacheItem.Status status) {
        change(key, item -> item.status = status);
    }

    void setSaved(String key, boolean saved) {
        change(key, item -> item.saved = saved);
    }

    void setPath(String key, String path) {
        change(key, item -> item.fileName = path);
    }

    void setProgress(String key, int progress) {
        change(key, item -> item.progress = progress);
    }

    /**
     * Both fields change under one lock hold and produce a single notification.
     */
    void setProgressStatus(String key, int progress, CacheItem.Status status) {
        change(key, item -> {
            item.progress = progress;
            item.status = status;
        });
    }

    private interface Change {
        void apply(CacheItem item);
    }

    /**
     * Applies a change to the entry, made first if absent, and tells the status listener, also
     * when nothing but the position changed.
     */
    private void change(String key, Change change) {
        List<String[]> evicted = new ArrayList<>();
        CacheItem.Status status;
        synchronized (this) {
            // Uses get, so an existing entry moves to the most recent end before the edit.
            CacheItem item = obtain(key, evicted);
            change.apply(item);
            // Captured inside the lock so the listener gets the status this change left, even if
            // another thread changes it right after.
            status = item.status;
        }
        // Files are deleted outside the lock, so disk work does not block other threads' map
        // calls.
        deleteFiles(evicted);
        // Read once into a local, so a concurrent reassignment cannot null it between the check
        // and the call.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Copies the other map's entries into this one; they replace entries with the same key.
     */
    void mergeFrom(AudioCacheMap other) {
        List<String[]> evicted = new ArrayList<>();
        // The other map is copied under its own lock first, so the two locks are never held
        // together, even when merging a map into itself.
        Map<String, CacheItem> copy = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Entries go in the other map's order, least recent first. Example: with maxSize
                // 2, this map holding A and incoming B, C, adding C evicts A.
                put(entry.getKey(), entry.getValue(), evicted);
            }
        }
        deleteFiles(evicted);
    }

    /**
     * A plain insertion-ordered map, so later reads of the copy do not reorder it; it keeps this
     * map's current order.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    private CacheItem obtain(String key, List<String[]> evicted) {
        CacheItem item = items.get(key);
        // Only a new key goes through put and may evict; an existing entry is returned as get left
        // it.
        return item != null ? item : put(key, new CacheItem(), evicted);
    }

    private CacheItem put(String key, CacheItem item, List<String[]> evicted) {
        // Re-putting an existing key replaces its item and moves it to the end.
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Walks from the eldest until the size is back to maxSize. Example: with maxSize 2 holding
        // A and B, adding C removes A.
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            if (eldest.getValue() != item) {
                iterator.remove();
                // Key and file name are kept so the file can be deleted and reported after the
                // lock is released.
                evicted.add(new String[] {eldest.getKey(), eldest.getValue().fileName});
            }
        }
        return item;
    }

    /**
     * Deletes the files of dropped entries and reports each one that was there.
     */
    private void deleteFiles(List<String[]> evicted) {
        for (String[] entry : evicted) {
            File file = new File(entry[1]);
            // An empty name means no file was recorded, and a file already gone needs no deleting;
            // neither is reported.
            if (entry[1].length() > 0 && file.exists()) {
                // A failed delete is still reported, with result false.
                boolean result = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry[0], entry[1], result);
                }
            }
        }
    }

    /**
     * Writes the index as UTF-8 text, one entry a line, least recently used first:
     * key, status, saved, progress and file name, separated by tabs. A temporary file is renamed
     * over the old one.
     */
    void save(File file) throws IOException {
        // Written beside the target first, so a failure mid-write leaves the previous index as it
        // was.
        File temp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            // The snapshot is taken under the lock, so the disk write runs without holding it.
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                // For load to read a line back, keys must not contain tabs or newlines, and file
                // names must not contain newlines.
                out.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.saved + "\t" + item.progress
                        + "\t" + item.fileName + "\n");
            }
        }
        // On a failed rename the temporary file is removed and the old index stays as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads an index written by {@link #save}.
     */
    static AudioCacheMap load(File file) throws IOException {
        // Loaded maps get the default size and no delete listener. Entries beyond that size are
        // kept here, because items.put bypasses eviction, until the next put trims them.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The limit of 5 keeps tabs after the fourth inside the file name. Example:
                // "k\tNONE\tfalse\t0\t/a/b" gives key k, status NONE, saved false, progress 0 and
                // path /a/b.
                String[] fields = line.split("\t", 5);
                if (fields.length < 5) {
                    throw new IOException("Bad entry in " + file);
                }
                CacheItem item = new CacheItem();
                // An unknown name makes valueOf throw, and a bad number makes parseInt throw; both
                // escape load. Boolean.parseBoolean instead reads anything but "true", case
                // ignored, as false.
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.saved = Boolean.parseBoolean(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.fileName = fields[4];
                // Lines go in file order, so the first line becomes the least recently used,
                // matching save.
                map.items.put(fields[0], item);
            }
        }
        return map;
    }
}
