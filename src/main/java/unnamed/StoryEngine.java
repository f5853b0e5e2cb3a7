/*
 * Runs the game's story scripts and the per-frame logic around them. Script commands are string
 * arrays whose first element names the command, and they wait in a first-in-first-out queue.
 * runScript dequeues them, evaluates "if" conditions with an operator-precedence parser, and
 * dispatches commands that change the map, the party, money, sound, screen effects and the active
 * panel. tick is called each frame: it steps the multi-stage pay dialog, resumes the script only
 * when no message, delay or busy count blocks it, updates the visible panels, and animates the
 * dialog box and the vertical text layout. render then paints all of these. Waiting commands
 * return from runScript, and the busyCount and blockCount raised by dialogs are lowered when those
 * waits end.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StoryEngine {
    /**
     * Owning canvas. setBusy reports loading to it, "reset" asks it to release resources, and its
     * "qqid" property decides how showMessage fills in the "[$]" price placeholder.
     */
    public MainCanvas host;
    /**
     * Active party as Character objects, searched by heroIndex through indexOfPlayer. Every member
     * is added to a battle, and the level and "al" conditions read their stats.
     */
    public Vector players = new Vector();
    /**
     * Characters moved out of the party by "fplayer" and brought back by "jplayer". "aplayer"
     * refuses a hero that is already in either list.
     */
    public Vector benchedPlayers = new Vector();
    /**
     * Image id of the player sprite, stored as the script argument plus 1000. The "nfopen" command
     * subtracts 1000 again when it re-queues "splayer", so the offset must stay the same in both
     * places.
     */
    public int playerSpriteId = 0;
    /**
     * Name of the shape table last applied to sprite 0 by "sanimation". The initial value is one
     * of the shapes that "init" registers.
     */
    public String animationName = "4*2*3";
    /**
     * Speed index for sprite 0, changed only when "cspeed" targets sprite 0. It indexes
     * Constants.shifts.
     */
    public byte speedLevel = 2;
    /**
     * Party money. It changes through addMoney and through pay dialog step 7. The "money" command
     * clamps it at zero, and conditions read it through the "money" operand.
     */
    public int money;
    /**
     * Mission entries kept in descending index order by addMission, so the highest index comes
     * first.
     */
    public Vector missions = new Vector();
    /**
     * Flat list that stores four Integers per mark: sprite id, x, y and image id. Every loop over
     * it steps by 4, and removal takes out all four entries.
     */
    public Vector pendingMarks = new Vector();
    /**
     * Last result of the "random" command, read by the "random" condition operand.
     */
    public int randomValue = 0;
    /**
     * Suppresses maybeRandomFight. Set by "nofight" and cleared again by each loadScene.
     */
    public boolean noFight = false;
    public boolean nfOpen;
    /**
     * While set, maybeRandomFight does nothing. When "nfopen 0" runs with this set, the flag is
     * cleared and the player sprite image is re-applied at the front of the queue.
     */
    public boolean nfPending;
    public int savedMapId;
    public int savedX;
    public int savedY;
    public int savedDirection;
    public int savedSpawnDelay;
    /**
     * Index of the option picked in the last choice dialog, copied over when that dialog closes.
     * Pay dialog states 3 and 5 treat 0 as the confirming choice, and the "choice" condition
     * operand reads it.
     */
    public int choiceIndex;
    public int fightSide;
    /**
     * Read by the "result" condition operand. Nothing in this class writes it.
     */
    public int resultCode;
    public int fightFlag;
    /**
     * Allows setSpriteValue to run only one sprite action between two script resumptions. tick
     * clears it just before runScript.
     */
    private boolean levelUpPending;
    /**
     * Code chosen in startDialog from the dialog kind and passed to SmsPayment.prepay. Kinds not
     * listed leave it at 0.
     */
    private int dialogSound;
    private SceneHost dialogPanel;
    private GameState scenePanel;
    private BattleScreen battlePanel;
    private ShopScreen shopPanel;
    public GameMap map;
    /**
     * Panels by index: 0 SceneHost, 1 GameState, 2 shop, 3 battle, 4 map. startFight uses 3,
     * startShop uses 2 and "init" uses 0, so this order must not change.
     */
    private BaseScreen[] panels;
    /**
     * -1 until the first switchPanel, which is why switchPanel hides the previous panel only when
     * this is not -1.
     */
    public int activePanel = -1;
    /**
     * Single parser reused by every "if" command. runScript resets its input, position and stacks
     * before each condition.
     */
    private ExprParser ifParser = new ExprParser(this);
    /**
     * Either -1 or 2000 plus the "imagemap" argument. A bare "imagemap" command releases that
     * image and resets the field.
     */
    public int imageMapId = -1;
    public String soundName = null;
    public int soundVolume = 0;
    /**
     * When true, render skips painting the panels unless needsRedraw is set. The text layout
     * clears it when its hold time ends.
     */
    public boolean skipRender = false;
    /**
     * One-frame override set by beginPoemReveal, so the panels are painted once more under the
     * text.
     */
    private boolean needsRedraw = false;
    private DialogBox textBox;
    private TextLayout poemPlayer = new TextLayout(this);
    /**
     * Step of the pay dialog state machine in tick. 0 means idle, 1 to 7 are active steps, and 9
     * or any other value finishes the dialog and lowers the counters.
     */
    private int dialogState = 0;
    /**
     * Dialog kind set by startDialog. tick only has branches for kinds 0, 1, 4 and 5.
     */
    private int dialogKind = -1;
    private int[] dialogArgs = null;
    /**
     * Set when a kind 5 dialog reaches step 7, and cleared by every startDialog.
     */
    public boolean waitingFlag = false;
    /**
     * Set by runScript whenever it handles a command other than "end". fireTrigger resets it and
     * returns it, so callers learn whether the trigger ran anything.
     */
    private boolean yielded = false;
    /**
     * Blocks script resumption in tick. It is recomputed from busyCount at the start of every
     * tick, and showMessage sets it so a message shown during the tick holds the script until the
     * next frame.
     */
    private boolean hasMessage = false;
    /**
     * Frames left before the script may resume. tick counts it down by one per frame. "delay" sets
     * it, and startFight sets it to one second's worth of frames.
     */
    private int delayFrames = 0;
    /**
     * Records whether map sprites are currently hidden because blockCount is positive, so
     * setAllVisible runs once per change rather than every frame.
     */
    private boolean sceneFrozen = false;
    /**
     * Command queue, holding at most 256 entries. Entries are String[] commands.
     */
    private CircularQueue scriptStack = new CircularQueue(256);
    /**
     * Ten slots that hold parsed action lists from "caction" or CircularQueues from "cserial".
     * "saction", "sserial" and "csprite" read them, "dserial" empties all of them, and loadScene
     * and switchPanel clear slot 0.
     */
    private Object[] savedSlots = new Object[10];
    /**
     * Reusable one-element wrapper, so pushCommand can treat a lone command like a list holding
     * one command.
     */
    private Object[] singleArgBuffer = new Object[1];
    /**
     * Count of open waits that block the script through hasMessage. Each rise (startDialog,
     * "black", fades, dialog pages) needs a matching drop.
     */
    public int busyCount = 0;
    /**
     * Count of waits during which map sprites are hidden. It is changed in step with busyCount at
     * every site in this class.
     */
    public int blockCount = 0;
    /**
     * Stored "verify" total. A read of 9999 is taken as no stored value and becomes 0. settleMoney
     * adds the price to it after a confirmed payment.
     */
    public int verifyScore = 0;
    public int lastScore = 0;
    /**
     * Loaded from the "limit" record or its backups by loadLimit. settleMoney compares it with
     * DataLoader.levelCount.
     */
    private static int limitMoney = 0;
    /**
     * Number of backup records, named "limit0" up to "limit" plus (limitTries - 1), that are tried
     * after the main record.
     */
    private static int limitTries = 2;

    /**
     * Setup runs with the host marked busy. The order is: restore the saved scores and limit,
     * register this engine with SaveManager and ScreenEffects, build the dialog box and the five
     * panels, then queue a lone "init" command. That command does the heavy loading on the first
     * tick that is free to run the script.
     */
    public StoryEngine(MainCanvas host) {
        this.host = host;
        setBusy(true);
        Screen.ensureBackBuffer();
        SaveManager.loadRecordString("member");
        this.verifyScore = SaveManager.readRecordInt("verify");
        // 9999 is the value readRecordInt yields when no stored value is usable, so it is mapped
        // to zero rather than kept as a score.
        if (this.verifyScore == 9999) {
            this.verifyScore = 0;
        }
        this.lastScore = SaveManager.readRecordInt("last");
        if (this.lastScore == 9999) {
            this.lastScore = 0;
        }
        loadLimit();
        SaveManager.setState(this);
        ScreenEffects.setGame(this);
        this.textBox = new DialogBox(this);
        this.dialogPanel = new SceneHost(this);
        this.scenePanel = new GameState(this);
        this.shopPanel = new ShopScreen(this);
        this.battlePanel = new BattleScreen(this);
        this.map = new GameMap(this);
        // The array index is the panel id used by switchPanel and by the "stage" command.
        this.panels = new BaseScreen[]{this.dialogPanel, this.scenePanel, this.shopPanel, this.battlePanel, this.map};
        this.scriptStack.clear();
        this.scriptStack.enqueue(new String[]{"init"});
        SaveManager.loadTimes(0);
        setBusy(false);
    }

    /**
     * State 1 marks loading or switching in progress, and state 0 marks idle.
     */
    private void setBusy(boolean state) {
        if (state) {
            this.host.setState((byte) 1);
        } else {
            this.host.setState((byte) 0);
        }
    }

    public final void flushHost() {
        this.host.shutdown();
    }

    /**
     * Appends commands to the queue, or places them ahead of everything already queued when
     * pushFront is true. For example, with queue [A, B] and pushFront set, pushing [X, Y] dequeues
     * A and B, enqueues X and Y, then re-enqueues A and B, giving [X, Y, A, B]. The method returns
     * false and queues nothing for a null or empty argument.
     */
    public final boolean pushCommand(Object[] script, boolean pushFront) {
        Object[] saved;
        if (script == null || script.length < 1) {
            return false;
        }
        // A String[] is also an Object[], so without this wrapping a single command would have
        // each of its words queued as a separate command.
        if (script instanceof String[]) {
            this.singleArgBuffer[0] = script;
            script = this.singleArgBuffer;
        }
        // pushing to the front: take out what is queued and append it after the new commands
        if (pushFront && this.scriptStack.size > 0) {
            saved = new Object[this.scriptStack.size];
            for (int i = 0; i < saved.length; i++) {
                saved[i] = this.scriptStack.dequeue();
            }
        } else {
            saved = null;
        }
        // With pushFront false, or with an empty queue, this loop alone appends the new commands
        // at the back.
        for (int i2 = 0; i2 < script.length; i2++) {
            this.scriptStack.enqueue(script[i2]);
        }
        if (saved != null) {
            for (int i3 = 0; i3 < saved.length; i3++) {
                this.scriptStack.enqueue((String[]) saved[i3]);
            }
        }
        return true;
    }

    /**
     * Linear search by heroIndex that returns the list position, or -1 when the hero is absent.
     * Every element must be a Character.
     */
    private static int indexOfPlayer(Vector vector, int i) {
        for (int i2 = 0; i2 < vector.size(); i2++) {
            if (((Character) vector.elementAt(i2)).heroIndex == i) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Sets the menu text from a "text" command. Element 0 is the command name, so only the lines
     * after it are measured. For example, ["text", "ab", "abcd"] with 6-pixel glyphs gives widths
     * 12 and 24. textWidth is only ever raised here, except when a command with no lines clears it
     * to 0.
     */
    private static void layoutText(String[] lines) {
        if (lines.length <= 1) {
            ScreenEffects.menuLines = null;
            ScreenEffects.textWidth = 0;
            return;
        }
        ScreenEffects.menuLines = lines;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            int totalWidth = 0;
            for (int i2 = 0; i2 < line.length(); i2++) {
                totalWidth += Screen.glyphWidth(line.charAt(i2), false);
            }
            if (totalWidth > ScreenEffects.textWidth) {
                ScreenEffects.textWidth = totalWidth;
            }
        }
    }

    /**
     * args[1] is the mission index and args[2] its text. An existing entry with the same index is
     * overwritten in place. Otherwise the new entry goes before the first entry with a smaller
     * index, so [5, 3] plus index 4 becomes [5, 4, 3], and an index smaller than all others goes
     * at the end.
     */
    private void addMission(String[] args) {
        int i;
        Mission slot = new Mission(Integer.parseInt(args[1]), args[2]);
        for (i = 0; i < this.missions.size(); i++) {
            Mission slot2 = (Mission) this.missions.elementAt(i);
            if (slot.index == slot2.index) {
                slot2.hits = slot.hits;
                slot2.name = slot.name;
                return;
            } else if (slot.index > slot2.index) {
                this.missions.insertElementAt(slot, i);
                return;
            }
        }
        if (i == this.missions.size()) {
            this.missions.addElement(slot);
        }
    }

    /**
     * A five-element command adds a mark, and duplicates for one sprite are allowed. Any other
     * length removes the first mark found for that sprite and does nothing if there is none.
     */
    private void toggleMark(String[] args) {
        int spriteId = Integer.parseInt(args[1]);
        if (args.length == 5) {
            int x = Integer.parseInt(args[2]);
            int y = Integer.parseInt(args[3]);
            int imageId = Integer.parseInt(args[4]);
            this.pendingMarks.addElement(new Integer(spriteId));
            this.pendingMarks.addElement(new Integer(x));
            this.pendingMarks.addElement(new Integer(y));
            this.pendingMarks.addElement(new Integer(imageId));
            return;
        }
        for (int i = 0; i < this.pendingMarks.size(); i += 4) {
            if (((Integer) this.pendingMarks.elementAt(i)).intValue() == spriteId) {
                // Removing at the same position four times works because each removal shifts the
                // remaining entries left.
                for (int i2 = 0; i2 < 4; i2++) {
                    this.pendingMarks.removeElementAt(i);
                }
                return;
            }
        }
    }

    /**
     * A return of 1 from FeatureFlags.unlock counts as success, and any other code shows the
     * failure text. Both messages use ready = true.
     */
    private void applyCost(int idx, int duration) {
        if (FeatureFlags.unlock((byte) idx, duration) != 1) {
            this.showMessage(-1, 0, Database.getText(Database.unlockFailText), (String) null, true);
        } else {
            this.showMessage(-1, 0, Database.getText(Database.unlockOkText), (String) null, true);
        }
    }

    /**
     * A heroIndex of 0 applies the change to every party member. Any other value changes only the
     * first member with that heroIndex and then returns. When relative is true the value is added
     * to column 0 of the stat, otherwise it replaces it.
     */
    private void applyPlayerDelta(int heroIndex, int stat, int value, boolean relative) {
        for (int i = 0; i < this.players.size(); i++) {
            Character unit = (Character) this.players.elementAt(i);
            if (heroIndex == 0 || unit.heroIndex == heroIndex) {
                int current = unit.getStat(stat, 0);
                int newValue = relative ? current + value : value;
                // Negative results are clamped. Stats 3 and 5 on a unit whose actedThisTurn is
                // false are clamped to 1, and every other case is clamped to 0.
                if (newValue < 0) {
                    if ((stat != 3 && stat != 5) || unit.actedThisTurn) {
                        newValue = 0;
                    } else {
                        newValue = 1;
                    }
                }
                unit.setStat(stat, 0, newValue, true);
                // Column 3 is derived as (column 0 + column 1) * column 2 / 100. For example, 50,
                // 10 and 120 give 72. Stats 3 and 5 are excluded, since setPlayerStates fills them
                // from column 3 of stats 2 and 4.
                if (stat != 3 && stat != 5) {
                    int[] iArr = unit.statValues[stat];
                    iArr[3] = (iArr[0] + iArr[1]) * iArr[2] / 100;
                }
                if (heroIndex != 0) {
                    return;
                }
            }
        }
    }

    /**
     * When DataLoader.musicEnabled is set and limitMoney has reached DataLoader.levelCount, the
     * method shows a notice and marks the payment as done without paying. Otherwise it calls
     * SmsPayment.pay.
     */
    private void settleMoney(boolean onlineConfirm) {
        if (DataLoader.musicEnabled && limitMoney >= DataLoader.levelCount) {
            this.showMessage(-1, 0, "\u5df2\u8fbe\u7f34\u8d39\u4e0a\u9650", (String) null, true);
            SmsPayment.markPaid(true);
        } else {
            SmsPayment.pay();
        }
        // Only a confirmed payment with onlineConfirm set adds the price to verifyScore, and the
        // new total is saved at once.
        if (onlineConfirm && SmsPayment.isPaid()) {
            this.verifyScore += SmsPayment.getPrice();
            SaveManager.saveRecordInt(this.verifyScore, "verify", true);
        }
    }

    /**
     * skillIds is a fixed array in which 0 marks a free slot. Adding does nothing if the hero is
     * absent or already holds the id, and the id is dropped when no slot is free. Removing only
     * zeroes the matching slot.
     */
    public final void setPlayerItem(int heroIndex, boolean add, int itemId) {
        int index = indexOfPlayer(this.players, heroIndex);
        if (index == -1) {
            return;
        }
        Character hero = (Character) this.players.elementAt(index);
        if (add) {
            if (indexOfId(hero.skillIds, itemId) >= 0) {
                return;
            }
            int slot = indexOfId(hero.skillIds, 0);
            if (slot >= 0) {
                hero.skillIds[slot] = (short) itemId;
                ItemDef item = Database.getItem(itemId);
                // Items of type 26 carry (stat, amount) pairs in statBonuses. Each amount is
                // applied to column 0 of its stat, and column 3 is recomputed the same way as in
                // applyPlayerDelta.
                if (item.type == 26) {
                    for (int i = 0; item.statBonuses != null && i < item.statBonuses.length; i += 2) {
                        short stat = item.statBonuses[i];
                        hero.setStat(stat, 0, item.statBonuses[i + 1], false);
                        int[] iArr = hero.statValues[stat];
                        iArr[3] = (iArr[0] + iArr[1]) * iArr[2] / 100;
                    }
                }
            }
            return;
        }
        int slot2 = indexOfId(hero.skillIds, itemId);
        if (slot2 >= 0) {
            hero.skillIds[slot2] = 0;
        }
    }

    /**
     * Returns the first position holding id, or -1. Calling it with id 0 finds the first free
     * slot.
     */
    private static int indexOfId(short[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The command layout is: fight, side, flag, stage id, enemy count, that many enemy ids, then
     * an optional phase field. For example, "fight 1 1 7 2 11 12" puts the party against enemies
     * 11 and 12 on stage 7.
     */
    private void startFight(String[] fightCmd) {
        this.fightSide = Integer.parseInt(fightCmd[1]);
        this.fightFlag = Integer.parseInt(fightCmd[2]);
        this.battlePanel.stageId = fightCmd[3];
        // Party members are added before the enemies, so they come first in the battle's unit
        // order.
        for (int i = 0; i < this.players.size(); i++) {
            this.battlePanel.addUnit((Character) this.players.elementAt(i));
        }
        int enemyCount = Integer.parseInt(fightCmd[4]);
        for (int i2 = 0; i2 < enemyCount; i2++) {
            this.battlePanel.addUnit(new Character(Integer.parseInt(fightCmd[i2 + 5]), true));
        }
        // The optional field is split on '&' and '@'. The first group feeds the battle's
        // commandQueue and the second, if present, its messageQueue.
        if (fightCmd.length > enemyCount + 5) {
            Object[] parts = SaveManager.splitNested(fightCmd[enemyCount + 5], '&', '@');
            String[] phase0 = (String[]) parts[0];
            for (int i3 = 0; i3 < phase0.length; i3++) {
                this.battlePanel.commandQueue.enqueue(phase0[i3]);
            }
            if (parts.length > 1) {
                String[] phase1 = (String[]) parts[1];
                for (int i4 = 0; i4 < phase1.length; i4++) {
                    this.battlePanel.messageQueue.enqueue(phase1[i4]);
                }
            }
        }
        // Holds the script for one second's worth of frames after the battle panel opens.
        this.delayFrames = GameConfig.framesPerSecond;
        this.switchPanel(3, 0);
    }

    /**
     * Mode 0 opens a buy shop with shopCmd[2] as the quantity multiplier and the remaining
     * elements as item ids. Any other mode opens sell mode with multiplier 1 and leaves the
     * previous itemIds in place.
     */
    private void startShop(String[] shopCmd) {
        int mode = Integer.parseInt(shopCmd[1]);
        if (mode == 0) {
            this.shopPanel.isBuyMode = true;
            this.shopPanel.quantityMultiplier = Integer.parseInt(shopCmd[2]);
            int[] items = new int[shopCmd.length - 3];
            for (int i = 3; i < shopCmd.length; i++) {
                items[i - 3] = Integer.parseInt(shopCmd[i]);
            }
            this.shopPanel.itemIds = items;
        } else {
            this.shopPanel.isBuyMode = false;
            this.shopPanel.quantityMultiplier = 1;
        }
        this.switchPanel(2, 0);
    }

    /**
     * For each party member, a non-negative first argument sets stat 3 to it and clears
     * actedThisTurn. -1 copies column 3 of stat 2 into stat 3. Other negatives leave stat 3 alone.
     * The second argument does the same for stat 5 from stat 4, without touching actedThisTurn.
     */
    private void setPlayerStates(int maxHp, int maxMp) {
        for (int i = 0; i < this.players.size(); i++) {
            Character unit = (Character) this.players.elementAt(i);
            if (maxHp >= 0) {
                unit.setStat(3, 0, maxHp, true);
                if (maxHp >= 0) {
                    unit.actedThisTurn = false;
                } else {
                    unit.actedThisTurn = true;
                }
            }
            if (maxHp == -1) {
                unit.setStat(3, 0, unit.getStat(2, 3), true);
                unit.actedThisTurn = false;
            }
            if (maxMp >= 0) {
                unit.setStat(5, 0, maxMp, true);
            }
            if (maxMp == -1) {
                unit.setStat(5, 0, unit.getStat(4, 3), true);
            }
        }
    }

    /**
     * Tears down the current scene before loading the next one. Mark images are released, the
     * queue and map contents are cleared, and memory is collected before the scene file is read.
     * Because the queue is cleared, any commands queued after a "scene" command are dropped. Only
     * the new scene's objectData is pushed, and runScript carries on with it in the same call.
     */
    public final void loadScene(int sceneId, int mapSlot, int playIndex, int side) {
        setBusy(true);
        this.savedSlots[0] = null;
        // For each four-entry mark, the entry at offset 1 plus 3000 is the id passed to
        // releaseImage.
        for (int i = 0; i < this.pendingMarks.size(); i += 4) {
            int imageId = ((Integer) this.pendingMarks.elementAt(i + 1)).intValue() + 3000;
            Database.releaseImage(imageId);
        }
        this.pendingMarks.removeAllElements();
        this.scriptStack.clear();
        this.map.sprites.removeAllElements();
        this.map.animFrames.removeAllElements();
        this.map.zones = null;
        this.map.objectData = null;
        this.map.tileLayer = null;
        this.map.overlayLayer = null;
        this.map.attrLayer = null;
        System.gc();
        // The scene file is /scene/<sceneId>.sce, and it stays open while map.load reads from
        // SaveManager.reader.
        SaveManager.openResource("/scene/", String.valueOf(sceneId) + ".sce");
        this.map.load(SaveManager.reader, sceneId, mapSlot, playIndex, side);
        this.sceneFrozen = false;
        if (this.map.objectData != null) {
            this.pushCommand(this.map.objectData, true);
        }
        SaveManager.closeResource();
        System.gc();
        KeyState.clearKeys();
        // Starts a screen wipe at 64 for the new scene and re-enables random fights.
        ScreenEffects.wipeProgress = 64;
        this.noFight = false;
        this.nfOpen = true;
        this.pendingMarks.removeAllElements();
        setBusy(false);
    }

    /**
     * Hides the current panel, if any, then shows the target panel with mode stored as its
     * screenId. Keys are cleared so the press that caused the switch is not seen by the new panel.
     */
    public final void switchPanel(int panelId, int mode) {
        setBusy(this.panels[panelId].isVisible);
        this.savedSlots[0] = null;
        if (this.activePanel != -1) {
            this.panels[this.activePanel].show(false, mode);
        }
        this.panels[panelId].screenId = mode;
        this.panels[panelId].show(true, mode);
        this.activePanel = panelId;
        KeyState.clearKeys();
        setBusy(false);
    }

    /**
     * speakerId >= 0 names the message after that map sprite, so the sprite must exist. -2 means
     * text is an index into DataLoader.hudLabels, and -1 means no speaker. input carries the
     * option text for a choice dialog.
     */
    public final void showMessage(int speakerId, int portraitSlot, String text, String input, boolean ready) {
        String speaker = null;
        if (speakerId >= 0) {
            speaker = this.map.findSprite(speakerId).name;
        }
        if (speakerId == -2) {
            text = DataLoader.hudLabels[Integer.parseInt(text)];
        }
        // "[$]" in the text is replaced by the price
        if (this.host.getProperty("qqid") == null) {
            // Only the first "[$]" is replaced. For example, "pay [$] now" with price 2 becomes
            // "pay 2 now".
            int at = text.indexOf("[$]");
            if (at != -1) {
                text = text.substring(0, at) + SmsPayment.getPrice() + text.substring(at + 3);
            }
        } else {
            // With the "qqid" property present, the whole six-character phrase that wraps "[$]" is
            // replaced by SmsPayment.orderId.
            int at2 = text.indexOf("仅需[$]元");
            if (at2 != -1) {
                text = text.substring(0, at2) + SmsPayment.orderId + text.substring(at2 + 6);
            }
        }
        this.textBox.show(speaker, portraitSlot, text, input, ready);
        // Marks a message as pending, so tick does not resume the script in the same frame.
        this.hasMessage = true;
    }

    /**
     * At most one call per script resumption runs an action. The guard is taken even when the
     * sprite has no extras, so later calls in the same step do nothing.
     */
    public final void setSpriteValue(int spriteId, int value) {
        if (!this.levelUpPending) {
            this.levelUpPending = true;
            Sprite sprite = this.map.findSprite(spriteId);
            if (sprite.extras != null && sprite.extras.length > 0) {
                sprite.runAction((byte) value);
            }
        }
    }

    public final void resetSpawnDelay() {
        this.map.resetSpawnDelay();
    }

    /**
     * Finds the first zone whose point list contains (x, y) and appends that zone's script at the
     * back of the queue, then runs the script at once. If no zone matches, nothing is queued, but
     * commands already waiting still run. The result tells whether any non-"end" command was
     * handled.
     */
    public final boolean fireTrigger(int x, int y) {
        Object[] script = null;
        if (this.map.zones != null) {
            GameMap map = this.map;
            int i = 0;
            while (true) {
                if (i >= map.zones.length) {
                    break;
                }
                // Each zone is a Pair: first holds short[] {x, y} points and second holds the
                // script.
                Pair rect = (Pair) map.zones[i];
                Object[] script2 = null;
                int j = 0;
                while (true) {
                    if (j >= rect.first.length) {
                        break;
                    }
                    short[] point = (short[]) rect.first[j];
                    if (point[0] == x && point[1] == y) {
                        script2 = rect.second;
                        break;
                    }
                    j++;
                }
                if (script2 != null) {
                    script = script2;
                    break;
                }
                i++;
            }
        }
        this.pushCommand(script, false);
        this.yielded = false;
        this.runScript();
        if (this.yielded) {
            return true;
        }
        return false;
    }

    /**
     * spawnDelay is decremented on every eligible call, and a fight is queued once its value
     * before decrementing was negative. Fights are skipped while noFight or nfPending is set or
     * when the map has no mapData.
     */
    public final void maybeRandomFight() {
        GameMap map = this.map;
        if (!this.noFight && !this.nfPending && map.mapData != null && map.spawnDelay-- < 0) {
            map.resetSpawnDelay();
            int count = 1;
            // Enemy count from a roll of 0 to 99: below 29 gives 1, 29 to 68 gives 2, and 69 or
            // more gives 3.
            int roll = SaveManager.randomInt(100);
            if (roll >= 29) {
                count = 2;
            }
            if (roll >= 69) {
                count = 3;
            }
            String[] cmd = new String[count + 5];
            cmd[0] = "fight";
            cmd[1] = "1";
            cmd[2] = "1";
            // The stage is sprite 0's lastScore when it is non-zero, otherwise mapData[0].
            short levelScore = map.findSprite(0).lastScore;
            if (levelScore == 0) {
                cmd[3] = String.valueOf(map.mapData[0]);
            } else {
                cmd[3] = String.valueOf((int) levelScore);
            }
            cmd[4] = String.valueOf(count);
            // Row count-1 of tileRows holds percentage weights. The first entry j where the
            // running sum reaches roll2 picks enemy id mapData[4*j + 1]. For example, weights {30,
            // 50, 20} with roll2 45 stop at j = 1 and use mapData[5].
            byte[] weights = map.tileRows[count - 1];
            for (int i = 0; i < count; i++) {
                int roll2 = SaveManager.randomInt(100);
                int cumulative = 0;
                int j = 0;
                while (true) {
                    if (j >= weights.length) {
                        break;
                    }
                    cumulative += weights[j];
                    if (roll2 <= cumulative) {
                        cmd[i + 5] = String.valueOf((int) map.mapData[(j << 2) + 1]);
                        break;
                    }
                    j++;
                }
            }
            KeyState.clearKeys();
            // Queued at the back as an ordinary "fight" command, so the fight starts the next time
            // the script is allowed to run.
            map.game.pushCommand(cmd, false);
        }
    }

    public final void tick() {
        // Any open busy count blocks the script this frame. showMessage inside the state machine
        // below can also set the flag.
        this.hasMessage = this.busyCount > 0;
        if (this.delayFrames > 0) {
            this.delayFrames--;
        }
        // The pay dialog advances only while no message box is open, so each step waits for the
        // previous message to be dismissed. Kinds 0 and 1 go 1, 2, 3, 4, 5, 6, 7, 9. Kinds 4 and 5
        // go 1, 4, 5, 6, 7, 9. A refused choice or a failed payment jumps to 9.
        if (this.dialogState > 0 && isTextIdle()) {
            switch (this.dialogState) {
                case 1:
                    switch (this.dialogKind) {
                        case 0:
                            // The offer text is built from a prefix, the value stored for feature
                            // 0 at dialogArgs[0], and a suffix.
                            this.showMessage(-1, 0, String.valueOf(Database.getText(Database.payOfferPrefix)) + FeatureFlags.getValue(0, this.dialogArgs[0]) + Database.getText(Database.payOfferSuffix), (String) null, false);
                            this.dialogState = 2;
                            break;
                        case 1:
                            this.showMessage(-1, 0, DataLoader.dialogTexts[6], (String) null, false);
                            this.dialogState = 2;
                            break;
                        case 4:
                            this.showMessage(-1, 0, DataLoader.dialogTexts[2], (String) null, false);
                            this.dialogState = 4;
                            break;
                        case 5:
                            this.showMessage(-1, 0, DataLoader.dialogTexts[0], (String) null, false);
                            this.dialogState = 4;
                            break;
                        default:
                            this.dialogState = 9;
                            break;
                    }
                    break;
                case 2:
                    switch (this.dialogKind) {
                        case 0:
                            this.showMessage(-1, 0, Database.getText(Database.levelConfirmText), Database.getText(Database.confirmOptions), false);
                            this.dialogState = 3;
                            break;
                        case 1:
                            this.showMessage(-1, 0, Database.getText(Database.moneyConfirmText), Database.getText(Database.confirmOptions), false);
                            this.dialogState = 3;
                            break;
                        default:
                            this.dialogState = 9;
                            break;
                    }
                    break;
                case 3:
                    // Choice 0 is the confirming option, and any other choice ends the dialog
                    // through state 9.
                    if (this.choiceIndex == 0) {
                        switch (this.dialogKind) {
                            case 0:
                                if (DataLoader.enabled) {
                                    // The text index is 8 plus dialogArgs[0]. For example,
                                    // dialogArgs[0] = 2 shows dialogTexts[10].
                                    this.showMessage(-1, 0, DataLoader.dialogTexts[8 + this.dialogArgs[0]], (String) null, false);
                                } else {
                                    this.showMessage(-1, 0, DataLoader.dialogTexts[1], (String) null, false);
                                }
                                this.dialogState = 4;
                                break;
                            case 1:
                                this.showMessage(-1, 0, DataLoader.dialogTexts[4], (String) null, false);
                                this.dialogState = 4;
                                break;
                            default:
                                this.dialogState = 9;
                                break;
                        }
                    } else {
                        this.dialogState = 9;
                    }
                    break;
                case 4:
                    switch (this.dialogKind) {
                        case 0:
                            this.showMessage(-1, 0, Database.getText(Database.levelConfirmText), Database.getText(Database.confirmOptions), false);
                            this.dialogState = 5;
                            break;
                        case 1:
                            this.showMessage(-1, 0, Database.getText(Database.moneyConfirmText), Database.getText(Database.confirmOptions), false);
                            this.dialogState = 5;
                            break;
                        case 4:
                            this.showMessage(-1, 0, Database.getText(Database.moneyConfirmText), Database.getText(Database.confirmOptions), false);
                            this.dialogState = 5;
                            break;
                        case 5:
                            this.showMessage(-1, 0, Database.getText(Database.onlineConfirmText), Database.getText(Database.confirmOptions), false);
                            this.dialogState = 5;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (this.choiceIndex == 0) {
                        // The payment itself happens here, and state 6 checks the outcome on the
                        // next idle frame.
                        settleMoney(false);
                        this.dialogState = 6;
                        break;
                    }
                    this.dialogState = 9;
                    break;
                case 6:
                    if (SmsPayment.isPaid()) {
                        this.dialogState = 7;
                    } else {
                        this.dialogState = 9;
                    }
                    break;
                case 7: {
                    // unlock results are checked below: 2 and 3 show failure notices, and 1, the
                    // default, shows nothing extra.
                    byte code = 1;
                    switch (this.dialogKind) {
                        case 0:
                            this.showMessage(-1, 0, String.valueOf(Database.getText(Database.payDonePrefix)) + FeatureFlags.getValue(0, this.dialogArgs[0]) + Database.getText(Database.payDoneSuffix), (String) null, false);
                            code = FeatureFlags.unlock((byte) 0, this.dialogArgs[0]);
                            if (this.dialogArgs.length > 1) {
                                // When kind 0 carries extra arguments, it also adds dialogArgs[1]
                                // levels to hero dialogArgs[2], with a message when dialogArgs[3]
                                // is 1.
                                this.levelUpPlayer(0, this.dialogArgs[1], this.dialogArgs[2], this.dialogArgs[3] == 1);
                            }
                            break;
                        case 1:
                            code = FeatureFlags.unlock((byte) 1, this.dialogArgs[0]);
                            this.showMessage(-1, 0, DataLoader.dialogTexts[5], (String) null, false);
                            if (this.dialogArgs.length > 1) {
                                // For kind 1, dialogArgs[1] is the amount addMoney held back,
                                // which is now added to money.
                                this.money += this.dialogArgs[1];
                            }
                            break;
                        case 4:
                            this.showMessage(-1, 0, DataLoader.dialogTexts[7], (String) null, false);
                            code = FeatureFlags.unlock((byte) 4, this.dialogArgs[0]);
                            break;
                        case 5:
                            this.waitingFlag = true;
                            break;
                        default:
                            break;
                    }
                    if (code == 2) {
                        this.showMessage(-1, 0, "开启功能失败!", (String) null, false);
                    } else if (code == 3) {
                        this.showMessage(-1, 0, "保存失败,请手动存档.", (String) null, false);
                    }
                    this.dialogState = 9;
                    break;
                }
                // Finishing step. It lowers the counters raised by startDialog and returns the
                // machine to idle.
                default:
                    this.busyCount--;
                    this.blockCount--;
                    this.dialogState = 0;
                    break;
            }
        }
        // The script resumes only with no message, no delay and something queued. levelUpPending
        // is cleared first so setSpriteValue can act once in this step.
        if (!this.hasMessage && this.delayFrames == 0 && this.scriptStack.size > 0) {
            this.levelUpPending = false;
            this.runScript();
        }
        // Map sprites are hidden while any blocking wait is open and shown again once blockCount
        // drops to zero.
        if (this.blockCount > 0 && !this.sceneFrozen) {
            this.map.setAllVisible(false);
            this.sceneFrozen = true;
        }
        if (this.blockCount == 0 && this.sceneFrozen) {
            this.map.setAllVisible(true);
            this.sceneFrozen = false;
        }
        // Panels update in array order, and only those currently showing.
        for (int i = 0; i < this.panels.length; i++) {
            if (this.panels[i] != null && this.panels[i].isShowing) {
                this.panels[i].update();
            }
        }
        if (this.textBox.busy) {
            boolean pageBreak = false;
            DialogBox dialog = this.textBox;
            // Centered boxes close by themselves after (framesPerSecond << 4) / 10 frames. At 20
            // frames per second that is 320 / 10 = 32 frames.
            if (dialog.centered) {
                dialog.elapsed++;
                if (dialog.elapsed > (GameConfig.framesPerSecond << 4) / 10) {
                    pageBreak = true;
                }
            } else if (!dialog.shown) {
                // Once a page has finished typing, key 6 continues. Option dialogs use key 0
                // instead when DataLoader.enabled is set.
                int requiredKey = 6;
                if (dialog.optionText != null && DataLoader.enabled) {
                    requiredKey = 0;
                }
                if (KeyState.isKeyDown(requiredKey)) {
                    dialog.shown = true;
                    // If the text is used up the box closes. Otherwise typing restarts at the top
                    // of a fresh page from the current character.
                    if (dialog.pause + 1 >= dialog.textLength) {
                        pageBreak = true;
                    } else {
                        dialog.frame = 0;
                        dialog.phase = 0;
                        dialog.charPos = 0;
                    }
                    dialog.finished = false;
                    KeyState.clearKeys();
                }
                if (dialog.optionText != null) {
                    // Keys 4 and 5 move the highlighted option, clamped to the first and last
                    // entries of optionList.
                    if (KeyState.isKeyDown(4)) {
                        dialog.selected--;
                        if (dialog.selected < 0) {
                            dialog.selected = 0;
                        }
                        KeyState.clearKeys();
                    }
                    if (KeyState.isKeyDown(5)) {
                        dialog.selected++;
                        if (dialog.selected >= dialog.optionList.size()) {
                            dialog.selected = dialog.optionList.size() - 1;
                        }
                        KeyState.clearKeys();
                    }
                }
            }
            // Closing a box copies the chosen option into choiceIndex and releases the counters
            // raised for the message.
            if (pageBreak) {
                if (dialog.optionText != null) {
                    dialog.canvas.choiceIndex = dialog.selected;
                }
                dialog.busy = false;
                dialog.canvas.busyCount--;
                dialog.canvas.blockCount--;
            }
            // Frame counter used by render to animate the option cursor and the continue arrow.
            dialog.lineStep++;
        }
        TextLayout player = this.poemPlayer;
        // mode 0 shows the whole text and holds it for 30 seconds' worth of frames. Any other mode
        // reveals one character every mode frames and holds for 2 seconds' worth once all are
        // shown. For example, mode 3 at 20 frames per second adds a character every 3 frames and
        // closes 40 frames after the last one.
        if (player.active) {
            player.charIndex++;
            if (player.allShown) {
                // When the hold ends, the text is dropped, the counters are released and panel
                // painting resumes.
                if ((player.mode == 0 && player.charIndex > GameConfig.framesPerSecond * 30) || (player.mode != 0 && player.charIndex > GameConfig.framesPerSecond * 2)) {
                    player.active = false;
                    player.textBuffer = null;
                    player.textLength = null;
                    player.canvas.busyCount--;
                    player.canvas.blockCount--;
                    player.canvas.skipRender = false;
                }
                return;
            } else if (player.charIndex >= player.mode) {
                // Text runs down columns. After the last row of a column, the position moves one
                // cellWidth to the left and back to the top row.
                if (player.renderY >= player.textLength[player.renderX] - 1) {
                    player.renderY = 0;
                    player.savedX -= TextLayout.cellWidth;
                    player.savedY = player.y;
                    player.renderX++;
                } else {
                    player.renderY++;
                    player.savedY += TextLayout.cellHeight;
                }
                player.charTotal++;
                if (player.charTotal >= player.textBuffer.length()) {
                    player.allShown = true;
                    return;
                }
                player.charIndex = 0;
                player.ready = true;
            }
        }
    }

    public final void render(Graphics g) {
        // With skipRender set, the panels are painted only on the single frame after needsRedraw.
        if (!this.skipRender || this.needsRedraw) {
            if (this.needsRedraw) {
                this.needsRedraw = false;
            }
            for (int i = 0; i < this.panels.length; i++) {
                if (this.panels[i] != null && this.panels[i].isShowing) {
                    this.panels[i].paint(g);
                }
            }
            ScreenEffects.drawOverlay(g);
        }
        DialogBox dialog = this.textBox;
        if (dialog.busy) {
            // finished is false on the first frame of each page, so the offscreen text buffer is
            // cleared once per page and not every frame.
            if (!dialog.finished) {
                Screen.drawPanel(Screen.overlayGraphics, 0, 0, Screen.overlayWidth, Screen.overlayHeight);
                dialog.finished = true;
            }
            Graphics blur = Screen.overlayGraphics;
            g.setClip(0, 0, GameConfig.width, GameConfig.height);
            // A positive kind draws portrait image 3000 + kind, on the left for kinds up to 10 and
            // on the right otherwise, with its bottom at the top edge of the box.
            if (dialog.kind > 0) {
                TileSheet img = Database.getImage(3000 + dialog.kind);
                img.drawAt(g, dialog.kind <= 10 ? 0 : GameConfig.width - img.getFrameWidth(), (dialog.boxY - img.getFrameHeight()) + 1);
            }
            g.setColor(Screen.textColor);
            // Centered boxes draw the whole text at once, with no typing.
            if (dialog.centered) {
                Screen.drawPanel(g, dialog.boxX + 3, dialog.boxY + 3, dialog.boxWidth - 6, dialog.boxHeight - 6);
                Screen.layoutText(dialog.text, dialog.textWidth, 0, dialog.lineCount, g, dialog.textX, dialog.textY, GameConfig.compactMode);
                Screen.drawBoxVariant(g, dialog.boxX, dialog.boxY, dialog.boxWidth, dialog.boxHeight, 1);
            } else {
                // '"' is skipped, '(' and ')' switch between highlight and normal ink, and '|'
                // pushes the pen past the line width so the next character wraps.
                if (dialog.shown) {
                    // types one more character of the text into the offscreen buffer
                    typing:
                    for (int i2 = dialog.pause; i2 < dialog.textLength; i2++) {
                        char cur = dialog.text.charAt(i2);
                        switch (cur) {
                            case '\"':
                                break;
                            case '(':
                                dialog.inkColor = Screen.highlightColor;
                                break;
                            case ')':
                                dialog.inkColor = Screen.textColor;
                                break;
                            case '|':
                                dialog.frame += dialog.textWidth;
                                break;
                            default:
                                // A character that does not fit wraps to the next line. The second
                                // wrap on a page stops typing and leaves pause on the undrawn
                                // character, so the next page starts with it.
                                if (dialog.frame + GameConfig.fontHeight > dialog.textWidth) {
                                    dialog.charPos++;
                                    if (dialog.charPos >= 2) {
                                        dialog.pause = i2;
                                        dialog.shown = false;
                                        break typing;
                                    }
                                    dialog.frame = 0;
                                    dialog.phase += GameConfig.lineStep;
                                }
                                blur.setColor(dialog.inkColor);
                                if (!Screen.drawSpriteChar(cur, blur, (dialog.frame + 20) - 5, (dialog.phase + 8) - 5, GameConfig.compactMode)) {
                                    Screen.drawChar(blur, cur, (dialog.frame + 20) - 5, (dialog.phase + 8) - 5, GameConfig.compactMode);
                                }
                                dialog.frame += Screen.glyphWidth(cur, true);
                                dialog.pause = i2;
                                break typing;
                        }
                    }
                }
                // Advances to the next character. At the end of the text, typing stops and the
                // page waits for a key.
                if (dialog.shown) {
                    if (dialog.pause < dialog.textLength - 1) {
                        dialog.pause++;
                    } else {
                        dialog.shown = false;
                    }
                }
                Screen.drawOverlay(g, dialog.boxX, dialog.boxY, dialog.boxX, dialog.boxY, dialog.boxWidth, dialog.boxHeight);
                // Options are laid out left to right, one line below the last text line, with an
                // 8-pixel gap. The selected one uses a fixed colour and a cursor that shifts by
                // (lineStep / 5) % 4 pixels.
                if (!dialog.shown && dialog.optionText != null) {
                    int y = dialog.textY + dialog.phase + GameConfig.lineStep;
                    int x = dialog.textX;
                    for (int i3 = 0; i3 < dialog.optionList.size(); i3++) {
                        String label = (String) dialog.optionList.elementAt(i3);
                        int width = Screen.textWidth(label);
                        if (i3 == dialog.selected) {
                            g.setColor(5693665);
                            Screen.drawString(g, label, x + 4, y, GameConfig.compactMode);
                            TileSheet cursor = Database.getImage(Database.cursorImage);
                            cursor.drawAt(g, ((x + 4) - cursor.getFrameWidth()) + ((dialog.lineStep / 5) % 4), y + (((GameConfig.charHeight + 2) - cursor.getFrameHeight()) / 2));
                        } else {
                            g.setColor(Screen.textColor);
                            Screen.drawString(g, label, x + 4, y, GameConfig.compactMode);
                        }
                        x += width + 8;
                    }
                }
                Screen.drawBoxVariant(g, dialog.boxX, dialog.boxY, dialog.boxWidth, dialog.boxHeight, 0);
                // The bobbing continue arrow appears only on a typed-out page that has no options.
                if (!dialog.centered && !dialog.shown && dialog.optionText == null) {
                    TileSheet arrow = Database.getImage(Database.arrowImage);
                    arrow.drawAt(g, (GameConfig.width - arrow.getFrameWidth()) / 2, (GameConfig.height - arrow.getFrameHeight()) + (dialog.lineStep % 4));
                }
            }
        }
        TextLayout player = this.poemPlayer;
        if (player.active) {
            // In per-character mode only the newest character is drawn. If it falls off screen,
            // ready stays set and it is tried again next frame.
            if (player.ready && !player.allShown) {
                char cur2 = player.textBuffer.charAt(player.charTotal);
                if (player.savedY + GameConfig.charHeight < GameConfig.height && player.savedX + GameConfig.charWidth > 0) {
                    g.setColor(Screen.textColor);
                    Screen.drawChar(g, cur2, player.savedX, player.savedY, true);
                    player.ready = false;
                }
            } else if (player.ready && player.mode == 0) {
                int left = 0;
                int lx = player.x;
                int ly = player.y;
                int row = 0;
                for (int i4 = 0; i4 < player.charTotal; i4++) {
                    if (ly + GameConfig.charHeight < GameConfig.height && lx + GameConfig.charWidth > 0) {
                        char cur3 = player.textBuffer.charAt(i4);
                        g.setColor(Screen.textColor);
                        Screen.drawChar(g, cur3, lx, ly, true);
                        row++;
                        if (row >= player.textLength[left]) {
                            left++;
                            ly = player.y;
                            lx -= TextLayout.cellWidth;
                            row = 0;
                        } else {
                            ly += TextLayout.cellHeight;
                        }
                    }
                }
                player.ready = false;
            }
        }
        ScreenEffects.drawFrame(g);
    }

    /**
     * Only the first party member with heroIndex is changed, and the call does nothing if there is
     * none. The cap is table[0] + (table.length - 1) / 8 - 1. For example, table[0] = 1 and length
     * 97 give a cap of 12.
     */
    private void levelUpPlayer(int mode, int payload, int heroIndex, boolean showMessage) {
        Character target = null;
        for (int i = 0; i < this.players.size(); i++) {
            Character unit = (Character) this.players.elementAt(i);
            if (unit.heroIndex == heroIndex) {
                target = unit;
                break;
            }
        }
        if (target == null) {
            return;
        }
        int currentLv = target.getStat(0, 0);
        int targetLv = 0;
        int deltaLv = 0;
        int[] table = DataLoader.intTables[target.heroIndex - 1];
        int cap = (table[0] + ((table.length - 1) / 8)) - 1;
        // Mode 0 adds payload levels up to the cap. Mode 1 raises the level to payload up to the
        // cap, and returns if that is not higher than the current level.
        switch (mode) {
            case 0:
                targetLv = currentLv + payload;
                if (targetLv >= cap) {
                    targetLv = cap;
                }
                deltaLv = targetLv - currentLv;
                break;
            case 1:
                int capped = payload >= cap ? cap : payload;
                deltaLv = capped - currentLv;
                if (deltaLv <= 0) {
                    return;
                }
                targetLv = capped;
                break;
            default:
                break;
        }
        if (targetLv <= cap) {
            Vector gains = new Vector();
            // learnSkills collects the skill ids for the new level, and each one goes through
            // setPlayerItem, so duplicates and a full skill array are handled there.
            target.learnSkills(targetLv, gains);
            for (int i2 = 0; i2 < gains.size(); i2++) {
                this.setPlayerItem(target.heroIndex, true, ((Integer) gains.elementAt(i2)).intValue());
            }
            if (showMessage && deltaLv > 0) {
                StringBuffer msg = new StringBuffer();
                // The '|' separators make the dialog typing break between the level line and each
                // learned skill.
                msg.append(target.name).append("(等级提升").append(deltaLv).append("级)|");
                for (int i3 = 0; i3 < gains.size(); i3++) {
                    ItemDef item = Database.getItem(((Integer) gains.elementAt(i3)).intValue());
                    msg.append("领悟").append(item.name).append(")|");
                }
                this.pushCommand(new String[]{"say", "-1", "0", msg.toString()}, true);
            }
        }
        // Both messages are pushed to the front, so when the cap is reached the max-level message
        // is queued ahead of the level-up message.
        if (targetLv >= cap && showMessage) {
            this.pushCommand(new String[]{"say", "-1", "0", String.valueOf(target.name) + "已经升级到满级"}, true);
        }
    }

    /**
     * Returns -1 unless a dialog offer was found. For example, money 80 plus 50 gives 130. If
     * feature 1 names an entry with value 100, money becomes 100, and with showMessage set a kind
     * 1 dialog carries the held-back 30 to add after payment.
     */
    public final int addMoney(int amount, boolean allowDialog, boolean showMessage) {
        int next = this.money + amount;
        int dialogValue = -1;
        if (allowDialog && amount > 0 && FeatureFlags.isEnabled((byte) 1)) {
            dialogValue = FeatureFlags.findUnlockable(1, -1, next, 2);
            if (dialogValue != -1) {
                int delta = FeatureFlags.getValue(1, dialogValue);
                if (showMessage) {
                    this.startDialog(1, new int[]{dialogValue, next - delta});
                }
                next = delta;
            }
        }
        this.money = next;
        return dialogValue;
    }

    public final boolean isTextIdle() {
        if (!this.textBox.busy) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless skipRender is set. mode 0 starts fully revealed, and other modes start
     * from character 0. The map is marked dirty and one full repaint is requested.
     */
    public final void beginPoemReveal() {
        if (this.skipRender) {
            TextLayout lines = this.poemPlayer;
            this.map.dirty = true;
            lines.renderX = 0;
            lines.renderY = 0;
            lines.charIndex = 0;
            lines.active = true;
            lines.savedX = lines.x;
            lines.savedY = lines.y;
            lines.ready = true;
            if (lines.mode == 0) {
                lines.charTotal = lines.textBuffer.length();
                lines.allShown = true;
            } else {
                lines.charTotal = 0;
            }
            this.needsRedraw = true;
        }
    }

    public final void clearScript() {
        this.scriptStack.clear();
    }

    public final boolean isDialogIdle() {
        if (this.dialogState <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Handles queued commands until the queue empties or a command that must wait returns. "say",
     * "choose", "info", "fight", "delay", the fades, "shop", "poem", "asave" and several others
     * return. Commands that only change state fall through, and the loop continues.
     */
    private void runScript() {
        while (this.scriptStack.size >= 1) {
            String[] cur = (String[]) this.scriptStack.dequeue();
            if (cur[0].equals("if")) {
                // Conditions are evaluated by operator precedence, with '#' (35) marking both
                // ends. The operators handled are '!' (33, unary), '&' (38), '<' (60), '=' (61),
                // '>' (62) and '|' (124). Operands are 0 or 1 for tests, and any positive value
                // counts as true.
                String input = cur[1];
                int level = 1;
                ExprParser cond = this.ifParser;
                cond.input = input;
                cond.position = 0;
                cond.length = cond.input.length() - 1;
                cond.operandStack.size = 0;
                cond.operatorStack.size = 0;
                cond.operatorStack.push(35);
                boolean passed;
                // operator-precedence evaluation of the condition, '#' marks both ends
                evaluate:
                while (true) {
                    // Evaluation ends at the end of the input once only the start marker remains,
                    // and the condition passes when the final value is positive.
                    if (cond.position > cond.length && cond.operatorStack.peek() == 35) {
                        passed = cond.operandStack.pop() > 0;
                        break;
                    }
                    char token = cond.position <= cond.length ? cond.input.charAt(cond.position) : '#';
                    int match = cond.operators.indexOf(token);
                    if (match < 0) {
                        int start = cond.position;
                        char scan = cond.input.charAt(cond.position);
                        // An operand is a run of letters, digits, '[', ']' and ','. For example,
                        // "item[3,2]" is read as one operand.
                        while (cond.position <= cond.length && ((scan >= 'a' && scan <= 'z') || ((scan >= 'A' && scan <= 'Z') || ((scan >= '0' && scan <= '9') || scan == '[' || scan == ']' || scan == ',')))) {
                            cond.position++;
                            if (cond.position <= cond.length) {
                                scan = cond.input.charAt(cond.position);
                            } else {
                                scan = 0;
                            }
                        }
                        String expr = cond.input;
                        int cursor = start;
                        int endPos = cond.position;
                        int value = 0;
                        // Names are tested as prefixes in this order, so a name must not start
                        // with an earlier name. An unknown name throws RuntimeException.
                        if (expr.charAt(cursor) > '9' || expr.charAt(cursor) < '0') {
                            if (expr.indexOf("event[", cursor) == cursor) {
                                int cursor2 = cursor + 6;
                                value = Database.isEventDone(SaveManager.parseInt(expr, cursor2, expr.indexOf(93, cursor2))) ? 1 : 0;
                            } else if (expr.indexOf("item[", cursor) == cursor) {
                                int cursor3 = cursor + 5;
                                int close = expr.indexOf(93, cursor3);
                                int comma = expr.indexOf(",", cursor3);
                                // item[a,b] is 1 when Database.hasItem(a, b) holds.
                                value = Database.hasItem(SaveManager.parseInt(expr, cursor3, comma), SaveManager.parseInt(expr, comma + 1, close)) ? 1 : 0;
                            } else if (expr.indexOf("choice", cursor) == cursor) {
                                value = cond.context.choiceIndex;
                            } else if (expr.indexOf("result", cursor) == cursor) {
                                value = cond.context.resultCode;
                            } else if (expr.indexOf("money", cursor) == cursor) {
                                value = cond.context.money;
                            } else if (expr.indexOf("random", cursor) == cursor) {
                                value = cond.context.randomValue;
                            } else if (expr.indexOf("x[", cursor) == cursor) {
                                int cursor4 = cursor + 2;
                                value = cond.context.map.findSprite(SaveManager.parseInt(expr, cursor4, expr.indexOf(93, cursor4))).boundRight;
                            } else if (expr.indexOf("y[", cursor) == cursor) {
                                int cursor5 = cursor + 2;
                                value = cond.context.map.findSprite(SaveManager.parseInt(expr, cursor5, expr.indexOf(93, cursor5))).boundBottom;
                            } else if (expr.indexOf("verify", cursor) == cursor) {
                                value = cond.context.verifyScore;
                            } else if (expr.indexOf("last", cursor) == cursor) {
                                value = cond.context.lastScore;
                            } else if (expr.indexOf("part", cursor) == cursor) {
                                value = Integer.parseInt(DataLoader.language);
                            } else if (expr.indexOf("ml", cursor) == cursor) {
                                value = 0;
                                for (int i = 0; i < cond.context.players.size(); i++) {
                                    Character unit = (Character) cond.context.players.elementAt(i);
                                    if (unit.getStat(0, 0) > value) {
                                        value = unit.getStat(0, 0);
                                    }
                                }
                            } else if (expr.indexOf("minl", cursor) == cursor) {
                                // The smallest level in the party. 0 serves as not set yet, so the
                                // first member's level is always taken.
                                value = 0;
                                for (int i2 = 0; i2 < cond.context.players.size(); i2++) {
                                    Character unit2 = (Character) cond.context.players.elementAt(i2);
                                    if (unit2.getStat(0, 0) <= value || value == 0) {
                                        value = unit2.getStat(0, 0);
                                    }
                                }
                            } else if (expr.indexOf("pay", cursor) == cursor) {
                                value = SmsPayment.isPaid() ? 1 : 0;
                            } else if (expr.indexOf("al", cursor) == cursor) {
                                // 1 only if every party member is at the level cap, so an empty
                                // party also gives 1.
                                value = 1;
                                for (int i3 = 0; i3 < cond.context.players.size(); i3++) {
                                    Character unit3 = (Character) cond.context.players.elementAt(i3);
                                    int[] lvTable = DataLoader.intTables[unit3.heroIndex - 1];
                                    if (unit3.getStat(0, 0) < lvTable[0] + lvTable.length / 8 - 1) {
                                        value = 0;
                                        break;
                                    }
                                }
                            } else if (expr.indexOf("cost[", cursor) == cursor) {
                                int cursor6 = cursor + 5;
                                value = FeatureFlags.isUnlocked((byte) SaveManager.parseInt(expr, cursor6, expr.indexOf(93, cursor6)), 0) ? 1 : 0;
                            } else if (expr.indexOf("ftrigger[", cursor) != cursor) {
                                throw new RuntimeException();
                            } else {
                                int cursor7 = cursor + 9;
                                value = FeatureFlags.isFlagged((byte) SaveManager.parseInt(expr, cursor7, expr.indexOf(93, cursor7)), 0) ? 1 : 0;
                            }
                        } else {
                            value = SaveManager.parseInt(expr, cursor, endPos);
                        }
                        cond.operandStack.push(value);
                        continue;
                    }
                    // The table compares the operator on top of the stack with the incoming one.
                    // '<' shifts it, '=' pops a matched pair such as parentheses or the end
                    // markers, '>' applies the top operator, and 'E' (69) fails the condition.
                    switch (cond.precedenceTable[cond.operators.indexOf(cond.operatorStack.peek())][match]) {
                        case '<':
                            cond.operatorStack.push(token);
                            cond.position++;
                            break;
                        case '=':
                            cond.operatorStack.pop();
                            cond.position++;
                            break;
                        case '>': {
                            int opCode = cond.operatorStack.pop();
                            int rhs = 0;
                            // '!' takes a single operand. Every other operator pops the right side
                            // first, then the left.
                            if (opCode != 33) {
                                rhs = cond.operandStack.pop();
                            }
                            int lhs = cond.operandStack.pop();
                            switch (opCode) {
                                case 33:
                                    lhs = lhs > 0 ? 0 : 1;
                                    break;
                                case 38:
                                    lhs = (lhs <= 0 || rhs <= 0) ? 0 : 1;
                                    break;
                                case 60:
                                    lhs = lhs < rhs ? 1 : 0;
                                    break;
                                case 61:
                                    lhs = lhs == rhs ? 1 : 0;
                                    break;
                                case 62:
                                    lhs = lhs > rhs ? 1 : 0;
                                    break;
                                case 124:
                                    lhs = (lhs <= 0 && rhs <= 0) ? 0 : 1;
                                    break;
                                default:
                                    break;
                            }
                            cond.operandStack.push(lhs);
                            break;
                        }
                        case 69:
                            passed = false;
                            break evaluate;
                        default:
                            break;
                    }
                }
                if (!passed) {
                    // skip to the matching "end"
                    String[] command;
                    // A failed condition drops commands until its matching "end", counting nested
                    // "if" and "end" pairs.
                    do {
                        command = (String[]) this.scriptStack.dequeue();
                        if (command[0].equals("if")) {
                            level++;
                        }
                        if (command[0].equals("end")) {
                            level--;
                        }
                    } while (command != null && level != 0);
                    continue;
                }
            }
            // "end" markers are no-ops here. A passing "if" reaches this dispatch too, and no
            // branch below matches it.
            if (!cur[0].equals("end")) {
                this.yielded = true;
                if (cur[0].equals("halt")) {
                    this.scriptStack.clear();
                    return;
                }
                if (cur[0].equals("say")) {
                    this.showMessage(Integer.parseInt(cur[1]), Integer.parseInt(cur[2]), cur[3], (String) null, false);
                    return;
                }
                if (cur[0].equals("choose")) {
                    this.showMessage(Integer.parseInt(cur[1]), Integer.parseInt(cur[2]), cur[3], cur[4], false);
                    return;
                }
                if (cur[0].equals("info")) {
                    this.showMessage(-1, 0, cur[1], (String) null, true);
                    return;
                }
                if (cur[0].equals("fight")) {
                    this.startFight(cur);
                    return;
                }
                // The event's script is appended at the back, after everything already queued.
                if (cur[0].equals("trigger")) {
                    this.pushCommand(Database.getEvent(Integer.parseInt(cur[1])), false);
                } else if (cur[0].equals("item")) {
                    int id = Integer.parseInt(cur[1]);
                    int delta = Integer.parseInt(cur[2]);
                    ItemDef item = Database.getItem(id);
                    // Item counts are capped at 99. For example, count 95 with delta 10 adds only
                    // 4 and shows the full notice.
                    if (item.count + delta > 99) {
                        delta = 99 - item.count;
                        this.showMessage(-1, 0, Database.getText(Database.itemFullText), (String) null, true);
                    }
                    Database.addItem(id, delta);
                } else if (cur[0].equals("money")) {
                    int value2 = Integer.parseInt(cur[1]);
                    if (cur.length >= 2) {
                        this.addMoney(value2, false, false);
                    } else {
                        this.addMoney(value2, true, false);
                    }
                    if (this.money < 0) {
                        this.money = 0;
                    }
                } else if (cur[0].equals("backward")) {
                    this.map.findSprite(0).hit = true;
                    return;
                } else if (cur[0].equals("map")) {
                    // Layer 0 is tiles, 1 is overlay and any other value is attributes. A new
                    // positive tile is drawn at once at offset + (tile + 1) * 16, and the cell
                    // index is y * mapWidth + x.
                    int layer = Integer.parseInt(cur[1]);
                    int x = Integer.parseInt(cur[2]);
                    int y = Integer.parseInt(cur[3]);
                    int value3 = Integer.parseInt(cur[4]);
                    GameMap gm = this.map;
                    byte[] target = layer == 0 ? gm.tileLayer : layer == 1 ? gm.overlayLayer : gm.attrLayer;
                    if (layer == 0 && value3 > 0) {
                        Screen.drawWrappedSprite(gm.tilesetId, gm.offsetX + ((x + 1) << 4), gm.offsetY + ((y + 1) << 4), value3);
                    }
                    target[(y * gm.mapWidth) + x] = (byte) value3;
                    gm.dirty = true;
                } else if (cur[0].equals("random")) {
                    this.randomValue = SaveManager.randomInt(Integer.parseInt(cur[1]));
                } else if (cur[0].equals("caction")) {
                    // Slot numbers refer to savedSlots, so a later "saction", "sserial" or
                    // "csprite" can attach the parsed data to a sprite.
                    this.savedSlots[Integer.parseInt(cur[1])] = SaveManager.splitNested(cur[2], '/', ',');
                } else if (cur[0].equals("saction")) {
                    this.map.findSprite(Integer.parseInt(cur[1])).extras = (Object[]) this.savedSlots[Integer.parseInt(cur[2])];
                    return;
                } else if (cur[0].equals("cserial")) {
                    this.savedSlots[Integer.parseInt(cur[1])] = new CircularQueue(SaveManager.splitNested(cur[2], '/', ','));
                } else if (cur[0].equals("sserial")) {
                    this.map.findSprite(Integer.parseInt(cur[1])).setState((CircularQueue) this.savedSlots[Integer.parseInt(cur[2])]);
                    return;
                } else if (cur[0].equals("dserial")) {
                    for (int i4 = 0; i4 < this.savedSlots.length; i4++) {
                        this.savedSlots[i4] = null;
                    }
                    System.gc();
                } else if (cur[0].equals("scenter")) {
                    GameMap gameMap = this.map;
                    gameMap.focusSprite = gameMap.findSprite(Integer.parseInt(cur[1]));
                } else if (cur[0].equals("pcenter")) {
                    // The target is tile * 16 plus 11 horizontally and 16 vertically. A new scroll
                    // starts only when none is running, and it adds one to busyCount.
                    int centerX = Integer.parseInt(cur[1]);
                    int centerY = Integer.parseInt(cur[2]);
                    int duration2 = Integer.parseInt(cur[3]);
                    GameMap gm2 = this.map;
                    int targetX = (centerX << 4) + 11;
                    int targetY = (centerY << 4) + 16;
                    if (!gm2.scrolling) {
                        gm2.focusOffsetX = targetX;
                        gm2.focusOffsetY = targetY;
                        gm2.scrollSpeed = duration2;
                        gm2.focusSprite = null;
                        gm2.scrolling = true;
                        gm2.game.busyCount++;
                    }
                    return;
                } else if (cur[0].equals("csprite")) {
                    // The 17-element form sets every sprite property. The short form makes a still
                    // sprite with shape "1*1*1" and controller "still", image 1000 + cur[4], and
                    // origin from cur[5] and cur[6].
                    if (cur.length == 17) {
                        Sprite newSprite = new Sprite(Integer.parseInt(cur[1]), cur[2], Integer.parseInt(cur[3]), Integer.parseInt(cur[4]), (byte) Integer.parseInt(cur[5]), (byte) Integer.parseInt(cur[6]), (byte) Integer.parseInt(cur[7]), (byte) Integer.parseInt(cur[8]), Database.getShape(cur[9]), 1000 + Integer.parseInt(cur[10]), Database.getController(cur[11]), (CircularQueue) this.savedSlots[Integer.parseInt(cur[12])], (byte) Integer.parseInt(cur[13]), (Object[]) this.savedSlots[Integer.parseInt(cur[14])]);
                        newSprite.setMapData(this.map.mapWidth, this.map.mapHeight, this.map.attrLayer);
                        this.map.addSprite(newSprite);
                    } else {
                        Sprite newSprite2 = new Sprite(Integer.parseInt(cur[1]), "", Integer.parseInt(cur[2]), Integer.parseInt(cur[3]), (byte) 0, (byte) 0, (byte) 0, (byte) 1, Database.getShape("1*1*1"), 1000 + Integer.parseInt(cur[4]), Database.getController("still"), (CircularQueue) null, (byte) 0, (Object[]) null);
                        newSprite2.setMapData(this.map.mapWidth, this.map.mapHeight, this.map.attrLayer);
                        newSprite2.originX = (short) Integer.parseInt(cur[5]);
                        newSprite2.originY = (short) Integer.parseInt(cur[6]);
                        this.map.addSprite(newSprite2);
                    }
                } else if (cur[0].equals("dsprite")) {
                    // A missing sprite is ignored. Otherwise the sprite is flushed before removal.
                    int spriteId = Integer.parseInt(cur[1]);
                    GameMap gm3 = this.map;
                    Sprite obj = gm3.findSprite(spriteId);
                    if (obj != null) {
                        obj.flush();
                        gm3.sprites.removeElementAt(gm3.sprites.indexOf(obj));
                    }
                } else if (cur[0].equals("control")) {
                    // Controllers are looked up by the names registered in "init". Only "manual"
                    // sets the sprite's dirty flag.
                    this.map.findSprite(Integer.parseInt(cur[1])).setMover(Database.getController(cur[2]));
                    if (cur[2].equals("manual")) {
                        this.map.findSprite(Integer.parseInt(cur[1])).dirty = true;
                    } else {
                        this.map.findSprite(Integer.parseInt(cur[1])).dirty = false;
                    }
                } else if (cur[0].equals("msprite")) {
                    int spriteId2 = Integer.parseInt(cur[1]);
                    int tileX = Integer.parseInt(cur[2]);
                    int tileY = Integer.parseInt(cur[3]);
                    int mode2 = Integer.parseInt(cur[4]);
                    this.map.findSprite(spriteId2).moveTo(tileX, tileY, (byte) mode2);
                } else if (cur[0].equals("aplayer")) {
                    int heroIndex = Integer.parseInt(cur[1]);
                    // A hero is added only if neither the party nor the bench already holds it.
                    if (indexOfPlayer(this.players, heroIndex) < 0 && indexOfPlayer(this.benchedPlayers, heroIndex) < 0) {
                        this.players.addElement(new Character(heroIndex, false));
                    }
                } else if (cur[0].equals("dplayer")) {
                    int heroIndex2 = Integer.parseInt(cur[1]);
                    int slot = indexOfPlayer(this.players, heroIndex2);
                    if (slot >= 0) {
                        this.players.removeElementAt(slot);
                    }
                } else if (cur[0].equals("fplayer")) {
                    int heroIndex3 = Integer.parseInt(cur[1]);
                    int i5 = indexOfPlayer(this.players, heroIndex3);
                    if (i5 >= 0) {
                        this.benchedPlayers.addElement((Character) this.players.elementAt(i5));
                        this.players.removeElementAt(i5);
                    }
                } else if (cur[0].equals("jplayer")) {
                    int heroIndex4 = Integer.parseInt(cur[1]);
                    int i6 = indexOfPlayer(this.benchedPlayers, heroIndex4);
                    if (i6 >= 0) {
                        this.players.addElement(this.benchedPlayers.elementAt(i6));
                        this.benchedPlayers.removeElementAt(i6);
                    }
                } else if (cur[0].equals("sanimation")) {
                    ShapeTable anim = Database.getShape(cur[1]);
                    if (anim != null) {
                        Sprite spr = this.map.findSprite(0);
                        spr.setShapes(anim);
                        this.animationName = cur[1];
                    }
                } else if (cur[0].equals("splayer")) {
                    this.playerSpriteId = Integer.parseInt(cur[1]) + 1000;
                    GameMap gm4 = this.map;
                    int spriteId3 = this.playerSpriteId;
                    Sprite sp = gm4.findSprite(0);
                    if (sp != null) {
                        sp.imageId = spriteId3;
                    }
                } else if (cur[0].equals("aspeed")) {
                    int idx0 = Integer.parseInt(cur[1]);
                    byte speed0 = (byte) Integer.parseInt(cur[2]);
                    // The speed level indexes a lookup table. "cspeed" on sprite 0 also records
                    // the level in speedLevel.
                    this.map.findSprite(idx0).animSpeed = Constants.indices[speed0];
                } else if (cur[0].equals("cspeed")) {
                    int idx = Integer.parseInt(cur[1]);
                    byte speed = (byte) Integer.parseInt(cur[2]);
                    if (idx == 0) {
                        this.speedLevel = speed;
                    }
                    this.map.findSprite(idx).shapeIndex = Constants.shifts[speed];
                } else if (cur[0].equals("state")) {
                    this.setPlayerStates(Integer.parseInt(cur[1]), Integer.parseInt(cur[2]));
                } else if (cur[0].equals("stage")) {
                    this.switchPanel(Integer.parseInt(cur[1]), Integer.parseInt(cur[2]));
                } else if (cur[0].equals("scene")) {
                    this.loadScene(Integer.parseInt(cur[1]), Integer.parseInt(cur[2]), Integer.parseInt(cur[3]), Integer.parseInt(cur[4]));
                } else if (cur[0].equals("black")) {
                    // The whole command is kept as credit lines. The counters stay raised until
                    // the effect releases them.
                    ScreenEffects.textTimer = Integer.parseInt(cur[1]);
                    ScreenEffects.creditLines = cur;
                    this.busyCount++;
                    this.blockCount++;
                    return;
                } else if (cur[0].equals("shop")) {
                    this.startShop(cur);
                    return;
                } else if (cur[0].equals("magic")) {
                    // cur[1] "1" adds the skill and anything else removes it. cur[2] is the hero
                    // and cur[3] the item.
                    this.setPlayerItem(Integer.parseInt(cur[2]), cur[1].equals("1"), Integer.parseInt(cur[3]));
                } else if (cur[0].equals("equip")) {
                    int idx2 = indexOfPlayer(this.players, Integer.parseInt(cur[1]));
                    if (idx2 != -1) {
                        Character unit4 = (Character) this.players.elementAt(idx2);
                        ItemDef item2 = Database.getItem(Integer.parseInt(cur[2]));
                        // Equips when the flag is absent or "1". Otherwise the bonus is removed
                        // only if equip slot (type - 10) holds this item.
                        if (cur.length < 4 || cur[3].equals("1")) {
                            unit4.applyItemBonus(item2, true);
                        } else if (unit4.equipSlots[item2.type - 10] == item2.id) {
                            unit4.applyItemBonus(item2, false);
                        }
                    }
                } else if (cur[0].equals("psound")) {
                    this.soundName = cur[1];
                    this.soundVolume = Integer.parseInt(cur[2]);
                    MusicPlayer.play(this.soundName, this.soundVolume);
                } else if (cur[0].equals("ssound")) {
                    MusicPlayer.closePlayer();
                } else if (cur[0].equals("csound")) {
                    MusicPlayer.setVolume(Integer.parseInt(cur[1]));
                } else if (cur[0].equals("fadeout")) {
                    // Both fades block the script until the counters are released, with direction
                    // given by the sign of wipeProgress. "in" sets it to 0 without waiting.
                    this.busyCount++;
                    this.blockCount++;
                    ScreenEffects.wipeProgress = 1;
                    return;
                } else if (cur[0].equals("fadein")) {
                    this.busyCount++;
                    this.blockCount++;
                    ScreenEffects.wipeProgress = -1;
                    return;
                } else if (cur[0].equals("in")) {
                    ScreenEffects.wipeProgress = 0;
                } else if (cur[0].equals("mark")) {
                    this.toggleMark(cur);
                } else if (cur[0].equals("delay")) {
                    this.delayFrames = Integer.parseInt(cur[1]);
                    return;
                } else if (cur[0].equals("show")) {
                    this.map.findSprite(Integer.parseInt(cur[1])).visible = cur[2].equals("1");
                } else if (cur[0].equals("flash")) {
                    ScreenEffects.flashTimer = Integer.parseInt(cur[1]);
                    ScreenEffects.flashRed = Integer.parseInt(cur[2]);
                    ScreenEffects.flashGreen = Integer.parseInt(cur[3]);
                    ScreenEffects.flashBlue = Integer.parseInt(cur[4]);
                } else if (cur[0].equals("film")) {
                    ScreenEffects.pulseUp = cur[1].equals("1");
                } else if (cur[0].equals("movie")) {
                    ScreenEffects.letterbox = cur[1].equals("1");
                } else if (cur[0].endsWith("levelup")) {
                    this.levelUpPlayer(Integer.parseInt(cur[1]), Integer.parseInt(cur[2]), Integer.parseInt(cur[3]), cur[4].equals("1"));
                    return;
                } else if (cur[0].endsWith("paycall")) {
                    this.startDialog(Integer.parseInt(cur[1]), new int[]{Integer.parseInt(cur[2])});
                    return;
                } else if (cur[0].endsWith("push")) {
                    // The target moves one tile away from sprite 0 along x first, then y. For
                    // example, with the player at x 3 and the target at x 5, it goes to x 6, but
                    // only if that tile is walkable.
                    Sprite obj2 = this.map.findSprite(0);
                    Sprite image = this.map.findSprite(Integer.parseInt(cur[1]));
                    int tx = image.boundRight;
                    int ty = image.boundBottom;
                    if (obj2.boundRight < tx) {
                        tx++;
                    } else if (obj2.boundRight > tx) {
                        tx--;
                    } else if (obj2.boundBottom < ty) {
                        ty++;
                    } else if (obj2.boundBottom > ty) {
                        ty--;
                    }
                    if (SaveManager.isWalkable(image, tx, ty)) {
                        image.moveTo(tx, ty, image.baseRotation);
                    }
                } else if (cur[0].equals("mask")) {
                    ScreenEffects.spotRadius = Integer.parseInt(cur[1]);
                    ScreenEffects.spotlight = ScreenEffects.spotRadius != 0;
                } else if (cur[0].equals("image")) {
                    // A bare "image" releases the focus image. Otherwise the old image is released
                    // and 1000 + cur[1] is shown at the given pan position, sliding toward an
                    // optional target by startPhase per step on each axis that differs.
                    if (cur.length == 1) {
                        if (ScreenEffects.focusIndex >= 0) {
                            Database.releaseImage(ScreenEffects.focusIndex);
                            ScreenEffects.focusIndex = -1;
                        }
                    } else {
                        if (ScreenEffects.focusIndex >= 0) {
                            Database.releaseImage(ScreenEffects.focusIndex);
                        }
                        ScreenEffects.focusIndex = 1000 + Integer.parseInt(cur[1]);
                        ScreenEffects.panX = Integer.parseInt(cur[2]);
                        ScreenEffects.panY = Integer.parseInt(cur[3]);
                        if (cur.length == 6) {
                            ScreenEffects.targetPanX = Integer.parseInt(cur[4]);
                            ScreenEffects.targetPanY = Integer.parseInt(cur[5]);
                            if (ScreenEffects.targetPanX != ScreenEffects.panX) {
                                ScreenEffects.panStepX = ScreenEffects.targetPanX > ScreenEffects.panX ? ScreenEffects.startPhase : -ScreenEffects.startPhase;
                            }
                            if (ScreenEffects.targetPanY != ScreenEffects.panY) {
                                ScreenEffects.panStepY = ScreenEffects.targetPanY > ScreenEffects.panY ? ScreenEffects.startPhase : -ScreenEffects.startPhase;
                            }
                        } else {
                            ScreenEffects.targetPanX = ScreenEffects.panX;
                            ScreenEffects.targetPanY = ScreenEffects.panY;
                            ScreenEffects.panStepX = 0;
                            ScreenEffects.panStepY = 0;
                        }
                    }
                } else if (cur[0].equals("imagemap")) {
                    if (cur.length > 1) {
                        this.imageMapId = 2000 + Integer.parseInt(cur[1]);
                    } else if (this.imageMapId > 0) {
                        Database.releaseImage(this.imageMapId);
                        this.imageMapId = -1;
                        System.gc();
                    }
                } else if (cur[0].equals("payment")) {
                    // The two numeric arguments after the flag are parsed but not passed on.
                    boolean onlineConfirm = Integer.parseInt(cur[1]) == 1;
                    Integer.parseInt(cur[2]);
                    Integer.parseInt(cur[3]);
                    this.settleMoney(onlineConfirm);
                    return;
                } else if (cur[0].equals("amission")) {
                    this.addMission(cur);
                } else if (cur[0].equals("smission")) {
                    int index = Integer.parseInt(cur[1]);
                    int hits = Integer.parseInt(cur[2]);
                    // Every mission with the given index gets the new hit count.
                    for (int i7 = 0; i7 < this.missions.size(); i7++) {
                        Mission slot2 = (Mission) this.missions.elementAt(i7);
                        if (slot2.index == index) {
                            slot2.hits = hits;
                        }
                    }
                } else if (cur[0].equals("text")) {
                    layoutText(cur);
                } else if (cur[0].equals("cost")) {
                    int idx3 = Integer.parseInt(cur[1]);
                    // Without a second argument the duration passed to applyCost is 0.
                    if (cur.length <= 2) {
                        this.applyCost(idx3, 0);
                    } else {
                        this.applyCost(idx3, Integer.parseInt(cur[2]));
                    }
                }
                // saveArchive returns null on success and an error text otherwise, and either is
                // shown as a notice.
                if (cur[0].equals("asave")) {
                    String msg = SaveManager.saveArchive(SaveManager.getRecordIndex(), (DataOutputStream) null);
                    if (msg == null) {
                        msg = "存档成功";
                    }
                    this.showMessage(-1, 0, msg, (String) null, true);
                    return;
                }
                if (cur[0].equals("nofight")) {
                    this.noFight = true;
                }
                if (cur[0].equals("poem")) {
                    // cur[1] becomes the reveal mode, and each remaining element is one column
                    // whose length is stored in textLength. layout places the text, and
                    // beginPoemReveal starts showing it.
                    int flag = Integer.parseInt(cur[1]);
                    int paramCount = cur.length - 2;
                    TextLayout pl = this.poemPlayer;
                    pl.rows = 0;
                    pl.textLength = new int[paramCount];
                    pl.mode = flag;
                    pl.textBuffer = new StringBuffer();
                    pl.renderX = 0;
                    pl.charTotal = 0;
                    pl.renderY = 0;
                    pl.allShown = false;
                    for (int i8 = 2; i8 < cur.length; i8++) {
                        String line = cur[i8];
                        pl.textLength[pl.rows] = line.length();
                        pl.rows++;
                        pl.textBuffer.append(line);
                    }
                    pl.layout();
                    return;
                }
                if (cur[0].equals("spro")) {
                    this.applyPlayerDelta(Integer.parseInt(cur[1]), Integer.parseInt(cur[2]), Integer.parseInt(cur[3]), cur[4].equals("1"));
                }
                if (cur[0].equals("reset")) {
                    this.host.releaseResources();
                    return;
                }
                // "init" registers the shape tables and movement controllers looked up by name
                // elsewhere, then loads the event, property and item tables, collecting memory
                // after each file. The first run opens panel 0 in mode 0, and later runs use mode
                // 1.
                if (!cur[0].equals("init")) {
                    if (cur[0].equals("nfopen")) {
                        if (cur[1].equals("1")) {
                            this.nfOpen = true;
                        } else {
                            this.nfOpen = false;
                            if (this.nfPending) {
                                this.nfPending = false;
                                this.pushCommand(new String[]{"splayer", String.valueOf(this.playerSpriteId - 1000)}, true);
                            }
                        }
                    } else if (cur[0].equals("ftrigger")) {
                        FeatureFlags.setFlagged((byte) Integer.parseInt(cur[1]), 0, cur[2].equals("1"));
                    } else if (cur[0].equals("prepay")) {
                        SmsPayment.prepay(Integer.parseInt(cur[1]), Integer.parseInt(cur[2]));
                    }
                } else {
                    setBusy(true);
                    Database.register("1*1*1", new ShapeTable("1*1*1"));
                    Database.register("1*1*2", new ShapeTable("1*1*2"));
                    Database.register("4*1*1", new ShapeTable("4*1*1"));
                    Database.register("4*2*2", new ShapeTable("4*2*2"));
                    Database.register("4*2*3", new ShapeTable("4*2*3"));
                    Database.register("1*1*3", new ShapeTable("1*1*3"));
                    Database.register("2*2*3", new ShapeTable("2*2*3"));
                    Database.register("still", new Mover(this));
                    Database.register("manual", new PlayerMoveController(this));
                    Database.register("auto", new WanderBehavior(this));
                    Database.register("serial", new ScriptRunner(this));
                    SaveManager.openResource("/", "event.bin");
                    Database.loadEvents(SaveManager.reader);
                    SaveManager.closeResource();
                    System.gc();
                    SaveManager.openResource("/", "property.bin");
                    Database.loadProperties(SaveManager.reader);
                    SaveManager.closeResource();
                    System.gc();
                    SaveManager.openResource("/", "item.bin");
                    Database.loadItems(SaveManager.reader);
                    SaveManager.closeResource();
                    System.gc();
                    setBusy(false);
                    if (!MainCanvas.splashShown) {
                        this.switchPanel(0, 0);
                        MainCanvas.splashShown = true;
                        return;
                    }
                    this.switchPanel(0, 1);
                    return;
                }
            }
        }
    }

    /**
     * Starts the pay dialog at step 1, replacing any dialog already in progress, and raises both
     * counters that step 9 lowers. Kinds 0, 1, 4 and 5 get their own sound code, and any other
     * kind uses 0.
     */
    public final void startDialog(int kind, int[] args) {
        this.dialogState = 1;
        this.dialogKind = kind;
        this.dialogArgs = args;
        this.dialogSound = 0;
        switch (this.dialogKind) {
            case 0:
                this.dialogSound = 11;
                break;
            case 1:
                this.dialogSound = 17;
                break;
            case 4:
                this.dialogSound = 3;
                break;
            case 5:
                this.dialogSound = 2;
                break;
            default:
                break;
        }
        SmsPayment.prepay(1, this.dialogSound);
        this.waitingFlag = false;
        this.busyCount++;
        this.blockCount++;
    }

    /**
     * Reads the main "limit" record. When it holds 9999, meaning no stored value, the backups are
     * tried in order and the first usable one is taken. If every copy is missing the limit is 0. A
     * value found only in a backup is saved again so the main record is restored.
     */
    private void loadLimit() {
        int found;
        boolean backupLoaded = true;
        int data = SaveManager.readRecordInt("limit");
        if (data == 9999) {
            found = 1;
        } else {
            found = 0;
        }
        // fall back to the backup copies when the main record is missing
        if (found != 0) {
            // Stops at the first backup that holds a stored value.
            for (int i = 0; i < limitTries; i++) {
                data = SaveManager.readRecordInt("limit" + i);
                if (data != 9999) {
                    break;
                }
            }
        }
        if (data == 9999) {
            limitMoney = 0;
            return;
        }
        limitMoney = data;
        if (found == 0) {
            backupLoaded = false;
        }
        if (backupLoaded) {
            saveLimit();
        }
    }

    /**
     * Writes the main record, then each backup. The loop also ends once two backups have been
     * written, which with limitTries = 2 is the last pass anyway.
     */
    private static void saveLimit() {
        SaveManager.saveRecordInt(limitMoney, "limit", true);
        boolean backupSaved = false;
        for (int i = 0; i < limitTries; i++) {
            boolean saved = SaveManager.saveRecordInt(limitMoney, "limit" + i, true);
            if (saved && !backupSaved) {
                backupSaved = true;
            } else if (saved) {
                return;
            }
        }
    }
}
