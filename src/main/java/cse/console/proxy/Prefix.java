/*
 * Rewrites a request path by swapping a leading prefix for a forward prefix, tied to a service
 * name.
 */
package cse.console.proxy;

public class Prefix {

  private String service;

  private String prefix;

  private String forwardPrefix;

  public Prefix(String service, String prefix, String forwardPrefix) {
    this.service = service;
    this.prefix = prefix;
    this.forwardPrefix = forwardPrefix;
  }

  public String getService() {
    return service;
  }

  /**
   * 檢查是否需要將url修改
   *
   * @param url 修改前的url
   * @return 修改後的url
   */
  public String convert(String url) {
    if (match(url)) {
      // For example, with prefix /api and forwardPrefix /v1, /api/users becomes /v1/users.
      // Matching is plain startsWith, so /apix becomes /v1x.
      return forwardPrefix + url.substring(prefix.length());
    }
    return url;
  }

  /**
   * 檢查是否匹配
   *
   * @param url 地址
   * @return 是否匹配
   */
  public boolean match(String url) {
    return url.startsWith(prefix);
  }
}
