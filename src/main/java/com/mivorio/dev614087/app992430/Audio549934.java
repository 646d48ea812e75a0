/*
 * Shows one playlist as a list and lets the user control playback through a bound AudioService.
 * Buttons, the seek bar and the shuffle and repeat indicators send intents or direct calls to the
 * service. Local broadcasts from the service and from Audio549934_PlaylistManager update this
 * screen. The playlist comes from one of two places: it is built directly from resource arrays,
 * or, when it is expandable, the manager service loads or expands it and hands it back through a
 * static pending playlist and a broadcast. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them, so live updates only arrive between those
 * calls. Shuffle and repeat modes persist in shared preferences, and the track context menu covers
 * info dialogs, sounds, sharing and cache actions.
 */
package com.mivorio.dev614087.app992430;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Interface components for audio playback, as well as triggering the
 * service where playback actually occurs.
 */
public class Audio549934 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about this activity with the key "material".
     */
    private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();
    /**
     * Last text passed to setTrackTitle. It is kept in the saved state, and refreshPlayerUi and
     * the receivers compare it with the no_track string to decide whether a title may be replaced
     * or cleared.
     */
    private String statusText;
    /**
     * Tint for the play, pause, previous and next buttons, the title and time texts, and the
     * shuffle or repeat indicator when that mode is on. It keeps its starting literal until
     * applyToolbarColors replaces it from the theme or from the swatch callback.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Background colour given to the music_controls bar when onToolbarSwatchReady delivers a
     * colour other than -1.
     */
    private int toolbarSwatchColor;
    /**
     * Tint for indicators whose mode is off. applyToolbarColors first sets it to toolbarColor,
     * then replaces it with the theme's secondary text colour when the toolbar theme attribute
     * resolves.
     */
    private int toolbarSwatchTint = 0xdfffffff;
    /**
     * The list this screen shows. It is replaced by the service's own Playlist object when the two
     * match on connect, and by the manager's pending playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Refresh action item. It stays null until onCreateOptionsMenu runs, and again when
     * needRefreshAction is false. While it is null, startRefreshAnimation can only record a
     * request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private View trackInfoView;
    /**
     * True when the track resources describe a playlist that the manager service must load or
     * expand instead of one built in place. It decides whether onRestart and onStop talk to the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the refresh item existed, so that onCreateOptionsMenu
     * can start the spinner once the menu is built. It survives recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The track list, also reached from CacheStateUpdateTask and the receivers to call
     * notifyDataSetChanged after state changes.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not resolved yet. onCreate fills it from TrackNames, and the share paths use it to
     * name the default track when no other text is available.
     */
    int defaultNameId = -1;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549934_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned here, before onStart registers the three receivers with it and before
        // onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio549934_activity_title);

        // The control bar is inflated from a stub. If inflation yields nothing the stub is hidden,
        // and every later lookup of the controls tolerates null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields that setPlayButtonsVisible also fills lazily, so lookups
        // happen only while a field is still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // get a reference to the RecyclerView and set up basic behaviour
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that content changes do not alter its own size, so
        // notifyDataSetChanged, which this class calls often, does not relayout the parent.
        recyclerView.setHasFixedSize(true);

        // add a LinearLayoutManager object to manage item placement
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 is the unset marker.
        if (defaultNameId == -1) {
            defaultNameId = TrackNames.getDefaultId(this);
        }

        // Becomes true when a track-info lookup was pending at save time. It forces the playlist
        // load below to pass a max age of 0 instead of one day.
        boolean retrievingTrack = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            // A restored pending item means the progress dialog was up. onPrepareDialog for that
            // dialog uses pendingItem to start the lookup again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            if (pendingItem != null) {
                retrievingTrack = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // Restoring the title before the service connects keeps an error or status message
            // visible across rotation.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The AutoPlayTrack extra is a track index, and -1 means none. refreshPlaylistAdapter
            // or the service connection starts that track once and then resets the field to -1.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is already loading or expanding, nothing is requested again; the
        // running job's broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Audio549934_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio549934_track_types, R.array.Audio549934_track_files);
            if (playlistExpandable) {
                // While track info is showing or being fetched, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !retrievingTrack) ? DateUtils.DAY_IN_MILLIS : 0L;
                // needRefreshAction keeps the refresh item in the menu. The load answer arrives as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which in turn triggers
                // expandPlaylist.
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays, using the same name and id that expandPlaylist gives its pending
                // playlist. The shuffle and repeat modes come from preferences through
                // getPlaylistMode and getRepeatMode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio549934/playlist_0";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio549934_track_files,
                        R.array.Audio549934_track_titles, R.array.Audio549934_track_descriptions,
                        R.array.Audio549934_track_types);
                tracksBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Flags are recomputed only on a fresh launch; after recreation the values restored
            // above are kept, because the manager is still busy with the earlier request.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio549934_track_types, R.array.Audio549934_track_files);
            }
            // Only an expand shows the spinner; a plain load does not.
            if (Audio549934_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdHtmlLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdHtmlLayout, AdPlacement.Type.CONTENT);

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to derive the colour from the toolbar theme instead of using
        // a given one.
        applyToolbarColors(-1);
    }

    /**
     * -1 is a sentinel meaning "use the theme's primary text colour". Because opaque white has the
     * int value -1, that colour cannot be passed through this parameter. The colour tints the
     * transport buttons and texts, and the derived toolbarSwatchTint tints the mode indicators.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        toolbarSwatchTint = this.toolbarColor;
        // When the toolbar theme attribute is absent (0), the indicators keep the same tint as the
        // buttons, so on and off states look alike.
        int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarSwatchTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.toolbarColor);
        }

        // Looks the views up fresh and leaves the cached button fields untouched. SRC_IN replaces
        // each icon's colour while keeping its alpha shape.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(toolbarSwatchTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(toolbarSwatchTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int toolbarColor) {
        // A colour of -1 means no swatch was found; the bar background is left alone, but the
        // foreground colours are still reapplied.
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout mcTab = (LinearLayout) findViewById(R.id.music_controls);
            if (mcTab != null) {
                mcTab.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the event name by lower-casing "Audio" and appending a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy. Every use checks it
     * for null, because the screen works before and without a connection.
     */
    private AudioService audioService;
    private Toast toast = null;
    /**
     * Connected flag, cleared by onServiceDisconnected and onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called, before any connection exists. Together with
     * audioServiceBound it stops onStart from binding twice, and it makes onStop unbind a
     * connection that never completed.
     */
    private boolean serviceBindRequested = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * These four switches decide which entries populateContextMenu adds and whether
     * onContextItemSelected acts on them. The ringtone entry also needs a cellular radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Visibility phase of the elapsed-time text; each blinker tick shows or hides the text
     * according to this flag and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread. Results of track-info lookups are posted
     * through it so that the dialogs are shown on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index requested by the launch intent; -1 when there is none or after it has been
     * consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once both a playlist and a service exist. onCreate clears it, and
     * it is cleared again whenever it is consumed.
     */
    private boolean playFirstPending;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Renaming one makes the next restore
     * read null, false or 0 for that value.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String PENDING_ITEM_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    @Override
    public void onStart() {
        // Binding, receiver registration and the UI refresh are all undone or repeated per start,
        // pairing with onStop.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with BIND_AUTO_CREATE so the service is created if needed. The UI reacts later in
        // audioServiceConnection.onServiceConnected.
        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent(AUDIO_START, null, this, AudioService.class);
            audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so a start and stop cycle never registers twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before any connection in most cases, so it usually shows the disabled no-track
        // state until onServiceConnected calls it again.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from another screen, the ad is refreshed and the manager's last status decides
        // the next step. EXPANDED triggers a new expand; SAVED reloads with a one-day max age. Any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            LoadStatus status = Audio549934_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row, the player state and the current track index in this
        // activity's preferences; restoreListPosition scrolls back to the row.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdHtmlLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdHtmlLayout, AdPlacement.Type.CONTENT);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving hands the playlist to the manager through its static pending slot. It is skipped
        // while the manager is busy, because expandPlaylist has put the running job's playlist in
        // that same slot.
        if (playlistExpandable && !Audio549934_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops any cache reconciliation so that its onPostExecute cannot touch the list after the
        // screen stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even if the connection never completed, since bindService was called. Both flags
        // are reset so the next onStart binds again.
        if (audioServiceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these references forces refreshPlayerUi and setTrackTitle to look the views up
        // again. It also stops the progress updater, which checks seekBar before rescheduling.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata lookup so it cannot post a dialog to a destroyed activity,
        // and drops the pending item so nothing restarts it.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(PENDING_ITEM_KEY, pendingItem);
        }
        // lastBadHtml, showingTrackInfo and the pending item let a recreated activity avoid
        // retrying a failed stream and reopen the right dialog.
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Stored together so that the deferred spinner and the refresh action survive recreation
        // while an expand is still running.
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to fill a track-less playlist from the four resource arrays. The
     * service saves the result after expanding and announces it with PLAYLIST_EXPANDED. The
     * pending playlist must be set before startService, because the manager reads it from the
     * static slot. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_EXPAND,
                null, getApplicationContext(), Audio549934_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio549934/playlist_0";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio549934_PlaylistManager.setPendingPlaylist(builder.build());
        intent.putExtra(EXTRA_PLAYLIST_FILES_RES_ID, R.array.Audio549934_track_files);
        intent.putExtra(EXTRA_PLAYLIST_TITLES_RES_ID, R.array.Audio549934_track_titles);
        intent.putExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, R.array.Audio549934_track_descriptions);
        intent.putExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, R.array.Audio549934_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, AUDIO_FILENAME);
        intent.putExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps in the current playlist. It then
     * restores the saved scroll row and consumes any pending autoplay request. Example: launched
     * with AutoPlayTrack 3 while the service is stopped, track 3 starts. If the service is
     * playing, or is paused on this same playlist, playback is left alone. Either way
     * autoPlayTrack returns to -1, so the request fires at most once.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter trackListAdapter = new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio549934);
            recyclerView.setAdapter(trackListAdapter);
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    seekToTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    seekToTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; RecyclerView.NO_POSITION is -1.
        if (position < 0) return;
        seekToTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Self-rescheduling ticker. While the service is playing it sets the seek bar and elapsed text
     * every 1000 ms. It stops when playback stops, the service is gone, or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means the service has no position yet. setProgress(-1) is clamped by
                // ProgressBar to 0, matching the "0:00" text.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Each tick shows or hides the elapsed time according to blinkOn, then flips it. startBlinking
     * and stopBlinking control it, and stopBlinking makes the text visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    boolean showingTrackInfo;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio549934.CacheStateUpdateTask cacheTask;

    /**
     * Set when the cache service connects. While null, the cache context actions start
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;

    /**
     * Moves the playlist to position, hands the playlist to the service and starts the service's
     * play action with that index. If the connection is not complete, it binds again so
     * onServiceConnected refreshes the UI; otherwise the UI is refreshed now. Nothing is played
     * when the adapter has no item at position or the service is not connected.
     */
    private void seekToTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (trackListAdapter != null) {
            currentItem = trackListAdapter.getItem(position);
        }
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Resets the resume position and turns auto-play off so the chosen track starts
                // from its beginning under this explicit request.
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                audioIntent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(audioIntent);
                titleView = null;
                if (!audioServiceBound) {
                    serviceBindRequested = true;
                    bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Bridges the bound AudioService to the screen. The service arrives through the binder's
     * reference and the UI is refreshed at once. If the service has no tracks, it receives this
     * playlist. If its playlist matches this one, the screen adopts the service's object so both
     * work on shared state. A pending autoplay or play-first request is then carried out; unlike
     * refreshPlaylistAdapter, this path does not check whether the service is stopped or paused
     * first.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            refreshPlayerUi();
            // Reconnecting to a paused session of this playlist resumes the blinking elapsed time.
            if (audioService != null && isServicePlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(serviceList);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    seekToTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    seekToTrack(0);
                    playFirstPending = false;
                }
            }
            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so null
            // checks alone do not detect a lost connection.
            audioServiceBound = false;
        }
    };

    /**
     * Each connection switches to the shared cache index and merges this screen's old cache file
     * into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Switches the service to the shared cache index, then folds this screen's own cache
            // file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio549934_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Makes the control bar mirror the service. The seek bar is looked up on every call, and
     * without it nothing changes. When the service plays this playlist and is prepared, the bar's
     * maximum is the duration in milliseconds. Example: duration 185000 gives a maximum of 185000,
     * the total text comes from TimeFormat, and the ticker is posted if playing. Otherwise the bar
     * is disabled and reset, and the title shows no_track.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isServicePlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service text replaces the title only when there is no title view, no status,
                // or the no_track placeholder, so error messages set by the receivers stay
                // visible.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is attached again on each refresh. Only touch changes seek the service,
            // so progress set by the ticker or broadcasts does not feed back into playback.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        if (isServicePlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            setPlayButtonsVisible(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows redraw so that any playing or paused marking disappears once the service no
            // longer plays this playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * maxAgeMillis travels as EXTRA_PLAYLIST_MAX_AGE_MILLISECS. The answer comes back as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an error broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_LOAD,
                null, this, Audio549934_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, AUDIO_FILENAME);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the playlist from its static pending slot, so that slot must be set before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_SAVE,
                null, this, Audio549934_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, AUDIO_FILENAME);
        Audio549934_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean playing) {
        // The pause button replaces play only when the service is playing this screen's playlist;
        // for any other playlist this screen always offers play.
        boolean showPause = playing && isServicePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential and unknown modes restore the plain icon with the dim tint. Shuffle keeps
     * whatever icon is set and tints it with the full toolbar colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL: // off
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(toolbarSwatchTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE: // on
                shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(toolbarSwatchTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Off shows the plain icon dim, one-track shows the repeat-one icon bright, and all-tracks
     * shows the plain icon bright.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        switch (mode) {
            case OFF: // off
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(toolbarSwatchTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK: // single
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS: // all
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(toolbarSwatchTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the showing one instead of queueing behind
     * it. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so a later
     * recreation restores it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The gate for most service interaction: true only when both sides exist and the service's
     * playlist matches this screen's. Receivers, seeking and the prev and next buttons depend on
     * it.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Preferences come first. getSavedPlaylistMode returns a value whenever the preferences object
     * exists, defaulting to SEQUENTIAL, so the playlist and service fallbacks apply only when the
     * preferences are null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = getSavedPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no ShuffleMode.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String val = settings.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(val);
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String val = settings.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(val);
        }
        return mode;
    }

    /**
     * Applies the mode to the screen's playlist and to the service's, reshuffling both when
     * turning shuffle on. The service's list is shuffled only when hasSameTracks reports it
     * differs from this playlist, or when there is no screen playlist. The mode is then shown,
     * committed synchronously to preferences, and optionally announced in a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean notCurrent;
                if (playlist != null) {
                    notCurrent = !serviceList.hasSameTracks(playlist);
                } else {
                    notCurrent = true;
                }
                if (notCurrent) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the service and on the screen's playlist, updates the indicator and commits
     * the mode to the shared audio preferences read by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * A named file, unlike getPreferences below, which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Audio549934.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(PREF_LAST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0 so that
            // restoreListPosition always gets a valid row.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences settings = getPreferences(Audio549934.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LAST_LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        int activeTrack = playlist.getCurrentIndex();
                        editor.putInt(PREF_ACTIVE_TRACK, activeTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar when enabled and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed. A spinner requested before the menu existed
        // starts here, now that refreshItem is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Repeat mode
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Off is the default; ONE_TRACK and ALL_TRACKS pick their own items.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
            // these items.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items do nothing without a playlist and then fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text comes from the first of these that applies. A prepared service gives
                // its now-playing text plus the item's web address. Otherwise the playlist's
                // current item is described by describeItem. As a last fallback the default track
                // name is used.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0
                            && !s.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, s);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasWebUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String listenString = TrackNames.getName(this, defaultNameId);
                    message = getString(R.string.listening_to, listenString);
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Replaces the refresh icon with a progress view. Without the item, the request is deferred
     * through startProgressWhenReady until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels any deferred request, so a menu built later shows the plain icon.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Play hands this playlist to the service and starts the current
        // index, or 0 when there is no playlist. Prev and next go to the service only when it
        // plays this playlist; otherwise they move this screen's index locally and redraw the
        // rows.
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlaylist()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast at each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id;
     * onContextItemSelected reads both back. Entries appear only for a valid index, and the info
     * entry only when the item exists.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position. -1 is treated as not one of this menu's entries.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // The pending item is picked up by onPrepareDialog for the progress dialog, which
            // starts the metadata lookup.
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound takes two permission stages: the system write-settings grant
                    // from API 23, then the storage permission in checkPermissionAndSetSound.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(CONTEXT_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsAndSetSound(CONTEXT_GROUP_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(CONTEXT_GROUP_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsAndSetSound(CONTEXT_GROUP_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(CONTEXT_GROUP_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsAndSetSound(CONTEXT_GROUP_ALARM_SOUND, position);
                    }
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (shareContextEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        TrackNames.getName(this, defaultNameId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case CONTEXT_GROUP_PLAY_FROM_CACHE:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // separate downloads do not reuse one PendingIntent. The play intent
                        // carries the track index, the playlist id, the manager's action prefix
                        // and a load intent, so that the play request can be sent once the
                        // download completes.
                        int id = IdGenerator.nextId();
                        String title = audioItem.title;
                        Intent playIntent = new Intent(AUDIO_PLAY,
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (playlist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio549934_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        Intent loadIntent = Audio549934_PlaylistManager.createLoadIntent(this, AUDIO_FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(AUDIO_CACHE_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DOWNLOAD:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(AUDIO_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_ABORT_DOWNLOAD:
            {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_RESUME:
                seekToTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_GROUP_PAUSE:
                // Pause, stop and reset act on the service only when it is playing this playlist
                // and the chosen row is its current track.
                if (audioService != null && playlist != null) {
                    boolean currentTrackAndChosenTrack = (playlist.matches(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    if (currentTrackAndChosenTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean currentTrackAndChosenTrack = (playlist.matches(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    if (currentTrackAndChosenTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case CONTEXT_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean currentTrackAndChosenTrack = (playlist.matches(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    // Reset puts the service back to 0 for the current track, and also clears the
                    // stored progress in the cache service. For any other row, only the stored
                    // progress is cleared, and only when the cache service is connected.
                    boolean refresh = false;
                    if (currentTrackAndChosenTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setProgress(uri, 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(position);
                        audioCacheService.setProgress(uri, 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DELETE:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(AUDIO_CACHE_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Remembers the request, then makes sure the storage permission is granted. If a rationale is
     * due, a dialog asks first; otherwise the system prompt opens. The type doubles as the request
     * code, so onRequestPermissionsResult can tell the sound kind apart. Example: a notification
     * request uses code 2 and ends in setAsSound with TYPE_NOTIFICATION. With the permission
     * already granted, the sound is set at once and the pending values are cleared.
     */
    private void checkPermissionAndSetSound(int type, int position) {
        pendingSetType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio549934.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingSetType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSetType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSetType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(explanation, positive, cancel);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]
                            {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                    type);
            return;
        }
        switch (type) {
            case CONTEXT_GROUP_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_GROUP_ALARM_SOUND:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingSetType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The negative button shares the positive listener, whose BUTTON_NEGATIVE branch clears the
     * pending request; cancelling clears it too.
     */
    private void showConfirmDialog(String explanation,
                                   DialogInterface.OnClickListener positive,
                                   DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(explanation).
                setPositiveButton(android.R.string.ok, positive).
                setNegativeButton(android.R.string.cancel, positive).
                setOnCancelListener(cancel).
                create().
                show();
    }

    private int pendingSetType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The track comes from pendingTrackIndex saved before the prompt. The pending values are
     * cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_GROUP_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSetType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends the user to the system screen that grants this package permission to modify settings.
     * onActivityResult continues with checkPermissionAndSetSound if the grant was given.
     */
    private void requestWriteSettingsAndSetSound(int type, int position) {
        pendingSetType = type;
        pendingTrackIndex = position;
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app992430"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSetType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSetType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(explanation, positive, cancel);
    }

    /**
     * Before API 23 there is no separate grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * The item whose details are being fetched; its task is kept alongside so that cancel paths
     * can stop it.
     */
    AudioItem pendingItem;
    TrackInfoLoader metadataTask;

    /**
     * Receives a lookup result and posts the dialog swap to the main thread. The progress dialog
     * is removed, the info fields are filled, the scroll position is reset to the top, and the
     * info dialog is shown. Clearing the task and pending item first keeps onSaveInstanceState
     * from saving a lookup that has finished.
     */
    void showTrackInfo(final AudioItem item, final AudioData shoutcastMetadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    applyTrackInfo(Audio549934.this, item, shoutcastMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Address of a stream whose lookup has failed. When a stream's address equals it,
     * onPrepareDialog skips the network lookup and shows basic info. It is kept in the saved
     * state.
     */
    volatile String lastBadHtml;

    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing either way clears the flag, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and forgets the
                        // item, so showTrackInfo is not reached for it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dlg;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section below follows one rule: a non-empty value is shown with its heading and
            // divider, while an empty or null value hides all three. The title alone falls back to
            // a placeholder text.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descHeader = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeader != null) {
                    descHeader.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after layout, when the restored offset
                    // is in range.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHeader != null) {
                    descHeader.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Starts the lookup that fits the item. Live streams use StreamInfoTask, unless that
            // address already failed. Assets are opened through the asset manager, and any other
            // item is read as a file. Each path records its task in metadataTask so that cancel
            // and destroy can stop it.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // live stream
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.AudioListener listener = new Audio549934StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // already failed for this stream, show the basic info
                    showTrackInfo(item, AudioData.empty());
                    return;
                }
                pendingItem = item;
                DialogCallback listener = new Audio549934TrackInfoListener(this, item);
                if (item.isAsset()) {
                    // asset
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String fileName = item.uri;
                        // A lookup restored with the screen can come before its list: the top
                        // level is used then.
                        String path = playlist != null ? playlist.folder : null;
                        // Example: folder "sounds" and item "a.mp3" give "sounds/a.mp3". A null or
                        // empty folder leaves "a.mp3".
                        String assetPath = path != null && !"".equals(path) ? path + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio549934TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                // file
                TrackMetadataTask task = new TrackMetadataTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No pending item: the missing-info runnable is posted.
            if (handler != null) {
                handler.post(new Audio549934MissingTrackInfoRunnable(this));
            }
        }
    }

    /**
     * With no data, or the shared empty value, only the item's title is used and the stream
     * section is blank. Otherwise the song title is appended after two line separators, and five
     * stream lines are built: online or offline status, current and unique listeners, peak,
     * maximum, and bitrate. Example: a title and song title give the title, a blank line, then the
     * song title. Artist, album and year are always cleared, and the description always comes from
     * the item.
     */
    private static void applyTrackInfo(Audio549934 activity, AudioItem item, AudioData data) {
        if (data == null || data == AudioData.empty()) {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");
            if (data.getSongTitle().length() > 0) {
                activity.trackInfoTitle =
                        item.title + lineSep + lineSep +
                                data.getSongTitle();
            } else {
                activity.trackInfoTitle = item.title;
            }
            activity.trackInfoShoutcast =
                    activity.getString(
                            data.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSep +
                            activity.getString(
                                    R.string.metadata_current_listeners,
                                    data.currentListeners, data.uniqueListeners) + lineSep +
                            activity.getString(
                                    R.string.metadata_peak_listeners,
                                    data.peakListeners) + lineSep +
                            activity.getString(
                                    R.string.metadata_max_listeners,
                                    data.maxListeners) + lineSep +
                            activity.getString(
                                    R.string.metadata_bitrate,
                                    data.bitrate);
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Checks, in order: storage mounted, playlist present, valid item, not a live stream, and a
     * cellular radio for ringtones. Only then is the job passed to SetRingtoneService, with the
     * item, its folder and the RingtoneManager type. Each failed check shows its own toast.
     */
    private void setAsSound(int position, int which) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String selectedType = getTypeLabel(which);
                        String msg = getString(R.string.unable_to_set_live_stream, selectedType);
                        Toast.makeText(Audio549934.this, msg, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!hasCellularRadio() && which == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio549934.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(Audio549934.this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, audioItem);
                        intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, which);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio549934.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio549934.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String selectedType = getTypeLabel(which);
            String msg = getString(R.string.unable_to_set_no_external_storage, selectedType);
            Toast.makeText(Audio549934.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system settings screen, the pending request resumes only if the grant
        // was given and both pending values are still set.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSetType != -1
                        && pendingTrackIndex != -1) {
                    checkPermissionAndSetSound(pendingSetType, pendingTrackIndex);
                }
            } else {
                pendingSetType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasCellularRadio() {
        boolean hasCell;
        // A missing telephony service counts as having a radio; only PHONE_TYPE_NONE reports none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasCell = true;
        } else {
            hasCell = false;
        }
        return hasCell;
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int which) {
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for a track: title with artist, album and year
     * in parentheses, followed by the track's address when it has one.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.hasWebUri()) {
                    message = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    message = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Applies manager results to the screen. On load, the pending playlist replaces the screen's,
     * and the saved modes and the service's position are reapplied. The list and indicators are
     * refreshed, and the playlist is saved again. On expand the same happens without the save and
     * with the spinner stopped. A not-loaded answer starts an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Evaluated before the playlist field is replaced, so it asks whether the service
                // was playing the previous playlist, or had none.
                boolean currentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist serviceList = Audio549934_PlaylistManager.getPendingPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio549934.this, playlist);
                    refreshPlaylistAdapter();
                    refreshModeIndicators();
                    savePlaylist();
                    // Only a service already on this playlist is moved to the new object; a
                    // service playing another playlist is left alone.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isServicePlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean currentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist serviceList = Audio549934_PlaylistManager.getPendingPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio549934.this, playlist);
                    refreshPlaylistAdapter();
                    refreshModeIndicators();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
                String value = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (value != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // LoadStatus.
                    LoadStatus status = LoadStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads both modes through the preference-first getters and repaints both indicators.
     */
    private void refreshModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service is playing this
     * screen's playlist. State changes toggle play and pause, blinking and the title, and always
     * redraw the rows. Position broadcasts move the seek bar, text broadcasts set the title, and
     * errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylist()) {
                // Not the playlist associated with this audio list
                return;
            }
            if (ACTION_STATE_CHANGED.equals(action)) {
                String value = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must name a PlaybackState; valueOf throws on null or on an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar(Audio549934.this);
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // The title is cleared on stop, except when it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    // startBlinking makes the elapsed time flash while paused. The other states
                    // call stopBlinking, which leaves the time shown.
                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Text that arrives while the service is stopped blanks the title, unless the
                    // title still shows no_track.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
                String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's entries with files on disk for every playlist row, and
     * returns whether any entry changed. The activity field must be assigned before execute,
     * because doInBackground reads it without a check. Cancellation is checked on each row.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        Audio549934 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean downloadStateChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService == null) {
                    // No audio service, can only be a download
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String downloadUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(downloadUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(downloadUri);
                                // Saved entries whose file is gone, or whose caching is off, lose
                                // the saved mark. Downloaded entries become saved if the file
                                // exists, and otherwise drop to NONE.
                                if (cacheItem.saved) {
                                    boolean isStillCached = cacheEnabled
                                            && isCachedFile(activity, cacheItem.fileName);
                                    if (!isStillCached) {
                                        activity.audioCacheService.setSaved(downloadUri, false);
                                        downloadStateChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isStillCached = cacheEnabled
                                            && isCachedFile(activity, cacheItem.fileName);
                                    if (isStillCached) {
                                        activity.audioCacheService.setSaved(downloadUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(downloadUri, CacheItem.Status.NONE);
                                    }
                                    downloadStateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With a service, the current item counts only when the service plays this
                    // playlist; otherwise AudioItem.empty() stands in and matches no row, assuming
                    // matches is false against it.
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String downloadUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(downloadUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(downloadUri);
                                if (cacheItem.saved) {
                                    boolean isStillCached = cacheEnabled
                                            && isCachedFile(activity, cacheItem.fileName);
                                    if (!isStillCached) {
                                        activity.audioCacheService.setSaved(downloadUri, false);
                                        downloadStateChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isStillCached = cacheEnabled
                                            && isCachedFile(activity, cacheItem.fileName);
                                    if (isStillCached) {
                                        activity.audioCacheService.setSaved(downloadUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(downloadUri, CacheItem.Status.NONE);
                                    }
                                    downloadStateChanged = true;
                                }
                                CacheItem.Status cacheState = cacheItem.status;
                                // With auto-download on, a queued item is downloaded again. Otherwise
                                // a row still marked PLAYING or STREAMING that is no longer the
                                // service's current item drops to STOPPED.
                                if (autoDownload && cacheState == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING
                                        || cacheState == CacheItem.Status.STREAMING)
                                        && (!currentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(downloadUri,
                                            CacheItem.Status.STOPPED);
                                    downloadStateChanged = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused. Any other state leaves that row's status as
                            // it was.
                            if (currentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                downloadUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                downloadUri, CacheItem.Status.PLAYING);
                                    }
                                    downloadStateChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            downloadUri, CacheItem.Status.PAUSED);
                                    downloadStateChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return downloadStateChanged;
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean downloadStateChanged = (Boolean) arg;
            // A cancelled run never touches the list; otherwise the rows redraw only if some entry
            // changed.
            if (isCancelled()) {
                return;
            }
            if (downloadStateChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * True only when the cache service is connected, the name is non-empty, and the file resolved
     * by the service's getPath exists.
     */
    private static boolean isCachedFile(Audio549934 activity, String filePath) {
        boolean cached = false;
        AudioCacheService audioCacheService = activity.audioCacheService;
        if (audioCacheService != null) {
            if (filePath != null && filePath.length() > 0) {
                File file = new File(audioCacheService.getPath(filePath));
                if (file.exists()) {
                    cached = true;
                }
            }
        }
        return cached;
    }

    /**
     * Used by the Stopped broadcast. It can look the seek bar up again after onStop has nulled the
     * field.
     */
    private static void resetSeekBar(Audio549934 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Aligns a newly loaded playlist with the service. When the service holds another object that
     * matches, the playlist's index is set to the service's current item. The service's index is
     * trusted only if the item at that index is its current item; otherwise the item is found in
     * the new list, first by item and then by address. Example: service index 4 holds a different
     * item than the one playing, so the playing item is looked up, and -1 keeps the old index.
     * Unless the lists do not match, the service then receives the new playlist.
     */
    private static void syncPlaylist(Audio549934 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.getLastLoadedId();
                if (!serviceList.isSame(activity.playlist)) {
                    if (!serviceList.matches(playlist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    boolean useFallback = currentIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentIndex), activity.audioService.getCurrentItem());
                    // When the lookup finds nothing the index is -1, which isValidIndex rejects,
                    // so the playlist keeps its own index.
                    if (useFallback) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playerState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.resumePosition = 0;
        }
    }

    /**
     * Action strings must equal those the services broadcast; the receivers compare them with
     * equals.
     */
    private final static String ACTION_STATE_CHANGED = "com.mivorio.dev614087.app992430.broadcast.STATE_CHANGED";
    private final static String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev614087.app992430.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String ACTION_POSITION_CHANGED = "com.mivorio.dev614087.app992430.broadcast.POSITION_CHANGED";
    private final static String ACTION_TRACK_CHANGED = "com.mivorio.dev614087.app992430.broadcast.TRACK_CHANGED";
    private final static String ACTION_ERROR = "com.mivorio.dev614087.app992430.broadcast.ERROR";

    private final static String ACTION_PLAYLIST_LOADED
            = "com.mivorio.dev614087.app992430.Audio549934.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED
            = "com.mivorio.dev614087.app992430.Audio549934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_SAVED
            = "com.mivorio.dev614087.app992430.Audio549934.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_EXPANDED
            = "com.mivorio.dev614087.app992430.Audio549934.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_ERROR
            = "com.mivorio.dev614087.app992430.Audio549934.PlaylistManager.broadcast.ERROR";

    private final static String ACTION_RINGTONE_SET
            = "com.mivorio.dev614087.app992430.SetRingtoneService.RINGTONE_SET";
    private final static String ACTION_RINGTONE_ERROR
            = "com.mivorio.dev614087.app992430.SetRingtoneService.ERROR";

    private final static String AUDIO_START = "com.mivorio.dev614087.app992430.audio.action.START";
    /**
     * Name of the playlist file the manager loads and saves for this screen; load, save, expand
     * and the play-from-cache load intent all pass it.
     */
    private final static String AUDIO_FILENAME = "Audio549934_playlist.json";
    private final static String AUDIO_PLAY = "com.mivorio.dev614087.app992430.audio.action.PLAY";

    private final static String AUDIO_CACHE_DOWNLOAD
            = "com.mivorio.dev614087.app992430.AudioCache.action.DOWNLOAD";
    private final static String AUDIO_CACHE_DELETE
            = "com.mivorio.dev614087.app992430.AudioCache.action.DELETE";
    private final static String PLAYLIST_LOAD
            = "com.mivorio.dev614087.app992430.Audio549934.PlaylistManager.action.LOAD";
    private final static String PLAYLIST_SAVE
            = "com.mivorio.dev614087.app992430.Audio549934.PlaylistManager.action.SAVE";
    private final static String PLAYLIST_EXPAND
            = "com.mivorio.dev614087.app992430.Audio549934.PlaylistManager.action.EXPAND";

    private final static String EXTRA_PLAYLIST_FILES_RES_ID
            = "com.mivorio.dev614087.app992430.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_PLAYLIST_TITLES_RES_ID
            = "com.mivorio.dev614087.app992430.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev614087.app992430.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID
            = "com.mivorio.dev614087.app992430.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_PLAYLIST_FILENAME
            = "com.mivorio.dev614087.app992430.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev614087.app992430.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_MAX_AGE_MILLISECS
            = "com.mivorio.dev614087.app992430.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_STATUS
            = "com.mivorio.dev614087.app992430.PlaylistManager.extra.STATUS";

    private final static String EXTRA_FROM_URI = "com.mivorio.dev614087.app992430.extra.FROM_URI";
    private final static String EXTRA_AUTOPLAY = "com.mivorio.dev614087.app992430.extra.AUTOPLAY";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app992430.extra.PLAYLIST_ID";
    private final static String EXTRA_PLAYLIST_MANAGER_PREFIX
            = "com.mivorio.dev614087.app992430.extra.PLAYLIST_MANAGER_PREFIX";
    private final static String EXTRA_AUTOPLAY_INTENT
            = "com.mivorio.dev614087.app992430.extra.AUTOPLAY_INTENT";
    private final static String EXTRA_PLAYLIST_LOAD_INTENT
            = "com.mivorio.dev614087.app992430.extra.PLAYLIST_LOAD_INTENT";
    private final static String EXTRA_TITLE = "com.mivorio.dev614087.app992430.extra.TITLE";
    private final static String EXTRA_TRACK_INDEX = "com.mivorio.dev614087.app992430.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYER_TYPE = "com.mivorio.dev614087.app992430.extra.PLAYER_TYPE";
    private final static String EXTRA_STATE = "com.mivorio.dev614087.app992430.extra.STATE";
    private final static String EXTRA_SEEK_POSITION = "com.mivorio.dev614087.app992430.extra.SEEK_POSITION";
    private final static String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev614087.app992430.extra.NOW_PLAYING_TEXT";
    private final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app992430.extra.ERROR_MESSAGE";

    private final static String EXTRA_RINGTONE_AUDIO_ITEM
            = "com.mivorio.dev614087.app992430.SetRingtoneService.AUDIO_ITEM";
    private final static String EXTRA_RINGTONE_AUDIO_FOLDER
            = "com.mivorio.dev614087.app992430.SetRingtoneService.AUDIO_FOLDER";
    private final static String EXTRA_RINGTONE_TYPE
            = "com.mivorio.dev614087.app992430.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Name of the shared preference file holding the shuffle and repeat modes, reached through
     * getAudioPreferences.
     */
    private final static String AUDIO_PREFERENCES = "com.mivorio.dev614087.app992430.AudioActivity";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in this activity's own preference file, written by saveListPosition; only the list
     * index is read back in this class.
     */
    private final static String PREF_LAST_LIST_INDEX = "listIndex";
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_ACTIVE_TRACK = "currentTrack";

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. The first three also serve as permission request codes, so
     * onRequestPermissionsResult can tell the sound kind apart; they must stay distinct from one
     * another and from codes super handles.
     */
    private final static int CONTEXT_GROUP_RINGTONE = 1;
    private final static int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_GROUP_ALARM_SOUND = 3;
    private final static int CONTEXT_GROUP_SHARE = 4;
    private final static int CONTEXT_GROUP_TRACK_INFO = 6;
    private final static int CONTEXT_GROUP_PLAY_FROM_CACHE = 11;
    private final static int CONTEXT_GROUP_DOWNLOAD = 12;
    private final static int CONTEXT_GROUP_ABORT_DOWNLOAD = 13;
    private final static int CONTEXT_GROUP_PLAY = 14;
    private final static int CONTEXT_GROUP_RESUME = 15;
    private final static int CONTEXT_GROUP_PAUSE = 16;
    private final static int CONTEXT_GROUP_STOP = 17;
    private final static int CONTEXT_GROUP_RESET_POSITION = 18;
    private final static int CONTEXT_GROUP_DELETE = 19;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_TRACK_INFO_PROGRESS = 3;

}
