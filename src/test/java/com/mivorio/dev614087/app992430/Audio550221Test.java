/*
 * Drives the Audio550221 player screen through PlayerScreenBase. A local HTTP server answers the
 * addresses the screen's arrays name, and a Robolectric-built playlist manager service answers the
 * screen's requests. Each request the screen sends to the manager is run by hand through manage(),
 * which then waits for the manager's broadcast answer. So every test begins after setUp has run
 * the not-found and expanded answers. The tests then check saving, playing and refreshing the
 * expanded list, the track info dialog for files and for the live stream's status page, and
 * setting a track as notification sound.
 */
package com.mivorio.dev614087.app992430;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The second player screen, whose list comes through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio550221Test extends PlayerScreenBase<Audio550221> {
  /**
   * Prefix of the manager's broadcast actions; setUp and manage() append the answer's name to it.
   */
  private static final String MANAGER = PREFIX + "Audio550221.PlaylistManager.broadcast.";
  /**
   * Two EXTINF entries, each with a one-second duration and a title, naming one.wav and two.wav
   * without a host.
   */
  private static final String M3U = "#EXTM3U\n#EXTINF:1,Band - One\none.wav\n#EXTINF:1,Two\ntwo.wav\n";
  /**
   * The comma-separated fields feed the live stream's info, as the last test asserts: 12 current
   * and 9 unique listeners, 40 peak, 100 maximum, 128 kbps and the song title.
   */
  private static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";

  private TestServer server;
  /**
   * Counts the requests that reach the status page, so a test can tell whether a failed page was
   * fetched again.
   */
  private final AtomicInteger statusLookups = new AtomicInteger();
  /**
   * Read by the server handler, which need not run on the test thread, and switched off by a test
   * to make the page fail with 404.
   */
  private volatile boolean statusPageUp = true;
  private ServiceController<Audio550221_PlaylistManager> manager;
  /**
   * Each command to the manager gets the next start id, numbered as the system would number them.
   */
  private int managerStartId;
  private BroadcastLog log;

  public Audio550221Test() {
    super(Audio550221.class);
  }

  @Before
  public void setUp() throws Exception {
    // Every source reports a 30 s duration with no preparation delay, which the screen shows as
    // 0:30.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    byte[] tone;
    // The tone asset's bytes are served as one.wav, so the first expanded track can be fetched and
    // played.
    try (InputStream in = app.getAssets().open("tone_a.wav")) {
      tone = new byte[in.available()];
      in.read(tone);
    }
    // The addresses the screen's arrays name, and the tracks its M3U names.
    server = new TestServer(8765).serve("/playlist.m3u", "audio/x-mpegurl", M3U.getBytes("UTF-8"))
        .serve("/one.wav", "audio/wav", tone).handle("/7.html", exchange -> {
          statusLookups.incrementAndGet();
          byte[] body = STATUS_PAGE.getBytes("UTF-8");
          // When the page is down, the answer is 404 with a length of -1, which sends no body,
          // followed by an empty write.
          exchange.sendResponseHeaders(statusPageUp ? 200 : 404, statusPageUp ? body.length : -1);
          exchange.getResponseBody().write(statusPageUp ? body : new byte[0]);
          exchange.close();
        });
    // Registered before the manager is created, so no answer to setUp's requests is missed.
    log = BroadcastLog.register(app, MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "PLAYLIST_EXPANDED",
        MANAGER + "PLAYLIST_SAVED", MANAGER + "PLAYLIST_LOADED");
    // Only created here; manage() hands it each command in turn.
    manager = Robolectric.buildService(Audio550221_PlaylistManager.class).create();
    // Nothing is saved yet: the saved list is not found, so the screen has it expanded from its arrays.
    manage("PLAYLIST_NOT_LOADED");
    manage("PLAYLIST_EXPANDED");
  }

  @After
  public void tearDown() {
    manager.destroy();
    server.close();
  }

  /** Runs the screen's next request to its playlist manager, as the system would, until its answer. */
  private void manage(String answer) throws InterruptedException {
    // Makes sure the screen's next start request is aimed at the manager and not at another
    // service.
    Intent request = nextRequest();
    assertEquals(Audio550221_PlaylistManager.class.getName(), request.getComponent().getClassName());
    // Cleared first because BroadcastLog.find returns the earliest match, so an older answer with
    // the same name would end the wait at once.
    log.received.clear();
    manager.withIntent(request).startCommand(0, ++managerStartId);
    log.await(MANAGER + answer);
  }

  @Test
  public void expandedListIsSavedPlaysAndIsExpandedAgainOnRefreshWithItsModes() throws Exception {
    // No further request is run before this answer, so it comes from the work already done in
    // setUp; waiting keeps the file check from racing the write.
    log.await(MANAGER + "PLAYLIST_SAVED");
    assertTrue(new File(app.getFilesDir(), "Audio550221_playlist.json").isFile());
    // The expanded list fills four rows, among them track One and a row described as coming from
    // the loopback playlist.
    assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("One", text(row(1), R.id.row_title));
    assertEquals("From the loopback playlist", text(row(2), R.id.row_description));

    row(1).performClick();
    // Clicking a row plays that track; the screen then shows its title, the 30 s duration and the
    // pause button.
    deliver();
    assertEquals("One", text(R.id.track_title));
    assertEquals("0:30", text(R.id.time_total));
    assertTrue(shown(R.id.pause));
    // The track plays from the test server's address.
    assertEquals(server.url("/one.wav"), service.get().getCurrentItem().uri);

    // Shuffle and repeat are set first, so the refresh below can be checked to carry both modes
    // over.
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.get().getRepeatMode());

    Playlist before = service.get().getPlaylist();
    // While the refresh runs, the menu item shows a ProgressBar as its action view; the manager's
    // answer clears it.
    shadowOf(activity).clickMenuItem(R.id.refresh);
    MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    assertTrue(refresh.getActionView() instanceof ProgressBar);
    manage("PLAYLIST_EXPANDED");
    assertEquals(null, refresh.getActionView());
    // The new list goes to the service with the track that plays and the chosen modes.
    Playlist after = service.get().getPlaylist();
    // Compared by reference: the refresh hands the service a new Playlist object, yet index 1,
    // both modes and playback are kept.
    assertTrue(after != before);
    assertEquals(1, after.getCurrentIndex());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, after.repeatMode);
    assertTrue(service.get().isPlaying());
    // Row 1 still shows the playing icon after the refresh.
    assertEquals(R.drawable.ic_row_playing, drawableOf(row(1).findViewById(R.id.row_state)));
  }

  @Test
  public void trackInfoForAnExpandedTrack() throws Exception {
    String one = server.url("/one.wav");
    // Metadata is keyed by the track's server address, which is the address the info lookup reads.
    ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_TITLE, "The One");
    ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    choose(1, R.string.audio_context_menu_track_info);
    View info = trackInfo();
    assertEquals("The One", text(info, R.id.title_text));
    assertEquals("2001", text(info, R.id.year_text));
    // No artist is set, so that field stays empty.
    assertEquals(null, text(info, R.id.artist_text));
    assertEquals("From the loopback playlist", text(info, R.id.description_text));
  }

  @Test
  public void recreatedWhileLookingUpAnAssetTheScreenShowsItsInfoAndLoadsItsSavedList() throws Exception {
    log.await(MANAGER + "PLAYLIST_SAVED");
    // The lookup is held back, so the screen is recreated while it runs.
    ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
    choose(0, R.string.audio_context_menu_track_info);
    ShadowPausedAsyncTask.reset();
    controller.recreate();
    activity = controller.get();
    // Android shows the managed progress dialog again; Robolectric leaves that to the test.
    activity.showDialog(Audio550221.Dialog_GettingTrackInfo);
    // Even so, the recreated screen shows the info for row 0, titled Tone G.
    assertEquals("Tone G", text(trackInfo(), R.id.title_text));
    // The list the old screen saved on its way out comes back.
    manage("PLAYLIST_SAVED");
    manage("PLAYLIST_LOADED");
    // The loaded list has the same four rows.
    assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void trackInfoForTheLiveStreamWhoseFailedStatusPageIsNotAskedAgain() throws Exception {
    // Row 3 is the live stream; its info joins the stream's name with the song and formats the
    // status fields line by line.
    choose(3, R.string.audio_context_menu_track_info);
    View info = trackInfo();
    assertEquals("Loopback radio\n\nBand - Song", text(info, R.id.title_text));
    assertEquals("Status: online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 40\n"
        + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));

    // From here the page answers 404. The dialog is closed with its positive button and opened
    // twice more, yet the count ends at 2: one good and one failed lookup, and none after the
    // failure.
    statusPageUp = false;
    for (int i = 0; i < 2; i++) {
      info.getRootView().findViewById(android.R.id.button1).performClick();
      idle();
      choose(3, R.string.audio_context_menu_track_info);
      info = trackInfo();
    }
    assertEquals(2, statusLookups.get());
  }

  @Test
  public void setAnExpandedTrackAsNotificationSoundOrToastWithoutStorage() throws Exception {
    // With storage mounted, the screen first asks for write permission; the grant is fed back
    // through onRequestPermissionsResult as the system would do it.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    choose(1, R.string.audio_context_menu_notification_sound);
    String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(storage);
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage,
        new int[]{PackageManager.PERMISSION_GRANTED});

    // The grant leads to a start request for SetRingtoneService with the notification type; its
    // RINGTONE_SET answer brings the confirming toast.
    Intent set = nextRequest();
    assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
    BroadcastLog answers = BroadcastLog.register(app, PREFIX + "SetRingtoneService.RINGTONE_SET");
    // onHandleIntent is called directly on the test thread, so the work is done before the wait
    // for its broadcast.
    Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
    answers.await(PREFIX + "SetRingtoneService.RINGTONE_SET");
    assertEquals("Set as notification sound", ShadowToast.getTextOfLatestToast());

    // With storage removed, the screen only shows a toast and starts no service.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    choose(1, R.string.audio_context_menu_notification_sound);
    assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    assertEquals(null, nextRequest());
  }
}
