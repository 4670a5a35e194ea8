/*
 * Gives p.Base a concrete subclass whose area is always 4.
 */
package q;

public class Square extends p.Base {
	@Override
	public double area() {
		return 4;
	}
}
