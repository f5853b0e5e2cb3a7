/*
 * Holds two Object arrays side by side in public, mutable fields.
 */
package unnamed;

public final class Pair {
    public Object[] first;
    public Object[] second;

    public Pair(final Object[] first, final Object[] second) {
        this.first = first;
        this.second = second;
    }
}
