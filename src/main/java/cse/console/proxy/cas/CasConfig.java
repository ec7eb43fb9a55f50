/*
 * Registers the servlet filters for every path according to spring.cas.enabled. When it is true or
 * unset, three CAS filters run in order: sign-in at 1, ticket validation at 2 and assertion
 * binding at 3. When it is false, a single order-1 filter runs instead. Any other value matches
 * neither condition, so no filter is registered at all. Unset URL settings arrive as empty text.
 */
package cse.console.proxy.cas;

import java.util.Map;

import javax.servlet.Filter;

import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.util.AssertionThreadLocalFilter;
import org.jasig.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Joins the CAS client when spring.cas.enabled is true or absent: sign-in, ticket validation, and
 * the assertion bound to each request for AssertionHolder. With sign-in off, every request is
 * marked x-sso-mocked so that the proxy lets it through.
 */
@Configuration
public class CasConfig {

  @Value("${spring.cas.server-url-prefix:}")
  private String serverUrlPrefix;

  @Value("${spring.cas.server-login-url:}")
  private String serverLoginUrl;

  @Value("${spring.cas.server-name:}")
  private String serverName;

  @Bean
  @ConditionalOnProperty(name = "spring.cas.enabled", havingValue = "true", matchIfMissing = true)
  public FilterRegistrationBean<Filter> casAuthenticationFilter() {
    // Without a session, this filter redirects to casServerLoginUrl with a service parameter built
    // from serverName and the request.
    return register(new AuthenticationFilter(), 1,
        Map.of("casServerLoginUrl", serverLoginUrl, "serverName", serverName));
  }

  @Bean
  @ConditionalOnProperty(name = "spring.cas.enabled", havingValue = "true", matchIfMissing = true)
  public FilterRegistrationBean<Filter> casValidationFilter() {
    // The validator and hostname verifier are given by class name, so the CAS filter creates them
    // itself; UserInfoTicketValidator is built through its one-String constructor.
    return register(new Cas20ProxyReceivingTicketValidationFilter(), 2,
        Map.of("casServerUrlPrefix", serverUrlPrefix, "serverName", serverName,
            "hostnameVerifier", TrustAllVerifier.class.getName(),
            "ticketValidatorClass", UserInfoTicketValidator.class.getName()));
  }

  @Bean
  @ConditionalOnProperty(name = "spring.cas.enabled", havingValue = "true", matchIfMissing = true)
  public FilterRegistrationBean<Filter> casAssertionFilter() {
    return register(new AssertionThreadLocalFilter(), 3, Map.of());
  }

  @Bean
  @ConditionalOnProperty(name = "spring.cas.enabled", havingValue = "false")
  public FilterRegistrationBean<Filter> ssoMockedFilter() {
    // Stands in the place of all three CAS filters: it only marks the request and passes it on, so
    // nothing is redirected or rejected here.
    return register((request, response, chain) -> {
      request.setAttribute("x-sso-mocked", "true");
      chain.doFilter(request, response);
    }, 1, Map.of());
  }

  /**
   * Map.of admits no null values, which the empty-text defaults of the fields keep from arising.
   */
  private static FilterRegistrationBean<Filter> register(Filter filter, int order,
      Map<String, String> initParameters) {
    FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>(filter);
    registration.addUrlPatterns("/*");
    registration.setOrder(order);
    registration.setInitParameters(initParameters);
    return registration;
  }
}
