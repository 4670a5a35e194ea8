/*
 * Injects app.name (defaulting to fallback in the first field only) and app.host-name through
 * value placeholders, and parses app.port from an Environment as an int.
 */
package demo;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;

public class Service {
	@Value("${app.name:fallback}")
	String name;

	@Value("${app.name}")
	String again;

	@Value("${app.host-name}")
	String host;

	int port(Environment environment) {
		return Integer.parseInt(environment.getProperty("app.port"));
	}
}
