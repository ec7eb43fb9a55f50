/*
 * Loads the proxy's routing data from address.yml into one shared instance: SSL settings,
 * per-domain lists of service addresses with their endpoints, and the role domains. The file comes
 * from the APP_ROOT directory when that variable is set, and from the classpath otherwise. With
 * APP_ROOT set, a background thread watches that directory and re-runs resolve on file events.
 * After parsing, resolve tells the registered ServletProxy to clear its clients. Callers read the
 * results through the getters, which return the live fields rather than copies.
 */
package cse.console.proxy;

import cse.console.proxy.entity.Address;
import cse.console.proxy.entity.CmdbDomain;
import cse.console.proxy.entity.Endpoint;
import cse.console.proxy.entity.SSLOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class AddressResolve {

  private static final Logger LOGGER = LoggerFactory.getLogger(AddressResolve.class);

  /**
   * Created eagerly when the class loads, so the directory watcher starts the first time the class
   * is used.
   */
  private static AddressResolve INSTANCE = new AddressResolve();

  private SSLOption sslOption = new SSLOption();

  /**
   * Keyed by each top-level name under address other than ssl; resolve replaces that key's list
   * whenever the key appears in the file.
   */
  private Map<String, List<Address>> addresses = new HashMap<>();

  private List<CmdbDomain> domains = new ArrayList<>();

  private ServletProxy proxy;

  /**
   * Without APP_ROOT no watcher starts, and the data changes only through explicit resolve calls.
   * A failure to set up the watch is logged, and the instance is still created.
   */
  private AddressResolve() {
    String appRoot = System.getenv("APP_ROOT");
    if (appRoot != null) {
      try {
        WatchService watchService = FileSystems.getDefault().newWatchService();
        Paths.get(appRoot).register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_MODIFY);
        new WatchThread(watchService).start();
      } catch (IOException e) {
        LOGGER.error("Watch File error!", e);
      }
    }
  }

  /**
   * take blocks, so the thread idles until the directory changes. Any create or modify event in
   * that directory, not only one for address.yml, reloads the whole file once per batch of events.
   */
  class WatchThread extends Thread {
    private WatchService watchService;

    WatchThread(WatchService watchService) {
      this.watchService = watchService;
    }

    @Override
    public void run() {
      WatchKey watchKey = null;
      try {
        while ((watchKey = watchService.take()) != null) {
          for (WatchEvent<?> event : watchKey.pollEvents()) {
            LOGGER.info(event.kind().name() + " " + event.context());
          }
          resolve();
          //reset `watchkey` else can not watch
          watchKey.reset();
        }
      } catch (InterruptedException e) {
        // An interrupt ends the loop, and with it all further watching.
        LOGGER.error("Watch File error!", e);
      }
    }
  }

  public static AddressResolve getInstance() {
    return INSTANCE;
  }

  /**
   * Reads every YAML document in the file in order and fills the fields, then calls clearClient
   * once. registry must have supplied the proxy before this runs. Parse errors are logged rather
   * than thrown.
   */
  @SuppressWarnings("unchecked")
  public void resolve() {
    InputStream in = null;
    try {
      String addressFile = System.getenv("APP_ROOT");
      if (addressFile != null) {
        in = new FileInputStream(new File(addressFile + File.separator + "address.yml"));
      } else {
        URL path = AddressResolve.class.getClassLoader().getResource("address.yml");
        in = path.openStream();
      }
      if (in != null) {
        Yaml yaml = new Yaml();
        // Each document may carry mgmt_roles and an address map; under address, the ssl key holds
        // SSL settings and every other key is a domain of services.
        yaml.loadAll(in).forEach(data -> {
          Map<String, Object> addressInfo = (Map<String, Object>) data;
          List<Object> roles = (List<Object>) addressInfo.get("mgmt_roles");
          extractRoles(roles);
          Map<String, Object> address =
              (Map<String, Object>) addressInfo.get("address");
          for (Map.Entry<String, Object> entry : address.entrySet()) {
            String key = entry.getKey();
            if (key.equals("ssl")) {
              Map<String, Object> ssl = (Map<String, Object>) entry.getValue();
              // All six ssl values must be present, because calling toString on a missing one
              // throws and stops the rest of the parse.
              sslOption.setCa(ssl.get("ca").toString());
              sslOption.setCert(ssl.get("cert").toString());
              sslOption.setCertPath(ssl.get("certPath").toString());
              sslOption.setPwd(ssl.get("pwd").toString());
              sslOption.setCiphers(ssl.get("ciphers").toString());
              sslOption.setProtocols(ssl.get("protocols").toString());
              continue;
            }
            // A domain value that is not a map fails the cast and is skipped instead of aborting
            // the whole file.
            Map<String, Object> endpoints = null;
            try {
              endpoints = (Map<String, Object>) entry.getValue();
            } catch (Exception e) {
              continue;
            }
            List<Address> domainAddresses = new ArrayList<Address>();
            for (Map.Entry<String, Object> endpoint : endpoints.entrySet()) {
              Address addr = new Address();
              addr.setServiceName(endpoint.getKey());
              Map<String, Object> val = (Map<String, Object>) endpoint.getValue();
              String[] vals = val.get("endpoints").toString().split(",");
              // Only the text true, in any letter case, turns auth on.
              boolean auth = Boolean.parseBoolean(val.get("auth").toString());
              addr.setAuth(auth);
              List<Endpoint> ends = new ArrayList<Endpoint>();
              for (String value : vals) {
                Endpoint end = new Endpoint();
                try {
                  URI uri = new URI(value);
                  if (uri.getScheme().equals("https")) {
                    end.setHttps(true);
                  }
                  end.setHost(uri.getHost());
                  end.setPort(uri.getPort());
                  ends.add(end);
                } catch (URISyntaxException e) {
                  LOGGER.error("Parse address file error!", e);
                }
              }
              addr.setEndpoints(ends);
              domainAddresses.add(addr);
            }
            addresses.put(key, domainAddresses);
          }
        });
        proxy.clearClient();
      } else {
        LOGGER.error("Address file missing");
      }
    } catch (Exception e) {
      LOGGER.error("Parse address file error!", e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // nothing more to do once the file has been read
        }
      }
    }
  }

  /**
   * Replaces the domain list only when mgmt_roles is present. In each role map, the key name in
   * any case sets the name and every other key sets the label, so with several such keys the last
   * one read wins. For example, {name: bi, label: BI} gives name bi and label BI.
   */
  private void extractRoles(List<Object> roles) {
    if (roles == null) {
      return;
    }
    domains.clear();
    roles.forEach(o -> {
      @SuppressWarnings("unchecked")
      Map<String, String> map = (Map<String, String>) o;
      CmdbDomain domain = new CmdbDomain();
      for (Map.Entry<String, String> entry : map.entrySet()) {
        if (entry.getKey().equalsIgnoreCase("name")) {
          domain.setName(entry.getValue());
        } else {
          domain.setLabel(entry.getValue());
        }
      }
      domains.add(domain);
    });
  }

  public SSLOption getSSLOption() {
    return sslOption;
  }

  public Map<String, List<Address>> getAddresses() {
    return addresses;
  }

  public List<CmdbDomain> getDomains() {
    return domains;
  }

  /**
   * Must be called before resolve runs, because resolve calls clearClient on this proxy.
   */
  public void registry(ServletProxy proxy) {
    this.proxy = proxy;
  }
}
