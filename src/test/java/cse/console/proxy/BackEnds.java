/*
 * Starts the loopback servers that the tests' address.yml points at, and provides the request
 * helper that the tests share. Two echo servers on 18701 and 18702 let a test see which back end
 * answered and what reached it. A raw socket on 18704 plays out the faulty replies. start is
 * synchronized and guarded by a flag, so both Spring test classes can call it without binding the
 * ports twice in one JVM.
 */
package cse.console.proxy;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The loopback back ends named in the tests' address.yml; each answers with what reached it:
 * "port|method|uri|body|x-domain-name|x-cseengine-id". The one on 18704 answers /bytes with BYTES,
 * drops the connection halfway through the answer to /broken, stops halfway through the answer to
 * /stalled and never answers anything else.
 * Also sends the tests' requests.
 */
final class BackEnds {
  static final byte[] BYTES = {(byte) 0xff, 0x00, (byte) 0xc3, 0x28};

  /**
   * Unanswered sockets are held here so their connections stay open.
   */
  private static final List<Socket> UNANSWERED = new ArrayList<>();

  private static boolean started;

  private BackEnds() {
  }

  static synchronized void start() throws IOException {
    if (started) {
      return;
    }
    for (int port : new int[] {18701, 18702}) {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", exchange -> {
        Headers headers = exchange.getRequestHeaders();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // A missing header is written as null by String.join.
        byte[] answer = String.join("|", String.valueOf(port), exchange.getRequestMethod(),
            exchange.getRequestURI().toString(), body, headers.getFirst("x-domain-name"),
            headers.getFirst("x-cseengine-id")).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
      });
      server.start();
    }
    ServerSocket faulty = new ServerSocket(18704, 50, InetAddress.getLoopbackAddress());
    Thread answers = new Thread(() -> {
      while (true) {
        try {
          Socket socket = faulty.accept();
          // readNBytes blocks until 32 bytes have come, so the path in the request line must fall
          // within them to be recognised.
          String head = new String(socket.getInputStream().readNBytes(32), StandardCharsets.ISO_8859_1);
          OutputStream out = socket.getOutputStream();
          if (head.contains("/bytes")) {
            out.write("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: 4\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(BYTES);
            socket.close();
          } else if (head.contains("/broken")) {
            // Promises 10 bytes, sends 3, then closes, so the proxy sees the connection end in the
            // middle of the body.
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes(StandardCharsets.US_ASCII));
            socket.close();
          } else if (head.contains("/stalled")) {
            // The same short body, but the socket stays open, so the rest never comes and only a
            // timeout ends the call.
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes(StandardCharsets.US_ASCII));
            UNANSWERED.add(socket);
          } else {
            UNANSWERED.add(socket);
          }
        } catch (IOException e) {
          // Once accept fails, the loop and the thread end, and 18704 takes no further
          // connections.
          return;
        }
      }
    });
    // Daemon, so the endless accept loop does not keep the test JVM alive.
    answers.setDaemon(true);
    answers.start();
    started = true;
  }

  static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request, int port, String path)
      throws Exception {
    // Always targets localhost on the given port and reads the answer as a String.
    return client.send(request.uri(URI.create("http://localhost:" + port + path)).build(),
        HttpResponse.BodyHandlers.ofString());
  }
}
