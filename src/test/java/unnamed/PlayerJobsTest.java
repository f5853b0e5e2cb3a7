package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One short test a job the player has, each on a freshly started game, driven by keys. */
public class PlayerJobsTest {
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @AfterClass
    public static void end() throws Exception {
        // The last game would otherwise keep its loop running after the class.
        stop();
    }

    private static Object map() throws Exception {
        return get(engine(), "map");
    }

    private static int x() throws Exception {
        // boundRight and boundBottom hold the current tile.
        return (Short) get(hero(), "boundRight");
    }

    private static int y() throws Exception {
        return (Short) get(hero(), "boundBottom");
    }

    private static int panel() throws Exception {
        return (Integer) get(engine(), "activePanel");
    }

    private static int money() throws Exception {
        return (Integer) get(engine(), "money");
    }

    private static int count(int item) throws Exception {
        return (Integer) get(item(item), "count");
    }

    private static Object slot(int i) throws Exception {
        return ((Vector) get(engine(), "missions")).elementAt(i);
    }

    private static Object gameMenu() throws Exception {
        return get(engine(), "scenePanel.menu");
    }

    /** Opens the in-game menu on the map and picks the entry at that row. */
    private static void menuEntry(int row) throws Exception {
        // Panel 1 is the in-game menu; SOFT_R is pressed only from outside it.
        if (panel() != 1) {
            press(SOFT_R);
            waitUntil("the in-game menu", () -> panel() == 1);
        }
        select(gameMenu(), row);
    }

    /** Plays a battle to its end: each hero turn takes the next of the given command rows (then attacks). */
    private static void fight(int... rows) throws Exception {
        Object b = get(engine(), "battlePanel");
        waitUntil("the battle", () -> panel() == 3);
        int turn = 0;
        // 40 seconds for the whole battle. The loop also stops once stageId is cleared.
        for (long end = System.currentTimeMillis() + 40000; panel() == 3 && get(b, "stageId") != null; ) {
            if (System.currentTimeMillis() > end || org.microemu.MIDletBridge.getCurrentMIDlet() != midlet) {
                throw new AssertionError("the battle does not end (the game " + (org.microemu.MIDletBridge.getCurrentMIDlet() != midlet ? "stopped)" : "waits)"));
            }
            Object unit = get(b, "activeUnit");
            // Checked before the plain dialog branch: closeDialogs returns at once on a choice
            // box, and the loop would spin until its time ran out.
            if (dialog() != null && get(engine(), "textBox.optionText") != null) {
                choose(1); // a payment offer: no
            } else if (dialog() != null) {
                closeDialogs();
            } else if ((Integer) get(b, "messages.size") > 0) {
                press(FIRE);
            } else if (unit != null && !(Boolean) get(unit, "isEnemy") && (Integer) get(b, "phase") == 0
                    && (Integer) get(b, "turnCounter") >= 3 && (Integer) get(b, "menu.group") == 0) {
                // Once the rows are used up, later turns take row 0, the attack.
                select(get(b, "menu"), turn < rows.length ? rows[turn] : 0); // the command
                turn++;
                // The first FIRE picks the skill or item, the second picks the target. Nothing
                // more is pressed once the unit has acted.
                for (int i = 0; i < 2 && get(b, "activeUnit") != null; i++) {
                    press(FIRE); // the first skill or item, the first target
                }
            } else {
                frames(1);
            }
        }
    }

    @Test
    public void startShowsSplashAsksForSoundThenTheTitleMenu() throws Exception {
        start(false);
        // Right after start the splash is the current screen.
        assertEquals(cls("SplashScreen"), get(engine(), "dialogPanel.current").getClass());
        waitUntil("the sound question", () -> (Boolean) get(splash(), "soundStarted"));
        press(SOFT_L); // sound on
        assertTrue((Boolean) get(cls("MainMenuScreen"), "started"));
        assertTrue((Integer) get(cls("MainCanvas"), "soundLevel") > 0);
        waitUntil("the title menu", () -> title() != null && get(engine(), "dialogPanel.current") == title());
        Vector rows = (Vector) get(title(), "mainItems");
        assertEquals(6, rows.size());
        assertEquals("新游戏", get(rows.elementAt(0), "name"));
        assertEquals("退出游戏", get(rows.elementAt(5), "name"));
    }

