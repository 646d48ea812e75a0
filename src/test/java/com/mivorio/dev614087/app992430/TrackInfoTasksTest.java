/*
 * Robolectric tests for the track-information tasks: StreamInfoTask reads a stream server's status
 * page over HTTP, while AssetInfoTask and TrackMetadataTask read tags through the shadowed
 * MediaMetadataRetriever. Every listener callback is appended to calls, and onMainThread tracks
 * whether all of them came on the main looper. run blocks on the background work and then idles
 * the paused main looper, so the posted result reaches the listener.
 */
package com.mivorio.dev614087.app992430;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
  /**
   * Six comma-separated numbers come first, then the song title, which itself contains a comma.
   * The first test shows the numbers fill currentListeners, streamStatus, peakListeners,
   * maxListeners, uniqueListeners and bitrate in that order, and everything after the sixth comma
   * is the title.
   */
  private static final String STATUS_PAGE =
      "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist, the Band - Song</body></html>";

  /** Records what a task hands over, and whether on the main thread. */
  private final List<Object> calls = new ArrayList<>();
  private boolean onMainThread = true;

  private final StreamInfoTask.AudioListener audioListener = new StreamInfoTask.AudioListener() {
    @Override
    public void onAudioData(AudioData data) {
      record(data);
    }

    @Override
    public void onError(String url, int code) {
      record(url + " " + code);
    }
  };

  private final DialogCallback dialogCallback = new DialogCallback() {
    @Override
    public void onTrackInfo(TrackInfo info) {
      record(info);
    }
  };

  private void record(Object call) {
    // The &= keeps a single off-thread call from being hidden by later calls that are on the main
    // thread.
    onMainThread &= Looper.myLooper() == Looper.getMainLooper();
    calls.add(call);
  }

  /** Runs the task's background work to its end, then delivers what it posted to the main thread. */
  @SafeVarargs
  private static <P> void run(TrackInfoLoader<P, ?> task, P... params) throws Exception {
    // get waits up to 10 seconds for the background part only; the result callback stays queued on
    // the main looper until idle runs it.
    task.execute(params).get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void statusPageReachesListenerOnMainThread() throws Exception {
    try (TestServer server = new TestServer().handle("/7.html", exchange -> {
      // Like a SHOUTcast server: the page for browsers, the stream for everyone else.
      boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").contains("Mozilla");
      // Other clients get 64 KiB of zeros, so the test passes only if the task sends a User-Agent
      // containing Mozilla.
      byte[] body = browser ? STATUS_PAGE.getBytes("UTF-8") : new byte[64 * 1024];
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    })) {
      // The server has only /7.html, so the task must turn the stream URL into the status page on
      // the same host and port.
      run(new StreamInfoTask(audioListener), server.url("/stream"));
    }
    assertEquals(1, calls.size());
    AudioData data = (AudioData) calls.get(0);
    assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(data.currentListeners, data.streamStatus,
        data.peakListeners, data.maxListeners, data.uniqueListeners, data.bitrate));
    assertEquals("Artist, the Band - Song", data.getSongTitle());
    assertTrue(onMainThread);
  }

  @Test
  public void failedStatusPagesEndInErrorWithUrlThenEmptyData() throws Exception {
    // Closing right after reading the port leaves a URL where nothing listens.
    TestServer closed = new TestServer();
    String unreachable = closed.url("/stream");
    closed.close();
    try (TestServer missing = new TestServer();
         TestServer malformed = new TestServer().serve("/7.html", "text/html", "<html><body>Busy</body></html>".getBytes("UTF-8"))) {
      // The three cases are no listener, no /7.html (the JDK server answers 404), and a page
      // without the numbers; the third also shows that a ;stream.mp3 path still leads to /7.html.
      String[] urls = {unreachable, missing.url("/stream"), malformed.url("/;stream.mp3")};
      for (String url : urls) {
        run(new StreamInfoTask(audioListener), url);
      }
      // Every failure gives two calls: onError with the URL and a code (-2, -1 and -3, in case
      // order), then empty AudioData.
      assertEquals(Arrays.asList(unreachable + " -2", AudioData.empty(), urls[1] + " -1", AudioData.empty(),
          urls[2] + " -3", AudioData.empty()), calls);
    }
  }

  @Test
  public void metadataReachesDialogCallbackAndFailedReadGivesNull() throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tracks.apk");
    Files.write(file.toPath(), new byte[4096]);
    // The descriptor covers bytes 1024 to 3071 of the 4096-byte file, and the metadata below is
    // keyed by that same descriptor, offset and length, so the task must pass the asset's start
    // offset and length on.
    AssetFileDescriptor asset =
        new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 1024, 2048);
    DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 1024, 2048);
    ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
    ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    String url = "http://127.0.0.1/track.mp3";
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Url Title");
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
    String broken = new File(file.getParent(), "broken.mp3").getPath();
    // Setting this path as the data source throws, and the task then delivers null as its third
    // call.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

    run(new AssetInfoTask(dialogCallback), asset);
    run(new TrackMetadataTask(dialogCallback), url);
    run(new TrackMetadataTask(dialogCallback), broken);

    TrackInfo fromAsset = (TrackInfo) calls.get(0);
    assertEquals(Arrays.asList(null, "Asset Artist", null, null, "1999"),
        Arrays.asList(fromAsset.title, fromAsset.artist, fromAsset.album, fromAsset.genre, fromAsset.year));
    TrackInfo fromUrl = (TrackInfo) calls.get(1);
    assertEquals(Arrays.asList("Url Title", "Jazz"), Arrays.asList(fromUrl.title, fromUrl.genre));
    assertNull(calls.get(2));
    assertEquals(3, calls.size());
    assertTrue(onMainThread);
  }

  @Test
  public void cancelStopsDelivery() throws Exception {
    try (TestServer server = new TestServer().serve("/7.html", "text/html", STATUS_PAGE.getBytes("UTF-8"))) {
      List<AsyncTask<?, ?, ?>> tasks = Arrays.asList(new StreamInfoTask(audioListener).execute(server.url("/")),
          new TrackMetadataTask(dialogCallback).execute("http://127.0.0.1/track.mp3"));
      for (AsyncTask<?, ?, ?> task : tasks) {
        // The work is done and its result waits for the main thread when the screen cancels.
        task.get(10, TimeUnit.SECONDS);
        // The cancel comes after the background work finished but before the main looper ran;
        // AsyncTask then calls onCancelled instead of onPostExecute, so no listener is called.
        task.cancel(true);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(0, calls.size());
  }
}
