package cse.console.proxy.entity;

/**
 * A management domain from the mgmt_roles list of address.yml, returned as JSON by /cse/domains.
 */
public class CmdbDomain {
  /**
   * The getters give the JSON shape, as in {"name":"default","label":"Default"} for the tests'
   * file.
   */
  private String name;

  private String label;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }
}
