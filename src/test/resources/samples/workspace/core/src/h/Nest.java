/*
 * Nests two static classes, Leaf extending Mid, adding a public method beside Mid's
 * package-private one.
 */
package h;

public class Nest {
	static class Mid {
		void shared() {
		}
	}

	static class Leaf extends Mid {
		public void own() {
		}
	}
}
