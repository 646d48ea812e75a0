/*
 * Presents a list of audio tracks, defined in resource arrays, and drives their playback through a
 * bound AudioService. The playlist is either built on the spot from those arrays or, when
 * Playlist.isExpandable says so, loaded from or expanded into a JSON file by
 * Audio550221_PlaylistManager. That manager reports back through local broadcasts and hands the
 * list over through its static pending-playlist slot. onStart binds the service and registers
 * three local receivers, and onStop saves, unbinds and unregisters them; in between, service
 * broadcasts keep the buttons, seek bar, times and title in step. Context menu actions on each
 * track set sounds, share, show track info and drive the audio cache.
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
 * Acts as the click listener for the transport buttons and as the adapter's track click and
 * context menu listener, so TrackListAdapter routes row taps to onTrackSelected and context menus
 * to populateContextMenu. The state that ties these paths together lives in fields: the local
 * playlist, the service reference, pending permission requests and the track info dialog texts.
 */
public class Audio550221 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    private LocalBroadcastManager broadcastManager;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * These four flags gate both the entries offered in populateContextMenu and the matching
     * branches in onContextItemSelected, so a disabled action is neither offered nor run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareVisible = true;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
     * bindPending marks a bindService call in flight; onStart and playTrack set it and onStop
     * clears it. Together they stop onStart from binding twice and tell onStop whether
     * unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * The options menu's refresh entry, or null while the menu is not built or when the entry was
     * removed because needRefresh is false. showRefreshSpinner and hideRefreshSpinner swap its
     * action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was asked for before refreshItem existed. onCreateOptionsMenu shows
     * it once the menu is built, and the flag also survives recreation through the saved state
     * bundle.
     */
    private boolean startProgressWhenReady;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once both the
     * playlist and the service exist, either in refreshAdapter or in onServiceConnected, and put
     * back to -1 there.
     */
    private int autoPlayIndex = -1;
    /**
     * When true, track 0 is played once the service and the list are both ready; the consumers
     * reset it to false after acting on it.
     */
    private boolean reloadPlaylist;
    /**
     * Cancelled and nulled in onStop; holds the background cache reconciliation task.
     */
    private CacheSyncTask syncTask;
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the platform calls when the activity is
     * torn down for a configuration change, and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Default colours kept until applyColors replaces them from the toolbar theme or from the
     * swatch.
     */
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Background of the controls bar, taken from the toolbar swatch when it supplies a main
     * colour.
     */
    private int toolbarColor;
    /**
     * Last text put into the title view. It is kept even when the view is missing, saved in the
     * instance state, and compared with the no_track string to decide whether a title may be
     * overwritten or blanked.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * -1 until onCreate resolves it; the name behind it is used in the share text when nothing
     * better is known.
     */
    int defaultNameId = -1;
    /**
     * A sound-setting request held across the write-settings screen and the storage permission
     * dialog. pendingSetType is a GROUP_* sound id and pendingTrackIndex a list position; -1 in
     * either means nothing is pending, and the paths that finish or drop a request put both back
     * to -1.
     */
    private int pendingSetType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The bound service, null until onServiceConnected. It is kept after onServiceDisconnected and
     * onStop and is dropped only in onDestroy.
     */
    private AudioService audioService;

    /**
     * Static, so one helper is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the fixed key "material" to the shared helper.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550221_activity_title);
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A mainColor of -1 means the swatch carried no main colour, so the controls bar keeps its
     * current background. The body text colour is then passed to applyColors, which treats -1 the
     * same way and falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int bodyTextColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(bodyTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lookups below need the content layout to be in place once super.onCreate returns.
        super.onCreate(savedInstanceState);

        // Needed by onStart, which registers the three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550221_activity_title);

        // The controls bar is a ViewStub that is inflated here with the music_controls layout.
        // NO_ID lets the inflated root keep the id from its own layout; if inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and null-checked, so a layout lacking any of them still works;
        // the play and pause lookups are cached in fields for setPlayPauseVisible.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // trackList is not null-checked, so the layout must contain the recycler view. A fixed
        // size tells RecyclerView that adapter changes do not resize the view itself.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // -1 marks the id as not yet resolved.
        if (defaultNameId == -1) {
            defaultNameId = TrackNames.getDefaultId(this);
        }

        // restoringTrackInfo is true when the saved state says the info dialog was open or a
        // lookup was still running, the latter marked by a saved pendingItem.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(LAST_VIEW_SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(LAST_GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(LAST_TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(LAST_TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(LAST_TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(LAST_TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(LAST_TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(LAST_TRACK_INFO_DESCRIPTION_KEY);
            // Scroll offset of the info dialog, 0 when none was saved.
            trackInfoScrollY = savedInstanceState.getInt(LAST_TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(PLAYER_STATUS_KEY);
            // Puts the saved status text back into statusText and the title view.
            if (statusText != null) {
                setTitleText(statusText);
            }
            // These three flags rebuild the refresh menu state: whether a spinner was pending,
            // whether the refresh item is shown, and whether the manager builds the list.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for a track to start as soon as the service is ready; -1 when the
            // extra is absent.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPlaylist = false;
        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no new request is made. Otherwise the list either comes from the manager (expandable) or
        // is built here straight from the four resource arrays.
        if (!Audio550221_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550221_track_types, R.array.Audio550221_track_files);
            // needRefresh keeps the refresh item in the options menu. loadPlaylist sends maxAge to
            // the manager as its MAX_AGE_MILLISECS extra, and the answer arrives as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                needRefresh = true;
                // The age is 0 instead while the track
                // info dialog is showing or being restored.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // Same name, auto mode, saved shuffle and repeat modes and class-name id as
                // expandPlaylist uses, so both paths describe the list alike. Here the tracks are
                // added directly from the files, titles, descriptions and types arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio550221/playlist_5";
                builder = builder.addTracks(this, R.array.Audio550221_track_files,
                        R.array.Audio550221_track_titles, R.array.Audio550221_track_descriptions,
                        R.array.Audio550221_track_types);
                builder.autoMode = Playlist.AutoMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                // The service is normally not bound yet, so refreshAdapter only attaches the list;
                // auto-play then waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they were restored from
            // the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio550221_track_types, R.array.Audio550221_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner belongs to expansion only, not to loading.
            if (Audio550221_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Type.CONTENT);

        // Rotation at creation; lastRotation stays -1 when no display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours first; onToolbarSwatchReady may repaint later with swatch colours.
        applyColors(-1);
    }

    /**
     * A bodyTextColor of -1 means none was supplied, so the toolbar theme colour is used. Play,
     * pause, navigation and text use normalColor. Shuffle and repeat start in accentColor, the
     * theme's secondary text colour. updateShuffleIcon and updateRepeatIcon keep to this, using
     * normal for an active mode and accent for an inactive one.
     */
    private void applyColors(int bodyTextColor) {
        if (bodyTextColor != -1) {
            normalColor = bodyTextColor;
        } else {
            int themeId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        // accentColor falls back to normalColor when the toolbar theme attribute resolves to 0.
        accentColor = normalColor;
        int themeId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }

        // Views are looked up on every call because the controls come from the inflated stub and
        // may be absent. SRC_IN tints the icon's opaque pixels with the given colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(normalColor);
        }
    }

    /**
     * Lowercases the activity type, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Skipped when a bind is done or in flight, so repeated onStart calls bind once.
        // BIND_AUTO_CREATE creates the service if needed, and the START action with PLAYER_TYPE 0
        // travels in the bind intent.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev614087.app992430.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app992430.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // all three, so every start pairs with one stop. The filters list the exact action strings
        // that each receiver compares against.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992430.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app992430.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app992430.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app992430.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app992430.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992430.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app992430.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects, audioService is null and this shows the idle state: disabled
        // seek bar, 0:00 times and the no_track title.
        updatePlaybackUi();
    }

    /**
     * Returning from the background picks up what the manager finished meanwhile. An expanded list
     * is expanded again. A saved list is reloaded if it is under 24 h old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // The content ad is refreshed together with the list.
            AdHelper.refresh();
            // loadStatus reports what the manager last finished; any other status leaves the
            // current list as it is.
            LoadStatus status = Audio550221_PlaylistManager.loadStatus(this);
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
        // Saves the first fully visible row, the player state and the current index to this
        // activity's preferences; restoreListScroll reads the row back.
        savePlaybackState();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change follows.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the content ad into the same container onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Type.CONTENT);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless an expansion is still running; the expand request already
        // carries SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio550221_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) may interrupt the background thread; the field is nulled so a later run
        // needs a new task.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // unbindService also covers a bind that has not connected yet. Both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both views are dropped so they are looked up again. A null titleView also lets
        // updatePlaybackUi overwrite the title with the service's now-playing text next time.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so no spinner request outlives the stop.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Stops a running track info lookup. pendingItem has already been written by
        // onSaveInstanceState when the screen is to be restored, since that call comes before
        // onDestroy.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the teardown as a configuration change before the base class builds its retained
        // object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a lookup runs; its presence makes onCreate treat the
        // info dialog as being restored.
        if (pendingItem != null) {
            outState.putParcelable(LAST_GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(LAST_VIEW_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog, so it is stored only while the dialog is
        // shown; otherwise onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(LAST_TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(LAST_TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(LAST_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(LAST_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(LAST_TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(LAST_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(LAST_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        // These flags and the status text let onCreate rebuild the refresh menu and the title
        // after recreation.
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(PLAYER_STATUS_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // The manager gets a playlist with name, modes and id but no tracks through
        // setPendingPlaylist, and the four resource ids plus the file name through extras.
        // PlaylistManagerReceiver collects the expanded list with getPendingPlaylist on
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio550221_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio550221/playlist_5";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio550221_PlaylistManager.setPendingPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614087.app992430.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550221_track_files);
        intent.putExtra("com.mivorio.dev614087.app992430.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550221_track_titles);
        intent.putExtra("com.mivorio.dev614087.app992430.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550221_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app992430.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550221_track_types);
        intent.putExtra("com.mivorio.dev614087.app992430.PlaylistManager.extra.FILENAME", "Audio550221_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app992430.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING
        // arrives, or until onStop hides it.
        showRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list view, creating the adapter on first use. When the service
     * is not bound yet, autoPlayIndex and reloadPlaylist are left untouched, so onServiceConnected
     * can act on them later. When the service is bound, a requested track is played only if the
     * service is stopped, or is paused on a different list. This avoids interrupting
     * playback the user already started. autoPlayIndex is cleared even when nothing is played.
     */
    private void refreshAdapter() {
        if (trackList == null) {
            return;
        }
        // The adapter is created once, with this activity as its click and menu listener, and
        // afterwards only has its playlist swapped.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550221));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position saved in onPause.
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Example: autoPlayIndex 3 with the service paused on another list plays track 3; with
            // the service paused on this list, nothing is played and the index is still cleared.
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (reloadPlaylist) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so reloadPlaylist, already false, is left alone.
                return;
            }
            reloadPlaylist = false;
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local list to the track first, so the local current index changes even when
     * nothing is sent. The item is taken from the adapter, and no command goes out when either the
     * item or the service is missing.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        // trackList is used without a null check here; onCreate requires it.
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            // The service receives this activity's list; resumePosition 0 starts the track from
            // the beginning, and auto-play is turned off before the explicit play command.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            // The play command is sent with startService to the service's own class and play
            // action, carrying the chosen index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app992430.extra.TRACK_INDEX", track);
            startService(intent);
            // Dropping titleView lets updatePlaybackUi replace the title with the new track's
            // text.
            if (titleView != null) {
                titleView = null;
            }
            // If the connection was lost, the play intent is also used to bind again; otherwise
            // the controls are refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True only when the bound service's playlist matches this activity's playlist.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The named preferences under PREFS_FILE_NAME hold the shuffle and repeat choices. The list
     * position and player state go to getPreferences instead, which is private to this activity
     * class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode name. Null is returned only when no preferences object
     * exists.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(LAST_PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Applies the mode to the service, the local list and the icon, then stores it with commit,
     * which writes synchronously. A null or empty toastText shows nothing; the menu passes null
     * and the repeat button passes its message.
     */
    private void setRepeatMode(Playlist.RepeatMode newValue, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newValue);
        }
        if (playlist != null) {
            playlist.repeatMode = newValue;
        }
        updateRepeatIcon(newValue);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(LAST_PLAYLIST_REPEAT_MODE_KEY, newValue.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same as loadRepeatMode, with SEQUENTIAL as the default and the same valueOf rule.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(LAST_PLAYLIST_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The local list is reshuffled whenever SHUFFLE is chosen. The service's list gets the same
     * mode, but it is shuffled only when hasSameTracks says it is not the local list, which was
     * already shuffled above. The choice is saved so getShuffleMode returns it later.
     */
    private void setShuffleMode(Playlist.ShuffleMode newValue, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentTracks = playlist == null || !servicePlaylist.hasSameTracks(playlist);
                if (differentTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newValue);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(LAST_PLAYLIST_SHUFFLE_MODE_KEY, newValue.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference comes first. Because loadRepeatMode returns a value whenever
     * preferences exist, the fallbacks to the local list, then the service, then OFF apply only
     * without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode: preference, local list, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or to 0 when nothing was saved.
     */
    private void restoreListScroll() {
        int topIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            topIndex = prefs.getInt(LAST_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Runs only once layoutManager exists. findFirstCompletelyVisibleItemPosition gives
     * NO_POSITION (-1) when no row is fully visible, for example in an empty list, and 0 is saved
     * then. The player state and current index are stored only when a list exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(LAST_LIST_INDEX_KEY, topIndex);
                    if (playlist != null) {
                        edit.putString(LAST_PLAYBACK_STATE_KEY, playlist.playerState.name());
                        edit.putInt(LAST_PLAYBACK_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the toolbar with the share icon when shareVisible, else removed. The
     * refresh item is kept only when needRefresh, and a spinner requested before the menu existed
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflate = getMenuInflater();
        menuInflate.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflate, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current modes each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                MenuItem subItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
                // and any other mode checks repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = sub.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String toastText;
        boolean handled = false;
        // Shuffle items leave handled false, so the base class also receives them. Repeat items
        // count as handled only when a list exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // With a prepared service the text is listening_to around its now-playing text, unless
            // that text is the no_track string, followed by the current item's web uri after a
            // space. Example: now-playing "News" plus a web uri gives the formatted "News", a
            // space, then the uri. Otherwise the local current item is described, and with nothing
            // at all the default name is used.
            case R.id.share:
                toastText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            toastText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (toastText.length() > 0) {
                            toastText += " ";
                        }
                        toastText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service is missing or unprepared and the local list has a
                    // current track, that is an index other than -1.
                    toastText = describeItem(playlist.getCurrentItem());
                }

                // Empty text means neither source produced anything.
                if (toastText.length() == 0) {
                    String appName = TrackNames.getName(this, defaultNameId);
                    toastText = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, toastText);
                startActivity(sendIntent);
                handled = true;
                break;
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                toastText = getString(R.string.no_current_track);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before the manager rebuilds the list, then starts
            // expansion with its spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The context menu encodes the action as the group id and the track position as the item id,
     * as set in populateContextMenu. An item id of -1 is passed to super untouched.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String toastText;
        Intent intent;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound actions first need the write-settings grant (Android M and later); when it
                // is missing, the system screen is opened and onActivityResult resumes afterwards.
                // With it, requestPermissionThenSet checks storage permission and sets the sound.
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettings(GROUP_RINGTONE, position);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(GROUP_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(GROUP_ALARM_SOUND, position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(GROUP_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(GROUP_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                // Shares describeItem's text for the row, falling back to the default name; a
                // missing item or list shows an error toast instead.
                case GROUP_SHARE:
                    if (shareEnabled) {
                        AudioItem itemData;
                        if (playlist != null) {
                            itemData = playlist.getItem(position);
                            if (itemData != null) {
                                toastText = describeItem(itemData);
                                if (toastText.length() == 0) {
                                    String appName = TrackNames.getName(this, defaultNameId);
                                    toastText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, toastText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only downloadable items that are not live streams are fetched. A bound cache
                // service is called directly; otherwise the cache service is started with a
                // DOWNLOAD intent and auto-play off.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem itemData = playlist.getItem(position);
                        if (itemData != null && itemData.isDownloadable() && !itemData.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(itemData.uri);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, itemData.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Builds the play intent to run after the download: track index, player type 0,
                // playlist id, the manager's action prefix, the title when non-empty, and a
                // pending intent that loads the saved JSON list. Each PendingIntent gets a fresh
                // request code from IdGenerator, so it is not matched to one created earlier for
                // the same service.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem itemData = playlist.getItem(position);
                        if (itemData != null && itemData.isDownloadable() && !itemData.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            String title = itemData.title;
                            Intent playIntent = new Intent("com.mivorio.dev614087.app992430.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev614087.app992430.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev614087.app992430.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev614087.app992430.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev614087.app992430.extra.PLAYLIST_MANAGER_PREFIX", Audio550221_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev614087.app992430.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio550221_PlaylistManager.loadIntent(this, "Audio550221_playlist.json");
                            PendingIntent listLoadAction = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev614087.app992430.extra.PLAYLIST_LOAD_INTENT", listLoadAction);
                            PendingIntent actionAfterDownload = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // The cache service gets the download with the play action attached,
                            // directly when bound or through a DOWNLOAD start intent with
                            // auto-play on.
                            if (actionAfterDownload != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(itemData.uri, false, true, actionAfterDownload);
                                } else {
                                    Intent startIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra(EXTRA_FROM_URI, itemData.uri);
                                    startIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    startIntent.putExtra(EXTRA_AUTOPLAY_INTENT, actionAfterDownload);
                                    startService(startIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem itemData = playlist.getItem(position);
                        if (itemData != null) {
                            cacheService.cancelDownload(itemData.uri);
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or through a DELETE start
                // intent.
                case GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem itemData = playlist.getItem(position);
                        if (itemData != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(itemData.uri);
                            } else {
                                Intent deleteIntent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_FROM_URI, itemData.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Records the item and shows the progress dialog; onPrepareDialog starts the
                // lookup.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem itemData = playlist.getItem(position);
                        if (itemData != null) {
                            pendingItem = itemData;
                            showDialog(Dialog_GettingTrackInfo);
                        }
                    }
                    break;
                // Both play groups simply play the row.
                case GROUP_PLAY_ACTION:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_DOWNLOAD_AND_PLAY_ACTION:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; otherwise the command is dropped.
                case GROUP_PLAY_PAUSE_ACTION:
                    if (audioService != null && playlist != null) {
                        boolean isSameList = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = isSameList && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_STOP_ACTION:
                    if (audioService != null && playlist != null) {
                        boolean isSameList = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = isSameList && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the service's current track, reset seeks to 0 and clears the stored progress
                // in the cache; for any other row it clears the cache progress only when the cache
                // service is bound. The rows are redrawn only if something was cleared.
                case GROUP_RESET_ACTION:
                    if (audioService != null && playlist != null) {
                        boolean clearedProgress = false;
                        boolean isSameList = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = isSameList && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            clearedProgress = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            clearedProgress = true;
                        }
                        if (clearedProgress) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its action did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request, then checks storage write permission. Without it, the code either
     * explains first in a dialog, when the platform suggests a rationale, or asks directly; the
     * request code is the GROUP_* type, 1 to 3, which onRequestPermissionsResult maps back to a
     * sound type. With it, the sound is set at once and the request cleared.
     */
    private void requestPermissionThenSet(int type, int position) {
        pendingSetType = type;
        pendingTrackIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                showPermissionDialog(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSetType is read here rather than the parameter because
                                // the listener runs later. By then the fields hold the pending
                                // request, or -1 if it was abandoned.
                                ActivityCompat.requestPermissions(Audio550221.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSetType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSetType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSetType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // GROUP_* types map onto RingtoneManager types; any other type does nothing.
            switch (type) {
                case GROUP_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSetType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The one click listener receives both buttons and tells them apart by which; the cancel
     * listener covers the dialog being cancelled without a button.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener buttonClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the GROUP_* sound groups. A grant runs setAsSound on the position
     * saved in pendingTrackIndex. A denial, or an empty result array (the request was interrupted),
     * just drops the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to super.
        pendingSetType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why the write-settings permission is needed. OK opens the platform's
     * manage-write-settings screen for this app's package with request code 50, matched in
     * onActivityResult; cancel, back or any other button drops the pending request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingSetType = type;
        pendingTrackIndex = position;
        String text = getString(R.string.write_settings_permission_request);
        showPermissionDialog(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        int REQUEST_CODE_WRITE_SETTINGS = 50;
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
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSetType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before Android M (API 23) there is no runtime grant for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called when the stream status lookup completes. The task and pending item are cleared at
     * once, and the dialog swap is posted to the handler: the progress dialog is removed, the
     * status text built, the scroll reset and the info dialog shown.
     */
    void showShoutcastInfo(final AudioItem item, final AudioData status) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Dialog_GettingTrackInfo);
                    setShoutcastTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialog_TrackInfo);
                    shouldFetchStatus(item.uri);
                }
            });
        }
    }

    // The stream status page is only fetched for a URL that has not already returned a bad page.
    private boolean shouldFetchStatus(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused, so removeDialog is called wherever a
     * fresh one is needed. Dialog_TrackInfo inflates the view kept in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads; OK and cancel both mark it closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case Dialog_TrackInfo:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Indeterminate spinner. Cancelling it stops a running lookup, forgets the item and
            // removes the dialog so the next request builds a new one.
            case Dialog_GettingTrackInfo:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(Dialog_GettingTrackInfo);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so this is where both dialogs get their
        // content.
        super.onPrepareDialog(id, dialog);
        // Each section shows its heading, divider and text only when its string is non-empty, and
        // hides all three otherwise. Example: artist "" hides artist_heading, artist_line and
        // artist_text, while year "1999" shows them with that text. The title falls back to the
        // track_has_no_title string.
        if (id == Dialog_TrackInfo) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog has laid out its
                        // content; trackInfoScrollY is 0 for a new lookup or the saved offset
                        // after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == Dialog_GettingTrackInfo) {
            // The item recorded by onContextItemSelected decides which lookup runs: a stream
            // status fetch for live streams, asset metadata for assets, and a remote metadata task
            // for the rest.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get a status fetch unless their URL matches lastBadHtml; then the
                // info dialog is built from AudioData.empty(), which yields only the title and
                // description.
                if (item.type.isLiveStream()) {
                    if (shouldFetchStatus(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.AudioListener statusListener = new Audio550221StreamInfoListener(this, item);
                        StreamInfoTask statusTask = new StreamInfoTask(statusListener);
                        infoTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastInfo(item, AudioData.empty());
                    return;
                }
                pendingItem = item;
                // Shared callback for the asset and remote lookups. It clears the task, then posts
                // to the handler to swap the progress dialog for the info dialog.
                DialogCallback infoListener = new DialogCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(Dialog_GettingTrackInfo);
                                    // Example: an info title of "" with item title "Intro" shows
                                    // "Intro"; a null info leaves album, artist and year null,
                                    // which hides those sections.
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : null;
                                    trackInfoArtist = info != null ? info.artist : null;
                                    trackInfoYear = info != null ? info.year : null;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(Dialog_TrackInfo);
                                }
                            });
                        }
                    }
                };
                // Assets are read through a file descriptor opened from the app's assets.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A lookup restored with the screen can come before its list: the top
                        // level is used then.
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under playlist.folder when it is set. For example,
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or empty
                        // folder opens the uri as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(Dialog_GettingTrackInfo);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(Dialog_TrackInfo);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything else is looked up remotely by its uri.
                TrackMetadataTask remoteTask = new TrackMetadataTask(infoListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No item to look up, so the progress dialog is removed on the next handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(Dialog_GettingTrackInfo);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. If the grant is now
        // present and a request is pending, the storage permission step follows; otherwise the
        // request is dropped. The base class always receives the result too.
        int REQUEST_CODE_WRITE_SETTINGS = 50;
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSetType != -1 && pendingTrackIndex != -1) {
                    requestPermissionThenSet(pendingSetType, pendingTrackIndex);
                }
            } else {
                pendingSetType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // Defaults to true; only a TelephonyManager reporting PHONE_TYPE_NONE makes it false.
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Checks in order: external storage mounted, a list exists, the index is valid, the item is
     * not a live stream, and a ringtone additionally needs telephony. Each failure shows a toast.
     * On success the item, the list's folder and the RingtoneManager type go to
     * SetRingtoneService, whose result broadcast reaches SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            AudioItem data = null;
            String message;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    data = playlist.getItem(trackIndex);
                }
                if (data != null) {
                    if (data.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev614087.app992430.SetRingtoneService.AUDIO_ITEM", data);
                    setRingtoneIntent.putExtra("com.mivorio.dev614087.app992430.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev614087.app992430.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readable name for the three RingtoneManager types used here; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or absent storage counts as not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Produces the share text, always wrapped in the listening_to string. For example, title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The uri follows after a
     * space if it is a web uri. With an empty title the uri alone is used, and with neither, an
     * empty description is passed to the format.
     */
    private String describeItem(AudioItem data) {
        String description = "";
        if (data != null) {
            String title = data.title;
            if (title != null && title.length() > 0) {
                String artist = data.artist;
                String album = data.album;
                String year = data.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song" with only album "B" gives "Song (B)"; with only year
                // "2001" it gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (data.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += data.uri;
                }
                description = title;
            } else {
                String uri = data.uri;
                if (uri != null && uri.length() > 0) {
                    description = data.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local list to the service, rewinds the resume position and plays the
            // list's current index, or index 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev614087.app992430.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev614087.app992430.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this list. Otherwise only
                // the local list moves, without playing, and the rows are redrawn to show the new
                // position.
                if (isServicePlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Replaces the refresh icon with a progress view. Before the menu exists only
     * startProgressWhenReady is set, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. Without a service, or with the service on another
     * list, everything shows the idle state. Otherwise the seek bar range is the duration,
     * position and times are shown, a -1 from the service showing 0:00, and the ticker starts
     * while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                hideBusyIndicator();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped or statusText is null
                    // or no_track, so an error or status already shown is kept.
                    if (titleView == null || (statusText == null ||
                            statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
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
                        // progressTicker then refreshes the position every second while playback
                        // lasts.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it plays this list; the elapsed time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isSameList = isServicePlaylist();
                                if (isSameList) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the JSON file, passing maxAge as MAX_AGE_MILLISECS; the reply comes
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.action.LOAD", null,
                this, Audio550221_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app992430.PlaylistManager.extra.FILENAME", "Audio550221_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app992430.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list travels through the manager's static pending slot, which is filled before the SAVE
     * request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.action.SAVE", null,
                this, Audio550221_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app992430.PlaylistManager.extra.FILENAME", "Audio550221_playlist.json");
        Audio550221_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause is shown only when playing is true and the service plays this list; play is shown
     * otherwise, so exactly one is visible when both buttons exist.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean isSameList = playing && isServicePlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isSameList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isSameList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses normalColor; SEQUENTIAL and any other value
     * reset the shuffle drawable in accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and ONE_TRACK end in normalColor, OFF
     * and any other value in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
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

    /**
     * Both time setters look their view up once and cache it; a missing view makes the call do
     * nothing.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops the pause blink and leaves the elapsed time visible; needs both the blinker and the
     * time view.
     */
    private void hideBusyIndicator() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * status is compared by identity with AudioData.empty(), so only a real fetch result builds
     * the stream text. Example: item "Radio" with song "Tune" titles the dialog "Radio", two line
     * separators, then "Tune". The stream text has five lines: online or offline (streamStatus 0
     * is offline), current and unique listeners, peak, maximum and bitrate. Artist, album and year
     * are emptied so those sections hide.
     */
    private void setShoutcastTrackInfo(AudioItem item, AudioData status) {
        if (status != null && status != AudioData.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(status.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(status.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Zeroes the seek bar and elapsed time, looking the bar up again if onStop dropped it.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position in it. If the service
     * plays some other list, meaning it is neither the current playlist (isSame) nor matches the
     * new one, the method returns without touching the service. Otherwise the current item is
     * looked up in the new list, first by item and then by uri, and its index is kept only when
     * isValidIndex accepts it. The service's playback state is copied before setPlaylist, so the
     * list the service receives already carries that state.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getLastLoadedId();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if the service list's index 4 still holds the service's current
                    // item, the new list is set to 4. If not, and the item is found at 2 in the
                    // new list, the new list's current index becomes 2; found nowhere gives -1,
                    // which isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // Blinks the elapsed time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Flipped on each blink tick; a tick that finds it true shows the time.
     */
    private boolean timeVisible = false;

    /**
     * Reconciles the cache record of every track with the files on disk and with the service's
     * playback state, off the main thread. The activity field must be set before execute, and the
     * loop stops early once cancelled. A true result, meaning some record changed, makes
     * onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean> {
        Audio550221 activity;

        @Override
        protected Boolean doInBackground(Object... unused) {
            boolean anyChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A saved record stays valid only while keepCached is on and its file exists; a
                // DOWNLOADED record becomes saved under the same test, or drops to NONE.
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as its
                    // current item.
                    AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                boolean isValid = true;
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean saved = cacheItem.saved;
                                if (saved) {
                                    if (keepCached && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.cacheService.getPath(cacheItem.fileName);
                                        File cacheFile = new File(filename);
                                        if (!cacheFile.exists()) {
                                            isValid = false;
                                        }
                                    } else {
                                        isValid = false;
                                    }
                                    if (!isValid) {
                                        activity.cacheService.setSaved(key, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isSaved = true;
                                    if (keepCached && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.cacheService.getPath(cacheItem.fileName);
                                        File cacheFile = new File(filename);
                                        if (!cacheFile.exists()) {
                                            isSaved = false;
                                        }
                                    } else {
                                        isSaved = false;
                                    }
                                    if (isSaved) {
                                        activity.cacheService.setSaved(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    anyChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With autoDownload, QUEUED downloadable non-live tracks start
                                // downloading. In both branches a PLAYING or STREAMING record that
                                // is not the service's current track on this list becomes STOPPED.
                                if (autoDownload) {
                                    if (status == CacheItem.Status.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                        if (!isSameList || !isCurrent) {
                                            activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                            anyChanged = true;
                                        }
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isSameList || !isCurrent) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it as it is.
                            if (isSameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded checks run; continue skips
                    // anyChanged for records that were left as they were.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                boolean isValid;
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean saved = cacheItem.saved;
                                if (saved) {
                                    isValid = true;
                                    if (keepCached && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.cacheService.getPath(cacheItem.fileName);
                                        File cacheFile = new File(filename);
                                        if (!cacheFile.exists()) {
                                            isValid = false;
                                        }
                                    } else {
                                        isValid = false;
                                    }
                                    if (!isValid) {
                                        activity.cacheService.setSaved(key, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    isValid = true;
                                    if (keepCached && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.cacheService.getPath(cacheItem.fileName);
                                        File cacheFile = new File(filename);
                                        if (!cacheFile.exists()) {
                                            isValid = false;
                                        }
                                    } else {
                                        isValid = false;
                                    }
                                    if (isValid) {
                                        activity.cacheService.setSaved(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            }
            return anyChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when not cancelled, something changed and the list view exists.
            if (!isCancelled() && result && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the position and elapsed time once a second and reposts itself only while the
     * service plays. It stops when playback stops, or when onStop has cleared seekBar.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity, so posted work runs on the thread that built it, the main thread;
     * lookup callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Binding hands back the service through ServiceBinder's serviceRef. When the service
     * already holds a playlist that matches ours, this activity adopts the service's object, so
     * both sides share one Playlist from then on. An empty or missing service playlist is filled
     * with ours instead. A pending auto-play index or reload is run only here once the service
     * exists, and each one is cleared after it runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder) binder;
            // The binder is cast to ServiceBinder; its serviceRef yields the service, which may be
            // null.
            audioService = (AudioService) typedBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service paused on this list starts the elapsed-time blink.
            if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play index takes precedence over a reload, and both flags are
                // cleared afterwards.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    reloadPlaylist = false;
                } else if (reloadPlaylist) {
                    playTrack(0);
                    reloadPlaylist = false;
                }
            }
            // Icons are set from the saved modes now that the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService is kept, and playTrack binds again when it
            // finds serviceBound false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect, the cache service switches to the shared audio_cache.dat file and merges
            // in Audio550221_cache.dat through mergeAndDeleteCache.
            ServiceBinder typedBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) typedBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio550221_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the flag and cacheApi; cacheService keeps its last reference.
            cacheBound = false;
            cacheApi = null;
        }
    };

    private AudioCacheApi cacheApi;
    private AudioCacheService cacheService;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's list, so
            // playback of another list leaves this screen untouched.
            boolean isSameList = isServicePlaylist();
            if (isSameList) {
                if ("com.mivorio.dev614087.app992430.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev614087.app992430.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows pause, stops the blink and zeroes the position while the
                        // new track's text goes into the title.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisible(true);
                            hideBusyIndicator();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            setPlayPauseVisible(true);
                            hideBusyIndicator();
                            break;
                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:
                            setPlayPauseVisible(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped zeroes the position and blanks the title, unless it already
                        // shows no_track.
                        case Stopped:
                            resetPosition();
                            setPlayPauseVisible(false);
                            hideBusyIndicator();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their status matches the service.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev614087.app992430.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0; nothing happens while seekBar is null
                    // after onStop.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev614087.app992430.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev614087.app992430.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleText = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Real text is replaced by an empty title while
                    // the service is stopped and the title shows something other than no_track.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    titleText = "";
                                }
                            }
                        }
                    }
                    setTitleText(titleText);
                } else if ("com.mivorio.dev614087.app992430.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev614087.app992430.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message is ignored.
                    String error = intent.getStringExtra("com.mivorio.dev614087.app992430.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTitleText(error);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app992430.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614087.app992430.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the playlist manager service. The new playlist is not carried in the
     * broadcast; it is collected with getPendingPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSameList is computed before the list is replaced: true when the service has no
                // list or plays the old local one.
                boolean isSameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Modes come from the saved preferences, so a loaded or expanded list takes the
                // user's choices rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio550221_PlaylistManager.getPendingPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: sync with the service's position first, then attach to the adapter,
                    // which may start auto-play, then icons, then save the list again; a service
                    // counted as same list finally receives the new list.
                    syncWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Redraws the controls; a service paused on the new list starts the blink.
                    updatePlaybackUi();
                    if (audioService != null && isServicePlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio550221_PlaylistManager.getPendingPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same handling as a load, without a savePlaylist call here; the expand
                    // request carried SAVE_AFTER_EXPANDING.
                    syncWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner is hidden even when no list came back.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614087.app992430.Audio550221.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev614087.app992430.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not the exact name of a LoadStatus
                    // constant. Only a failed expansion ends the spinner here, because only
                    // expansion shows it.
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Inflated in onCreateDialog; the scroll position of its scroll view is saved in
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Text shown by the info dialog; onPrepareDialog hides any section whose string is null or
     * empty. All of these are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved scroll offset, reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info lookup is running; a non-null value in the saved state marks a lookup in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoLoader infoTask;
    /**
     * A stream URL whose status page was bad, compared by shouldFetchStatus; volatile so a write
     * from another thread is seen on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the manager, rather than onCreate, builds the list.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu.
     */
    private boolean needRefresh;

    /**
     * True while the info dialog is open; onPrepareDialog fills that dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Keys for the instance-state bundle.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String LAST_VIEW_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String LAST_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String LAST_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String LAST_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String LAST_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String LAST_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String LAST_TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String PLAYER_STATUS_KEY = "StatusText";
    /**
     * Keys in getPreferences, written by savePlaybackState.
     */
    private static final String LAST_LIST_INDEX_KEY = "listIndex";
    private static final String LAST_PLAYBACK_STATE_KEY = "playerState";
    private static final String LAST_PLAYBACK_TRACK_KEY = "currentTrack";
    /**
     * Keys in the PREFS_FILE_NAME preferences for the shuffle and repeat modes.
     */
    private static final String LAST_PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String LAST_PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Extras and actions for intents sent to AudioCacheService.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev614087.app992430.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev614087.app992430.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev614087.app992430.extra.AUTOPLAY_INTENT";

    private static final String ACTION_DOWNLOAD = "com.mivorio.dev614087.app992430.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev614087.app992430.AudioCache.action.DELETE";

    /**
     * Name of the shared preferences file read by getPrefs.
     */
    private static final String PREFS_FILE_NAME = "com.mivorio.dev614087.app992430.AudioActivity";

    /**
     * Ids for showDialog and removeDialog, handled in onCreateDialog and onPrepareDialog.
     */
    static final int Dialog_TrackInfo = 2;
    static final int Dialog_GettingTrackInfo = 3;

    /**
     * Context menu group ids. The first three also serve as permission request codes, so
     * onRequestPermissionsResult treats codes 1 to 3 as sound requests.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_ACTION = 14;
    private static final int GROUP_DOWNLOAD_AND_PLAY_ACTION = 15;
    private static final int GROUP_PLAY_PAUSE_ACTION = 16;
    private static final int GROUP_STOP_ACTION = 17;
    private static final int GROUP_RESET_ACTION = 18;
    private static final int GROUP_DELETE_CACHED = 19;

    /**
     * Display rotation captured in onCreate; -1 when none was read.
     */
    private int lastRotation = -1;

}
