/*
 * Declares an interface with no members, which D implements.
 */
package h;

public interface Sized {
}
