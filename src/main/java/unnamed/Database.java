package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's data: images, texts, items and skills, event scripts, character templates, battle effects,
 * the registry of shapes and movers, and the save of item counts and event-done flags.
 */
public final class Database {

    // text ids: entries of /text.bin
    public static final int TEXT_BLANK = 0;
    public static final int TEXT_TAP_HINT = 1;
    public static final int TEXT_UNEQUIP = 2;
    public static final int TEXT_MISSION_STATUS = 3;
    public static final int unlockOkText = 4;
    public static final int unlockFailText = 5;
    public static final int payOfferPrefix = 6;
    public static final int payOfferSuffix = 7;
    public static final int payDonePrefix = 8;
    public static final int payDoneSuffix = 9;
    public static final int levelConfirmText = 10;
    public static final int moneyConfirmText = 11;
    public static final int onlineConfirmText = 12;
    public static final int confirmOptions = 13;
    public static final int itemFullText = 14;
    public static final int stringMaxReached = 15;
    public static final int normalPromptId = 16;
    public static final int swappedPromptId = 17;
    public static final int titleTextId = 18;
    public static final int loadingTextId = 19;
    public static final int stringBuyPrice = 20;
    public static final int stringSellPrice = 21;
    public static final int stringOwned = 22;
    public static final int victoryText = 23;
    public static final int defeatText = 24;

    // image ids of the interface sheets (/img/<id>.png); 1000 and up are map, battle and effect pictures
    public static final int fontSheet = 10;
    public static final int edgeLineSheet = 11;
    public static final int edgeCapSheet = 12;
    public static final int softKeySheet = 13;
    public static final int sideBarSheet = 14;
    public static final int frameCornerSheet = 15;
    public static final int ornateCornerSheet = 16;
    public static final int boxCornerSheet = 17;
    public static final int selectorSheet = 18;
    public static final int selectorPanelSheet = 21;
    public static final int selectorIconSheet = 22;
    public static final int spotCornerImage = 23;
    public static final int cursorImage = 24;
    public static final int arrowImage = 25;
    public static final int BACKDROP = 40;
    public static final int INTRO_BG = 41;
    public static final int INTRO_PRELOAD = 42;
    public static final int INTRO_LOGO_BASE = 43;
    public static final int INTRO_FRAME_BASE = 45;
    public static final int SLIDE_BASE = 48;
    public static final int ITEM_CENTER = 51;
    public static final int ITEM_SIDE = 52;
    public static final int ANIM_LEFT = 53;
    public static final int ANIM_RIGHT = 54;
    public static final int introSlide1 = 55;
    public static final int introSlide2 = 56;
    public static final int introSlide3 = 57;
    public static final int REST_ICON = 70;
    public static final int HP_UP = 71;
    public static final int HP_DOWN = 72;
    public static final int MP_UP = 73;
    public static final int MP_DOWN = 74;
    public static final int STATUS_LEFT = 75;
    public static final int STATUS_RIGHT = 76;
    public static final int iconArrow = 77;
    public static final int iconGold = 78;
    public static final int iconFrame = 79;
    public static final int iconCursor = 80;
    public static final int iconAlly = 81;
    public static final int iconEnemy = 82;
    public static final int shopImageId = 90;
    public static final int quantityImageId = 91;
    public static final int IMG_ITEM_ICONS = 100;
    public static final int IMG_ARROWS = 101;
    public static final int IMG_TABS = 102;
    public static final int IMG_MONEY_DIGITS = 103;
    public static final int IMG_STAT_ICONS = 104;
    public static final int IMG_STAT_NAMES = 105;
    public static final int IMG_COMPARE = 106;
    public static final int IMG_MENU_ICONS = 107;
    public static final int IMG_REMOVE = 108;
    public static final int IMG_BADGE = 109;
    public static final int IMG_LEVEL_EXP_LABELS = 110;
    public static final int IMG_DIGITS = 111;
    public static final int IMG_BAR_LABELS = 112;
    public static final int IMG_SMALL_DIGITS = 113;
    public static final int IMG_MONEY = 114;
    public static final int IMG_TAB_CURSOR = 115;

