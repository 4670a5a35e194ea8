/*
 * Returns a Hamcrest matcher that tests objects for equality with the string a.
 */
package p;

import org.hamcrest.core.IsEqual;

public class Matching {
	Object equal() {
		return IsEqual.equalTo("a");
	}
}
