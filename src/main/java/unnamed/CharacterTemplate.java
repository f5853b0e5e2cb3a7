package unnamed;

/**
 * A hero or enemy of property.bin.
 */
public final class CharacterTemplate {
    public String name;
    // 21 entries: [0] template id, [1] base level, [2..20] initial stats 0..18
    public int[] values;
    public short[] skills;
    // enemies: (item id, drop chance %) pairs
    public short[] abilities;
}
