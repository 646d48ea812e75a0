/*
 * Makes one request and checks its status and MIME type before the file is created. It then copies
 * the body in 8 KB chunks and calls the listener each time the progress interval's worth of bytes
 * has been read. The writing and complete flags decide in finally whether the partial file is
 * deleted.
 */
package com.mivorio.dev614087.app992430;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP(S) into a file, reporting progress to a {@link ProgressListener}.
 */
final class DownloadHelper {
  /**
   * Receives the total size and the progress of a download, and can stop it.
   */
  interface ProgressListener {
    /** The number of bytes between two {@link #onProgress} calls. */
    int getProgressInterval();

    /** The total size from Content-Length, or -1 when the server gives none. */
    void setTotalBytes(long bytes);

    /** @return true to stop the download */
    boolean onProgress(long bytes);
  }

  private DownloadHelper() {
  }

  /**
   * Downloads {@code from} into {@code dst}. A stopped or failed download leaves no file behind.
   *
   * @throws IOException on a failed request, a non-2xx status or a MIME type in
   *                     {@code unacceptableMimeTypes}
   */
  static void downloadToFile(String from, File dst, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressListener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
    boolean writing = false;
    boolean complete = false;
    try {
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      // The request is sent here; a failure up to and including the status check leaves no file to
      // delete, because writing is still false.
      int code = connection.getResponseCode();
      if (code < 200 || code > 299) {
        throw new IOException("HTTP " + code + " for " + from);
      }
      String contentType = connection.getContentType();
      if (contentType != null && unacceptableMimeTypes != null) {
        // Parameters are cut off and case is ignored; for example, "Audio/MPEG; charset=x" becomes
        // "audio/mpeg".
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : unacceptableMimeTypes) {
          if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
            throw new IOException("Unacceptable MIME type " + mimeType + " for " + from);
          }
        }
      }
      // getContentLength returns an int that is -1 when the size is unknown, and the listener gets
      // that -1 as is.
      listener.setTotalBytes(connection.getContentLength());
      // From here on the destination may exist, so any failure deletes it.
      writing = true;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
        byte[] buffer = new byte[8192];
        long bytes = 0;
        // For example, with an interval of 65536 the first report comes once 65536 bytes are read,
        // and the next once 131072 are read.
        long nextReport = listener.getProgressInterval();
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
          bytes += read;
          if (bytes >= nextReport) {
            if (listener.onProgress(bytes)) {
              // Returning here skips complete = true, so finally deletes the partial file.
              return;
            }
            // Counted from the bytes actually read, so a read that overshoots does not shorten the
            // next gap.
            nextReport = bytes + listener.getProgressInterval();
          }
        }
      }
      complete = true;
    } finally {
      connection.disconnect();
      if (writing && !complete) {
        dst.delete();
      }
    }
  }
}
