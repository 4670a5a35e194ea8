/*
 * Declares a memberless subclass of A that inherits A's empty describe method.
 */
package h;

public class C extends A {
}
