/*
 * Fixed-capacity LIFO stack of ints backed by an array allocated once in the constructor; push,
 * pop and peek throw a RuntimeException on overflow or when the stack is empty.
 */
package unnamed;

public final class IntStack {

    public int size;
    private int[] stack;

    public IntStack(int capacity) {
        if (capacity < 1) {
            throw new RuntimeException();
        }
        stack = new int[capacity];
    }

    public final void push(int value) {
        if (size < stack.length) {
            stack[size++] = value;
        } else {
            throw new RuntimeException();
        }
    }

    public final int pop() {
        if (size > 0) {
            return stack[--size];
        }
        throw new RuntimeException();
    }

    public final int peek() {
        if (size > 0) {
            return stack[size - 1];
        }
        throw new RuntimeException();
    }

    /**
     * Bounds are checked against capacity, not size, so slots above the top can be read and return
     * values last stored there or left behind by pop.
     */
    public final int get(int index) {
        if (index >= 0 && index < stack.length) {
            return stack[index];
        }
        throw new RuntimeException();
    }
}
