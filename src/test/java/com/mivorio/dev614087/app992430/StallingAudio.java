/*
 * An HttpHandler the downloader tests mount on a TestServer; it holds a response mid-body until
 * its latch is counted down, so a cancel can arrive during a running download.
 */
package com.mivorio.dev614087.app992430;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Serves 5 MiB of audio: half of it, then a pause until the test releases the rest. */
final class StallingAudio implements HttpHandler {
  static final int SIZE = 5 * 1024 * 1024;

  final byte[] bytes = new byte[SIZE];
  final CountDownLatch release = new CountDownLatch(1);

  StallingAudio() {
    // The fixed seed gives the same bytes on every run.
    new Random(7).nextBytes(bytes);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
    // The full length is declared up front, so the client sees a 5 MiB total even while only half
    // has arrived.
    exchange.sendResponseHeaders(200, SIZE);
    try (OutputStream out = exchange.getResponseBody()) {
      // SIZE / 2 is 2621440 bytes; the flush pushes them out before the wait.
      out.write(bytes, 0, SIZE / 2);
      out.flush();
      // The wait is bounded, so a test that never releases does not hang the server past 10
      // seconds.
      release.await(10, TimeUnit.SECONDS);
      out.write(bytes, SIZE / 2, SIZE - SIZE / 2);
    } catch (Exception e) {
      // The client went away after a cancel.
    }
  }
}
