/*
 * Wraps a single int for use as a hash key: hashCode returns the value directly, and equals
 * matches only another IntKey2 holding the same value.
 */
package unnamed;

public final class IntKey2 {
    public int value;

    public IntKey2() {
    }

    public IntKey2(int value) {
        this.value = value;
    }

    public final int hashCode() {
        return this.value;
    }

    public final boolean equals(Object other) {
        if (!(other instanceof IntKey2)) {
            return false;
        } else {
            IntKey2 key = (IntKey2)other;
            if (key.value == this.value) {
                return true;
            } else {
                return false;
            }
        }
    }
}
