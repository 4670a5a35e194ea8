/*
 * Wraps a private int x with getter and setter; move sets x to twice its old value plus two, so 3
 * becomes 8.
 */
package p;

public class Point {
	private int x;

	public int getX() {
		return x;
	}

	public void setX(int value) {
		x = value;
	}

	void move() {
		int y = x;
		x += 1;
		x++;
		setX(getX() + y);
	}
}
