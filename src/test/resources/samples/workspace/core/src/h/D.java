/*
 * Implements the empty Sized interface and reports a fixed volume of 1.
 */
package h;

public class D implements Sized {
	public int volume() {
		return 1;
	}
}
