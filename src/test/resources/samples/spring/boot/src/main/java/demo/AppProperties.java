/*
 * Sample properties class under prefix app whose field, nested Server field and setter are targets
 * of configuration lookups.
 */
package demo;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "app")
public class AppProperties {
	private String hostName;
	private Server main = new Server();
	private List<Server> servers;
	private Map<String, Server> named;

	public void setTimeout(int timeout) {
	}

	public static class Server {
		private String host;
	}
}
