/*
 * Extends A with a size counter that grow raises and shrink lowers by one.
 */
package h;

public class B extends A {
	int size;

	public void grow() {
		size++;
	}

	public void shrink() {
		size--;
	}
}
