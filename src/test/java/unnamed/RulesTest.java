package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The rules the player's jobs rest on, checked on a running game (one game for the class where it can be shared). */
public class RulesTest {
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private static boolean fresh = false;

    @Before
    public void game() throws Exception {
        // One game serves the whole class; a test that restarts the game clears this flag so the
        // next test builds a new one.
        if (!fresh) {
            newGame();
            // Every later test reads its checks through this mission, so it must be the first one
            // added in the new game.
            exec("amission 99 test;"); // set by cond(), read by hits()
            fresh = true;
        }
    }

    @AfterClass
    public static void end() throws Exception {
        stop();
        fresh = false;
    }

    /** Runs a script and waits until it has run (messages that close themselves are let close). */
    private static void exec(String script) throws Exception {
        run(script);
        frames(2);
        closeDialogs();
    }

    private static boolean cond(String expr) throws Exception {
        // The hit count is reset before every check, so a result of 1 can only come from this
        // condition.
        exec("smission 99 0;if " + expr + ";smission 99 1;end;");
        return hits() == 1;
    }

    /**
     * Relies on mission 99 staying first in the list, as game() added it before anything else.
     */
    private static int hits() throws Exception { // of mission 99, the first in the list
        return (Integer) get(((Vector) get(engine(), "missions")).elementAt(0), "hits");
    }

    private static int money() throws Exception {
        return (Integer) get(engine(), "money");
    }

    private static void items(int id, int count) throws Exception {
        set(item(id), "count", count);
        set(item(id), "usedCount", 0);
    }

    private static Object sm() throws Exception {
        return cls("SaveManager");
    }

    @Test
    public void scriptConditions() throws Exception {
        items(1, 3);
        set(engine(), "money", 200);
        set(engine(), "choiceIndex", 2);
        assertTrue(cond("event[0]"));
        assertFalse(cond("event[1]"));
        assertTrue(cond("!event[1]"));
        assertTrue(cond("item[1,3]"));
        assertFalse(cond("item[1,4]"));
        assertTrue(cond("choice=2"));
        assertTrue(cond("money>199"));
        assertFalse(cond("money<200"));
        assertFalse(cond("event[0]&item[1,4]"));
        assertTrue(cond("event[1]|money>150"));
        assertTrue(cond("!(event[1]|money<100)"));
        exec("smission 99 0;if event[1];if event[0];smission 99 1;end;smission 99 1;end;");
        assertEquals(0, hits()); // a false if skips its nested if up to its own end
    }

    @Test
    public void saveManagerTextAndRecordHelpers() throws Exception {
        Object[] rows = (Object[]) call(sm(), "splitNested", "say -1 0 \"a b\";end;rest", ';', ' ');
        assertEquals(2, rows.length);
        assertArrayEquals(new String[] {"say", "-1", "0", "a b"}, (String[]) rows[0]);
        // A first byte of 255 is followed by a two-byte length: 44 + 1 × 256 = 300 characters.
        byte[] longText = new byte[3 + 300];
        longText[0] = (byte) 255;
        longText[1] = 44; // 300 = 0x012c, low byte first
        longText[2] = 1;
        java.util.Arrays.fill(longText, 3, longText.length, (byte) 'x');
        assertEquals(300, ((String) call(sm(), "readString", new DataInputStream(new ByteArrayInputStream(longText)))).length());
        // A zero length byte gives null.
        assertNull(call(sm(), "readString", new DataInputStream(new ByteArrayInputStream(new byte[] {0}))));
        // The first byte 7 counts the characters that follow: "1 -2 3;".
        byte[] shorts = {7, '1', ' ', '-', '2', ' ', '3', ';'};
        assertArrayEquals(new short[] {1, -2, 3}, (short[]) call(sm(), "readShortArray", new DataInputStream(new ByteArrayInputStream(shorts))));
        // Reads only the characters from 1 up to 4 exclusive, "-12".
        assertEquals(-12, call(sm(), "parseInt", "x-12]", 1, 4));
        // A record that was never written reads as 9999.
        assertEquals(9999, call(sm(), "readRecordInt", "nothing"));
        call(sm(), "saveRecordInt", 42, "n", true);
        assertEquals(42, call(sm(), "readRecordInt", "n"));
        call(sm(), "saveRecordBytes", new byte[] {1}, "b", false);
        call(sm(), "saveRecordBytes", new byte[] {2}, "b", false);
        // The second save replaces the first.
        assertArrayEquals(new byte[] {2}, (byte[]) call(sm(), "readRecordBytes", "b"));
    }

