/*
 * Mutable holder for SSL settings, kept as six plain strings that are read and written only
 * through paired getters and setters; it has no other logic.
 */
package cse.console.proxy.entity;

public class SSLOption {
  private String certPath;

  private String cert;

  private String ca;

  private String pwd;

  /**
   * Protocols and ciphers are each a single string, and this class does no splitting or parsing of
   * them.
   */
  private String protocols;

  private String ciphers;

  public String getCertPath() {
    return certPath;
  }

  /**
   * Each setter stores its argument as given, with no null or empty check.
   */
  public void setCertPath(String certPath) {
    this.certPath = certPath;
  }

  public String getCert() {
    return cert;
  }

  public void setCert(String cert) {
    this.cert = cert;
  }

  public String getCa() {
    return ca;
  }

  public void setCa(String ca) {
    this.ca = ca;
  }

  public String getPwd() {
    return pwd;
  }

  public void setPwd(String pwd) {
    this.pwd = pwd;
  }

  public String getProtocols() {
    return protocols;
  }

  public void setProtocols(String protocols) {
    this.protocols = protocols;
  }

  public String getCiphers() {
    return ciphers;
  }

  public void setCiphers(String ciphers) {
    this.ciphers = ciphers;
  }
}
