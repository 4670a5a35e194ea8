/*
 * Extends Circle and, in use, builds five method references without calling them: a static, a
 * bound instance, a super, a library static and a constructor reference.
 */
package p;

import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

class Refs extends Circle {
	static int bar(Object o) {
		return 0;
	}

	int own(Object o) {
		return 1;
	}

	void use() {
		Function<Object, Integer> a = Refs::bar;
		Function<Object, Integer> b = this::own;
		DoubleSupplier c = super::area;
		Function<Object, String> d = String::valueOf;
		Supplier<Refs> e = Refs::new;
	}
}
