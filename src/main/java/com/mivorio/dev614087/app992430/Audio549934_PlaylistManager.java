/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a LoadStatus both in a field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * is-helpers. The static currentPlaylist links the jobs: a successful load or expansion stores its
 * result there, EXPAND reads it as input, and SAVE writes it to a file. CANCEL is acted on in
 * onStartCommand on the main thread, which sets flags and cancels the loader and builder; the
 * worker checks those after its blocking calls.
 */
package com.mivorio.dev614087.app992430;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev614087.app992430.Playlist.PlaylistBuilder;
import com.mivorio.dev614087.app992430.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549934_PlaylistManager extends IntentService {
    /**
     * Prefix of every action and broadcast name; with its trailing dot removed, it is also the
     * shared-preferences file name.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app992430.Audio549934.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app992430.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev614087.app992430.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app992430.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app992430.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app992430.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app992430.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app992430.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app992430.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app992430.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistLoader playlistIo;
    private volatile PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared in this instance; LOAD checks it after loading, and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers through the
     * pending-playlist accessors.
     */
    private static Playlist currentPlaylist;

    public Audio549934_PlaylistManager() {
        super("Audio549934_PlaylistManager");
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE works on.
     */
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
        // A loader busy with a save is left to finish, while a load is cancelled; any running or
        // pending expansion is cancelled as well.
        if (status != LoadStatus.SAVING
                && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
            playlistIo.cancelMode = PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
     * behind queued jobs; this lets CANCEL reach a job already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.cancelMode = PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy. The CANCEL intent is still
                // passed to super, and onHandleIntent does nothing with it.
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
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day; createLoadIntent passes 0 to turn the
                // check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the blocking load, so a CANCEL that arrived in the meantime
                    // wins over any result.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // AudioService is told of the load before any receiver hears of it.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting, so receivers calling getPendingPlaylist already
                        // see the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // EXPAND needs a playlist already set, either by a load or by setPendingPlaylist.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // All four string-array ids must be supplied; 0, the default, is not a valid
                // resource id, and getStringArray throws for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving also needs the flag. A null filename passes this test, but savePlaylist
                // then reports ERROR_SAVING.
                boolean expandedPlaylistToBeSaved = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field rather than a local, so CANCEL and onDestroy can
                        // cancel the build from the main thread.
                        expander = new PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            String[] playlistSources = res.getStringArray(filesResId);
                            String[] playlistTitles = res.getStringArray(titlesResId);
                            String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            PlaylistBuilder builder = expander;
                            // The expanded playlist keeps the source's id, title and metadata;
                            // only the tracks come from the resource arrays.
                            builder.description = playlistToExpand.description;
                            builder.author = playlistToExpand.author;
                            builder.imageUrl = playlistToExpand.imageUrl;
                            builder.category = playlistToExpand.category;
                            expandedPlaylist = builder
                                    .addTracks(playlistSources, playlistTitles,
                                            playlistDescriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel during the build discards whatever build returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which then replaces
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist lets a later SAVE write the expanded version.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    if (expandedPlaylistToBeSaved) {
                        // Status moves on from EXPANDED to SAVING, and then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; savePlaylist reports an
                // error when it is null or the filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded and is fresh. Every other path returns null
     * with status STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING in place when the loader
     * was cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistIo = new PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                playlistIo.load(this, filename);
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    long age = now - playlistIo.timestamp;
                    // A non-positive maxAge skips the check, and a timestamp in the future
                    // (negative age) counts as stale. For example, maxAge of one day (86,400,000
                    // ms) with a timestamp 25 hours before now gives an age of 90,000,000, so the
                    // status is STALE and no playlist is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistIo.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    }
                } else if (playlistIo.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than as a generic error;
                // FileNotFoundException has to be caught before its superclass IOException.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // The loader now wraps the playlist to write. It replaces any loader left from an earlier
        // load, so onDestroy sees that a save is running.
        playlistIo = new PlaylistLoader(playlist);
        if (playlistIo == null) {
            return;
        }
        try {
            playlistIo.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status for broadcasts and persists it for readers in other components.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until the service has stored a status; after that it returns the last value
     * written, which stays in preferences after the service ends.
     */
    static LoadStatus readStatus(ContextWrapper wrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1), MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(PREF_STATUS,
                    LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Builds a LOAD intent aimed explicitly at this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio549934_PlaylistManager.ACTION_LOAD,
                null, context, Audio549934_PlaylistManager.class);
        intent.putExtra(Audio549934_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio549934_PlaylistManager.EXTRA_MAX_AGE, 0L); // 0 disables the staleness check
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Receivers tell which step failed from EXTRA_STATUS; the filename and playlist id are added
     * only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * The action and broadcast constants are private, so other components build matching names
     * from this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
