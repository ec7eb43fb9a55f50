/*
 * Forwards requests under four URL roots to back-end services after checking the caller's domain
 * against the roles in the CAS assertion. service runs auth first, then continues on an async
 * worker: the path is mapped through the first matching Prefix, and getClient picks an HttpClient.
 * Clients are cached per domain and service, with one client per endpoint chosen round-robin.
 * Headers and body are then copied into a Vert.x request, and the worker blocks on a latch until
 * the response body or a failure has been written. init must run before any request, since it
 * creates the Vert.x instance and the balancer.
 */
package cse.console.proxy;

import cse.console.proxy.encrypt.CipherException;
import cse.console.proxy.encrypt.CipherManager;
import cse.console.proxy.entity.Address;
import cse.console.proxy.entity.Endpoint;
import cse.console.proxy.entity.SSLOption;
import cse.console.proxy.impl.RoundrobinBalance;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpConnection;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.PemTrustOptions;
import io.vertx.core.net.PfxOptions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AssertionHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * Only paths under these patterns reach the servlet, and asyncSupported is needed for the
 * startAsync call in service.
 */
@WebServlet(
    urlPatterns = {"/cse/govern/*", "/cse/csemonitor/*", "/v4/default/*", "/configuration/v2/*"},
    description = "CSE proxy servlet",
    loadOnStartup = 1,
    asyncSupported = true)
