/*
 * Sample whose key bound.region resolves to this constructor.
 */
package demo;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("bound")
public class Bound {
	public Bound(String region) {
	}
}