    @Test
    public void saveRefusals() throws Exception {
        Object map = get(engine(), "map");
        set(map, "indoor", false);
        run("asave;");
        waitUntil("the refusal", () -> dialog() != null);
        assertEquals("此场景不能存档,请换一个场景保存", dialog());
        set(map, "indoor", true);
        closeDialogs();
        // The refused save must have written nothing.
        assertNull(call(sm(), "readRecordBytes", "record1"));
        assertEquals("无效存档", call(sm(), "loadArchive", 3, null));
        set(engine(), "money", 123);
        assertNull(call(sm(), "saveArchive", -1, null)); // the slot that keeps the party and the money only
        set(engine(), "money", 5);
        assertNull(call(sm(), "loadArchive", -1, null));
        assertEquals(123, money());
    }

    @Test
    public void chanceStatusIsSetWholeOrNotAtAll() throws Exception {
        Object hero = party(0), heal = item(6);
        short[] extras = (short[]) get(heal, "extras");
        set(heal, "extras", new short[] {15, 1, 5, 3, 50}); // status 15: mode 1, amount 5, 3 turns, a 50% chance
        // The test keeps this row, so it expects the effect to fill it in place.
        int[] timers = ((int[][]) get(hero, "statusTimers"))[15];
        int hits = 0;
        for (int i = 0; i < 40; i++) {
            // Cleared every round so each round shows only that round's result.
            java.util.Arrays.fill(timers, 0);
            call(hero, "applyItemEffect", hero, heal);
            hits += timers[0];
            assertArrayEquals(timers[0] == 1 ? new int[] {1, 5, 3} : new int[3], timers);
        }
        set(heal, "extras", extras);
        // With a 50% chance, all 40 or none happens about twice in 2^40 runs.
        assertTrue(hits > 0 && hits < 40);
    }

    @Test
    public void featureUnlockIsSavedWithItsBackupCopies() throws Exception {
        // This test restarts the game, so the next test needs a new one.
        fresh = false;
        call(loader.loadClass("com.npc.lib.SMSLib"), "answer", true); // this test's own call: the stand-in answers paid
        run("paycall 4 0;");
        waitUntil("the payment prompt", () -> (Integer) get(engine(), "dialogState") > 0);
        closeDialogs();
        choose(0);
        closeDialogs();
        assertTrue((Boolean) call(cls("FeatureFlags"), "isUnlocked", 4, 0));
        for (String name : new String[] {"func", "func_b0", "func_b1"}) {
            assertNotNull(name, call(sm(), "readRecordBytes", name));
        }
        start(true);
        assertTrue((Boolean) call(cls("FeatureFlags"), "isUnlocked", 4, 0));
        // Only the main copy is deleted; the two backups remain.
        RecordStore.deleteRecordStore("func");
        start(true);
        assertTrue((Boolean) call(cls("FeatureFlags"), "isUnlocked", 4, 0)); // from the backup copy
        assertNotNull(call(sm(), "readRecordBytes", "func")); // which is written back
        // Unlocking one feature leaves the others locked.
        assertFalse((Boolean) call(cls("FeatureFlags"), "isUnlocked", 5, 0));
    }

