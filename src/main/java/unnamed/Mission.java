package unnamed;

/**
 * A mission: `amission index name` adds it, `smission index hits` sets its status.
 */
public final class Mission {
    public int index;
    /**
     * Status set by smission; the tests read 1 as open and 2 as done.
     */
    public int hits;
    public String name;

    public Mission(int index, String name) {
        this.index = index;
        this.name = name;
    }
}
