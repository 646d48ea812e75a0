/*
 * Tests AudioService the way the screens use it. It is bound with the START action, given the
 * Audio549934 playlist, and then sent play, pause, previous and next requests as started intents.
 * Robolectric's media player makes every track last one second, so advancing the main looper's
 * clock drives positions, track completion and the repeat modes. State changes, the now-playing
 * text and errors are read from the broadcasts BroadcastLog collects, and the playlist's own
 * fields are checked alongside them.
 */
package com.mivorio.dev614087.app992430;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String PREFIX = "com.mivorio.dev614087.app992430.";
  private static final String BROADCAST = PREFIX + "broadcast.";

  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<AudioService> controller;
  private AudioService service;
  private Playlist list;
  private BroadcastLog log;
  private int startId;

  @Before
  public void setUp() {
    // Every track lasts one second.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    log = BroadcastLog.register(app, BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
        BROADCAST + "ERROR");
    // Bound as the screens bind it in onStart, and handed the list as Audio549934 builds it.
    Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
    controller = Robolectric.buildService(AudioService.class, bind).create();
    // The binder's serviceRef is the service itself.
    service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.name = "Audio549934/playlist_0";
    // Built from the four Audio549934 arrays; the tracks used below are Tone A at 0, Tone E at 2
    // and the Loopback radio stream at 3.
    builder = builder.addTracks(app, R.array.Audio549934_track_files, R.array.Audio549934_track_titles,
        R.array.Audio549934_track_descriptions, R.array.Audio549934_track_types);
    builder.id = PREFIX + "Audio549934";
    list = builder.build();
    service.setPlaylist(list);
  }

  /** Sends a request the way the screens do, and lets the main looper run what is due. */
  private void send(String action, int trackIndex) {
    Intent intent = new Intent(action, null, app, service.getClass());
    // A negative index sends no TRACK_INDEX extra, as pause, previous and next require.
    if (trackIndex >= 0) {
      intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
    }
    app.startService(intent);
    // startService only records the intent; it is taken back and delivered with a new start id,
    // and the idle runs whatever that made due.
    controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Only STATE_CHANGED broadcasts are kept, in the order they arrived.
   */
  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : log.received) {
      if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
        states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
      }
    }
    return states;
  }

  @Test
  public void playPauseResumeAndMoveThroughTheList() {
    send(service.getPlayAction(), 0);
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    // The now-playing text is broadcast before any state change.
    assertEquals(BROADCAST + "NOW_PLAYING_TEXT_CHANGED", log.received.get(0).getAction());
    assertEquals("Tone A", log.received.get(0).getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
    assertEquals("Tone A", service.getNowPlayingText());
    assertEquals(AudioService.PlaybackState.Playing, list.playerState);
    // Playing puts the service in the foreground.
    assertNotNull(shadowOf(service).getLastForegroundNotification());

    // Advancing the clock 400 ms plays 400 ms of the track, and pause keeps that position; play
    // then resumes from it instead of restarting.
    ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    send(service.getPauseAction(), -1);
    int position = service.getCurrentPosition();
    assertEquals(400, position);
    send(service.getPlayAction(), 0);
    assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
    assertEquals(position, service.getCurrentPosition());

    // With ALL_TRACKS, previous from track 0 wraps to the last track, 3, and next from 3 wraps
    // back to 0, playing each time.
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(service.getPreviousAction(), -1);
    assertEquals(3, list.getCurrentIndex());
    assertEquals("Loopback radio", service.getNowPlayingText());
    assertTrue(service.isPlaying());
    send(service.getNextAction(), -1);
    assertEquals(0, list.getCurrentIndex());
    assertTrue(service.isPlaying());

    // With repeat off, previous from track 0 has nowhere to go: the service stops, records Stopped
    // on the list and leaves the foreground.
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send(service.getPreviousAction(), -1);
    assertTrue(service.isStopped());
    assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void finishedTrackAdvancesRepeatsAndStopsAtTheEnd() {
    send(service.getPlayAction(), 1);
    // One second ends track 1, so playback moves to track 2, Tone E.
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(2, list.getCurrentIndex());
    assertEquals("Tone E", service.getNowPlayingText());
    assertTrue(service.isPlaying());

    // ONE_TRACK replays track 2 when it ends. Back on OFF, track 2 ends into track 3, and the end
    // of that last track stops playback.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(2, list.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(3, list.getCurrentIndex());
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertTrue(service.isStopped());
  }

  @Test
  public void failingSourceStopsThenReportsTheError() {
    // The stream's address fails to open with an IOException.
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/stream"), new IOException("refused"));
    send(service.getPlayAction(), 3);

    List<String> actions = log.actions();
    // The failure shows as Preparing then Stopped, with the ERROR broadcast last, carrying the
    // error_playing_track text; position is -1 once stopped.
    assertEquals(Arrays.asList("Preparing", "Stopped"), states());
    assertEquals(BROADCAST + "ERROR", actions.get(actions.size() - 1));
    assertEquals(app.getString(R.string.error_playing_track),
        log.find(BROADCAST + "ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    assertTrue(service.isStopped());
    assertEquals(-1, service.getCurrentPosition());
  }
}
