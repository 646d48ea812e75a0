/*
 * Runs playlist loading, expanding and saving as queued work on a background thread, and reports
 * each outcome through local broadcasts. A load or save intent names a file, while an expand
 * intent supplies four string-array resource ids and rebuilds the playlist held in a static field,
 * optionally saving it afterwards. Each step records a LoadStatus both in a field and in private
 * shared preferences, so the static query helpers can read progress without a service instance,
 * and error broadcasts carry that status name. Cancel intents are intercepted on the main thread
 * in onStartCommand, which flags the running loader or builder before the queue reaches them.
 */
package com.mivorio.dev614087.app992430;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550221_PlaylistManager extends IntentService {

    /**
     * All four action names share ACTION_PREFIX, and extra keys use INTENT_PREFIX; senders and
     * receivers must use these exact strings, because intents and broadcasts are matched by
     * action.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.";
    private static final String INTENT_PREFIX = "com.mivorio.dev614087.app992430.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String FILENAME_EXTRA = INTENT_PREFIX + "FILENAME";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_ID_EXTRA = INTENT_PREFIX + "PLAYLIST_ID";
    private static final String ERROR_STATUS_EXTRA = INTENT_PREFIX + "STATUS";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
    private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String FILES_RES_ID_EXTRA = INTENT_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = INTENT_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = INTENT_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = INTENT_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = INTENT_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * This names the private preferences file that holds the last status under STATUS_KEY, which
     * links the worker thread to the static query helpers.
     */
    private static final String STATUS_PREFNAME = "com.mivorio.dev614087.app992430.Audio550221.PlaylistManager";
    private static final String MAX_AGE_MILLISECS_EXTRA = INTENT_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * The playlist is static so it outlives service instances: LOAD and EXPAND write it, EXPAND
     * and SAVE read it, and other classes reach it through the package-level accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, builder, cancel flag and status are volatile because the worker thread writes
     * them while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audio550221_PlaylistManager() {
        super("Audio550221_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setPendingPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPendingPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is allowed to finish; anything else is cancelled
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
        }
        // Unlike the loader, the builder is cancelled even while a save is in progress.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, before it waits in the
        // worker queue, so a CANCEL can reach work already running; the intent is still passed to
        // super, which queues it for onHandleIntent, where it is ignored.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service triggers onDestroy, which repeats the cancellation for any
                // pending loader or builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String fn = intent.getStringExtra(FILENAME_EXTRA);
                // When the extra is absent, the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000
                // ms; loadIntent passes 0 instead, which disables the age check.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000L);
                // A null or empty filename skips loading and reports ERROR_LOADING in an error
                // broadcast.
                if (fn != null && !"".equals(fn)) {
                    final Playlist playlist = loadPlaylist(fn, maxAge);
                    // A cancel from any source counts here: the service flag, the loader's own
                    // state, or a builder left over from an earlier expand.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            AudioService.onPlaylistLoaded(playlist);
                            if (playlist != null) {
                                Intent bc = new Intent();
                                bc.setAction(PLAYLIST_LOADED_BROADCAST);
                                bc.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                bc.putExtra(FILENAME_EXTRA, fn);
                                bc.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcaster.sendBroadcast(bc);
                            }
                        } else {
                            // A null result without a cancel means the load was stale, missing or
                            // failed, and the status name set by loadPlaylist, such as STALE or
                            // NOT_FOUND, travels in this broadcast.
                            Intent bc = new Intent();
                            bc.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            bc.putExtra(ERROR_STATUS_EXTRA, status.name());
                            bc.putExtra(FILENAME_EXTRA, fn);
                            broadcaster.sendBroadcast(bc);
                        }
                    } else {
                        // setStatus must come before sendError, because the error broadcast reads
                        // the status field.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendError(fn, null);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendError(fn, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = null;
                // This snapshot of the shared playlist keeps the expansion working on one object
                // even if the static field is replaced meanwhile.
                final Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    final String playlistId = origPlaylist.id;
                    // Missing extras default to resource id 0, so callers are expected to supply
                    // all four array ids.
                    final int filesTextArrayResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesTextArrayResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsTextArrayResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesTextArrayResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A save needs the flag and a non-empty filename; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    // A cancel that arrived before the work began ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in a field so onStartCommand or onDestroy can
                            // cancel it while tracks are being added.
                            builder = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
                            if (builder != null) {
                                // The four arrays are read in full and passed to addTracks
                                // together, after the original playlist's metadata is copied into
                                // the builder.
                                String[] fileStrings = resources.getStringArray(filesTextArrayResourceId);
                                String[] titleStrings = resources.getStringArray(titlesTextArrayResourceId);
                                String[] descriptionStrings = resources.getStringArray(descriptionsTextArrayResourceId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesTextArrayResourceId);
                                builder.author = origPlaylist.author;
                                builder.imageUrl = origPlaylist.imageUrl;
                                builder.album = origPlaylist.album;
                                builder.description = origPlaylist.description;
                                playlist = builder.addTracks(fileStrings, titleStrings, descriptionStrings,
                                        trackTypeStrings).build();
                            }
                        }
                    }
                    // Cancellation is checked after build, because a cancel during addTracks or
                    // build shows up only in the builder's state.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(LoadStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which then replaces
                            // currentPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent bc = new Intent();
                                bc.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                bc.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                bc.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcaster.sendBroadcast(bc);
                            }
                            // The save runs on the same worker thread after the expanded
                            // broadcast, so listeners receive PLAYLIST_EXPANDED before
                            // PLAYLIST_SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist had been loaded, so there is nothing to expand, and the error
                    // carries neither a filename nor an id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before the call so that an onDestroy in this window lets the
                // save run on; a null playlist or an empty filename ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String fn = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, fn);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
                return;
            }
        }
    }

    /**
     * The playlist is returned only when the load succeeded and is recent enough; otherwise the
     * result is null and status becomes STALE, ERROR_LOADING or NOT_FOUND, except after a cancel,
     * which leaves status at LOADING.
     */
    private Playlist loadPlaylist(String fn, long maxAgeMillisec) {
        Playlist playlist = null;
        // The new loader replaces the field so that cancellation targets this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long startTime;
            try {
                // The start time is taken before loading, so age is measured from when the request
                // began. With the default limit of 86,400,000 ms, a playlist saved 90,000,000 ms
                // earlier is STALE and not returned, and a timestamp later than the start gives a
                // negative age, which is also STALE.
                startTime = System.currentTimeMillis();
                loader.load(this, fn);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = startTime - loader.timestamp;
                    // A non-positive max age accepts a saved playlist of any age
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The playlist is wrapped in a new loader for writing. Success records SAVED and sends
     * PLAYLIST_SAVED; missing input or a write that throws records ERROR_SAVING and sends an error
     * broadcast.
     */
    private void savePlaylist(Playlist current, String filename) {
        if (current != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // Replacing the loader field makes onDestroy see this save loader, which it leaves
            // running while status is SAVING.
            loader = new Playlist.PlaylistLoader(current);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                sendSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Each status change goes to the field and to preferences, so the static queries see it too.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFNAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the value is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * UNKNOWN is returned when no status has been written; stored values are LoadStatus names from
     * saveStatus, so valueOf maps them back.
     */
    static LoadStatus loadStatus(ContextWrapper context) {
        LoadStatus retVal = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFNAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                retVal = LoadStatus.valueOf(prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
            }
        }
        return retVal;
    }

    /**
     * These helpers read the persisted status rather than the live field, so they report the last
     * status written; after an expand completes, for example, the status is EXPANDED and this
     * returns false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = loadStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = loadStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns off the staleness check, so a LOAD built here accepts a saved copy of
     * any age.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio550221_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * This tells listeners which file was written; only savePlaylist sends it, after SAVED has
     * been recorded.
     */
    private void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * The status extra is read from the field, so callers set the status first; the filename and
     * id are added only when they are non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
