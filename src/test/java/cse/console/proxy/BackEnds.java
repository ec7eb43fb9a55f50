package cse.console.proxy;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * The loopback back ends named in the tests' address.yml; each answers with what reached it:
 * "port|method|uri|body|x-domain-name|x-cseengine-id". Also sends the tests' requests.
 */
final class BackEnds {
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
        byte[] answer = String.join("|", String.valueOf(port), exchange.getRequestMethod(),
            exchange.getRequestURI().toString(), body, headers.getFirst("x-domain-name"),
            headers.getFirst("x-cseengine-id")).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
      });
      server.start();
    }
    started = true;
  }

  static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request, int port, String path)
      throws Exception {
    return client.send(request.uri(URI.create("http://localhost:" + port + path)).build(),
        HttpResponse.BodyHandlers.ofString());
  }
}
