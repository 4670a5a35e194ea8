/*
 * Stores a count in mCount behind hand-written getCount and setCount; use increments it by one.
 */
package p;

import lombok.experimental.Accessors;

@Accessors(prefix = "m")
public class Prefixed {
	int mCount;

	int getCount() {
		return mCount;
	}

	void setCount(int count) {
		mCount = count;
	}

	void use() {
		setCount(getCount() + 1);
	}
}
