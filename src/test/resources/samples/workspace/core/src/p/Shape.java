/*
 * Declares the single abstract area method that Base, Circle and Solid build on.
 */
package p;

public interface Shape {
	double area();
}