    @Test
    public void newGameReachesTheFirstScene() throws Exception {
        newGame();
        assertEquals(1, get(map(), "mapId"));
        assertEquals(6, x());
        assertEquals(8, y());
        assertEquals("林风", get(party(0), "name"));
        assertEquals("去找青石村的村长", get(slot(0), "name"));
        assertEquals(1, get(slot(0), "hits"));
        assertTrue((Boolean) call(cls("Database"), "isEventDone", 0));
    }

    @Test
    public void titleLoadListsTheSlotsWithPlayTimesAndLoadsOne() throws Exception {
        newGame();
        walk(DOWN, 2);
        // asave writes the slot. reset returns to the title with a new engine, hence the check
        // against old below.
        run("money 77;asave;");
        waitUntil("the save message", () -> "存档成功".equals(dialog()));
        closeDialogs();
        Object old = engine();
        run("reset;");
        waitUntil("the title menu", () -> engine() != null && engine() != old && title() != null
                && get(engine(), "dialogPanel.current") == title());
        frames(2);
        Object menu = get(title(), "menu");
        // With no save the cursor starts on row 0.
        assertEquals(1, get(menu, "selected")); // a save exists: the cursor starts on 读取进度
        press(FIRE);
        waitUntil("the slot list", () -> (Integer) get(menu, "depth") == 1);
        Vector slots = (Vector) get(title(), "saveSlots");
        assertTrue(((String) get(slots.elementAt(0), "label")).matches("\\d+:\\d+"));
        // An empty slot has an empty label.
        assertEquals("", get(slots.elementAt(1), "label"));
        press(FIRE);
        waitUntil("the loaded scene", () -> panel() == 4 && idle());
        assertEquals(77, money());
        // Saved two tiles below the start row 8.
        assertEquals(10, y());
    }

    @Test
    public void titleVolumeHelpAndAboutScroll() throws Exception {
        toTitle();
        Object menu = get(title(), "menu");
        select(menu, 2);
        // toTitle answered the sound question with off.
        assertEquals(0, get(menu, "selected")); // the volume list opens on the current level, off
        select(menu, 2);
        // Row 2 of the volume list sets level 2.
        assertEquals(2, get(cls("MainCanvas"), "soundLevel"));
        waitUntil("back at the title", () -> (Integer) get(menu, "depth") == 0);
        select(menu, 3);
        display().keyPressed(DOWN);
        waitUntil("the help text scrolls", () -> (Integer) get(title(), "scrollX") < -2);
        display().keyReleased(DOWN);
        press(SOFT_R);
        waitUntil("back at the title", () -> (Integer) get(menu, "depth") == 0);
        select(menu, 4);
        display().keyPressed(DOWN);
        waitUntil("the about text scrolls", () -> (Integer) get(title(), "scrollY") < -2);
        display().keyReleased(DOWN);
    }

