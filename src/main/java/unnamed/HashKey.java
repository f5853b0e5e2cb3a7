/*
 * Map key whose hashCode and equals use only the int passed first; the two booleans and the
 * argument array ride along without affecting equality.
 */
package unnamed;

public final class HashKey {

    public HashKey(int i1, boolean flag, boolean flag2, Object[] aobj) {
        hash = i1;
        dirty = flag;
        locked = flag2;
        args = aobj;
    }

    public final int hashCode() {
        return hash;
    }

    public final boolean equals(Object obj) {
        HashKey key1;
        if (!(obj instanceof HashKey)) {
            return false;
        }
        return (key1 = (HashKey) obj).hash == hash;
    }

    private int hash;

    public boolean locked;

    public boolean dirty;

    public Object[] args;

}
