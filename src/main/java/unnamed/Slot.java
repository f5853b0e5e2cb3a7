package unnamed;

/**
 * A mission: `amission index name` adds it, `smission index hits` sets its status.
 */
public final class Slot {
    public int index;
    public int hits;
    public String name;

    public Slot(int index, String name) {
        this.index = index;
        this.name = name;
    }
}