    @Test
    public void moneyCapAndItemCap() throws Exception {
        set(engine(), "money", 4950);
        assertEquals(0, call(engine(), "addMoney", 100, true, false)); // the locked cap of 5000 is offered
        assertEquals(5000, money());
        set(engine(), "money", 100);
        // -1 when the cap is not reached.
        assertEquals(-1, call(engine(), "addMoney", 100, true, false));
        assertEquals(200, money());
        // 98 + 5 would pass the cap of 99, so the item stops at 99 and the message shows.
        items(1, 98);
        run("item 1 5;");
        waitUntil("the item-full message", () -> dialog() != null);
        assertEquals("该物品数量已达上限!", dialog());
        closeDialogs();
        assertEquals(99, get(item(1), "count"));
        run("shop 0 1 1;");
        waitUntil("the shop", () -> (Integer) get(engine(), "activePanel") == 2);
        press(FIRE);
        waitUntil("the refusal", () -> dialog() != null);
        assertEquals("已达该物品上限", dialog());
        closeDialogs();
        press(SOFT_R);
        waitUntil("the map", () -> (Integer) get(engine(), "activePanel") == 4);
        // The refused purchase charged nothing.
        assertEquals(200, money());
        assertEquals(99, get(item(1), "count"));
    }

    @Test
    public void levelUpsAndSkillsLearnt() throws Exception {
        Object hero = party(0);
        int level = stat(hero, 0, 0), maxHp = stat(hero, 2, 3), atk = stat(hero, 6, 0);
        exec("levelup 0 1 1 0;");
        assertEquals(level + 1, stat(hero, 0, 0));
        assertEquals(maxHp + 20, stat(hero, 2, 3));
        assertEquals(atk + 3, stat(hero, 6, 0));
        assertEquals(stat(hero, 2, 3), stat(hero, 3, 0)); // a level-up heals
        exec("levelup 0 20 1 0;");
        assertEquals(10, stat(hero, 0, 0)); // the level table ends at 10
        // Skill 8 must appear once, even though two level-ups passed level 2.
        int learnt = 0;
        for (short id : (short[]) get(hero, "skillIds")) {
            learnt += id == 8 ? 1 : 0;
        }
        assertEquals(1, learnt); // 雷击术, learnt at level 2, once
    }

    @Test
    public void equipmentBonuses() throws Exception {
        Object hero = party(0);
        items(2, 1);
        items(4, 1);
        int atk = stat(hero, 6, 3), maxHp = stat(hero, 2, 3);
        exec("equip 1 2 1;equip 1 2 1;");
        // The bonus counts once, 8 and not 16, and only one copy is in use.
        assertEquals(atk + 8, stat(hero, 6, 3)); // the second one takes the first off
        assertEquals(1, get(item(2), "usedCount"));
        assertFalse(cond("item[2,1]")); // an equipped copy is not free
        // HP is raised far above the maximum, so taking the items off must clamp it.
        exec("equip 1 4 1;spro 1 3 9999 0;");
        assertEquals(maxHp + 30, stat(hero, 2, 3));
        exec("equip 1 4 0;equip 1 2 0;");
        assertEquals(maxHp, stat(hero, 2, 3));
        assertEquals(maxHp, stat(hero, 3, 0)); // HP falls back to the lower maximum
        assertEquals(atk, stat(hero, 6, 3));
    }

    @Test
    public void shopPrices() throws Exception {
        // Counts start at zero so the item cap cannot block a purchase.
        for (int id = 1; id <= 4; id++) {
            items(id, 0);
        }
        set(engine(), "money", 250);
        run("shop 0 2 2;"); // prices doubled, the sword only
        waitUntil("the shop", () -> (Integer) get(engine(), "activePanel") == 2);
        press(FIRE, RIGHT, FIRE, FIRE); // one more than the money pays for, then 购买
        // The doubled price is 2 × 100 = 200, and 250 − 200 = 50.
        assertEquals(50, money());
        assertEquals(1, get(item(2), "count"));
        press(FIRE);
        waitUntil("the refusal", () -> dialog() != null);
        assertEquals("余额不足", dialog());
        closeDialogs();
        press(SOFT_R);
        waitUntil("the map", () -> (Integer) get(engine(), "activePanel") == 4);
        run("shop 1;");
        waitUntil("the shop", () -> (Integer) get(engine(), "activePanel") == 2);
        press(FIRE, FIRE); // 铁剑, 卖出 at 60% of its price
        // 50 + 60% of 100 = 110, so a sale uses the base price, not the doubled one.
        assertEquals(110, money());
        press(SOFT_R);
        waitUntil("the map", () -> (Integer) get(engine(), "activePanel") == 4);
    }
}