public class ServletProxy extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ServletProxy.class);

  // Milliseconds to wait for a back end's answer, below the servlet container's async timeout (30 s).
  private static final long RESPONSE_TIMEOUT = 20000L;

  // Order matters, because urlMatch takes the first entry whose match accepts the URL.
  private static List<Prefix> prefixList = new ArrayList<>(
      Arrays.asList(
          new Prefix("governance", "/cse/govern/v1", "/govern/v1"),
          new Prefix("dashboard", "/cse/csemonitor/v1", "/csemonitor/v1"),
          new Prefix("service-center", "/v4/default", "/v4/default"),
          new Prefix("config-center", "/configuration/v2", "/configuration/v2")
      ));

  // Null until init creates it, so getClient depends on init having run.
  private Vertx vertx = null;

  // Keyed by domain + "_" + service name. When the builder returns null, computeIfAbsent stores
  // nothing, so a later request tries again.
  private Map<String, List<HttpClient>> clientManage = new ConcurrentHashMap<>();

  private Loadbalance lb;

  // Empty by default.
  @Value("${server.request-prefix:}")
  private String prefix;

  // When left empty, no x-cseengine-id header is added.
  @Value("${server.engineId:}")
  private String engineId;

  // Filters the whole list and returns the first match, or null when no entry accepts the URL.
  private static Prefix urlMatch(String url) {
    List<Prefix> result = prefixList.stream().filter(prefix -> prefix.match(url))
        .collect(Collectors.toList());
    if (result.isEmpty()) {
      return null;
    }
    return result.get(0);
  }

  @Override
  public void init() throws ServletException {
    VertxOptions options = new VertxOptions();
    // The JVM arguments contain "jdwp" when a debugger agent is attached. The blocked-thread check
    // interval is then widened to 5 * 60 * 1000 = 300000 ms.
    boolean isDebug = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("jdwp");
    if (isDebug) {
      options.setBlockedThreadCheckInterval(5 * 60 * 1000L);
      LOGGER.info("in debug mode, blocked thread check 1 hour.");
    }
    vertx = Vertx.vertx(options);
    // The servlet is handed to the resolver before resolve() loads the addresses.
    AddressResolve.getInstance().registry(this);
    AddressResolve.getInstance().resolve();
    lb = new RoundrobinBalance();
    super.init();
  }

  // Drops every cached client list, so the next request for each key rebuilds its clients from the
  // current addresses.
  public void clearClient() {
    clientManage.clear();
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // auth has already written the 401 body when it refuses.
    if (!auth(req, resp)) {
      return;
    }

    AsyncContext asyncContext = req.startAsync();

    // Everything after this point runs on a container-managed thread.
    asyncContext.start(() -> {
      String domain = "default";
      // The query string is appended so that Prefix sees it and the back end receives the same
      // query.
      String fullPath = req.getRequestURI();
      if (req.getQueryString() != null && !req.getQueryString().isEmpty()) {
        fullPath = fullPath + "?" + req.getQueryString();
      }

      Prefix prefix = urlMatch(fullPath);
      if (prefix == null) {
        resp.setStatus(404);
        sendError(req, resp, "Target not exist!");
        asyncContext.complete();
        return;
      }

      CountDownLatch latch = new CountDownLatch(1);
      HttpClient client = getClient(domain, prefix.getService());
      // Reached when no address entry matches this service, the entry has no endpoints, or the SSL
      // password could not be decrypted.
      if (client == null) {
        resp.setStatus(500);
        sendError(req, resp, "Target not exist!");
        asyncContext.complete();
        return;
      }
      HttpClientRequest proxyReq = client
          .request(HttpMethod.valueOf(req.getMethod()), prefix.convert(fullPath),
              proxyResp -> {
                resp.setStatus(proxyResp.statusCode());
                // Content-Encoding is skipped because tryUseCompression lets Vert.x decompress the
                // body, so the bytes written here would no longer match that header.
                proxyResp.headers().forEach(header -> {
                  if (header.getKey().equals(HttpHeaders.CONTENT_ENCODING.toString())) {
                    return;
                  }
                  resp.setHeader(header.getKey(), header.getValue());
                });
                // Vert.x stops the request's timeout once the head is in: restart it for the body.
                proxyResp.request().setTimeout(RESPONSE_TIMEOUT);
                proxyResp.exceptionHandler(throwable -> answerFailure(req, resp, latch, throwable));
                // The whole body is collected, then written once. Counting down the latch releases
                // the worker blocked below.
                proxyResp.bodyHandler(body -> {
                  try {
                    resp.setCharacterEncoding("UTF-8");
                    ServletOutputStream out = resp.getOutputStream();
                    out.write(body.getBytes());
                    out.flush();
                  } catch (IOException e) {
                    LOGGER.error("Return error", e);
                  }
                  latch.countDown();
                });
              });

      // Connection, timeout and reset errors all go through answerFailure, which answers 500 only
      // if nothing has answered yet.
      proxyReq.exceptionHandler(throwable -> answerFailure(req, resp, latch, throwable));
      proxyReq.setTimeout(RESPONSE_TIMEOUT);

      proxyReq.connectionHandler(conn -> {
        LOGGER.info("{}:{} Choose target {} -> {}", domain, prefix.getService(),
            req.getRemoteAddr(), conn.remoteAddress().host());
      });

      Enumeration<String> headers = req.getHeaderNames();
      while (headers.hasMoreElements()) {
        String headerName = headers.nextElement();
        // A client-sent x-domain-name is never forwarded, so the check after the loop always sets
        // it to "default".
        if (headerName.equalsIgnoreCase("x-domain-name")) {
          continue;
        }
        String headerVal = req.getHeader(headerName);
        proxyReq.putHeader(headerName, headerVal);
      }
      if (!proxyReq.headers().contains("x-domain-name")) {
        proxyReq.putHeader("x-domain-name", "default");
      }
      // The engine id is added only when configured and not already sent by the client.
      if (!StringUtils.isEmpty(engineId) && !proxyReq.headers().contains("x-cseengine-id")) {
        proxyReq.putHeader("x-cseengine-id", engineId);
      }

      // Forward the request body in chunks of up to 2048 bytes.
      int count = 0;
      // When reading fails, reset() is used instead of end(), so the back end never receives the
      // partial body as a finished request.
      boolean bodyRead = true;
      while (count >= 0) {
        // A fresh array on each pass keeps buffers already handed to write from being overwritten.
        byte[] reqBody = new byte[2048];
        try {
          count = req.getInputStream().read(reqBody);
        } catch (IOException e) {
          e.printStackTrace();
          bodyRead = false;
          count = -1;
        }
        if (count < 0) {
          break;
        }
        // A full read is sent as is. A short read is trimmed: for example, 300 bytes read gives a
        // 300-byte buffer, not 2048 bytes with stale tail bytes.
        if (count == 2048) {
          Buffer body = Buffer.buffer(reqBody);
          proxyReq.write(body);
        } else {
          byte[] copy = Arrays.copyOf(reqBody, count);
          Buffer body = Buffer.buffer(copy);
          proxyReq.write(body);
        }
      }
      if (bodyRead) {
        proxyReq.end();
      } else {
        proxyReq.reset();
      }
      try {
        // Waits until the body is written or a failure is answered, then ends the async cycle.
        latch.await();
      } catch (InterruptedException e) {
        sendError(req, resp, e.getMessage());
      }
      asyncContext.complete();
    });


  }

  private boolean auth(HttpServletRequest req, HttpServletResponse resp) {
    String ssoMocked = (String) req.getAttribute("x-sso-mocked");
    // When the mocked-SSO attribute is "true", the domain and role checks are skipped.
    if ("true".equalsIgnoreCase(ssoMocked)) {
      return true;
    }
    // A request attribute takes precedence over the header of the same name.
    String domain =
        req.getAttribute("x-domain-name") != null ? (String) req.getAttribute("x-domain-name") :
            req.getHeader("x-domain-name");
    if (domain == null) {
      resp.setStatus(401);
      sendError(req, resp, "{\"errorMsg\":\"Lack of domain header!\"}");
      return false;
    }
    // Access is granted when any mgmt_roles entry has a scope name equal to the domain, ignoring
    // case, so "Default" matches "default".
    AttributePrincipal principal = AssertionHolder.getAssertion().getPrincipal();
    JsonObject userInfo = (JsonObject) principal.getAttributes().get("userInfo");
    JsonArray roles = userInfo.getJsonArray("mgmt_roles");
    boolean auth = roles.stream().anyMatch(r -> {
      JsonObject role = (JsonObject) r;
      String name = role.getJsonObject("scope").getString("name");
      return domain.equalsIgnoreCase(name);
    });
    if (!auth) {
      resp.setStatus(401);
      sendError(req, resp, "{\"errorMsg\":\"You have no right to access " + domain + "!\"}");
      return false;
    }
    // The approved domain is kept in the session.
    req.getSession().setAttribute("x-domain-name", domain);

    return true;
  }

  private HttpClient getClient(String domain, String serviceName) {
    // For example, domain "default" and service "governance" give the key "default_governance".
    String key = domain + "_" + serviceName;
    List<HttpClient> clients = clientManage.computeIfAbsent(key, val -> {
      List<Address> addresses = AddressResolve.getInstance().getAddresses().get(domain);
      Address addr = null;
      // Takes the first address whose service name matches, ignoring case.
      for (Address a: addresses) {
        if (a.getServiceName().equalsIgnoreCase(serviceName)) {
          addr = a;
          break;
        }
      }
      if (addr == null) {
        LOGGER.error("{} has no httpclient config!", key);
        return null;
      }
      List<HttpClient> newClients = new ArrayList<>();
      // Builds one client per endpoint, each with a 30-connection keep-alive pool and a 5000 ms
      // connect timeout.
      for (Endpoint end : addr.getEndpoints()) {
        HttpClientOptions options = new HttpClientOptions();
        options.setDefaultHost(end.getHost());
        options.setDefaultPort(end.getPort());
        options.setKeepAlive(true);
        options.setMaxPoolSize(30);
        options.setConnectTimeout(5000);
        options.setTryUseCompression(true);

        if (end.isHttps()) {
          options.setVerifyHost(true);
          options.setSsl(true);
          SSLOption sslOption = AddressResolve.getInstance().getSSLOption();
          // Certificate, CA and password files live under <certPath>/<domain>/ssl/, and the two
          // key files under <certPath>/<domain>/cipher/.
          String domainCertPath = sslOption.getCertPath() + File.separator + domain + File.separator + "ssl" + File.separator;
          String domainKeyPath = sslOption.getCertPath() + File.separator + domain + File.separator + "cipher" + File.separator;
          String keyStorePassPath = domainCertPath + sslOption.getPwd();

          if (!StringUtils.isEmpty(sslOption.getCert())) {
            try {
              // The password file's trimmed text is decrypted. If that yields null, the clients
              // built so far are closed and null is returned, so nothing is cached for this key.
              String keyStorePass = new String(Files.readAllBytes(Paths.get(keyStorePassPath))).trim();
              char[] passChar = decryptByCommonKey(keyStorePass.toCharArray(), domainKeyPath);
              if (passChar == null) {
                LOGGER.error("ssl key paas wrong");
                newClients.forEach(HttpClient::close);
                return null;
              }
              options.setPfxKeyCertOptions(new PfxOptions().setPath(domainCertPath + sslOption.getCert()).setPassword(new String(passChar)));
              // PfxOptions already holds a String copy of the password, so the decrypted chars are
              // wiped here.
              clearSensitivityMem(passChar);
            } catch (IOException e) {
                // The exception leaves computeIfAbsent, so no entry is stored and the request
                // fails on its worker thread.
                throw new IllegalStateException("Set ssl options error!", e);
            }

          }

          if (!StringUtils.isEmpty(sslOption.getCa())) {
            options.setPemTrustOptions(new PemTrustOptions().addCertPath(domainCertPath + sslOption.getCa()));
          }

          // Protocols and ciphers are comma-separated strings; each piece is added to the enabled
          // sets.
          options.getEnabledSecureTransportProtocols().addAll(Arrays.asList(sslOption.getProtocols().split(",")));
          options.getEnabledCipherSuites().addAll(Arrays.asList(sslOption.getCiphers().split(",")));
        }

        HttpClient client = vertx.createHttpClient(options);
        newClients.add(client);
      }

      return newClients;
    });

    if (clients == null || clients.isEmpty()) {
      return null;
    }
    // Several endpoints for one key are rotated by the balancer, keyed by the same string.
    return lb.choose(key, clients);
  }

  // Writes a 500 with the error message and releases the latch; repeat calls after the latch
  // reaches zero do nothing.
  private void answerFailure(HttpServletRequest req, HttpServletResponse resp, CountDownLatch latch,
      Throwable throwable) {
    // A failed or reset call is reported again when its connection closes: answer once.
    if (latch.getCount() == 0) {
      return;
    }
    // Clears any headers and buffered output copied from a partial back-end answer before writing
    // the error.
    resp.reset();
    resp.setStatus(500);
    sendError(req, resp, throwable.getMessage());
    latch.countDown();
  }

  // Marks the response as JSON and writes msg as one line. An IOException is only logged.
  private void sendError(HttpServletRequest req, HttpServletResponse resp, String msg) {
    resp.setContentType("application/json");
    try {
      PrintWriter out = resp.getWriter();
      out.println(msg);
      out.flush();
    } catch (IOException e) {
      LOGGER.error("Proxy exception error", e);
    }
  }

  // Decrypts using root.key and common_shared.key from domainKeyPath, and returns null on
  // CipherException so getClient can abandon that client set.
  private static char[] decryptByCommonKey(char[] content, String domainKeyPath) {
    try {
      CipherManager cipherManager = CipherManager.getInstance();
      File rootKey = new File(domainKeyPath + "root.key");
      File workKey = new File(domainKeyPath + "common_shared.key");
      return cipherManager.decrypt(content, rootKey, workKey);
    } catch (CipherException e) {
      LOGGER.error("SysCipherUtils error.", e);
      return null;
    }
  }

  // Overwrites each char with NUL. A null or empty array is left as is.
  private static void clearSensitivityMem(char[] content) {
    if (content == null || content.length <= 0) {
      return;
    }
    for (int i = 0; i < content.length; i++) {
      content[i] = '\0';
    }
  }
}
