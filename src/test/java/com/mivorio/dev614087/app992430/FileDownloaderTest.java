/*
 * Drives the FileDownloader service under Robolectric against a local TestServer, then checks the
 * file it writes and the broadcasts it sends. Each test builds a request intent and starts the
 * service from the intent the app queued. It then waits on BroadcastLog for the outcome. The
 * cancel tests serve StallingAudio, which holds a download halfway, so that a CANCEL request
 * reaches the same service instance while the download is still running.
 */
package com.mivorio.dev614087.app992430;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  private static final String PREFIX = "com.mivorio.dev614087.app992430.";
  private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
  /**
   * Taken from StallingAudio, so the expected TOTAL_BYTES is the size the stalling handler
   * declares.
   */
  private static final int SIZE = StallingAudio.SIZE;

  private final Application app = RuntimeEnvironment.getApplication();
  private final StallingAudio slow = new StallingAudio();
  /**
   * The same bytes back /track.mp3 and /slow.mp3, so either download can be compared against this
   * one array.
   */
  private final byte[] audio = slow.bytes;
  private TestServer server;
  private BroadcastLog log;
  private File target;

  @Before
  public void setUp() throws Exception {
    // Three routes: a whole audio body, an HTML body whose type the request lists as refused, and
    // a body that stops halfway until released.
    server = new TestServer()
        .serve("/track.mp3", "audio/mpeg", audio)
        .serve("/error.html", "text/html; charset=utf-8", "<html>not found</html>".getBytes("UTF-8"))
        .handle("/slow.mp3", slow);
    // Registered before any service starts, so even the first DOWNLOADING broadcast is logged.
    log = BroadcastLog.register(app, BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
        BROADCAST + "CANCELLED", BROADCAST + "ERROR");
    target = new File(app.getCacheDir(), "track.mp3");
  }

  @After
  public void tearDown() {
    // Frees a handler still waiting mid-body before the server closes; without it, that handler
    // would sit out its full 10 second wait.
    slow.release.countDown();
    server.close();
  }

  /**
   * The timestamp marks the request; the cancel tests send a CANCEL stamped above or below it.
   */
  private Intent request(String path, long timestamp) {
    Intent intent = new Intent(app, FileDownloader.class);
    intent.putExtra(PREFIX + "extra.FROM_URI", server.url(path));
    intent.putExtra(PREFIX + "extra.TO_PATH", target.getAbsolutePath());
    intent.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
    intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    intent.putExtra(PREFIX + "extra.TIMESTAMP", timestamp);
    intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
    return intent;
  }

  /** Starts the service the way the app does, and runs the request that it was started with. */
  private ServiceController<FileDownloader> start(Intent intent) {
    app.startService(intent);
    // The service is built from the exact intent the app queued, so its extras arrive as
    // startService sent them, with flags 0 and start id 1.
    Intent started = shadowOf(app).getNextStartedService();
    return Robolectric.buildService(FileDownloader.class, started).create().startCommand(0, 1);
  }

  @Test
  public void downloadLandsInTheFileWithBroadcastsCarryingTheRequestExtras() throws Exception {
    start(request("/track.mp3", 100));

    Intent downloaded = log.await(BROADCAST + "DOWNLOADED");
    assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
    assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
    Intent progress = log.find(BROADCAST + "PROGRESS");
    assertEquals(SIZE, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
    // The PROGRESS broadcast found must report the full 5 MiB total and at least 2097152 bytes
    // received.
    assertTrue(progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0) >= 2097152);
    for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED"}) {
      Intent intent = log.find(BROADCAST + action);
      assertEquals(server.url("/track.mp3"), intent.getStringExtra(PREFIX + "extra.FROM_URI"));
      assertEquals("audio_cache.dat", intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
    }
    // The exact sequence: one start, two progress reports, one finish, and nothing else.
    assertEquals(Arrays.asList(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "PROGRESS",
        BROADCAST + "DOWNLOADED"), log.actions());
  }

  @Test
  public void directoryTargetTakesTheNameFromTheUrl() throws Exception {
    // An existing directory as TO_PATH; the expected file inside it takes the last segment of the
    // URL, track.mp3.
    target = new File(app.getCacheDir(), "downloads");
    target.mkdirs();
    start(request("/track.mp3", 0));

    File file = new File(target, "track.mp3");
    assertEquals(file.getAbsolutePath(), log.await(BROADCAST + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
    assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void refusedMimeTypeAndMissingParameterEndInError() throws Exception {
    start(request("/error.html", 0));
    Intent error = log.await(BROADCAST + "ERROR");
    assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
    assertFalse(target.exists());
    assertNull(log.find(BROADCAST + "DOWNLOADED"));

    // Emptying the log means the await and assertions below see only the second request's
    // broadcasts.
    log.received.clear();
    Intent noTarget = request("/track.mp3", 0);
    // With no TO_PATH, the request is expected to fail with the invalid-parameters string.
    noTarget.removeExtra(PREFIX + "extra.TO_PATH");
    start(noTarget);
    error = log.await(BROADCAST + "ERROR");
    assertEquals(app.getString(R.string.error_invalid_parameters), error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
  }

  /** Cancels a download stamped 100 once its first progress has arrived, then lets the server go on. */
  private void cancelRunningDownload(long cancelTimestamp) throws Exception {
    ServiceController<FileDownloader> controller = start(request("/slow.mp3", 100));
    log.await(BROADCAST + "PROGRESS");
    Intent cancel = new Intent(app, FileDownloader.class).setAction(PREFIX + "FileDownloader.action.CANCEL");
    cancel.putExtra(PREFIX + "extra.FROM_URI", server.url("/slow.mp3"));
    cancel.putExtra(PREFIX + "extra.TIMESTAMP", cancelTimestamp);
    // The same controller runs the cancel, so it reaches the instance that is downloading, as
    // start id 2.
    controller.withIntent(cancel).startCommand(0, 2);
    // Released only after the cancel has been handed over, so the rest of the body can arrive no
    // earlier than the cancel.
    slow.release.countDown();
  }

  @Test
  public void matchingCancelEndsInCancelled() throws Exception {
    // 120 is later than the running request's 100, so the download is expected to stop.
    cancelRunningDownload(120);

    log.await(BROADCAST + "CANCELLED");
    // Gives the download thread time to send anything more; idling the main looper then delivers
    // it, so a late DOWNLOADED or ERROR would fail the checks below.
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(log.find(BROADCAST + "DOWNLOADED"));
    assertNull(log.find(BROADCAST + "ERROR"));
    assertFalse(target.exists());
  }

  @Test
  public void cancelOlderThanTheRunningRequestIsIgnored() throws Exception {
    // 90 is earlier than the running request's 100, so the download must run to the end.
    cancelRunningDownload(90);

    log.await(BROADCAST + "DOWNLOADED");
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(log.find(BROADCAST + "CANCELLED"));
    assertNull(log.find(BROADCAST + "ERROR"));
    assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
  }
}
