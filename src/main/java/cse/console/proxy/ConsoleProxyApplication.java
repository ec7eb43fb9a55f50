package cse.console.proxy;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;

/**
 * Starts the console proxy; the servlet scan registers ServletProxy.
 */
@SpringBootApplication
@ServletComponentScan
public class ConsoleProxyApplication {

  /**
   * Entry point; the arguments go to Spring Boot, so command-line properties such as
   * spring.cas.enabled apply.
   */
  public static void main(String[] args) {
    SpringApplication.run(ConsoleProxyApplication.class, args);
  }
}
