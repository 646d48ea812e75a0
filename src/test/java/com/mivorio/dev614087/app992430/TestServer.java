package com.mivorio.dev614087.app992430;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/** A server on 127.0.0.1 for what the jobs fetch in tests. */
final class TestServer implements Closeable {
  private final HttpServer server;

  TestServer() throws IOException {
    // Port 0 lets the system pick a free port, which url later reads back from getAddress; a
    // backlog of 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  /** On a fixed port, for the loopback addresses that the resources name. */
  TestServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  TestServer handle(String path, HttpHandler handler) {
    server.createContext(path, handler);
    return this;
  }

  TestServer serve(String path, String contentType, byte[] body) {
    return handle(path, exchange -> {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      // The declared length is exactly body.length, so the client knows where the response ends.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
