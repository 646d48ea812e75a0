/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. onStartCommand runs on the main thread and handles cancellation at
 * once, while onHandleIntent processes the queued intents one at a time. The two threads share
 * state through volatile fields. The current playlist is a static field that load and expand
 * results replace and that expand and save read. Every status change is also written to
 * SharedPreferences, so the static helpers can read the latest state from any Context without a
 * reference to the service.
 */
package com.mivorio.dev614087.app992430;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results as local broadcasts.
 */
public class Audio549951_PlaylistManager extends IntentService {
	/**
	 * Set by ACTION_CANCEL on the main thread and never cleared, so once set it stays set for this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status. onDestroy reads it, and it supplies EXTRA_STATUS in the
	 * not-loaded and error broadcasts.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Replaced by a new loader on every load and every save, so it refers to whichever of the two
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/**
	 * Static, so it is shared by all instances and outlives the service; the expand and save
	 * actions both start from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Actions and broadcasts share this prefix. The extra keys below use their own literal prefix
	 * instead.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app992430.Audio549951.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app992430.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app992430.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app992430.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app992430.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app992430.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app992430.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app992430.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app992430.PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev614087.app992430.PlaylistManager.extra.STATUS";

	// Sends the results as local broadcasts
	private LocalBroadcastManager broadcaster;

	/**
	 * Preference file and key under which setStatus stores the status name and getStatus reads it
	 * back.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev614087.app992430.Audio549951.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	public Audio549951_PlaylistManager() {
		super("Audio549951_PlaylistManager");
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

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel unfinished work, except while saving
		if (status != LoadStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			// A store that is saving is left to finish so its file is completely written.
			playlistStore.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread and can therefore interrupt a loader or builder that
			// the worker thread is still running. The intent is still passed to super below, so it
			// is queued and later reaches onHandleIntent, where it is ignored.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Stop whatever is happening
				
				if (playlistStore != null) {
					playlistStore.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				// Stop the service
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means a one-day limit; 0 or a negative value turns the age check
				// off in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// An empty or null filename fails at once with ERROR_LOADING, and the load is not
				// attempted.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// If the user has cancelled, stop
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					AudioService.onPlaylistLoaded(playlist);
					broadcastPlaylistLoaded(playlist, filename);
					return;
				}
			
				// Covers STALE, NOT_FOUND and ERROR_LOADING; the EXTRA_STATUS sent with it tells
				// receivers which one.
				broadcastPlaylistNotLoaded(filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				
				// A local copy keeps one consistent reference for the rest of this action, even if
				// the static is replaced during it.
				Playlist currentPlaylist = Audio549951_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);							
					return;
				}
				
				// Kept so the error broadcasts below can name the playlist.
				String playlistId = currentPlaylist.id;
				
				// Each id defaults to 0 when absent. Resources.getStringArray throws for an id of
				// 0, so callers must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename does not turn saving off here. For example, null plus true gives
				// saveAfterExpanding == true, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				
				// This catches a cancel that arrived before building started. A cancel during the
				// build is caught by the builder check below.
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);							
					return;
				}
				else if (currentPlaylist != null) {
					Resources resources = getResources();
					
					if (resources != null) {
						playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						
						if (playlistBuilder != null) {
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							
							// The new playlist keeps the current playlist's id, title and
							// metadata, and gets its tracks from the four resource arrays.
							Playlist.PlaylistBuilder builder = playlistBuilder;
							builder.releaseDate = currentPlaylist.releaseDate;
							builder.author = currentPlaylist.author;
							builder.link = currentPlaylist.link;
							builder.imageUrl = currentPlaylist.imageUrl;
							playlist = builder
									.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
						}
					}
				}
				
				// If the user has cancelled, stop

				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);							
					return;
				}
				
				if (playlist != null) {
					setStatus(LoadStatus.EXPANDED);
					// AudioService gets the expanded playlist. The broadcast that follows then
					// replaces the static field with it.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					
					// The save happens only after the expanded broadcast, so receivers learn of
					// the new playlist before the save finishes.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);							
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Saves whatever the static field holds. A null playlist ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		// The store is assigned to the field before load runs, so a cancel from onStartCommand or
		// onDestroy can reach it.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so age is measured from when the load started.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				// A cancelled load that has not failed leaves the status at LOADING and returns
				// null; onHandleIntent then reports the cancellation.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					
					// If the maximum age is not set, it's not possible for a file to be too old
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
					}
					else {
						setStatus(LoadStatus.STALE);
					}
				}
				else if (playlistStore.hasFailed()) {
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore == null) {
				return;
			}
		
			try {
				playlistStore.save(this, filename);
				// Reached only when save returns without throwing; any IOException falls through
				// to the error path below.
				setStatus(LoadStatus.SAVED);							
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(LoadStatus status) {
		this.status = status;

		// The status is persisted on every change, so getStatus in another component sees the same
		// sequence of states.
		saveStatus(PLAYLIST_STATUS_KEY, status);
	}

	private void saveStatus(String key, LoadStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		
		if (sharedPreferences == null) {
			return;
		}
		
		Editor editor = sharedPreferences.edit();
		
		if (editor == null) {
			return;
		}
		
		editor.putString(key, status.name());
		// commit writes synchronously, so the new status is stored before the broadcast that
		// follows it is sent.
		editor.commit();
	}

	
	/**
	 * Returns UNKNOWN when nothing is stored. A stored name that no longer matches a
	 * LoadStatus constant makes valueOf throw, so renaming constants breaks older stored
	 * values.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		
		if (sharedPreferences == null) {
			return status;
		}
	
		if (sharedPreferences.contains(PLAYLIST_STATUS_KEY)) {
			status = LoadStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS_KEY, LoadStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * These helpers read only the persisted status, so they can be called with any ContextWrapper
	 * while the service runs or after it stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent for this service that loads the named file with no age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio549951_PlaylistManager.ACTION_LOAD, null, context, Audio549951_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);			// 0 disables the age check
		 	
		return intent;
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is updated before sending, so receivers calling getCurrentPlaylist
			// see the loaded playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell STALE, NOT_FOUND, ERROR_LOADING and others apart by this name.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio549951_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
