/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and announces each outcome through LocalBroadcastManager. Every stage is recorded as a
 * LoadStatus, both in the status field and in private SharedPreferences, so other components can
 * read it through the static helpers. A load reads a file through Playlist.PlaylistLoader and
 * rejects it if too old. An expand rebuilds the shared lastPlaylist from four resource string
 * arrays, and a save writes lastPlaylist out. A cancel request is caught in onStartCommand on the
 * main thread, so it can flag running work through the volatile fields before the worker sees it.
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

public class Audio550213_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "com.mivorio.dev614087.app992430.Audio550213.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app992430.PlaylistManager.extra.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String PLAYLIST_LOADED_ACTION_NAME = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_ACTION_NAME = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_ACTION_NAME = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_ACTION_NAME = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ERROR_ACTION_NAME = ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The preferences file name is the action prefix without its trailing dot, so
     * "…PlaylistManager." becomes "…PlaylistManager".
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.endsWith(".") ? ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1) : ACTION_PREFIX;
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Static, so it outlives one service instance within the process. It is set after a successful
     * load or expand, or through setLastPlaylist, and it is read by expand and save.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile. savePlaylist also replaces it with a saving loader, so it holds whichever
     * loader ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile LoadStatus status;

    public Audio550213_PlaylistManager() {
        super("Audio550213_PlaylistManager");
        // Only the in-memory value; the stored preference is untouched until the first setStatus
        // call.
        status = LoadStatus.UNKNOWN;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so an in-progress save is not asked to
        // cancel. Otherwise a pending or running loader gets CANCEL mode.
        if(status != LoadStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread as each intent arrives, before
        // queueing it. This lets a cancel reach the load or expand that is running on the worker.
        // The cancel intent is still passed to super and later ignored by onHandleIntent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms. createLoadIntent instead passes 0, which
                // turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default a day
                // A null filename gives an error broadcast with no filename extra; an empty one
                // puts "" in the extra.
                if(filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: even a playlist that loaded is dropped
                    // when the flag or either worker reports cancelled. Since && binds tighter
                    // than ||, each null check guards only its own isCancelled call.
                    if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null){
                        // AudioService is told first. lastPlaylist is set before sending, so a
                        // receiver calling getLastPlaylist sees the new playlist.
                        AudioService.onPlaylistLoaded(playlist);
                        if(playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_ACTION_NAME);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status is whatever loadPlaylist left (STALE, NOT_FOUND or
                        // ERROR_LOADING). It goes in the broadcast so receivers can tell these
                        // cases apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION_NAME);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion works on whatever lastPlaylist holds at this moment, copied to a local
                // so a later change cannot affect this run.
                final Playlist playlist = lastPlaylist;
                Playlist expandedPlaylist = null;
                String id = null;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                if(playlist != null) {
                    id = playlist.id;
                    // Missing resource id extras default to 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // yields true, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the build entirely.
                    if(cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // The builder keeps the old playlist's id and title, so the expanded
                            // playlist has the same id. It is stored in the field so
                            // onStartCommand and onDestroy can cancel it mid-build.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if(playlistExpander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carry the playback state over so expanding does not reset
                                // position, index or shuffle mode.
                                playlistExpander.prevPlaylistId = playlist.prevPlaylistId;
                                playlistExpander.currentPosition = playlist.currentPosition;
                                playlistExpander.currentIndex = playlist.currentIndex;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                // The four arrays go to the builder in one call; build() returns
                                // the new playlist.
                                expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A builder cancelled while building discards its result as CANCELLED_EXPANDING.
                // When no playlist was built and the builder was not cancelled, the outcome is
                // ERROR_EXPANDING.
                if(playlistExpander == null || !playlistExpander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives expandedPlaylist, not the playlist as it was
                        // before expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION_NAME);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the EXPANDED broadcast. It moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds; a null playlist or filename ends as
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Do nothing - cancellation is done in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the load is cancelled, unreadable, stale, not found or fails with an
     * IOException. The status is set in every case except cancel, which leaves it as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // began.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long playlistAge = currentTime - playlistLoader.timestamp;
                    // A negative age (timestamp in the future) also counts as stale. A maxAge of
                    // zero or less skips the check. Example: max 86,400,000 and a file stamped
                    // 90,000,000 ms ago gives STALE and a null result.
                    if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    }
                } else if(playlistLoader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success returns early, so every path that reaches the end is a failure. This covers a null
     * playlist, a null or empty filename and an IOException while writing.
     */
    private void savePlaylist(Playlist playlistToBeSaved, String filename) {
        if(playlistToBeSaved != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // A fresh loader wrapping the playlist replaces the field, and onDestroy skips
            // cancelling it because status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlistToBeSaved);
            if(playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then persisted, so broadcasts and readStatus agree on the value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_KEY_STATUS, status);
    }

    private void saveStatus(String key, LoadStatus value) {
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously. setStatus is only called from onHandleIntent paths,
                // which run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key was never written. A stored name that is not a LoadStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains(SHARED_PREF_KEY_STATUS)) {
                status = LoadStatus.valueOf(preferences.getString(SHARED_PREF_KEY_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it works from any component with a context even when this
     * service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * The intent names this class explicitly. A max age of 0 disables the staleness check, so any
     * existing file loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio550213_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION_NAME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The current status tells receivers which stage failed, for example CANCELLED_LOADING versus
     * ERROR_SAVING. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_ACTION_NAME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Public access to the package-private prefix, for code outside this package that builds or
     * matches these action names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
