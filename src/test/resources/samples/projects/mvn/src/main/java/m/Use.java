/*
 * Sample whose IsEqual::equalTo resolves only once hamcrest is on its classpath.
 */
package m;

import java.util.function.Function;

import org.hamcrest.core.IsEqual;

class Use {
	Function<String, Object> matcher = IsEqual::equalTo;
}
