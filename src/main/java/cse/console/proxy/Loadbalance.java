package cse.console.proxy;

import io.vertx.core.http.HttpClient;

import java.util.List;

/**
 * Picks one client from the candidates for a request URI.
 */
public interface Loadbalance {

  HttpClient choose(String uri, List<HttpClient> HttpClients);
}
