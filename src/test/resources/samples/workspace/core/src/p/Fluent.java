/*
 * Holds a name behind hand-written fluent getter and setter, plus name(int) returning it repeated;
 * use chains all three.
 */
package p;

@lombok.experimental.Accessors(fluent = true)
public class Fluent {
	String name;

	String name() {
		return name;
	}

	Fluent name(String value) {
		name = value;
		return this;
	}

	String name(int times) {
		return name.repeat(times);
	}

	void use() {
		name(name()).name(2);
	}
}
