/*
 * Serves the console's entry page and two JSON endpoints: the current user's profile and the role
 * domains read from address.yml. With CAS enabled, the profile comes from the CAS assertion of the
 * current request; with CAS disabled, a fixed profile parsed from a literal is returned instead.
 * Domains come straight from the AddressResolve singleton, so they reflect its latest reload.
 */
package cse.console.proxy;

import cse.console.proxy.entity.CmdbDomain;

import io.vertx.core.json.JsonObject;

import java.util.List;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AssertionHolder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
class IndexController {

  /**
   * Defaults to true when spring.cas.enabled is unset, so the CAS lookup is the normal path.
   */
  @Value("${spring.cas.enabled:true}")
  private boolean casEnabled = true;

  @RequestMapping("/")
  public String index() {
    // The forward happens inside the server, so the browser still shows the root path.
    return "forward:/cse/consoleHeadIndex.html";
  }

  @RequestMapping("/cse/userinfo")
  @ResponseBody
  public JsonObject userInfo() {
    // A new JsonObject is parsed from the literal on each call, so a change one caller makes to it
    // does not reach later responses.
    if(!casEnabled) {
      return new JsonObject(
          "{\"map\":{\"is_active\":true,\"user_permissions\":[],\"is_superuser\":false,\"is_staff\":false,\"user_profiles\":[{\"is_active_type\":\"\u7490\ufe40\u5f7f\u93c8\u590b\u6665\",\"zabbix_user\":false,\"secure_commit\":0,\"expired_date\":\"2018-06-25T03:48:00Z\",\"zabbix_admin\":false,\"bi_vpn\":false,\"name\":\"\u6984\u5fd3\u53f4\",\"phone_number\":\"10000000000\",\"sms_alarm\":false,\"mail_alarm\":false,\"department\":\"\u6d5c\u621c\u8151\u95c2\u7fe0\u6b22\u93c8\u5d85\u59df\u9369\u71bc\u300d\u9429\ue1be\u5162 [Cloud BU]\",\"safe_email\":\"\",\"common_vpn\":false}],\"mgmt_roles\":[{\"role\":\"om_owner\",\"scope\":{\"name\":\"bi\",\"cmdb_id\":5401,\"label\":\"\u93c1\u7248\u5d41\u9a9e\u51b2\u5f74\"},\"name\":\"u00000000\"},{\"role\":\"om_owner\",\"scope\":{\"name\":\"mysql\",\"cmdb_id\":5403,\"label\":\"MySQL\"},\"name\":\"u00000000\"},{\"role\":\"om_owner\",\"scope\":{\"name\":\"wlan\",\"cmdb_id\":5405,\"label\":\"Wlan\"},\"name\":\"u00000000\"},{\"role\":\"om_owner\",\"scope\":{\"name\":\"available\",\"cmdb_id\":5407,\"label\":\"\u74a7\u52ec\u7c2e\u59f9\ufffd\"},\"name\":\"u00000000\"},{\"role\":\"om_owner\",\"scope\":{\"name\":\"update\",\"cmdb_id\":5409,\"label\":\"HOTA\"},\"name\":\"u00000000\"},{\"role\":\"om_owner\",\"scope\":{\"name\":\"weather\",\"cmdb_id\":5411,\"label\":\"\u6fb6\u2542\u76b5\"},\"name\":\"u00000000\"},{\"role\":\"om_owner\",\"scope\":{\"name\":\"nsp\",\"cmdb_id\":5413,\"label\":\"\u701b\u6a3a\u504d\u9a9e\u51b2\u5f74\"},\"name\":\"u00000000\"},{\"role\":\"om_owner\",\"scope\":{\"name\":\"hispace\",\"cmdb_id\":5415,\"label\":\"\u6434\u65c2\u6564\u752f\u509a\u6e80\"},\"name\":\"u00000000\"},{\"role\":\"om_owner\",\"scope\":{\"name\":\"hicloud\",\"cmdb_id\":5431,\"label\":\"\u9369\u8679\ue505\u6d5c\u621e\u6e47\u9354\u2605\u7d19HiCloud\u951b\ufffd\"},\"name\":\"u00000000\"},{\"role\":\"om_owner\",\"scope\":{\"name\":\"homecloud\",\"cmdb_id\":5433,\"label\":\"\u6769\u612c\u59e9\u934b\u30e5\u608d\"},\"name\":\"u00000000\"},{\"role\":\"ops\",\"scope\":{\"name\":\"ttmusic\",\"cmdb_id\":5449,\"label\":\"\u95ca\u5145\u7bb0\"},\"name\":\"u00000000\"},{\"role\":\"om_owner\",\"scope\":{\"name\":\"browser\",\"cmdb_id\":5465,\"label\":\"\u5a34\u5fda\ue74d\u9363\ufffd\"},\"name\":\"u00000000\"},{\"role\":\"om_owner\",\"scope\":{\"name\":\"hilink\",\"cmdb_id\":5511,\"label\":\"\u93c5\u9e3f\u5158\u7039\u8dfa\u7733\"},\"name\":\"u00000000\"}],\"groups\":[],\"id\":284,\"english_name\":\"u00000000\",\"email\":\"user@mail.example\",\"username\":\"u00000000\"},\"empty\":false}");
    }
    // Relies on an assertion already being held for the current thread, as the CAS client filters
    // set it. The userInfo attribute must hold a JsonObject, or the cast fails.
    AttributePrincipal principal = AssertionHolder.getAssertion().getPrincipal();
    return (JsonObject) principal.getAttributes().get("userInfo");
  }

  @RequestMapping("/cse/domains")
  @ResponseBody
  public List<CmdbDomain> getDomain() {
    // Returns the live list, which each reload that has mgmt_roles clears and refills.
    return AddressResolve.getInstance().getDomains();
  }
}
