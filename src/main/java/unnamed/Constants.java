/*
 * Shared constant tables: two provider name strings, two five-entry byte arrays, and one-entry int
 * arrays named codes and flags.
 */
package unnamed;

/**
 * 游戏常量定义类
 */
public interface Constants {
    public static final String[] providerNames = {
        "XMessage", "XConnection"
    };
    public static final byte[] shifts = {
        0x00, 0x02, 0x04, 0x08, 0x10
    };

    public static final byte[] indices = {
        0x00, 0x01, 0x02, 0x03, 0x04
    };
    public static final int[] codes = {
        0x001D
    };

    public static final int[] flags = {
        0x0001
    };
}
