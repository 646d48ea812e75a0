package com.mivorio.dev614087.app992430;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String PREFIX = "com.mivorio.dev614087.app992430.";
  private static final String M34 = PREFIX + "Audio549934.PlaylistManager.";
  private static final String M21 = PREFIX + "Audio550221.PlaylistManager.";
  private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
  /**
   * Two entries: a relative path that expansion is expected to resolve against the server, and an
   * absolute URL on the port the server listens on. "Band - One" is expected to split into artist
   * Band and title One.
   */
  private static final String M3U = "#EXTM3U\n#EXTINF:1,Band - One\nmusic/one.wav\n\n"
      + "#EXTINF:2,Two\nhttp://127.0.0.1:8765/two.wav\n";

  private final Application app = RuntimeEnvironment.getApplication();

  /** Starts a manager the way the app does, and runs the request that it was started with. */
  private <T extends Service> ServiceController<T> start(Class<T> manager, Intent intent) {
    app.startService(intent);
    // The manager is built from the intent the app queued and runs it as start id 1.
    return Robolectric.buildService(manager, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
  }

  private Intent loadIntent(String filename, long maxAge) {
    // The manager is expected to refuse a file older than MAX_AGE_MILLISECS.
    return new Intent(M34 + "action.LOAD", null, app, Audio549934_PlaylistManager.class)
        .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  @Test
  public void savedListLoadsBackAndBadFilesAreNotLoaded() throws Exception {
    BroadcastLog log = BroadcastLog.register(app, M34 + "broadcast.PLAYLIST_SAVED",
        M34 + "broadcast.PLAYLIST_LOADED", M34 + "broadcast.PLAYLIST_NOT_LOADED");
    // Built as Audio549934 builds its list in onCreate.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.name = "Audio549934/playlist_0";
    builder = builder.addTracks(app, R.array.Audio549934_track_files, R.array.Audio549934_track_titles,
        R.array.Audio549934_track_descriptions, R.array.Audio549934_track_types);
    builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    builder.id = PREFIX + "Audio549934";
    Playlist list = builder.build();
    // A non-zero current index, so the round trip carries real state.
    list.setCurrentIndex(2);

    // SAVE writes whichever playlist is pending at the time it runs.
    Audio549934_PlaylistManager.setPendingPlaylist(list);
    ServiceController<Audio549934_PlaylistManager> manager = start(Audio549934_PlaylistManager.class,
        new Intent(M34 + "action.SAVE", null, app, Audio549934_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", "Audio549934_playlist.json"));
    log.await(M34 + "broadcast.PLAYLIST_SAVED");

    // Cleared so that the playlist read after the load can only have come from the loaded file.
    Audio549934_PlaylistManager.setPendingPlaylist(null);
    manager.withIntent(Audio549934_PlaylistManager.createLoadIntent(app, "Audio549934_playlist.json"))
        .startCommand(0, 2);
    Intent loaded = log.await(M34 + "broadcast.PLAYLIST_LOADED");
    Playlist back = Audio549934_PlaylistManager.getPendingPlaylist();
    assertEquals(list.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    // A new object whose content matches the saved list.
    assertTrue(back != list && back.isSame(list));
    assertEquals(4, back.size());
    assertTrue(back.getItem(3).type.isLiveStream());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
    // The status recorded for a file that was saved moments before and then loaded.
    assertEquals(LoadStatus.FRESH, Audio549934_PlaylistManager.readStatus(app));

    try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
      // Unterminated JSON, so loading it has to fail while parsing.
      out.write("{\"tracks\": [".getBytes("UTF-8"));
    }
    // At least 5 ms pass after the save; with a max age of 1 ms, the saved file must report STALE.
    Thread.sleep(5);
    String[][] cases = {{"Audio549934_playlist.json", "STALE"}, {"missing.json", "NOT_FOUND"},
        {"broken.json", "ERROR_LOADING"}};
    for (String[] c : cases) {
      log.received.clear();
      // Each case reuses the same manager instance; the log was cleared above, so the await sees
      // only this case's answer.
      manager.withIntent(loadIntent(c[0], 1)).startCommand(0, 3);
      Intent notLoaded = log.await(M34 + "broadcast.PLAYLIST_NOT_LOADED");
      assertEquals(c[0], c[1], notLoaded.getStringExtra(EXTRA + "STATUS"));
    }
    for (Class<? extends Service> other : Arrays.asList(Audio549944_PlaylistManager.class,
        Audio549951_PlaylistManager.class, Audio550213_PlaylistManager.class,
        Audio550220_PlaylistManager.class, Audio550221_PlaylistManager.class)) {
      // Builds the action prefix from the class name; for example, Audio549944_PlaylistManager
      // gives PREFIX + "Audio549944.PlaylistManager.".
      String prefix = PREFIX + other.getSimpleName().replace('_', '.') + ".";
      log = BroadcastLog.register(app, prefix + "broadcast.PLAYLIST_NOT_LOADED");
      // Every other manager reads the same broken.json from the shared files directory and must
      // answer ERROR_LOADING.
      start(other, new Intent(prefix + "action.LOAD", null, app, other).putExtra(EXTRA + "FILENAME", "broken.json"));
      Intent notLoaded = log.await(prefix + "broadcast.PLAYLIST_NOT_LOADED");
      assertEquals(prefix, "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }
  }

  /** The skeleton and the EXPAND request as Audio550221 sends them. */
  private ServiceController<Audio550221_PlaylistManager> expand() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    // A skeleton with only a name and an id; EXPAND is expected to fill in its tracks from the
    // resource arrays and the fetched M3U.
    builder.name = "Audio550221/playlist_5";
    builder.id = PREFIX + "Audio550221";
    Audio550221_PlaylistManager.setPendingPlaylist(builder.build());
    return start(Audio550221_PlaylistManager.class,
        new Intent(M21 + "action.EXPAND", null, app, Audio550221_PlaylistManager.class)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio550221_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio550221_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio550221_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio550221_track_types)
            .putExtra(EXTRA + "FILENAME", "Audio550221_playlist.json")
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
  }

  @Test
  public void expansionReadsThePlaylistFileIntoTracksAndSavesThem() throws Exception {
    BroadcastLog log = BroadcastLog.register(app, M21 + "broadcast.PLAYLIST_EXPANDED", M21 + "broadcast.PLAYLIST_SAVED");
    try (TestServer server = new TestServer(8765).serve("/playlist.m3u", "audio/x-mpegurl", M3U.getBytes("UTF-8"))) {
      expand();
      Intent expanded = log.await(M21 + "broadcast.PLAYLIST_EXPANDED");
      Playlist list = Audio550221_PlaylistManager.getPendingPlaylist();
      assertEquals(PREFIX + "Audio550221", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
      assertEquals("Audio550221/playlist_5", list.title);
      assertEquals(4, list.size());
      // Index 0 comes from the resource arrays, indexes 1 and 2 from the M3U entries in order, and
      // index 3 is a live stream.
      assertEquals("tone_g.wav", list.getUri(0));
      AudioItem one = list.getItem(1);
      assertEquals("http://127.0.0.1:8765/music/one.wav", one.uri);
      assertEquals("One", one.title);
      assertEquals("Band", one.artist);
      assertEquals("From the loopback playlist", one.description);
      assertEquals("Two", list.getItem(2).title);
      assertTrue(list.getItem(3).type.isLiveStream());
      // Expansion leaves the current index at the first track.
      assertEquals(0, list.getCurrentIndex());
      log.await(M21 + "broadcast.PLAYLIST_SAVED");
      assertTrue(new File(app.getFilesDir(), "Audio550221_playlist.json").isFile());
    }
  }

  @Test
  public void cancelDuringExpansionEndsCancelled() throws Exception {
    CountDownLatch requested = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    BroadcastLog log = BroadcastLog.register(app, M21 + "broadcast.PLAYLIST_EXPANDED", M21 + "broadcast.ERROR");
    // Signals once the manager's fetch arrives, then holds the response for up to 10 seconds until
    // release.
    try (TestServer server = new TestServer(8765).handle("/playlist.m3u", exchange -> {
      requested.countDown();
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = M3U.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    })) {
      ServiceController<Audio550221_PlaylistManager> manager = expand();
      // Waits until the fetch is in flight, so the cancel below lands mid-expansion rather than
      // before it starts.
      assertTrue(requested.await(10, TimeUnit.SECONDS));
      manager.withIntent(new Intent(M21 + "action.CANCEL", null, app, Audio550221_PlaylistManager.class))
          .startCommand(0, 2);
      // Released after the cancel was delivered; the M3U then arrives, but the expansion must
      // still end cancelled.
      release.countDown();
      Intent error = log.await(M21 + "broadcast.ERROR");
      assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
      assertNull(log.find(M21 + "broadcast.PLAYLIST_EXPANDED"));
    }
  }
}
