/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. The current playlist sits in a
 * static field that LOAD and EXPAND replace and that EXPAND and SAVE read, so a playlist must be
 * loaded or set before it can be expanded or saved. Every status change goes through setStatus,
 * which also writes it to shared preferences so the static helpers can read it from any context.
 * CANCEL is handled in onStartCommand on the main thread, where it sets a flag and cancels the
 * active loader or builder; the worker checks these after its work returns.
 */
package com.mivorio.dev614087.app992430;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app992430.Playlist.PlaylistBuilder;
import com.mivorio.dev614087.app992430.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549944_PlaylistManager extends IntentService {
    /**
     * Base name for actions and broadcasts, and also the name of the shared preferences file that
     * holds the status; extras use their own separate prefix.
     */
    private static final String PRE = "com.mivorio.dev614087.app992430.Audio549944.PlaylistManager";
    private static final String ACTION_PREFIX = PRE + ".action.";
    private static final String BROADCAST_PREFIX = PRE + ".broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app992430.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // key under which the current status is kept in the shared preferences
    private static final String PERSISTED_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;


    /**
     * Volatile because onDestroy and onStartCommand read state on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    // these need a reference as we need to be able to interrupt them from the onDestroy() thread
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND handled by
     * this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio549944_PlaylistManager() {
        super("Audio549944_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives a single service instance and other classes in the package
     * can read it; LOAD and EXPAND set it before they broadcast.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: the loader is cancelled only when the status is
        // not SAVING, while a pending or running expansion is always cancelled.
        if (status != LoadStatus.SAVING) {

            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.cancelMode = PlaylistLoader.LoaderCancelMode.CANCEL;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so CANCEL takes effect while onHandleIntent is still
            // busy; the intent still goes to super and is queued, and onHandleIntent then ignores
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.cancelMode = PlaylistLoader.LoaderCancelMode.CANCEL;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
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

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours (86,400,000 ms) when the extra is absent; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxMillis);

                    // Cancellation is checked before the result, so a playlist that did load is
                    // discarded if a cancel arrived in the meantime.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    } else if (playlist != null) {
                        // AudioService is told first, and the static playlist is set before
                        // sending, so receivers that call getLoadedPlaylist see the new one.
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        // Reached when loadPlaylist returns null without a cancel; EXTRA_STATUS
                        // carries the reason that loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as an error without touching any file.
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // if we don't have a loaded playlist we have a problem
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    // The id is kept so that error broadcasts name the original playlist even
                    // after playlist is reassigned to the expanded one.
                    final String pid = playlist.id;
                    boolean expanded = false;
                    boolean save;

                    // Resource IDs of four string arrays holding each track's file, title,
                    // description and type, passed to addTracks in that order.
                    final int mapFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int mapTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int mapDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int mapTrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename still
                    // passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before building, so a CANCEL or onDestroy on
                            // the main thread can cancel the build while it runs.
                            playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(mapFilesResID);
                                final String[] titles = resources.getStringArray(mapTitlesResID);
                                final String[] descriptions = resources.getStringArray(mapDescriptionsResID);
                                final String[] types = resources.getStringArray(mapTrackTypesResID);
                                // The builder is given only the id and title, so the other header
                                // fields are copied over to keep them in the expanded playlist.
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                                expanded = true;
                            }
                        }
                    }

                    // A cancel outranks a finished build and is reported with the id captured
                    // before expansion.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, pid);
                    } else if (expanded && playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the broadcast, so listeners get EXPANDED first and
                        // then either SAVED or an error.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when resources were null, which leaves expanded false.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, pid);
                    }
                } else {
                    // No playlist was loaded, so neither a filename nor an id can be reported.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);

                // Saves whatever LOAD or EXPAND stored last; if that is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }


    /**
     * Reads the file through PlaylistLoader and returns the playlist only when it is fresh,
     * otherwise null, leaving the reason in status. A cancelled load sets no new status, so the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxMillis) {
        Playlist result = null;
        long now;
        long age;

        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than from when reading ended.
                now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    result = null;
                    if (playlistLoader.hasFailed()) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                } else {
                    age = now - playlistLoader.timestamp;
                    // With maxMillis 86,400,000, a file saved 25 h ago has an age of 90,000,000,
                    // which is over the limit and so STALE. A negative age (timestamp in the
                    // future) is also STALE. A maxMillis of 0 or less accepts any age.
                    if (maxMillis > 0l && (age < 0l || age > maxMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist to filename and sends SAVED on success; a null playlist, a null or empty
     * name, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist!=null&&filename!=null&&!"".equals(filename)) {
            // SAVING is set here too, so a save that follows an expansion is also spared the
            // loader cancel in onDestroy.
            setStatus(LoadStatus.SAVING);
            // Stored in the field so CANCEL can reach the loader while it saves.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Updates the in-memory and persisted copies together, so readStatus in other components
     * matches what the worker sees.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        persistStatus(PERSISTED_STATUS, status);
    }

    private void persistStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PRE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the value is stored before the next step sends
                // its broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored enum name
     * with valueOf.
     */
    static LoadStatus readStatus(ContextWrapper service) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = service.getSharedPreferences(PRE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PERSISTED_STATUS)) {
                result = LoadStatus.valueOf(prefs.getString(PERSISTED_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }
        return result;
    }


    /**
     * These helpers read the persisted status, so they work from any context without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper service) {
        return (readStatus(service) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper service) {
        final LoadStatus status = readStatus(service);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper service) {
        final LoadStatus status = readStatus(service);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so a saved file is
     * accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio549944_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Each error broadcast carries the current status name; the filename and playlist id are added
     * only when they are not null, so receivers must allow for missing extras.
     */
    private void sendErrorBroadcast(String filename, String pid) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(pid!=null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pid);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The shared start of all action and broadcast names, which lets callers match them.
     */
    public static String getActionPrefix() {
        return PRE + ".";
    }
}
