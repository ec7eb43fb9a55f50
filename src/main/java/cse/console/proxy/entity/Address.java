package cse.console.proxy.entity;

import java.util.List;

/**
 * One service of a domain in address.yml with the endpoints that serve it.
 */
public class Address {
  private String serviceName;

  private boolean auth;

  private List<Endpoint> endpints;

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public void setAuth(boolean auth) {
    this.auth = auth;
  }

  public List<Endpoint> getEndpints() {
    return endpints;
  }

  public void setEndpints(List<Endpoint> endpints) {
    this.endpints = endpints;
  }
}
