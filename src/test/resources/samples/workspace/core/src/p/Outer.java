/*
 * run maps a MyException from risky to an IOException, and otherwise ends by throwing the
 * unchecked nested InnerException.
 */
package p;

import java.io.IOException;

public class Outer {
	static class InnerException extends RuntimeException {
	}

	void risky() throws MyException {
	}

	void run() throws IOException {
		try {
			risky();
		} catch (MyException e) {
			throw new IOException();
		}
		throw new Outer.InnerException();
	}
}
