package cse.console.proxy.entity;

/**
 * One back-end address of a service, parsed from an http or https URI.
 */
public class Endpoint {
  private String host;

  private int port;

  private boolean https;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public boolean isHttps() {
    return https;
  }

  public void setHttps(boolean https) {
    this.https = https;
  }
}
