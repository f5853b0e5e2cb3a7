/*
 * Static helpers for a save-based game: reading bundled resources, parsing delimited text,
 * building item display lists, and keeping save data in record stores. Text arrives as
 * length-prefixed UTF-8 strings from the shared reader, and splitNested cuts these into rows and
 * cells that the array readers turn into numbers. Each record store used here holds a single
 * record, written by saveRecordBytes and read back as bytes, an int or a UTF string. saveArchive
 * and loadArchive write and read the same field order for a save slot, plus a feature-flag store
 * and a play-time store. Both need setState to have been called first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Helpers for resources, text parsing, record stores and save slots.
 */
public final class SaveManager {

    /**
     * Stream opened by openResource and shared by the callers that read from it; it is null after
     * a failed open or after closeResource.
     */
    public static DataInputStream reader;
    /**
     * Scratch buffer of 51200 bytes reused by readString, so a string longer than this cannot be
     * read.
     */
    public static byte[] buffer = new byte[0xC800];
    private static StringBuffer pathBuilder = new StringBuffer();
    /**
     * Seeded from the clock, so randomInt gives a different sequence on each run.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Separator stacks reused on every split: splitStarts holds row bounds and splitEnds holds
     * cell bounds, so the inner cell scan does not overwrite the outer row bounds.
     */
    private static IntStack splitStarts = new IntStack(256);
    private static IntStack splitEnds = new IntStack(256);
    /**
     * Engine whose parties, money, missions and map the archive methods read and fill; it must be
     * set through setState first.
     */
    private static StoryEngine state = null;
    /**
     * Index 0 holds the slot last saved, and indices 1 to 3 hold the played milliseconds of each
     * slot.
     */
    private static long[] times = new long[4]; // playtime records
    /**
     * Slot of the last successful load or save, starting at 1.
     */
    private static int recordIndex = 1;
    /**
     * Clock reading taken when the play-time base was last set; the time since then is added to
     * playedBase when a slot is saved.
     */
    private static long startMillis;
    private static long playedBase = 0L;
    /**
     * Display strings built by formatTime, kept in step with times.
     */
    private static String[] timeLabels = new String[4];

    /**
     * Returns true and leaves the stream in reader when prefix plus resource names an existing
     * resource. Callers read from reader and then call closeResource.
     */
    public static boolean openResource(String prefix, String resource) {
        // When free memory is low, a collection is requested and the thread pauses three seconds
        // before the open.
        if (lowMemory()) {
            int sleepTime = 3000;
            try {
                System.gc();
                Thread.sleep((long) sleepTime);
            } catch (Exception e) {
            }
        }
        if (pathBuilder.length() > 0) {
            pathBuilder.delete(0, pathBuilder.length());
        }
        if (prefix != null) {
            pathBuilder.append(prefix);
        }
        pathBuilder.append(resource);
        InputStream is;
        if ((is = pathBuilder.getClass().getResourceAsStream(pathBuilder.toString())) != null) {
            reader = new DataInputStream(is);
            return true;
        }
        // Clearing reader makes a failed open leave no stale stream from an earlier call.
        reader = null;
        return false;
    }

    /**
     * A close that throws leaves reader set.
     */
    public static void closeResource() {
        if (reader != null) {
            try {
                reader.close();
                reader = null;
            } catch (IOException e) {
            }
        }
    }

    /**
     * The remainder keeps the sign of nextInt, and abs folds it into 0 to bound-1; for example -7
     * % 5 = -2, giving 2.
     */
    public static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    // Splits into rows by delimiter and each row into cells by nestDelim, stripping surrounding quotes.
    public static Object[] splitNested(String input, char delimiter, char nestDelim) {
        int prevIndex;
        // Rows are one fewer than the segments, so text after the last delimiter is dropped. For
        // "a;b;" the separators are -1, 1, 3 and 4, giving three segments and two rows, "a" and
        // "b".
        int rowCount = markSeparators(input, delimiter, 0, input.length(), splitStarts) - 1;
        Object[] rows = new Object[rowCount];
        int rowIndex = 0;
        while (rowIndex < rows.length) {
            // Each row is scanned only between its own separator bounds, from one past the
            // previous delimiter up to the next one.
            int numCells = markSeparators(input, nestDelim, splitStarts.get((prevIndex = rowIndex)) + 1, splitStarts.get(prevIndex + 1), splitEnds);
            String[] cells = new String[numCells];
            int cellIndex = 0;
            while (cellIndex < cells.length) {
                // Each cell runs from one past a separator to the next separator; a single leading
                // and a single trailing quote are trimmed.
                int segBegin = splitEnds.get(cellIndex) + 1;
                if (input.charAt(segBegin) == '\"') {
                    segBegin++;
                }
                int segEnd = splitEnds.get(cellIndex + 1);
                if (input.charAt(segEnd - 1) == '\"') {
                    segEnd--;
                }
                cells[cellIndex] = input.substring(segBegin, segEnd);
                cellIndex++;
            }
            rows[rowIndex] = cells;
            rowIndex++;
        }
        return rows;
    }

