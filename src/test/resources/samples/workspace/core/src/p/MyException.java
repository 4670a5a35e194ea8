/*
 * Declares a checked exception with no members, which Outer.risky declares it throws.
 */
package p;

public class MyException extends Exception {
}