    @Test
    public void exitEndsTheGameAndKeepsTheVolume() throws Exception {
        toTitle();
        Object menu = get(title(), "menu");
        select(menu, 2);
        // Row 1 sets level 1. start(true) keeps the record stores, so level 1 comes back only if
        // it was stored there.
        select(menu, 1);
        Object game = midlet;
        select(menu, 5);
        waitUntil("the MIDlet is destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game);
        start(true);
        assertEquals(1, get(cls("MainCanvas"), "soundLevel"));
    }

    @Test
    public void mapWalkWallTalkTriggerAndEncounter() throws Exception {
        newGame();
        walk(DOWN, 2);
        assertEquals(10, y());
        // Blocked: y stays 10.
        walk(DOWN, 1); // the wall in row 11
        assertEquals(10, y());
        walk(UP, 1);
        walk(RIGHT, 3); // onto the save stone at (9,9)
        waitUntil("the trigger's event", () -> dialog() != null);
        assertEquals("你摸了摸村口的存档石。", dialog());
        assertTrue((Boolean) call(cls("Database"), "isEventDone", 2));
        closeDialogs();
        walk(UP, 5);
        talk(UP); // the 武师 at (9,3)
        assertTrue(dialog().contains("比试一下"));
        assertEquals(2, ((Vector) get(engine(), "textBox.optionList")).size()); // 比试|算了
        choose(1);
        waitUntil("the talk ends", () -> idle());
        set(map(), "spawnDelay", -1);
        walk(DOWN, 1);
        waitUntil("a random encounter", () -> panel() == 3);
        assertEquals(1, get(engine(), "fightSide"));
    }

    @Test
    public void scriptSayAndChooseReadBackByIf() throws Exception {
        newGame();
        walk(UP, 4);
        walk(LEFT, 3);
        talk(UP); // the 村长 at (3,3)
        closeDialogs();
        choose(1); // 不愿意
        closeDialogs();
        assertEquals(0, money());
        assertEquals(1, ((Vector) get(engine(), "missions")).size());
        talk(UP);
        closeDialogs();
        choose(0); // 愿意
        closeDialogs();
        assertEquals(200, money());
        assertEquals(3, count(1));
        assertEquals(2, get(slot(0), "index"));
        assertEquals(2, get(slot(1), "hits")); // mission 1 done
    }

    @Test
    public void battleCommandsVictoryAndRewards() throws Exception {
        newGame();
        for (int enemy : new int[] {11, 12}) {
            set(call(cls("Database"), "getTemplate", enemy), "abilities", new short[] {1, 100}); // a sure potion drop
        }
        run("item 1 2;spro 1 3 60 0;spro 1 8 40 0;fight 0 0 2 2 11 12;"); // hurt, but a defence the enemies hardly pass
        Object hero = party(0);
        fight(1, 2); // magic (the first skill, 治疗术, on himself), an item (金疮药 on himself), then attacks
        // Two potions from the script, one used, one dropped by each of the two enemies.
        assertEquals(2 - 1 + 2, count(1));
        assertEquals(1, get(engine(), "resultCode"));
        assertEquals(50, money());
        assertEquals(2, stat(hero, 0, 0));
        assertEquals(8, ((short[]) get(hero, "skillIds"))[2]); // 雷击术 learnt at level 2
        assertEquals(1, get(hero, "heroIndex")); // the battle slot did not overwrite the hero id
        assertEquals(4, panel());
    }

    @Test
    public void battleDefeatEndsInTheGameOverScreen() throws Exception {
        newGame();
        run("spro 1 3 1 0;spro 1 6 0 0;fight 0 1 2 1 11;");
        // No rows: every turn attacks.
        fight(); // attacks that cannot win; the revive offer is refused
        waitUntil("the game-over screen", () -> get(engine(), "dialogPanel.current") != null
                && get(engine(), "dialogPanel.current").getClass() == cls("IntroScene"));
        assertEquals(0, get(engine(), "resultCode"));
    }

    @Test
    public void battleFlight() throws Exception {
        newGame();
        run("fight 1 1 2 1 11;");
        fight(3); // 逃跑
        assertEquals(4, panel());
        assertEquals(0, get(engine(), "resultCode"));
        assertEquals(1, stat(party(0), 0, 0));
        assertFalse((Boolean) call(cls("Database"), "isMarked", 5011)); // the enemy's portrait is let go
    }

    @Test
    public void shopBuyAndSell() throws Exception {
        newGame();
        run("money 500;");
        walk(UP, 4);
        talk(UP); // the 商人 at (6,3)
        choose(0);
        waitUntil("the shop", () -> panel() == 2);
        Object menu = get(engine(), "shopPanel.menu");
        select(menu, 1); // 铁剑, price 100
        // One 铁剑 at 100: 500 - 100 = 400.
        press(FIRE, FIRE); // quantity 1, 购买
        assertEquals(400, money());
        assertEquals(1, count(2));
        press(SOFT_R);
        waitUntil("the map", () -> panel() == 4);
        talk(UP);
        choose(1);
        waitUntil("the shop", () -> panel() == 2);
        press(FIRE, FIRE); // 铁剑, 卖出
        // Sold for 60: 400 + 60 = 460.
        assertEquals(460, money());
        assertEquals(0, count(2));
    }

    @Test
    public void inGameMenuJobs() throws Exception {
        newGame();
        run("item 1 1;item 2 1;spro 1 3 20 0;");
        Object hero = party(0);
        menuEntry(0); // 任务
        assertTrue(((String) get(engine(), "scenePanel.missionText")).contains("去找青石村的村长"));
        press(SOFT_R);
        menuEntry(1); // 属性
        assertEquals(7, call(gameMenu(), "getStackValue", 1, (byte) 0));
        press(SOFT_R);
        menuEntry(2); // 装备: 武器 slot, then 铁剑
        select(gameMenu(), 0);
        select(gameMenu(), 1);
        assertEquals(2, ((short[]) get(hero, "equipSlots"))[0]);
        // The 铁剑 adds 8: 18 becomes 26, and unequipping takes it back to 18.
        assertEquals(26, stat(hero, 6, 3));
        select(gameMenu(), 0);
        select(gameMenu(), 0); // 卸下装备
        assertEquals(0, ((short[]) get(hero, "equipSlots"))[0]);
        assertEquals(18, stat(hero, 6, 3));
        press(SOFT_R);
        menuEntry(3); // 技能: 治疗术 on himself
        select(gameMenu(), 0);
        press(FIRE);
        // The script set stat 3 to 20. The skill raises it to 80 and spends stat 5; the potion
        // below raises it to 120.
        assertEquals(25, stat(hero, 5, 0));
        assertEquals(80, stat(hero, 3, 0));
        // Back out of the target list and the skill list.
        press(SOFT_R, SOFT_R);
        menuEntry(4); // 道具: 金疮药 on himself, 确定
        press(FIRE, FIRE, FIRE);
        assertEquals(0, count(1));
        assertEquals(120, stat(hero, 3, 0));
        press(SOFT_R);
        menuEntry(5); // 音量: 较小
        select(gameMenu(), 1);
        assertEquals(1, get(cls("MainCanvas"), "soundLevel"));
        // Row 8 exits to the title after 确定.
        menuEntry(8); // 退出, 确定: back to the title
        press(FIRE);
        waitUntil("the title", () -> engine() != null && title() != null);
    }

    @Test
    public void saveThenLoadRestoresTheGame() throws Exception {
        newGame();
        run("item 1 4;money 321;amission 2 打败村外的野狼;smission 1 2;levelup 0 1 1 0;");
        walk(DOWN, 2);
        menuEntry(6); // 系统: 存档, 存档一, 确定
        press(FIRE, FIRE, FIRE);
        waitUntil("the save message", () -> "存档成功".equals(dialog()));
        closeDialogs();
        press(SOFT_R);
        waitUntil("the map", () -> panel() == 4);
        // Money drops to 21, the potion count to 0 and mission 1 to status 1. The load must bring
        // back the saved values.
        run("item 1 -4;money -300;smission 1 1;levelup 0 3 1 0;");
        walk(UP, 5);
        menuEntry(6); // 系统: 读档, 存档一, 确定
        select(gameMenu(), 1);
        press(FIRE, FIRE);
        waitUntil("the loaded scene", () -> panel() == 4 && idle());
        assertEquals(4, count(1));
        assertEquals(321, money());
        assertEquals(2, ((Vector) get(engine(), "missions")).size());
        assertEquals(2, get(slot(1), "hits"));
        assertEquals(2, stat(party(0), 0, 0));
        // The save was made two tiles below the start (6,8).
        assertEquals(6, x());
        assertEquals(10, y());
    }

    @Test
    public void paymentPromptAnsweredYesUnlocksNothing() throws Exception {
        newGame();
        walk(UP, 1);
        walk(LEFT, 2);
        talk(LEFT); // the 道士 at (3,7): say, a hud label, then paycall 4 0: the offer, then 是|否
        closeDialogs();
        choose(0); // 是
        waitUntil("the prompt ends", () -> idle());
        // Answering 是 changes nothing: not paid, not unlocked, no "func" record.
        assertFalse((Boolean) call(cls("SmsPayment"), "isPaid"));
        assertFalse((Boolean) call(cls("FeatureFlags"), "isUnlocked", 4, 0));
        assertEquals(null, call(cls("SaveManager"), "readRecordBytes", "func"));
    }

    @Test
    public void pauseAndResume() throws Exception {
        newGame();
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet); // as MicroEmulator's window minimized and restored
        host.pauseApp();
        // State 2 while paused. Resuming keeps the pause screen until OK is pressed.
        assertEquals(2, (byte) (Byte) get(canvas(), "state"));
        host.startApp();
        assertFalse((Boolean) get(canvas(), "paused"));
        walk(DOWN, 1);
        assertEquals(8, y()); // the pause screen waits for OK
        press(FIRE);
        // OK returns to state 0, and walking works again.
        assertEquals(0, (byte) (Byte) get(canvas(), "state"));
        walk(DOWN, 1);
        assertEquals(9, y());
    }
}
