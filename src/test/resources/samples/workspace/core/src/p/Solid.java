/*
 * Package-private sub-interface of Shape that redeclares area with the same signature.
 */
package p;

interface Solid extends Shape {
	@Override
	double area();
}
