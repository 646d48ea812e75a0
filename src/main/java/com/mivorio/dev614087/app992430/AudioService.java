/*
 * Keeps all playback state in fields that change on the main thread. play picks a track, prepare
 * builds a fresh MediaPlayer and starts an asynchronous prepare, and onPrepared either starts the
 * track or leaves it paused. Every transition goes through setState, which writes the state into
 * the shared Playlist object, moves the service in or out of the foreground and broadcasts the
 * state name. A PLAY for another list is parked in the pending fields while the list's load intent
 * runs, and onPlaylistLoaded carries it out. At the end of a track the service asks the list for
 * the next track and stops when the list does not move.
 */
package com.mivorio.dev614087.app992430;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the Playlist a screen hands over, on one MediaPlayer. Requests arrive as
 * intents (PLAY with a track index, PAUSE, STOP, NEXT, PREVIOUS) and as calls through the binder;
 * each change of state is written into the shared list and sent as a local broadcast. While a
 * track is being prepared or played, the service runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Receivers get the constant's name in EXTRA_STATE, so renaming a constant changes what they
     * read.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.mivorio.dev614087.app992430.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String ACTION_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "playback";
    /**
     * Every startForeground call uses this one id, so each state change replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set and cleared on the main thread; the static hooks read it there too.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in ms. Used once, then back to 0.
     */
    public int resumePosition;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Read by onPrepared: true starts playback and false leaves the prepared track Paused. prepare
     * sets it, and a pause during Preparing clears it.
     */
    private boolean playWhenPrepared;
    /**
     * Set from the item's address on each prepare; isStreaming masks it once the service is
     * Stopped.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Used only while no list is set; once a list is set, its own repeat mode is the one read.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * A play request for a list that has to be loaded first; it is played by onPlaylistLoaded.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * The track index of the parked request; -1 stands for the list's current track.
     */
    private int pendingIndex;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The static hooks reach the running service through this field.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // Clears the field only if it still points here, so it never drops a newer instance.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Needs both an id and a load intent. Without the load intent the request plays from
            // the list already set, whatever its id.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list: it is loaded first and played when onPlaylistLoaded brings it.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = title;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent takes the error path, which stops playback and
                    // broadcasts the message.
                    fail();
                }
            } else {
                play(index, title);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next and previous report whether the list moved; without a list this stops playback.
            playMoved(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action)) {
            playMoved(playlist != null && playlist.previous());
        }
        // The system does not recreate the service after killing it unless start requests are
        // still pending.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers on their worker threads after a load.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread because the service's fields are only changed there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Takes only the list that a parked request waits for; a load of another list, or
                // one that comes after the request was dropped, is ignored.
                if (service != null && loaded != null && service.autoPlay
                        && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoPlay = false;
                    // Cleared before playing, so a second load of the same list does not replay
                    // the request.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex, service.pendingTitle);
                }
            }
        });
    }

    /**
     * Called by the playlist managers with the expanded list. A pending play request for that
     * list is dropped, because its index belongs to the list that the expansion replaced.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null && expanded.id != null
                        && expanded.id.equals(service.pendingPlaylistId)) {
                    // setAutoPlay(false) also clears the pending id, so a later load of this list
                    // plays nothing.
                    service.setAutoPlay(false);
                }
            }
        });
    }

    /**
     * Plays the track at index; -1 plays the list's current track, or the first. The track that
     * is already prepared is resumed when paused and left alone when playing.
     */
    private void play(int index, String title) {
        if (playlist == null) {
            fail();
            return;
        }
        if (index < 0) {
            // For example, a list with no current track (index -1) starts at track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            fail();
            return;
        }
        // A Stopped service always prepares again. Otherwise the same track, judged by address,
        // title and type, is not loaded a second time.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (state == PlaybackState.Preparing) {
                // This undoes a pause made during preparation, so onPrepared starts the track.
                playWhenPrepared = true;
            }
            return;
        }
        prepare(index, title);
    }

    private void prepare(int index, String title) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            fail();
            return;
        }
        // Only one MediaPlayer exists at a time; the old one is released before a new one is made.
        releasePlayer();
        currentItem = item;
        playlist.setCurrentIndex(index);
        if (title == null || title.length() == 0) {
            // For example, an item with an empty title and uri "a.mp3" shows "a.mp3".
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        // Must be set before setState, because the notification built there uses it as its title.
        nowPlayingText = title;
        playWhenPrepared = true;
        streaming = item.hasWebUri();
        Intent text = new Intent(ACTION_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcaster.sendBroadcast(text);
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        // Stream type and listeners are set before the data source and the prepare, so no callback
        // is missed.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened from the app package under the list's folder; finally closes
                // the descriptor even when setDataSource fails.
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Returns at once; the result comes later through onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A position stored during preparation is applied once and then reset, so the next track
        // starts at 0; for example, seekTo(30000) while Preparing makes this track start at 30 s.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        if (playWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The list decides what follows: the next track, the same one under ONE_TRACK, or nothing.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a list, or under a mode that is not AUTOMATIC, the end of a track stops
        // playback.
        playMoved(playlist != null && playlist.autoMode == Playlist.AutoMode.AUTOMATIC
                && playlist.next(Playlist.AdvanceReason.TRACK_FINISHED));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(ACTION_POSITION_CHANGED);
        // The position after the seek, or -1 if the player is no longer prepared.
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Plays the list's new current track after a move, or stops when the list did not move.
     */
    private void playMoved(boolean moved) {
        if (moved) {
            // A null title makes prepare take the item's title, or its address.
            prepare(playlist.getCurrentIndex(), null);
        } else {
            stop();
        }
    }

    /**
     * Does nothing in Stopped or Paused.
     */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            playWhenPrepared = false;
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        // Stopped also removes the notification and calls stopSelf.
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops first, so the screens blank their title before the message arrives.
     */
    private void fail() {
        stop();
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The state is written into the list before the broadcast, so receivers that read the list see
     * the new state.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            // Paused keeps the notification but takes the service out of the foreground. Stopped
            // removes the notification and asks the service to end, which waits until bound
            // clients unbind.
            stopForeground(false);
        } else {
            stopForeground(true);
            stopSelf();
        }
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Opens the screen whose class name is the list's id.
     */
    private android.app.Notification buildNotification() {
        // Creating a channel that already exists only updates it, so this can run for every
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // The list's id must be the full class name of an activity in this app.
            Intent open = new Intent().setClassName(this, playlist.id);
            open.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // intent each time.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists from API 23 on.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the very object, so index and state are written into the caller's list. A list that
     * does not match the old one does not take over the old one's state, which goes to Stopped.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Setting the same object again changes nothing.
        if (playlist != null && playlist != newPlaylist) {
            if (playlist.matches(newPlaylist)) {
                // For example, a reloaded copy of the list that is playing shows Playing at once.
                newPlaylist.playerState = state;
            } else {
                playlist.playerState = PlaybackState.Stopped;
            }
        }
        playlist = newPlaylist;
    }

    /**
     * False drops a play request that waits for its list to be loaded.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
        }
    }

    public void seekTo(int position) {
        // A seek in Stopped is dropped; during preparation it is kept for onPrepared.
        if (isPrepared()) {
            player.seekTo(position);
        } else if (state == PlaybackState.Preparing) {
            resumePosition = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // Also written into the list, since the list decides what follows a track.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True while a track from the network is prepared or playing.
     */
    public boolean isStreaming() {
        // The flag stays set after a track stops; the state check masks it.
        return streaming && state != PlaybackState.Stopped;
    }

    /**
     * In ms; -1 without a prepared track.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 without a prepared track or when the length is unknown, as for a live stream.
     */
    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // A length of 0 or below becomes -1.
        return duration > 0 ? duration : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * These actions are used to build start intents for onStartCommand; PLAY also reads the track
     * index, title, list id and load intent extras.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
