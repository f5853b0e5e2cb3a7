/*
 * Loads the game's packed data resources into static fields. Each resource is an int length
 * followed by that many bytes, which are XOR-decoded with a repeating key and then parsed in a
 * fixed order through a DataInputStream. loadGameData fills the dialog, HUD, string, tile, stage
 * and table arrays and hands part of its stream to FeatureFlags. loadConfig appends to the string
 * arrays and rewrites placeholders in the dialog and HUD texts, so it needs loadGameData to have
 * run first whenever those counts are non-zero.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DataLoader {

    public static String[] strings;
    public static int[] stringParamA;
    public static int[] stringParamB;
    public static String title;
    public static String version;
    public static String[] dialogTexts;
    public static String[] hudLabels;
    public static String language;
    private static String[] stageNames;
    public static boolean enabled;
    public static int levelCount;
    public static short[][] tileMaps;
    public static int[][] intTables;
    public static boolean musicEnabled;
    private static String[] entryNames;
    private static String[] entryValues;
    private static int[] entryCodes;
    private static boolean[] entryFlags;
    private static byte entryCount;
    public static String exTag;
    public static int[] exCodes;

    public static void loadExtraData() throws IOException {
        // The key is the bytes of a fixed literal in the platform default charset, whereas the
        // other two loaders take their key from the caller.
        byte[] key = "FantasyCastle".getBytes();

        SaveManager.openResource("/", "exdata.bin");
        byte[] buffer = new byte[SaveManager.reader.readInt()];
        SaveManager.reader.readFully(buffer);
        SaveManager.reader.close();
        xorDecode(buffer, key);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
        exTag = in.readUTF();
        // A signed count byte comes first, then one unsigned byte per code; the byte after the
        // codes is read and discarded.
        exCodes = new int[in.readByte()];
        for (int i = 0; i < exCodes.length; i++) {
            exCodes[i] = in.readUnsignedByte();
        }
        in.readUnsignedByte();
    }

    public static void loadConfig(byte[] key) throws IOException {
        SaveManager.openResource("/", "cfg.bin");
        byte[] raw = new byte[SaveManager.reader.readInt()];
        SaveManager.reader.readFully(raw);
        SaveManager.closeResource();
        xorDecode(raw, key);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));

        // language is set to "0" by this loader rather than read from the file.
        language = "0";

        // These two strings are skipped, but they must still be read so that later fields line up.
        in.readUTF();
        in.readUTF();

        // The count is a signed byte, so stored values 128–255 read as negative; like zero, they
        // leave any entry arrays from an earlier call untouched.
        entryCount = in.readByte();
        if (entryCount > 0) {
            entryNames = new String[entryCount];
            entryValues = new String[entryCount];
            entryCodes = new int[entryCount];
            entryFlags = new boolean[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryNames[i] = in.readUTF();
                entryValues[i] = in.readUTF();
                entryCodes[i] = in.readInt();
                entryFlags[i] = in.readBoolean();
            }
        }

        musicEnabled = in.readBoolean();
        levelCount = in.readInt();
        enabled = in.readBoolean();
        // These five values are read only to advance the stream.
        in.readUTF();
        in.readBoolean();
        in.readInt();
        in.readInt();
        in.readInt();

        // Extras are appended after the strings from loadGameData, so existing indices stay valid:
        // 10 loaded strings plus 3 extras gives arrays of 13, with the new entries at 10–12.
        int extraCount = in.readInt();
        if (extraCount > 0) {
            String[] resized = new String[strings.length + extraCount];
            int[] resizedParamA = new int[strings.length + extraCount];
            int[] resizedParamB = new int[strings.length + extraCount];
            System.arraycopy(strings, 0, resized, 0, strings.length);
            System.arraycopy(stringParamA, 0, resizedParamA, 0, strings.length);
            System.arraycopy(stringParamB, 0, resizedParamB, 0, strings.length);
            for (int i = 0; i < extraCount; i++) {
                resized[strings.length + i] = in.readUTF();
                resizedParamA[strings.length + i] = in.readInt();
                resizedParamB[strings.length + i] = in.readInt();
            }
            strings = resized;
            stringParamA = resizedParamA;
            stringParamB = resizedParamB;
        }

        version = in.readUTF();
        title = in.readUTF();

        // Each group is a group id byte and a flag for an optional int list (count, then values),
        // followed by two booleans for setEnabled; setValues is called only when the list is
        // present.
        int featureGroups = in.readInt();
        for (int g = 0; g < featureGroups; g++) {
            byte groupId = in.readByte();
            if (in.readBoolean()) {
                int[] values = new int[in.readInt()];
                for (int v = 0; v < values.length; v++) {
                    values[v] = in.readInt();
                }
                FeatureFlags.setValues(groupId, values.length, values);
            }
            FeatureFlags.setEnabled(groupId, in.readBoolean(), in.readBoolean());
        }

        int dialogCount = in.readInt();
        if (dialogCount > 0) {
            String[] dialogEntries = new String[dialogCount];
            for (int d = 0; d < dialogCount; d++) {
                dialogEntries[d] = in.readUTF();
            }

            // replace the first "$[n]" marker in each text with entry n
            int total = dialogTexts.length;
            for (int i = 0; i < total; i++) {
                String text = dialogTexts[i];
                // Markers are handled in the order 1..dialogCount on the updated text, so an
                // inserted entry that contains a higher-numbered marker gets that marker replaced
                // as well.
                for (int d = 1; d <= dialogCount; d++) {
                    if (text != null
                            && text.indexOf(new StringBuffer().append("$[").append(d).append("]").toString()) >= 0) {
                        int pos = text.indexOf(new StringBuffer().append("$[").append(d).append("]").toString());
                        // The cut skips 3 characters for "$[" and "]" plus the digits of d; for d
                        // = 12 the marker "$[12]" is 5 characters long.
                        text = new StringBuffer().append(text.substring(0, pos)).append(dialogEntries[d - 1]).append(text.substring(pos + 3 + String.valueOf(d).length())).toString();
                    }
                }
                dialogTexts[i] = text;
            }

            int hudCount = hudLabels.length;
            for (int i = 0; i < hudCount; i++) {
                String text = hudLabels[i];
                for (int d = 1; d <= dialogCount; d++) {
                    if (text != null
                            && text.indexOf(new StringBuffer().append("$[").append(d).append("]").toString()) >= 0) {
                        int pos = text.indexOf(new StringBuffer().append("$[").append(d).append("]").toString());
                        text = new StringBuffer().append(text.substring(0, pos)).append(dialogEntries[d - 1]).append(text.substring(pos + 3 + String.valueOf(d).length())).toString();
                    }
                }
                hudLabels[i] = text;
            }
        }
    }

    public static void loadGameData(byte[] key) throws IOException {
        SaveManager.openResource("/", "gamedata.bin");
        byte[] raw = new byte[SaveManager.reader.readInt()];
        SaveManager.reader.readFully(raw);
        SaveManager.closeResource();
        xorDecode(raw, key);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));

        // Sections follow in a fixed order and every count is a 4-byte int, so a mismatch in any
        // section shifts every read after it.
        int dialogCount = in.readInt();
        dialogTexts = new String[dialogCount];
        for (int i = 0; i < dialogCount; i++) {
            dialogTexts[i] = in.readUTF();
        }

        int hudCount = in.readInt();
        hudLabels = new String[hudCount];
        for (int i = 0; i < hudCount; i++) {
            hudLabels[i] = in.readUTF();
        }

        int stringCount = in.readInt();
        strings = new String[stringCount];
        stringParamA = new int[stringCount];
        stringParamB = new int[stringCount];
        for (int i = 0; i < stringCount; i++) {
            strings[i] = in.readUTF();
            stringParamA[i] = in.readInt();
            stringParamB[i] = in.readInt();
        }

        // FeatureFlags reads its own section from this same stream, and must consume exactly those
        // bytes before the tile section begins.
        FeatureFlags.load(in);

        int tileCount = in.readInt();
        // Tile maps are 1-based: slot 0 stays null, and maps fill slots 1..tileCount.
        tileMaps = new short[tileCount + 1][];
        for (int t = 1; t <= tileCount; t++) {
            short[] tile = new short[in.readInt()];
            for (int v = 0; v < tile.length; v++) {
                tile[v] = in.readShort();
            }
            tileMaps[t] = tile;
        }

        // Stage names use the same 1-based layout, with a null slot 0.
        stageNames = new String[in.readInt() + 1];
        for (int s = 1; s < stageNames.length; s++) {
            stageNames[s] = in.readUTF();
        }

        int tableCount = in.readInt();
        intTables = new int[tableCount][];
        for (int t = 0; t < tableCount; t++) {
            int[] table = new int[in.readInt()];
            for (int v = 0; v < table.length; v++) {
                table[v] = in.readInt();
            }
            intTables[t] = table;
        }

        in.close();
    }

    /**
     * Decodes in place by XORing each byte with the key repeated across the data; with a 3-byte
     * key, data index 4 uses key[1]. The key must be non-empty whenever the data is.
     */
    private static void xorDecode(byte[] data, byte[] key) {
        int dataLen = data.length;
        int keyLen = key.length;
        int k = 0;
        for (int i = 0; i < dataLen; i++) {
            data[i] = (byte) (data[i] ^ key[k]);
            k++;
            if (k == keyLen) {
                k = 0;
            }
        }
    }
}
