/*
 * Tests AudioCacheService, which downloads tracks into a cache directory and keeps an index of
 * them in a file. The service and each helper service it launches are started by hand. A
 * TestServer serves the track through StallingAudio, which holds the transfer until its release
 * latch is counted down, so a test can inspect progress, cancel or switch the index in the middle
 * of a download. run() takes the next started service off the app's queue, checks its class and
 * starts it, so calls must follow the order in which the cache starts its loader, downloader,
 * saver and updater. Answers are read from the local broadcasts that BroadcastLog collects.
 */
package com.mivorio.dev614087.app992430;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String PREFIX = "com.mivorio.dev614087.app992430.";
  private static final String CACHE = PREFIX + "AudioCache.broadcast.";
  private static final String DOWNLOADER = PREFIX + "FileDownloader.broadcast.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final StallingAudio slow = new StallingAudio();
  private TestServer server;
  private String uri;
  private BroadcastLog log;
  private ShadowNotificationManager notifications;
  private AudioCacheApi cache;
  /**
   * Every cache service created here, kept so tearDown can destroy each one.
   */
  private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = new TestServer().handle("/track.mp3", slow);
    uri = server.url("/track.mp3");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    log = BroadcastLog.register(app, CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
        CACHE + "DELETED", CACHE + "LOADED", DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED", DOWNLOADER + "CANCELLED",
        PREFIX + "AudioCacheSaver.broadcast.SAVED");
    notifications = shadowOf(app.getSystemService(NotificationManager.class));
    // As in a new process, no index is in memory.
    AudioCacheService.registerCacheMap("audio_cache.dat", null);
  }

  @After
  public void tearDown() {
    // The broadcast manager outlives the test, so the services leave it.
    for (ServiceController<AudioCacheService> service : services) {
      service.destroy();
    }
    // Releases any handler a test left held before the server is closed.
    slow.release.countDown();
    server.close();
  }

  /** Creates the service and binds to it as the screens do, choosing their index, which is then loaded. */
  private ServiceController<AudioCacheService> startCache() {
    return selectIndex(createCache());
  }

  private ServiceController<AudioCacheService> createCache() {
    // Only created: no index is chosen until selectIndex.
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    services.add(controller);
    return controller;
  }

  private ServiceController<AudioCacheService> selectIndex(ServiceController<AudioCacheService> controller) {
    // onBind returns a ServiceBinder whose serviceRef leads to the service itself, used through
    // AudioCacheApi.
    ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
    cache = (AudioCacheApi) binder.serviceRef.get();
    // Choosing an index starts AudioCacheLoader, which is run at once so the index is in memory
    // before the test goes on.
    cache.switchToCache("audio_cache.dat");
    run(AudioCacheLoader.class);
    return controller;
  }

  /** Runs the next service that the app started, which must be of the given class. */
  private <T extends Service> ServiceController<T> run(Class<T> type) {
    // Intents come back in the order they were started, so a helper that was started earlier but
    // never run fails this check.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // Each helper gets a fresh controller started with id 1.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  private Intent request(String action) {
    // Every request names the test track in FROM_URI; a test can overwrite that extra.
    return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
        .putExtra(PREFIX + "extra.FROM_URI", uri);
  }

  private Notification downloadNotification() {
    return notifications.getNotification(R.id.audio_download_notification);
  }

  @Test
  public void downloadFillsTheCacheAndItsIndexThenAnswersAlreadyInCacheAndDeletes() throws Exception {
    ServiceController<AudioCacheService> controller = startCache();
    // DOWNLOAD starts FileDownloader, which is run next; the server then holds the transfer.
    controller.withIntent(request("DOWNLOAD")).startCommand(0, 2);
    run(FileDownloader.class);

    log.await(DOWNLOADER + "PROGRESS");
    Notification progress = downloadNotification();
    // The notification's maximum is the track's full size, and at least 2097152 bytes (2 MiB) are
    // reported before the release.
    assertEquals(StallingAudio.SIZE, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) >= 2097152);
    slow.release.countDown();
    String path = log.await(CACHE + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
    // The cached file holds exactly the served bytes and sits inside the cache's directory.
    assertArrayEquals(slow.bytes, Files.readAllBytes(new File(path).toPath()));
    assertEquals(((AudioCacheService) cache).getCacheDirectory(), new File(path).getParent());
    // Collects this URI's distinct statuses in the order first seen; they must be QUEUED,
    // DOWNLOADING, then DOWNLOADED.
    List<String> statuses = new ArrayList<>();
    for (Intent change : log.received) {
      String status = change.getStringExtra(PREFIX + "extra.STATUS");
      if (uri.equals(change.getStringExtra(PREFIX + "extra.FILE")) && !statuses.contains(status)) {
        statuses.add(status);
      }
    }
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
    // The progress notification is gone once the download is done.
    assertNull(downloadNotification());
    // The finished download starts AudioCacheSaver; the index file on disk then marks the item as
    // saved at the cached path.
    run(AudioCacheSaver.class);
    log.await(PREFIX + "AudioCacheSaver.broadcast.SAVED");
    CacheItem saved = AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat")).getItem(uri);
    assertTrue(saved.saved);
    assertEquals(path, saved.fileName);

    // A second DOWNLOAD finds the file and answers ALREADY_IN_CACHE with the same path, without a
    // new notification.
    controller.withIntent(request("DOWNLOAD")).startCommand(0, 3);
    assertEquals(path, log.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
    assertNull(downloadNotification());

    // DELETE removes the file and clears the saved flag of the index entry.
    controller.withIntent(request("DELETE")).startCommand(0, 4);
    log.await(CACHE + "DELETED");
    assertFalse(new File(path).exists());
    assertFalse(cache.getItem(uri).saved);
  }

  @Test
  public void downloadsThatCannotStartLeaveNoNotification() {
    ServiceController<AudioCacheService> controller = startCache();
    // An empty URI, and then unmounted storage, each stop the download before it starts.
    controller.withIntent(request("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", "")).startCommand(0, 2);
    assertNull(downloadNotification());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    controller.withIntent(request("DOWNLOAD")).startCommand(0, 3);
    assertNull(downloadNotification());
  }

  @Test
  public void firstIndexSwitchCarriesTheUnnamedCacheOver() throws Exception {
    // The download runs before any index is chosen; choosing one afterwards still lists the track
    // as saved at its path.
    ServiceController<AudioCacheService> controller = createCache();
    controller.withIntent(request("DOWNLOAD")).startCommand(0, 1);
    run(FileDownloader.class);
    slow.release.countDown();
    String path = log.await(CACHE + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");

    selectIndex(controller);
    assertTrue(cache.getItem(uri).saved);
    assertEquals(path, cache.getPath(uri));
  }

  @Test
  public void cancelThroughTheBinderStopsARunningDownload() throws Exception {
    startCache().withIntent(request("DOWNLOAD")).startCommand(0, 2);
    ServiceController<FileDownloader> downloader = run(FileDownloader.class);
    log.await(DOWNLOADER + "PROGRESS");
    // The path is read while the download runs, so the check below can confirm the partial file is
    // removed.
    String path = cache.getPath(uri);

    // Cancelling through the binder starts the downloader again with the cancel request; that
    // intent is delivered to the same running downloader.
    cache.cancelDownload(uri);
    downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    // The held transfer is released so the downloader's thread can end; the sleep and the idle
    // give the cache time to handle the CANCELLED broadcast.
    slow.release.countDown();
    log.await(DOWNLOADER + "CANCELLED");
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();

    // The item ends as CANCELLED, with no DOWNLOADED answer, no file and no notification.
    assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
    assertNull(log.find(CACHE + "DOWNLOADED"));
    assertFalse(new File(path).exists());
    assertNull(downloadNotification());
  }

  @Test
  public void downloadFinishingAfterAnIndexSwitchIsRecordedByTheUpdater() throws Exception {
    startCache().withIntent(request("DOWNLOAD")).startCommand(0, 2);
    run(FileDownloader.class);
    log.await(DOWNLOADER + "PROGRESS");
    // The switch starts two services that this test never runs; they are taken off the queue so
    // that run() next finds the updater.
    cache.switchToCache("other_cache.dat");
    shadowOf(app).getNextStartedService();
    shadowOf(app).getNextStartedService();

    slow.release.countDown();
    log.await(DOWNLOADER + "DOWNLOADED");
    // With the cache now on another index, AudioCacheUpdater records the finished download in
    // audio_cache.dat.
    run(AudioCacheUpdater.class);
    String path = log.await(CACHE + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
    CacheItem recorded = AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat")).getItem(uri);
    assertTrue(recorded.saved);
    assertEquals(path, recorded.fileName);
    assertNull(downloadNotification());
  }

  @Test
  public void playbackPositionOutlivesTheServiceThroughTheIndex() throws Exception {
    ServiceController<AudioCacheService> first = startCache();
    // Destroying the service starts AudioCacheSaver, which writes this position into the index
    // file.
    cache.setProgress(uri, 42000);
    first.destroy();
    run(AudioCacheSaver.class);
    log.await(PREFIX + "AudioCacheSaver.broadcast.SAVED");

    // Clearing the in-memory index makes the new service read the position back from disk, as
    // LOADED shows.
    AudioCacheService.registerCacheMap("audio_cache.dat", null);
    startCache();
    log.await(CACHE + "LOADED");
    assertEquals(42000, cache.getItem(uri).progress);
  }
}
