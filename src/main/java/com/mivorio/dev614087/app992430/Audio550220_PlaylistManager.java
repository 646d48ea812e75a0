/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. onStartCommand handles cancel
 * requests on the main thread by setting a flag and cancelling whichever loader or builder is
 * active, so a request already running in onHandleIntent sees the cancel once its current step
 * returns. The current playlist is kept in a static field that other classes can read and set; a
 * successful load or expansion replaces it, and a save writes it out. Every status change goes
 * through setStatus, which keeps it in a field and also commits it to shared preferences, where
 * the static getStatus helpers read it from other components.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio550220_PlaylistManager extends IntentService {

	/** The current playlist */
	private static Playlist currentPlaylist = null;

    /**
     * Loader for the most recent load or save; it is replaced by each one and read from the main
     * thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder for the most recent expansion, also cancelled from the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast report its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

	public Audio550220_PlaylistManager() {
		super("Audio550220_PlaylistManager");
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	@Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts from this service go through this manager, so they stay inside the app
        // process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		// A loader whose status is SAVING is left alone so the file write can finish; only a
		// pending or running load is told to cancel when the service is torn down.
		if (status != LoadStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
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
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf with no start id stops the service, which leads to onDestroy and its
				// own cancel checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param intent
	 *            the intent describing either file to load ({@link #ACTION_LOAD}),
	 *            audio resource ids to expand ({@link #ACTION_EXPAND}),
	 *            or file to save ({@link #ACTION_SAVE}).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age means one day; createLoadIntent passes 0 instead, which turns
				// off the age check in loadPlaylist.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUTO_EXPIRE_DEFAULT);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Any cancel seen during the load reports CANCELLED_LOADING, even if
					// loadPlaylist returned a playlist.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {

						// Cancelled
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        // Success
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared current playlist changes only on a successful,
                            // uncancelled load.
                            currentPlaylist = playlist;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(bcast);
                        }

					} else {

                        // Error and can't continue, so quit
                        final Intent bcast = new Intent();
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(bcast);
						return;
					}
				} else {
                    // Reached for a null or empty filename.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
				// The static field is read once, so the whole expansion works from the same
				// playlist even if it is replaced meanwhile.
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String baseId = current.id;

					// A missing resource id arrives as 0, which getStringArray cannot resolve and
					// answers with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;

					// A cancel that arrived before this intent was handled stops here, before any
					// resources are read.
					if (cancelled) {

	                    setStatus(LoadStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, current.id);
	                    return;

	                } else if (current != null) {

						final Resources res = getResources();
						if (res != null) {

							// The builder starts from the current id and title and copies the
							// remaining metadata, so the expanded playlist keeps the same
							// identity.
							playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);
							if (playlistExpander != null) {

								final String[] fileNames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.description = current.description;
								playlistExpander.author = current.author;
								playlistExpander.imageUrl = current.imageUrl;
								playlistExpander.link = current.link;
								// The build runs on this worker thread; a cancel from
								// onStartCommand during it is caught by the isCancelled check
								// below.
								expanded = playlistExpander
										.addTracks(fileNames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// baseId is used here because it was taken from the playlist this expansion
					// started from.
					if (playlistExpander != null && playlistExpander.isCancelled()) {

						setStatus(LoadStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, baseId);

					} else if (expanded != null) {

						setStatus(LoadStatus.EXPANDED);

						// AudioService is given the expanded playlist, which becomes current
						// right afterwards.
						AudioService.onPlaylistExpanded(expanded);

						// Report success
						if (expanded != null) {
							final Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                        localBroadcastManager.sendBroadcast(bcast);
						}

						// Save expanded playlist
						if (saveAfterExpand) {

							savePlaylist(expanded, filename);
						}

					} else {

	                    setStatus(LoadStatus.ERROR_EXPANDING);
	                    broadcastError(null, baseId);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
				// Saves whatever is current when this intent is handled, which may be the result
				// of a load or expansion queued before it.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

    /** @return the playlist at the given location */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // With the default one-day limit of 86400000 ms, a file stamped 90000000 ms
                    // before now is STALE and no playlist is returned; a negative age, from a
                    // timestamp later than now, is also STALE, and a limit of 0 skips the check.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        setStatus(LoadStatus.STALE);   // stale
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH); // fresh
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);  // error
                }
            } catch (FileNotFoundException ex) {
                setStatus(LoadStatus.NOT_FOUND);    // not found
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);  // error
            }
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // The loader type also writes files; storing it in playlistLoader while status is
            // SAVING lets onDestroy leave it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
                return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // write.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(LoadStatus status) {
	    this.status = status;
        // Every status is also persisted, so other components can read it through getStatus
        // without binding to the service.
        putStatus(PM_STATUS, status);
    }

	private void putStatus(String name, LoadStatus status) {
		// Status lives in a private preferences file named by ACTION_PREFIX; commit writes it
		// before returning.
		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	static LoadStatus getStatus(ContextWrapper cw) {
		LoadStatus result = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PM_STATUS)) {
			// Stored values are enum names written by putStatus, so valueOf turns them back into
			// the enum; with no stored status the result stays UNKNOWN.
			result = LoadStatus.valueOf(prefs.getString(PM_STATUS, LoadStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == LoadStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any ContextWrapper
	 * in the app.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final LoadStatus status = getStatus(cw);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final LoadStatus status = getStatus(cw);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Builds a load request with no age limit, so even an old file is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio550220_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, AUTO_EXPIRE_NEVER);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(bcast);
	}

	private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus stored just before this call.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        localBroadcastManager.sendBroadcast(bcast);
	}

	/**
	 * Key for the persisted status inside the preferences file.
	 */
	private static final String PM_STATUS = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app992430.Audio550220.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app992430.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** One day */
	private static final long AUTO_EXPIRE_DEFAULT = 86400000L;
	/**
	 * Means no expiry, because loadPlaylist checks the age only when the limit is above 0.
	 */
	private static final long AUTO_EXPIRE_NEVER = 0L;

	/**
	 * Returns the prefix shared by the action names, the broadcast names and the preferences file
	 * name.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
