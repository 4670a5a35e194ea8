/*
 * Declares an empty package-private class q.Gen with no members.
 */
package q;

class Gen {
}
