package unnamed;

/**
 * One item or skill of item.bin (skills are types 20-26), shared by every user of the id.
 */
public final class ItemDef {
    public short id;
    public String name;
    public String description;
    public byte type;
    public int price;
    // copies owned (equipped ones included) and copies equipped
    public int count;
    public int usedCount;
    // [0] icon frame, then by type (see Database.loadItems)
    public short[] params;
    public short[] extras;
    // type 26: (stat, value) pairs added when learned
    public short[] statBonuses;
}
