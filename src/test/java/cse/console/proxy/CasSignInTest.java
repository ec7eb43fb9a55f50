/*
 * Runs the proxy with CAS sign-in on against a small CAS server on 18703. Its serviceValidate
 * accepts any ticket and reports user alice with one management role scoped to the bi domain. The
 * tests check the redirect to sign-in, the session that a validated ticket opens, and which domain
 * headers that session may use.
 */
package cse.console.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The console with sign-in on; the test validates every ticket itself, as alice.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"spring.cas.enabled=true",
        "spring.cas.server-url-prefix=http://127.0.0.1:18703/cas",
        "spring.cas.server-login-url=http://127.0.0.1:18703/cas/login",
        "spring.cas.server-name=http://localhost"})
class CasSignInTest {

  private static HttpServer cas;

  // JUnit makes a new instance for each test, so each test has its own cookie store; the redirect
  // test therefore starts without a session whatever the order.
  private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  @LocalServerPort
  private int port;

  @BeforeAll
  static void startServers() throws Exception {
    BackEnds.start();
    // The properties point validation at this server, so ticket checks stay on the loopback
    // address.
    cas = HttpServer.create(new InetSocketAddress("127.0.0.1", 18703), 0);
    cas.createContext("/cas/serviceValidate", exchange -> {
      // userInfo holds JSON text that UserInfoTicketValidator turns into a JsonObject; its single
      // scope name, bi, is the one domain alice may reach.
      String answer = "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">"
          + "<cas:authenticationSuccess><cas:user>alice</cas:user><cas:attributes><cas:userInfo>"
          + "{\"username\":\"alice\",\"mgmt_roles\":[{\"role\":\"ops\",\"scope\":{\"name\":\"bi\"}}]}"
          + "</cas:userInfo></cas:attributes></cas:authenticationSuccess></cas:serviceResponse>";
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    cas.start();
  }

  @AfterAll
  static void stopCas() {
    // Only the CAS server is stopped; the BackEnds servers stay up for the other test class.
    cas.stop(0);
  }

  private HttpResponse<String> get(String path, String domain) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder();
    if (domain != null) {
      // With no domain given, the header is left out entirely.
      request.header("x-domain-name", domain);
    }
    return BackEnds.send(client, request, port, path);
  }

  @Test
  void redirectsToLoginWithoutSession() throws Exception {
    HttpResponse<String> response = get("/cse/userinfo", null);
    assertEquals(302, response.statusCode());
    // The service parameter is the URL-encoded request URL; with port 8080 it reads
    // http%3A%2F%2Flocalhost%3A8080%2Fcse%2Fuserinfo.
    assertTrue(response.headers().firstValue("Location").orElse("")
        .startsWith("http://127.0.0.1:18703/cas/login?service=http%3A%2F%2Flocalhost%3A" + port + "%2Fcse%2Fuserinfo"));
  }

  @Test
  void signedInUserReachesOnlyItsDomains() throws Exception {
    // The ticket is validated by the server above, the CAS filter answers with a redirect, and the
    // cookie manager keeps the session cookie it sets.
    assertEquals(302, get("/cse/userinfo?ticket=ST-1", null).statusCode());

    // No ticket this time: the session cookie alone now brings back alice's user info.
    assertTrue(get("/cse/userinfo", null).body().contains("\"username\":\"alice\""));
    HttpResponse<String> own = get("/v4/default/x", "bi");
    assertEquals(200, own.statusCode());
    // The fields are port|method|uri|body|domain|engine; this checks the empty body and that the
    // back end got domain default, though the client sent bi.
    assertTrue(own.body().contains("|/v4/default/x||default|"));
    HttpResponse<String> other = get("/v4/default/x", "mysql");
    assertEquals(401, other.statusCode());
    assertEquals("{\"errorMsg\":\"You have no right to access mysql!\"}", other.body().trim());
    HttpResponse<String> none = get("/v4/default/x", null);
    assertEquals(401, none.statusCode());
    assertEquals("{\"errorMsg\":\"Lack of domain header!\"}", none.body().trim());
  }
}