    // battle effects of effect.bin, by effect id: [0] = {mode, anchor, delay of each step}, [1 + step] = pieces
    public static byte[][][] images;

    private static Hashtable sheets = new Hashtable();
    private static Hashtable registry = new Hashtable();
    private static Hashtable templates = new Hashtable();
    private static String[] texts;
    private static ItemDef[] items;
    private static HashKey[] events;

    /*
     * /text.bin: int n, then n x readString (text id 0..n-1; none may be empty).
     */
    public static void init() {
        SaveManager.openResource("/", "text.bin");
        try {
            texts = new String[SaveManager.reader.readInt()];
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        for (int i = 0; i < texts.length; i++) {
            texts[i] = SaveManager.readString(SaveManager.reader);
        }
        SaveManager.closeResource();
    }

    public static String getText(int id) {
        return texts[id];
    }

    /*
     * /img/<id>.png: byte cols, byte rows, then the PNG. Read through a stream of its own, not
     * SaveManager.reader: the paint thread loads images too.
     */
    public static TileSheet getImage(int id) {
        IntKey2 key = new IntKey2(id);
        TileSheet sheet = (TileSheet) sheets.get(key);
        InputStream is;
        if (sheet == null && (is = Database.class.getResourceAsStream("/img/" + id + ".png")) != null) {
            DataInputStream in = new DataInputStream(is);
            try {
                sheet = new TileSheet(in, id, in.readByte(), in.readByte());
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            sheets.put(key, sheet);
        }
        return sheet;
    }

    public static void releaseImage(int id) {
        sheets.remove(new IntKey2(id));
    }

    public static boolean isMarked(int id) {
        return sheets.containsKey(new IntKey2(id));
    }

    public static TileSheet getEffectImage(int n) {
        return getImage(4000 + n);
    }

    public static void clearCache() {
        sheets.clear();
    }

    public static void clearAll() {
        images = null;
    }

    /*
     * /item.bin: int n, then for item ids 1..n: readString name, readString description, byte type,
     * int price, readShortArray params, readShortArray extras, readShortArray statBonuses
     * (an empty array string gives null).
     * params by type: 10-14 equipment {icon, owner hero, quality, level, (stat, field, amount)...};
     * 20-25 skills {icon, effect id, MP cost, resist stat, HP mode, HP, MP mode, MP};
     * 0-5 consumables {icon, effect id, HP mode, HP, MP mode, MP, (stat, amount)...};
     * 6 skill books {icon, hero, level, skill id}.
     */
    public static void loadItems(DataInputStream in) {
        try {
            items = new ItemDef[in.readInt() + 1];
            for (int id = 1; id < items.length; id++) {
                ItemDef item = items[id] = new ItemDef();
                item.id = (short) id;
                item.name = SaveManager.readString(in);
                item.description = SaveManager.readString(in);
                item.type = in.readByte();
                item.price = in.readInt();
                item.params = SaveManager.readShortArray(in);
                item.extras = SaveManager.readShortArray(in);
                item.statBonuses = SaveManager.readShortArray(in);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static ItemDef getItem(int id) {
        return id > 0 && id < items.length ? items[id] : null;
    }

    public static void addItem(int id, int delta) {
        items[id].count += delta;
    }

    // free (not equipped) copies
    public static boolean hasItem(int id, int n) {
        return items[id].count - items[id].usedCount >= n;
    }

    // every owned item whose type is in types (null: all), in id order
    public static void collectItems(short[] types, Vector out) {
        out.removeAllElements();
        for (int id = 1; id < items.length; id++) {
            boolean wanted = types == null;
            for (int t = 0; !wanted && t < types.length; t++) {
                wanted = types[t] == items[id].type;
            }
            if (wanted && items[id].count > 0) {
                out.addElement(items[id]);
            }
        }
    }

    // appends the skills of ids not yet in out, except those whose type is in excluded
    public static void filterItems(short[] ids, Vector out, short[] excluded) {
        for (int i = 0; i < ids.length; i++) {
            ItemDef item = getItem(ids[i]);
            boolean wanted = item != null && out.indexOf(item) == -1;
            for (int t = 0; wanted && t < excluded.length; t++) {
                wanted = excluded[t] != item.type;
            }
            if (wanted) {
                out.addElement(item);
            }
        }
    }

    /*
     * /event.bin: int n, then for event ids 0..n-1 the script as one readStringArray
     * (';'-terminated commands of StoryEngine's script language; empty: no script).
     */
    public static void loadEvents(DataInputStream in) {
        try {
            events = new HashKey[in.readInt()];
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        for (int id = 0; id < events.length; id++) {
            events[id] = new HashKey(id, false, false, SaveManager.readStringArray(in));
        }
    }

    // the script of an event, which counts as done from now on
    public static Object[] getEvent(int id) {
        if (id < 0 || id >= events.length) {
            return null;
        }
        events[id].dirty = true;
        return events[id].args;
    }

    public static boolean isEventDone(int id) {
        return events[id].dirty;
    }

    /*
     * /property.bin: int n, then n x (readString name, readIntArray values (21 numbers: template id, base level,
     * stats 0..18), readShortArray skills, readShortArray abilities). The key is values[0].
     */
    public static void loadProperties(DataInputStream in) {
        try {
            for (int n = in.readInt(); n > 0; n--) {
                CharacterTemplate t = new CharacterTemplate();
                t.name = SaveManager.readString(in);
                t.values = SaveManager.readIntArray(in);
                t.skills = SaveManager.readShortArray(in);
                t.abilities = SaveManager.readShortArray(in);
                templates.put(new IntKey2(t.values[0]), t);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static CharacterTemplate getTemplate(int id) {
        return (CharacterTemplate) templates.get(new IntKey2(id));
    }

    /*
     * /effect.bin, plain bytes since the steps are handed out as byte[]: int n, then for effect ids 0..n-1:
     * byte mode, byte anchor, byte steps, then per step: byte delay, byte k, k x 5 bytes
     * (effect image index, frame, dx, dy, layer).
     */
    public static void loadEffects(DataInputStream in) {
        try {
            images = new byte[in.readInt()][][];
            for (int m = 0; m < images.length; m++) {
                byte mode = in.readByte();
                byte anchor = in.readByte();
                byte[][] effect = images[m] = new byte[1 + in.readByte()][];
                effect[0] = new byte[effect.length + 1];
                effect[0][0] = mode;
                effect[0][1] = anchor;
                for (int i = 1; i < effect.length; i++) {
                    effect[0][i + 1] = in.readByte();
                    in.readFully(effect[i] = new byte[in.readByte() * 5]);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static int getPhaseCount(int m) {
        return m < images.length ? images[m].length - 1 : 0;
    }

    public static byte[] getPhaseData(int m, int step) {
        return images[m][1 + step];
    }

    public static int getPhaseDelay(int m, int step) {
        return images[m][0][2 + step];
    }

    public static int getPhaseX(int m) {
        return images[m][0][0];
    }

    public static int getPhaseY(int m) {
        return images[m][0][1];
    }

    public static void register(String name, Object o) {
        registry.put(name, o);
    }

    public static ShapeTable getShape(String name) {
        return (ShapeTable) registry.get(name);
    }

    public static Mover getController(String name) {
        return (Mover) registry.get(name);
    }

    // event-done flags, in event id order
    public static void saveProgress(DataOutputStream out, boolean flag) throws IOException {
        for (int id = 0; id < events.length; id++) {
            out.writeBoolean(events[id].dirty);
        }
    }

    public static void loadProgress(DataInputStream in, boolean flag) throws IOException {
        for (int id = 0; id < events.length; id++) {
            events[id].dirty = in.readBoolean();
        }
    }

    // item counts, in item id order
    public static void saveShared(DataOutputStream out) throws IOException {
        for (int id = 1; id < items.length; id++) {
            out.writeByte(items[id].count);
            out.writeByte(items[id].usedCount);
        }
    }

    public static void loadShared(DataInputStream in, boolean flag) throws IOException {
        for (int id = 1; id < items.length; id++) {
            items[id].count = in.readByte();
            items[id].usedCount = in.readByte();
        }
    }
}
