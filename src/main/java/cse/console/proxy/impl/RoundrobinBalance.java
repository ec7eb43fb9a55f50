/*
 * Picks an HttpClient in rotation, with a separate counter per key so each key cycles on its own.
 */
package cse.console.proxy.impl;

import cse.console.proxy.Loadbalance;

import io.vertx.core.http.HttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class RoundrobinBalance implements Loadbalance{
  private Map<String, AtomicLong> counters = new HashMap<>();
  @Override
  public HttpClient choose(String key, List<HttpClient> clients) {
    AtomicLong cur = counters.computeIfAbsent(key, k-> new AtomicLong(0L));
    long curCount = cur.getAndIncrement();
    // With three clients, counts 0,1,2,3 pick indices 0,1,2,0; an empty list makes the modulo
    // throw ArithmeticException.
    return clients.get((int) (curCount % clients.size()));
  }
}
