/*
 * Implements Shape with an area that always returns 3.
 */
package p;

public class Circle implements Shape {
	@Override
	public double area() {
		return 3;
	}
}
