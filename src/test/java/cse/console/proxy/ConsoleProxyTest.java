/*
 * Exercises the proxy with sign-in off, so requests carry the mocked marker, and with engine id
 * engine-1. Requests go to the BackEnds servers as routed by the address.yml under APP_ROOT. The
 * tests cover the built-in pages and forwarding of method, query, body and headers. They also
 * cover calls spread over two back ends, byte-exact answers, errors for dropped and silent back
 * ends, unknown services and live reloading of address.yml.
 */
package cse.console.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The console with sign-in off, against the back ends of the tests' address.yml.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"spring.cas.enabled=false", "server.engineId=engine-1"})
class ConsoleProxyTest {

  private final HttpClient client = HttpClient.newHttpClient();

  @LocalServerPort
  private int port;

  @BeforeAll
  static void startBackEnds() throws Exception {
    BackEnds.start();
  }

  private HttpResponse<String> get(String path) throws Exception {
    return BackEnds.send(client, HttpRequest.newBuilder(), port, path);
  }

  @Test
  void servesPageDomainsAndBuiltInUser() throws Exception {
    assertTrue(get("/").body().contains("<title>CSE Console</title>"));
    // The list reflects the one default domain in address.yml.
    assertEquals("[{\"name\":\"default\",\"label\":\"Default\"}]", get("/cse/domains").body());
    // With sign-in off, the user info is a built-in user and not a CAS principal.
    assertTrue(get("/cse/userinfo").body().contains("\"username\":\"u00000000\""));
  }

  @Test
  void forwardsToBackEndsInTurn() throws Exception {
    HttpRequest.Builder put = HttpRequest.newBuilder().PUT(HttpRequest.BodyPublishers.ofString("a=1"))
        .header("Content-Type", "application/x-www-form-urlencoded").header("x-domain-name", "other");
    HttpResponse<String> first = BackEnds.send(client, put, port, "/v4/default/registry/microservices?x=1&y=2");
    HttpResponse<String> second = get("/v4/default/registry/microservices");

    assertEquals(200, first.statusCode());
    String[] received = first.body().trim().split("\\|");
    // The back end sees the method, the path with its query and the form body unchanged,
    // x-domain-name default in place of the client's other, and the configured engine id.
    assertEquals("PUT|/v4/default/registry/microservices?x=1&y=2|a=1|default|engine-1",
        String.join("|", received[1], received[2], received[3], received[4], received[5]));
    // The two calls reach the same service; one must land on 18701 and the other on 18702,
    // whichever comes first.
    assertEquals(Set.of("18701", "18702"), Set.of(received[0], second.body().split("\\|")[0]));
  }

  @Test
  void answersTheBackEndsBytesUnchanged() throws Exception {
    // Read as bytes rather than text, so every byte the back end sent is compared just as it was
    // sent.
    HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(
        URI.create("http://localhost:" + port + "/configuration/v2/bytes")).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertArrayEquals(BackEnds.BYTES, response.body());
  }

  @Test
  void endsCallsThatBackEndsDropOrLeaveUnanswered() throws Exception {
    HttpResponse<String> dropped = get("/configuration/v2/broken");
    // /broken ends inside its body, and the proxy answers 500 with the connection error as text.
    assertEquals(500, dropped.statusCode());
    assertEquals("Connection was closed", dropped.body().trim());

    // Sent asynchronously, so the stalled and silent calls wait out their timeouts together rather
    // than one after the other.
    CompletableFuture<HttpResponse<String>> stalled = client.sendAsync(HttpRequest.newBuilder(
        URI.create("http://localhost:" + port + "/configuration/v2/stalled")).build(), HttpResponse.BodyHandlers.ofString());
    HttpResponse<String> unanswered = get("/configuration/v2/silent");
    assertEquals(500, unanswered.statusCode());
    // This back end never answers at all; both cases end in the 20000 ms timeout message.
    assertTrue(unanswered.body().startsWith("The timeout period of 20000ms has been exceeded"));
    assertEquals(500, stalled.get().statusCode());
    assertTrue(stalled.get().body().startsWith("The timeout period of 20000ms has been exceeded"));
  }

  @Test
  void serviceWithoutEntryIsTargetNotExist() throws Exception {
    // No endpoint entry serves this path, so the proxy answers 500 without forwarding anything.
    HttpResponse<String> response = get("/cse/govern/v1/governance/x");
    assertEquals(500, response.statusCode());
    assertEquals("Target not exist!", response.body().trim());
  }

  @Test
  void reloadsWatchedAddressFile() throws Exception {
    // APP_ROOT must be set when the tests run; it names the directory whose address.yml the proxy
    // reads.
    Path file = Paths.get(System.getenv("APP_ROOT"), "address.yml");
    String original = Files.readString(file);
    try {
      Files.writeString(file, original.replace("label: Default", "label: Changed"));
      // The proxy has to notice the changed file by itself; the polling allows about ten seconds
      // for that.
      assertTrue(waitForDomains("[{\"name\":\"default\",\"label\":\"Changed\"}]"));
    } finally {
      // Restored in finally so later tests see the Default label again; the result of this wait is
      // not checked.
      Files.writeString(file, original);
      waitForDomains("[{\"name\":\"default\",\"label\":\"Default\"}]");
    }
  }

  private boolean waitForDomains(String expected) throws Exception {
    // 100 tries 100 ms apart, about ten seconds before giving up with false.
    for (int i = 0; i < 100; i++) {
      if (expected.equals(get("/cse/domains").body())) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }
}
