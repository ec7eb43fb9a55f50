package cse.console.proxy;

import io.vertx.core.http.HttpClient;

import java.util.List;

/**
 * Picks one client from the candidates kept under a key (domain and service name).
 */
public interface Loadbalance {

  HttpClient choose(String key, List<HttpClient> clients);
}
