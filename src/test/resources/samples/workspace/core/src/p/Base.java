/*
 * Abstract Shape that leaves area abstract; its final fixed method calls the private hidden one.
 */
package p;

public abstract class Base implements Shape {
	protected Base() {
	}

	@Override
	public abstract double area();

	static void util() {
	}

	private void hidden() {
	}

	public final void fixed() {
		hidden();
	}
}
