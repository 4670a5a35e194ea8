/*
 * Reads a Point's x coordinate through its public getter.
 */
package p;

class PointTest {
	int read(Point point) {
		return point.getX();
	}
}
