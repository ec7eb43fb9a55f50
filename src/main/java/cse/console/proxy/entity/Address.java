package cse.console.proxy.entity;

import java.util.List;

/**
 * One service of a domain in address.yml with the endpoints that serve it.
 */
public class Address {
  private String serviceName;

  private boolean auth;

  /**
   * Several endpoints may serve one service. In the tests' address.yml two do, and requests
   * alternate between them.
   */
  private List<Endpoint> endpoints;

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public void setAuth(boolean auth) {
    this.auth = auth;
  }

  public List<Endpoint> getEndpoints() {
    return endpoints;
  }

  public void setEndpoints(List<Endpoint> endpoints) {
    this.endpoints = endpoints;
  }
}
