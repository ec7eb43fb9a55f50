/*
 * An empty Spring configuration class that declares no beans or settings.
 */
package cse.console.proxy;

import org.springframework.context.annotation.Configuration;

@Configuration
public class AutoConfig {

}
