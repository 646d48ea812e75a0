/*
 * Runs as an AsyncTask. doInBackground takes the stream URL, fetches the status page with read,
 * turns it into AudioData with parse and records any failure code in error; onPostExecute then
 * reports on the main thread. The url and error fields carry that state from the background step
 * to onPostExecute, so one instance serves one lookup.
 */
package com.mivorio.dev614087.app992430;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's status page, SHOUTcast v1 style: {@code /7.html} on the stream's host
 * and port, whose body is one line
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}
 * wrapped in HTML. The listener gets {@link AudioListener#onError} with the stream URL when that
 * fails, and then always {@link AudioListener#onAudioData}, with {@link AudioData#empty()} on
 * failure.
 */
final class StreamInfoTask extends TrackInfoLoader<String, AudioData> {
  /** Receives the stream status on the main thread. */
  interface AudioListener {
    void onAudioData(AudioData data);

    /**
     * @param url  the stream URL that was queried
     * @param code ERROR_NO_STATUS_PAGE or ERROR_BAD_STATUS_PAGE, which a retry won't change, or
     *             ERROR_IO, which it may
     */
    void onError(String url, int code);
  }

  /** The server gave no status page: an HTTP error or no such host and port. */
  static final int ERROR_NO_STATUS_PAGE = -1;
  /** The server could not be reached or stopped answering. */
  static final int ERROR_IO = -2;
  /** The page is not a status line. */
  static final int ERROR_BAD_STATUS_PAGE = -3;

  /** A status page is a few hundred bytes; a server that sends its stream instead is cut off here. */
  private static final int MAX_PAGE_BYTES = 16 * 1024;
  /**
   * Applies both to connecting and to each read, so a silent server ends in ERROR_IO after at most
   * this long per step.
   */
  private static final int TIMEOUT_MILLIS = 15000;

  private final AudioListener listener;
  private String url;
  /**
   * Stays 0 while nothing has failed; onPostExecute calls onError only for a nonzero code.
   */
  private int error;

  StreamInfoTask(AudioListener listener) {
    this.listener = listener;
  }

  @Override
  protected AudioData doInBackground(String... params) {
    url = params[0];
    String page;
    try {
      URL stream = new URL(url);
      HttpURLConnection connection =
          (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
      try {
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // SHOUTcast servers answer other clients with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          error = ERROR_NO_STATUS_PAGE;
          return AudioData.empty();
        }
        page = read(connection.getInputStream());
      } finally {
        connection.disconnect();
      }
    } catch (MalformedURLException e) {
      error = ERROR_NO_STATUS_PAGE;
      return AudioData.empty();
    } catch (IOException e) {
      error = ERROR_IO;
      return AudioData.empty();
    }
    AudioData data = parse(page);
    if (data == null) {
      error = ERROR_BAD_STATUS_PAGE;
      return AudioData.empty();
    }
    return data;
  }

  @Override
  protected void onPostExecute(AudioData data) {
    if (error != 0) {
      listener.onError(url, error);
    }
    listener.onAudioData(data);
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    // The limit is checked before each read, so the page can end up to one buffer past it, at most
    // 16 KB plus 4 KB.
    while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
      page.write(buffer, 0, count);
    }
    return page.toString("UTF-8");
  }

  /** The status line without its HTML, or null when it is not one. The song title may hold commas. */
  @SuppressWarnings("deprecation")
  private static AudioData parse(String page) {
    // Html.fromHtml drops the tags. The limit of 7 keeps any commas in the title, so
    // "12,1,40,100,9,128,A, B" gives a seventh field "A, B".
    String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    int[] numbers = new int[6];
    try {
      // All six numbers must parse. For example, "12,1,40,100,9,128,..." gives current 12, status
      // 1, peak 40, max 100, unique 9 and bitrate 128.
      for (int i = 0; i < numbers.length; i++) {
        numbers[i] = Integer.parseInt(fields[i].trim());
      }
    } catch (NumberFormatException e) {
      return null;
    }
    return new AudioData(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
  }
}