    // Records delimiter positions (bracketed by offset - 1 and length); spaces inside quotes are skipped.
    private static int markSeparators(String input, char delimiter, int offset, int length, IntStack indices) {
        // Starts at 1, meaning delimiters count; a quote toggles it only when splitting on spaces,
        // so for "\"x y\" z" only the last space splits.
        int insideString = 1;
        indices.size = 0;
        // The offset - 1 and length sentinels let every segment be read as the span from one
        // stored index plus one up to the next.
        indices.push(offset - 1);
        int i = offset;
        while (i < length) {
            char ch = input.charAt(i);
            if (delimiter == ' ' && ch == '\"') {
                insideString = insideString != 0 ? 0 : 1;
            }
            if (insideString != 0 && ch == delimiter) {
                indices.push(i);
            }
            i++;
        }
        indices.push(length);
        // Returns the number of segments, one more than the number of delimiters found.
        return indices.size - 1;
    }

    /**
     * Returns null for a zero length or on any read or decode failure.
     */
    public static String readString(DataInputStream in) {
        try {
            int len;
            if ((len = in.readUnsignedByte()) <= 0) {
                return null;
            }
            // 255 marks a following byte-swapped 16-bit length
            if (len == 255) {
                int lenShort;
                // The two bytes after the 255 marker are a low-byte-first length: bytes 0x2C 0x01
                // read as 0x2C01 and swap to 0x012C, which is 300.
                len = (lenShort = in.readUnsignedShort()) >> 8 | (lenShort & 0xff) << 8;
            }
            // A length beyond the 51200-byte buffer makes this call throw, and the catch returns
            // null.
            in.readFully(buffer, 0, len);
            // A terminating zero is stored after the text when it fits in the buffer.
            if (len < buffer.length) {
                buffer[len] = (byte) 0;
            }
            return new String(buffer, 0, len, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits with ';' between rows and spaces between cells; an empty or unreadable string gives
     * null.
     */
    public static Object[] readStringArray(DataInputStream in) {
        String raw;
        if ((raw = readString(in)) != null && raw.length() > 0) {
            return splitNested(raw, ';', ' ');
        }
        return null;
    }

    /**
     * Same split as readStringArray, but the rows are wrapped in a CircularQueue.
     */
    public static CircularQueue readRow(DataInputStream in) {
        String raw;
        if ((raw = readString(in)) != null && raw.length() > 0) {
            Object[] rows = splitNested(raw, ';', ' ');
            return new CircularQueue(rows);
        }
        return null;
    }

    public static short[] readShortArray(DataInputStream in) {
        Object[] parts;
        if ((parts = readStringArray(in)) != null) {
            String[] packets;
            // Only the first row is used; for "1 2 3;" the result is {1, 2, 3}, and each value is
            // cast to short.
            short[] result = new short[(packets = (String[]) parts[0]).length];
            int i = 0;
            while (i < packets.length) {
                result[i] = (short) Integer.parseInt(packets[i]);
                i++;
            }
            return result;
        }
        return null;
    }

    public static int[] readIntArray(DataInputStream in) {
        Object[] parts;
        if ((parts = readStringArray(in)) != null) {
            String[] packets;
            // As in readShortArray, only the first row is converted.
            int[] result = new int[(packets = (String[]) parts[0]).length];
            int i = 0;
            while (i < packets.length) {
                result[i] = Integer.parseInt(packets[i]);
                i++;
            }
            return result;
        }
        return null;
    }

    /**
     * Parses input from begin to end-1 from the last digit backwards, with an optional leading
     * minus. For "x-42y" with begin 1 and end 4 the minus is skipped, '2' adds 2 and '4' adds 40,
     * giving -42. Other characters are not rejected.
     */
    public static int parseInt(String input, int begin, int end) {
        int step = 1;
        if (input.charAt(begin) == '-') {
            step = -1;
            begin++;
        }
        int result = 0;
        int multiplier = 1;
        while (end-- > begin) {
            result += multiplier * (input.charAt(end) - 48);
            multiplier *= 10;
        }
        return result * step;
    }

    /**
     * Clears container and then adds one record per name, with an empty second field and an amount
     * of -1 when amounts is null.
     */
    public static void fillItems(Vector container, String[] names, String[] details, int[] amounts) {
        container.removeAllElements();
        int i = 0;
        while (i < names.length) {
            container.addElement(new ScoreRecord(names[i], "", amounts == null ? -1 : amounts[i]));
            i++;
        }
    }

    /**
     * Builds display records for items that have a name, a count above zero, units left unused,
     * and a type in types. Each record's rank is the item's index in source, and the break gives
     * one record per item even if types repeats a value.
     */
    public static void filterItemsByType(short[] types, Vector source, Vector filtered, int amount) {
        filtered.removeAllElements();
        int i = 0;
        while (i < source.size()) {
            ItemDef item;
            if ((item = (ItemDef) source.elementAt(i)) != null && item.name != null && item.count > 0 && item.count != item.usedCount) {
                int j = 0;
                while (j < types.length) {
                    if (item.type == types[j]) {
                        ScoreRecord record;
                        (record = new ScoreRecord(item.name, item.description, amount)).rank = i;
                        record.scores[0] = Database.IMG_ITEM_ICONS;
                        // Slot 0 is the item icon image, slot 1 is the first param, and slot 2 is
                        // the number of units left, count minus usedCount.
                        record.scores[1] = item.params[0];
                        record.scores[2] = item.count - item.usedCount;
                        // Types 10 to 14 also get a palette color chosen by their third param.
                        if (item.type >= 10 && item.type <= 14) {
                            record.scores[4] = Screen.palette[item.params[2]];
                        }
                        filtered.addElement(record);
                        break;
                    }
                    j++;
                }
            }
            i++;
        }
    }

    /**
     * Output follows the order of ids; ids of zero or below are skipped, only the first item with
     * a given id is taken, and a repeated id gives a repeated record.
     */
    public static void collectItemsById(short[] ids, Vector source, Vector filtered, int amount) {
        filtered.removeAllElements();
        int i = 0;
        while (i < ids.length) {
            short id;
            if ((id = ids[i]) > 0) {
                int j = 0;
                while (j < source.size()) {
                    ItemDef kid;
                    if ((kid = (ItemDef) source.elementAt(j)) != null && kid.id == id) {
                        ScoreRecord record;
                        (record = new ScoreRecord(kid.name, kid.description, amount)).scores[0] = Database.IMG_ITEM_ICONS;
                        record.scores[1] = kid.params[0];
                        // Unlike filterItemsByType, slot 2 holds the third param here, not a
                        // remaining count.
                        record.scores[2] = kid.params[2];
                        record.rank = j;
                        filtered.addElement(record);
                        break;
                    }
                    j++;
                }
            }
            i++;
        }
    }

    public static int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Keeps value within 0 to limit; for example -3 gives 0 and 120 with limit 99 gives 99.
     */
    public static int clamp(int value, int limit) {
        if (value < 0) {
            return 0;
        }
        if (value > limit) {
            return limit;
        }
        return value;
    }

    /**
     * Writes an int length followed by the values, or -1 alone for null; readShortArrayRaw reads
     * this layout back.
     */
    public static void writeShortArray(DataOutputStream out, short[] array) throws IOException {
        if (array == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(array.length);
        int i = 0;
        while (i < array.length) {
            out.writeShort(array[i]);
            i++;
        }
    }

    public static short[] readShortArrayRaw(DataInputStream in) throws IOException {
        int len;
        // Any negative length, not only -1, is read as null.
        if ((len = in.readInt()) < 0) {
            return null;
        }
        short[] result = new short[len];
        int i = 0;
        while (i < result.length) {
            result[i] = in.readShort();
            i++;
        }
        return result;
    }

    /**
     * Same layout as writeShortArray with int values; it pairs with readIntArrayRaw.
     */
    public static void writeIntArray(DataOutputStream out, int[] array) throws IOException {
        if (array == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(array.length);
        int i = 0;
        while (i < array.length) {
            out.writeInt(array[i]);
            i++;
        }
    }

    public static int[] readIntArrayRaw(DataInputStream in) throws IOException {
        int len;
        if ((len = in.readInt()) < 0) {
            return null;
        }
        int[] result = new int[len];
        int i = 0;
        while (i < result.length) {
            result[i] = in.readInt();
            i++;
        }
        return result;
    }

    /**
     * A cell is walkable when it lies inside the map and its tile value is below 7.
     */
    public static boolean isWalkable(Sprite sprite, int x, int y) {
        if (x >= 0 && x <= sprite.mapX - 1 && y >= 0 && y <= sprite.mapY - 1) {
            int idx;
            // Tiles are stored in rows: x 3, y 2 on a map 10 wide is index 23.
            if ((idx = y * sprite.mapX + x) < 0 && idx >= sprite.mapData.length) {
                return false;
            }
            if (sprite.mapData[idx] >= 7) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Low means under 10240 free bytes.
     */
    public static boolean lowMemory() {
        if (Runtime.getRuntime().freeMemory() < 10240L) {
            return true;
        }
        return false;
    }

    /**
     * Bounds are exclusive, so a point on any edge, such as x equal to left, is outside.
     */
    public static boolean inBounds(int x, int y, int left, int top, int right, int bottom) {
        if (x > left && x < right && y > top && y < bottom) {
            return true;
        }
        return false;
    }

    /**
     * Reads record 1 of the named store as a writeUTF string; a missing store or any failure gives
     * null.
     */
    public static String loadRecordString(String name) {
        try {
            RecordStore store;
            byte[] data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis;
            String result = (dis = new DataInputStream(bais)).readUTF();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 9999 when the store is missing or its record has fewer than four bytes.
     */
    public static int readRecordInt(String name) {
        try {
            byte[] data;
            if ((data = readRecordBytes(name)) == null) {
                return 9999;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis;
            int result;
            return result = (dis = new DataInputStream(bais)).readInt();
        } catch (Exception e) {
            return 9999;
        }
    }

    /**
     * Reads record 1 of the store without creating it, so a missing store gives null.
     */
    public static byte[] readRecordBytes(String name) {
        try {
            RecordStore store;
            byte[] data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With overwrite set, any existing store is deleted first, and errors such as the store not
     * existing are ignored. The store is then opened or created, and its single record is added
     * when empty or replaced at id 1.
     */
    public static boolean saveRecordBytes(byte[] data, String name, boolean overwrite) {
        if (overwrite) {
            String delName = name;
            try {
                RecordStore.deleteRecordStore(delName);
            } catch (Exception e) {
            }
        }
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            // The inner catch also covers a failed open, where store is still null.
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            return false;
        }
    }

    /**
     * The int is written as four big-endian bytes. saveRecordBytes is called with deletion
     * enabled, so the store is recreated holding only these bytes.
     */
    public static boolean saveRecordInt(int value, String name, boolean overwrite) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(value);
        } catch (Exception e) {
        }
        byte[] data;
        return saveRecordBytes(data = baos.toByteArray(), name, true);
    }

    /**
     * Tries each name in providerNames in order. The first class that loads decides the result:
     * true even if creating an instance is refused. Returns false when no class loads.
     */
    public static boolean probeClasses() {
        try {
            int i = 0;
            while (i < Constants.providerNames.length) {
                Class cls;
                try {
                    // A name that fails to load moves the loop on to the next one.
                    cls = Class.forName(Constants.providerNames[i]);
                } catch (ClassNotFoundException e) {
                    i++;
                    continue;
                }
                cls.newInstance();
                return true;
            }
        } catch (InstantiationException e) {
            return true;
        } catch (IllegalAccessException e) {
            return true;
        }
        return false;
    }

    public static void setState(StoryEngine engine) {
        state = engine;
    }

    public static long getTime(int index) {
        return times[index];
    }

    public static String getTimeLabel(int index) {
        return timeLabels[index];
    }

    public static int getRecordIndex() {
        return recordIndex;
    }

    /**
     * Restarts the play-time count from millis at the current moment.
     */
    public static void setBaseTime(long millis) {
        playedBase = millis;
        startMillis = System.currentTimeMillis();
    }

    /**
     * A missing time store leaves times and labels unchanged. Otherwise all four longs are read,
     * and a slot index above 0 resumes the play timer from that slot's stored time.
     */
    public static void loadTimes(int saveIndex) {
        byte[] data;
        if ((data = readRecordBytes("time")) != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                int i = 0;
                while (i < times.length) {
                    times[i] = dis.readLong();
                    timeLabels[i] = formatTime(times[i]);
                    i++;
                }
            } catch (Exception e) {
                // A short or broken record resets the base to zero; a slot index above 0 then
                // replaces it below.
                setBaseTime(0L);
            }
            if (saveIndex > 0) {
                setBaseTime(times[saveIndex]);
            }
        }
    }

    /**
     * saveIndex must be 1 to 3, since index 0 is overwritten with the slot number itself.
     */
    private static void saveTimes(int saveIndex) {
        // Played time is the time since setBaseTime plus the base it was given.
        times[saveIndex] = System.currentTimeMillis() - startMillis + playedBase;
        times[0] = (long) saveIndex;
        timeLabels[saveIndex] = formatTime(times[saveIndex]);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            int i = 0;
            while (i < times.length) {
                // Values are made non-negative before all 32 bytes are written back to the time
                // store.
                times[i] = Math.abs(times[i]);
                dos.writeLong(times[i]);
                i++;
            }
        } catch (Exception e) {
        }
        byte[] data;
        saveRecordBytes(data = baos.toByteArray(), "time", false);
    }

    /**
     * Returns null on success or a message string on failure, and updates recordIndex only on
     * success. The read order must match saveArchive field for field.
     */
    public static String loadArchive(int index, DataInputStream save) {
        try {
            // The current map image is released before the slot is read, even if the slot later
            // turns out to be missing.
            if (state.imageMapId > 0) {
                Database.releaseImage(state.imageMapId);
                state.imageMapId = -1;
            }
            byte[] data;
            if ((data = readRecordBytes("record" + index)) == null || data.length < 1) {
                return "无效存档";
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Both the active and the benched party are read the same way: a count, then each
            // hero's index and its own data.
            Vector[] teams = new Vector[]{state.players, state.benchedPlayers};
            int i = 0;
            while (i < teams.length) {
                int j = dis.readInt();
                teams[i].removeAllElements();
                int k = 0;
                while (k < j) {
                    Character hero;
                    (hero = new Character(dis.readInt(), false)).load(dis);
                    teams[i].addElement(hero);
                    k++;
                }
                i++;
            }
            // Slot -1 holds only the parties, shared data and money, so it restores no map,
            // missions or position.
            if (index != -1) {
                Database.loadProgress(dis, false);
                Database.loadShared(dis, false);
                state.nfPending = false;
                state.money = dis.readInt();
                state.animationName = dis.readUTF();
                state.playerSpriteId = dis.readInt();
                state.speedLevel = dis.readByte();
                state.missions = new Vector();
                int missionCount = dis.readInt();
                int m = 0;
                while (m < missionCount) {
                    Mission mission;
                    (mission = new Mission(0, null)).index = dis.readInt();
                    mission.hits = dis.readInt();
                    mission.name = dis.readUTF();
                    state.missions.addElement(mission);
                    m++;
                }
                state.savedMapId = dis.readInt();
                state.savedX = dis.readInt();
                state.savedY = dis.readInt();
                state.savedDirection = dis.readInt();
                state.savedSpawnDelay = dis.readInt();
                // The scene is rebuilt from the saved map and position, and the saved spawn delay
                // is set only after the scene is loaded.
                state.loadScene(state.savedMapId, state.savedX, state.savedY, state.savedDirection);
                state.switchPanel(4, 0);
                state.map.spawnDelay = state.savedSpawnDelay;
                loadTimes(index);
            } else {
                // Short layout for slot -1, matching the else branch of saveArchive.
                Database.loadShared(dis, false);
                state.money = dis.readInt();
            }
            dis.close();
            byte[] funcData;
            // Feature flags are restored only if their separate store exists; a missing store does
            // not fail the load.
            if ((funcData = readRecordBytes("funcr" + index)) != null) {
                DataInputStream funcDis;
                FeatureFlags.loadChecked(funcDis = new DataInputStream(new ByteArrayInputStream(funcData)));
                funcDis.close();
            }
        } catch (Exception e) {
            // Any read error, such as a truncated record, ends the load here, and parties already
            // cleared stay as they are.
            return "读档失败";
        }
        recordIndex = index;
        return null;
    }

    /**
     * Returns null on success or a message string on failure.
     */
    public static String saveArchive(int index, DataOutputStream save) {
        Object combatMap = null;
        Sprite hero = state.map.findSprite(0);
        // Saving is refused when the map's indoor flag is false.
        if (!state.map.indoor) {
            return "此场景不能存档,请换一个场景保存";
        }
        int i = 0;
        // objectPositions holds x,y pairs side by side, and saving is refused when the hero stands
        // exactly on one of these positions.
        while (i < state.map.objectPositions.length / 2) {
            if (hero.boundRight == state.map.objectPositions[i << 1]
                    && hero.boundBottom == state.map.objectPositions[(i << 1) + 1]) {
                return "此位置不能存档,请换一个位置保存";
            }
            i++;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            Vector[] teams = new Vector[]{state.players, state.benchedPlayers};
            int teamIndex = 0;
            while (teamIndex < teams.length) {
                dos.writeInt(teams[teamIndex].size());
                int j = 0;
                while (j < teams[teamIndex].size()) {
                    Character hero2;
                    dos.writeInt((hero2 = (Character) teams[teamIndex].elementAt(j)).heroIndex);
                    hero2.save(dos);
                    j++;
                }
                teamIndex++;
            }
            // Slot -1 writes only the parties, shared data and money; every other slot writes the
            // full layout that loadArchive reads.
            if (index != -1) {
                Database.saveProgress(dos, false);
                Database.saveShared(dos);
                dos.writeInt(state.money);
                dos.writeUTF(state.animationName);
                dos.writeInt(state.playerSpriteId);
                dos.writeByte(state.speedLevel);
                dos.writeInt(state.missions.size());
                int i2 = 0;
                while (i2 < state.missions.size()) {
                    Mission m;
                    dos.writeInt((m = (Mission) state.missions.elementAt(i2)).index);
                    dos.writeInt(m.hits);
                    dos.writeUTF(m.name);
                    i2++;
                }
                dos.writeInt(state.map.mapId);
                dos.writeInt(hero.boundRight);
                dos.writeInt(hero.boundBottom);
                dos.writeInt(hero.baseRotation);
                dos.writeInt(state.map.spawnDelay);
                byte[] data;
                boolean ok = saveRecordBytes(data = baos.toByteArray(),
                        "record" + index, false);
                // Play time is recorded even when the record write failed; the error is returned
                // just after.
                saveTimes(index);
                if (!ok) {
                    return "文件错误";
                }
                Sprite hero3;
                // The hero sprite is marked dirty after a successful full save.
                if ((hero3 = state.map.findSprite(0)) != null) {
                    hero3.dirty = true;
                }
            } else {
                Database.saveShared(dos);
                dos.writeInt(state.money);
                if (!saveRecordBytes(baos.toByteArray(), "record" + index, false)) {
                    return "文件错误";
                }
            }
            dos.close();
            // Feature flags go to their own store for the slot; if this write fails, the main
            // record already written stays in place.
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream(400);
            DataOutputStream dos2;
            FeatureFlags.save(dos2 = new DataOutputStream(baos2));
            byte[] funcData;
            boolean funcOk;
            if (!(funcOk = saveRecordBytes(funcData = baos2.toByteArray(), "funcr" + index,
                    false))) {
                return "文件错误";
            }
            dos2.close();
        } catch (Exception e) {
            return "存档失败";
        }
        // recordIndex changes only when every store write succeeded.
        recordIndex = index;
        return null;
    }

    /**
     * Formats as hours and minutes without zero padding: 3,725,000 ms is 3725 s, giving 1 hour and
     * 2 minutes, "1:2".
     */
    private static String formatTime(long ms) {
        int seconds;
        int minutes = (seconds = (int) (ms / 1000L)) / 60 % 60;
        int hours = seconds / 3600;
        // Under one minute in total is shown as "0:1" rather than "0:0".
        if (minutes == 0 && hours == 0) {
            minutes = 1;
        }
        // Hours are capped at 99.
        int h = clamp(hours, 99);
        return h + ":" + minutes;
    }
}
