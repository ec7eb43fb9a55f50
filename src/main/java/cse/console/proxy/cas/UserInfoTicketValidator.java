package cse.console.proxy.cas;

import io.vertx.core.json.JsonObject;

import java.util.Map;

import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;

/**
 * CAS 2.0 validator that turns the JSON text of the userInfo attribute into the JsonObject that
 * IndexController and ServletProxy read from the principal.
 */
public class UserInfoTicketValidator extends Cas20ServiceTicketValidator {

  /**
   * Takes the server URL prefix, as the CAS base class does.
   */
  public UserInfoTicketValidator(String casServerUrlPrefix) {
    super(casServerUrlPrefix);
  }

  @Override
  protected Map<String, Object> extractCustomAttributes(String xml) {
    Map<String, Object> attributes = super.extractCustomAttributes(xml);
    Object userInfo = attributes.get("userInfo");
    // Only a String is parsed, so a missing or already converted attribute is left alone. Text
    // that is not a JSON object makes the JsonObject constructor throw.
    if (userInfo instanceof String) {
      attributes.put("userInfo", new JsonObject((String) userInfo));
    }
    return attributes;
  }
}
