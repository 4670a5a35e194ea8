/*
 * Declares an abstract base whose describe method does nothing, for subclasses to inherit.
 */
package h;

public abstract class A {
	public void describe() {
	}
}
