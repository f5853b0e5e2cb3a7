/*
 * Runs the title screen. On first entry it asks whether to play sound, then on later entries it
 * plays an intro animation and drives a six-level MenuList of main actions, save slots, text pages
 * and option lists. update() reads keys and menu events into the shared scroll and phase fields,
 * and paint()/paintLevel() use those fields to draw and scroll each frame. The statics started,
 * tutorialDone and introPlaying stay set for the rest of the run, so the sound prompt, the
 * two-step control tutorial and the intro each show once. Images preloaded in the constructor are
 * released when the screen is hidden.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends BaseScreen {
    /**
     * The six vectors are passed to the MenuList in this order, so the index of each one is the
     * level value (0 to 5) that update and paintLevel switch on.
     */
    private Vector mainItems = new Vector();
    private Vector saveSlots = new Vector();
    private Vector playItems = new Vector();
    private Vector volumeItems = new Vector();
    private Vector connectItems = new Vector();
    private Vector recentItems = new Vector();
    /**
     * A blank entry with id -1, shared by levels 2 and 5. Those levels draw a scrolling text page
     * in paintLevel instead of a real item list.
     */
    private final ScoreRecord defaultItem = new ScoreRecord(Database.getText(Database.TEXT_BLANK), Database.getText(Database.TEXT_BLANK), -1);
    private MenuList menu = new MenuList(new Vector[]{this.mainItems, this.saveSlots, this.playItems, this.volumeItems, this.connectItems, this.recentItems}, new int[][]{new int[]{104, 3, 0, 1, 0, -1, -1, 0}, new int[]{GameConfig.fontHeight * 3 + 56, 3, 0, 1, 0, -1, -1, 53}, new int[]{120, 1, 0, 1, 1, -1, -1, 0}, new int[]{GameConfig.fontHeight * 3, 3, 0, 1, 1, -1, -1, 21}, new int[]{GameConfig.fontHeight * 3, 2, 0, 1, 1, -1, -1, 21}, new int[]{120, 1, 0, 1, 1, -1, -1, 0}});
    private String text = DataLoader.title;
    private int phase = 0;
    private int scrollX;
    private int scrollStep;
    private int actionTimer;
    private int scrollY;
    private int scrollStepY;
    private int phaseY;
    private int timerY;
    /**
     * Holds the two choices of the first-run sound prompt. Index 0 turns sound on and any other
     * choice mutes.
     */
    private Vector soundItems = new Vector();
    private MenuList soundMenu = new MenuList(new Vector[]{this.soundItems}, new int[][]{new int[]{(GameConfig.fontHeight << 2) + 8, 2, 0, 1, 1, -1, -1, 21}});
    private int tick;
    /**
     * Ticks over which the backdrop slides up 120 pixels during the intro. The intro frames start
     * 20 ticks after this.
     */
    private int introFrames = 60;
    public static boolean started = false;
    private static boolean tutorialDone = false;
    private int tutorialStep = 0;
    private static boolean introPlaying = true;
    private int introCount = 0;

    public MainMenuScreen(StoryEngine game) {
        super(game);
        boolean[] flags = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
        SaveManager.fillItems(this.mainItems, DataLoader.strings, null, DataLoader.stringParamA);
        SaveManager.fillItems(this.saveSlots, new String[]{"存档一", "存档二", "存档三"}, null, null);

        // A slot whose stored time is above zero shows its time label instead of the default name,
        // and has scores[3] set to 10.
        for(int i = 0; i < 3; i++) {
            ScoreRecord item = (ScoreRecord)this.saveSlots.elementAt(i);

            int score;
            int slot;
            ScoreRecord r;
            if (SaveManager.getTime(i + 1) > 0L) {
                item.label = SaveManager.getTimeLabel(i + 1);
                score = 10;
                slot = 3;
                r = item;
                item.scores[slot] = score;
            }
        }

        this.defaultItem.id = -1;
        this.playItems.addElement(this.defaultItem);
        this.recentItems.addElement(this.defaultItem);
        SaveManager.fillItems(this.volumeItems, new String[]{"关闭", "较小", "较大"}, null, null);
        SaveManager.fillItems(this.connectItems, new String[]{"直连", "代理"}, null, null);
        SaveManager.fillItems(this.soundItems, new String[]{"开启声音", "关闭声音"}, null, null);
        // Preselects the prompt from the current level: level 0 selects index 1 (sound off), and
        // any other level selects index 0.
        int def = MainCanvas.soundLevel == 0 ? 1 : 0;
        this.soundMenu.setSelection(0, def);
        Database.getImage(Database.SLIDE_BASE);
        Database.getImage(Database.INTRO_PRELOAD);
        Database.getImage(Database.INTRO_LOGO_BASE);
    }

    public final void onShowChanged(boolean visible) {
        if (visible) {
            // If any of the three save records exists, the main menu opens with its second entry
            // selected instead of the first.
            if (SaveManager.readRecordBytes("record1") != null || SaveManager.readRecordBytes("record2") != null || SaveManager.readRecordBytes("record3") != null) {
                this.menu.setSelection(0, 1);
            }

            KeyState.clearKeys();
            this.tick = 0;
            // Music starts here only after the sound prompt has been answered. On the first
            // showing, update() starts it after the choice is made.
            if (started) {
                MusicPlayer.play("0.mid", -1);
            }

            Screen.release();
            System.gc();
        } else {
            MusicPlayer.closePlayer();
            // Leaving the screen counts as past the sound prompt, so a later return goes straight
            // to the menu with music.
            started = true;
            KeyState.clearKeys();
            Database.releaseImage(Database.BACKDROP);
            Database.releaseImage(Database.INTRO_LOGO_BASE);
            Database.releaseImage(Database.ANIM_RIGHT);
            Database.releaseImage(Database.ANIM_LEFT);
            Database.releaseImage(Database.ITEM_SIDE);
            Database.releaseImage(Database.INTRO_BG);
            Database.releaseImage(Database.SLIDE_BASE);
            Database.releaseImage(Database.INTRO_PRELOAD);
            Database.releaseImage(Database.ITEM_CENTER);
            System.gc();
            Screen.ensureBackBuffer();
        }

    }

    public final void update() {
        ++this.tick;
        // The tutorial runs only under this setting combination and only until tutorialDone is
        // set. Step 0 waits for key 0 and step 1 waits for key 1, and each clears keys so the
        // press is not reused.
        if (!tutorialDone && GameConfig.soundOn && !GameConfig.vibrateOn) {
            switch(this.tutorialStep) {
                case 0:
                    if (KeyState.isKeyDown(0)) {
                        KeyState.clearKeys();
                        ++this.tutorialStep;
                        return;
                    }
                    break;
                case 1:
                    if (KeyState.isKeyDown(1)) {
                        KeyState.clearKeys();
                        ++this.tutorialStep;
                        tutorialDone = true;
                    }
            }

        } else {
            int value;
            if (!started) {
                if (this.game.isTextIdle()) {
                    int event = this.soundMenu.update();
                    value = this.soundMenu.getStackValue(0, (byte) 1);
                    // Events below 2 mean nothing was chosen yet. Event 2 with index 0 enables
                    // sound, and any other event of 2 or more mutes.
                    if (event < 2) {
                        return;
                    }

                    if (event == 2 && value == 0) {
                        // A saved level of 0 is raised to 1 so that choosing sound on never leaves
                        // the volume at 0. Volume is the level times 33, for example level 2 gives
                        // 66.
                        if (MainCanvas.soundLevel == 0) {
                            MainCanvas.soundLevel = 1;
                        }

                        MusicPlayer.setVolume(MainCanvas.soundLevel * 33);
                    } else {
                        MusicPlayer.setVolume(0);
                        MainCanvas.soundLevel = 0;
                    }

                    started = true;
                    MusicPlayer.play("0.mid", -1);
                    KeyState.clearKeys();
                    this.tick = 0;
                }

            } else if (!introPlaying) {
                if (this.game.isTextIdle()) {
                    // Only the top level runs the menu in fastMode, and deeper levels switch it
                    // off each frame.
                    if (this.menu.depth == 0) {
                        this.menu.fastMode = true;
                    } else {
                        this.menu.fastMode = false;
                    }

                    int event = this.menu.update();
                    int levelsel = this.menu.depth;
                    // Field 0 of the level's stack entry selects the case below, from 0 (main) to
                    // 5, and field 1 is the highlighted index within that level.
                    value = this.menu.getStackValue(levelsel, (byte) 0);
                    int value2 = this.menu.getStackValue(levelsel, (byte) 1);
                    int i;
                    String str;
                    MenuList target;
                    int flag;
                    MenuList alias;
                    switch(value) {
                        case 0:
                            if (event == 2) {
                                // stringParamB maps the highlighted main entry to an action code.
                                // Codes not listed here do nothing.
                                i = DataLoader.stringParamB[value2];
                                switch(i) {
                                    case 1:
                                        // A new game resets the base time to 0 before firing
                                        // trigger 0.
                                        SaveManager.setBaseTime(0L);
                                        this.game.pushCommand(new String[]{"trigger", "0"}, false);
                                        return;
                                    case 2:
                                        // Opens the slot list with the selection taken from record
                                        // 0's stored time minus one. For example, a stored time of
                                        // 2 highlights the second slot.
                                        this.menu.setSelection(1, (int)SaveManager.getTime(0) - 1);
                                        return;
                                    case 3:
                                        // Opens the volume list with the current sound level as
                                        // the selection, so levels 0 to 2 line up with the three
                                        // labels.
                                        this.menu.setSelection(3, MainCanvas.soundLevel);
                                        return;
                                    case 9:
                                        this.actionTimer = 1;
                                        return;
                                    case 10:
                                        // Without DataLoader.version this action falls through and
                                        // nothing happens.
                                        if (DataLoader.version != null) {
                                            this.game.switchPanel(0, 12);
                                            return;
                                        }
                                        break;
                                    case 11:
                                        // If the host defines this property, panel 11 opens.
                                        // Otherwise the host's flushHost is called instead.
                                        if (this.game.host.getProperty("cmcc") != null) {
                                            this.game.switchPanel(0, 11);
                                            return;
                                        }

                                        this.game.flushHost();
                                        return;
                                    case 12:
                                        this.timerY = 1;
                                }
                            }
                            break;
                        case 1:
                            if (event == 2) {
                                // Loads the chosen slot (index 0 becomes slot 1). A non-null
                                // result string is shown as a message box.
                                str = SaveManager.loadArchive(value2 + 1, (DataInputStream) null);
                                if (str != null) {
                                    this.game.showMessage(-1, 0, str, null, true);
                                    return;
                                }
                            }
                            break;
                        case 2:
                            // Key 2 scrolls by +1, toward the top because scrollX is clamped to 0
                            // or less, and key 3 scrolls by -1. A step is armed only when phase is
                            // 0, and phase becomes 4 here so paintLevel applies it and sets phase
                            // to 1. On the next frame a held key finds phase 1, disarms and resets
                            // phase to 0, so holding the key moves one line every two frames.
                            if (KeyState.isKeyDown(2) && this.phase == 0) {
                                this.scrollStep = 1;
                                this.phase = 3;
                            } else if (KeyState.isKeyDown(3) && this.phase == 0) {
                                this.scrollStep = -1;
                                this.phase = 3;
                            } else {
                                this.scrollStep = 0;
                            }

                            if (this.scrollStep != 0) {
                                ++this.phase;
                                this.actionTimer = 2;
                            } else {
                                this.phase = 0;
                            }

                            // Confirming on a text page only raises the menu's pending flag and
                            // returns.
                            if (event == 2) {
                                target = this.menu;
                                flag = 1;
                                alias = target;
                                target.pending = flag;
                                return;
                            }
                            break;
                        case 3:
                            if (event == 2) {
                                // The highlighted index becomes the new sound level. Volume is 33
                                // per level (0, 33 or 66), and the music is restarted.
                                MusicPlayer.setVolume(value2 * 33);
                                MusicPlayer.play("0.mid", -1);
                                MainCanvas.soundLevel = value2;
                                target = this.menu;
                                flag = 1;
                                alias = target;
                                target.pending = flag;
                                return;
                            }
                            break;
                        case 4:
                            if (event == 2) {
                                // Index 0 clears MainCanvas.soundEnabled and any other index sets
                                // it.
                                MainCanvas.soundEnabled = value2 != 0;
                                target = this.menu;
                                flag = 1;
                                alias = target;
                                target.pending = flag;
                                return;
                            }
                            break;
                        case 5:
                            // Same two-frame scroll scheme as case 2, using the Y fields for the
                            // DataLoader.exTag page.
                            if (KeyState.isKeyDown(2) && this.phaseY == 0) {
                                this.scrollStepY = 1;
                                this.phaseY = 3;
                            } else if (KeyState.isKeyDown(3) && this.phaseY == 0) {
                                this.scrollStepY = -1;
                                this.phaseY = 3;
                            } else {
                                this.scrollStepY = 0;
                            }

                            if (this.scrollStepY != 0) {
                                ++this.phaseY;
                                this.timerY = 2;
                            } else {
                                this.phaseY = 0;
                            }

                            if (event == 2) {
                                target = this.menu;
                                flag = 1;
                                alias = target;
                                target.pending = flag;
                            }
                    }

                }
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameConfig.width, GameConfig.height);
        g.fillRect(0, 0, GameConfig.width, GameConfig.height);
        String hint;
        // Each tutorial page draws a blinking prompt that is hidden on ticks divisible by 5. It
        // also shades the bottom-left (confirm) or bottom-right (cancel) half of the screen to
        // show where to tap.
        if (!tutorialDone && GameConfig.soundOn && !GameConfig.vibrateOn) {
            hint = "游戏中操作统一如下";
            switch(this.tutorialStep) {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, GameConfig.width, GameConfig.height);
                    Screen.layoutText(hint, 240, 0, 99, g, (GameConfig.width - Screen.textWidth(hint)) / 2, 10, GameConfig.compactMode);
                    if (this.tick % 5 != 0) {
                        hint = "请点击(确定)继续";
                        Screen.layoutText(hint, 240, 0, 0, g, (GameConfig.width - Screen.textWidth(hint)) / 2, 80, GameConfig.compactMode);
                    }

                    g.setColor(13421772);
                    g.fillRect(1, GameConfig.height - 61, GameConfig.width / 2 - 10, 60);
                    g.setColor(0);
                    hint = "(左下)区域为(确定)";
                    Screen.layoutText(hint, 96, 0, 99, g, 10, 270, GameConfig.compactMode);
                    return;
                case 1:
                    g.fillRect(0, 0, GameConfig.width, GameConfig.height);
                    Screen.layoutText(hint, 240, 0, 99, g, (GameConfig.width - Screen.textWidth(hint)) / 2, 10, GameConfig.compactMode);
                    if (this.tick % 5 != 0) {
                        hint = "请点击(取消)继续";
                        Screen.layoutText(hint, 240, 0, 99, g, (GameConfig.width - Screen.textWidth(hint)) / 2, 80, GameConfig.compactMode);
                    }

                    g.setColor(13421772);
                    g.fillRect(GameConfig.width / 2 + 10, GameConfig.height - 61, GameConfig.width / 2 - 11, 60);
                    g.setColor(0);
                    hint = "(右下)区域为(取消)";
                    Screen.layoutText(hint, 96, 0, 99, g, GameConfig.width / 2 + 12, 270, GameConfig.compactMode);
            }

        } else {
            int by;
            if (!started) {
                Screen.drawBackdrop(g, 0, false);
                this.soundMenu.paint(this, g);
                Screen.endBackdrop(g);
                // The tap hint blinks off every tenth tick. The shaded confirm area is added only
                // under the same settings that enable the tutorial.
                if (!GameConfig.soundOn || GameConfig.vibrateOn) {
                    g.setColor(16777215);
                    hint = Database.getText(Database.TEXT_TAP_HINT);
                    if (this.tick % 10 != 0) {
                        Screen.layoutText(hint, 0, 0, 0, g, (GameConfig.width - Screen.textWidth(hint)) / 2, this.soundMenu.boxY + this.soundMenu.boxHeight + 60, GameConfig.compactMode);
                    }

                    return;
                }

                g.setColor(16777215);
                hint = Database.getText(Database.TEXT_TAP_HINT);
                if (this.tick % 10 != 0) {
                    Screen.layoutText(hint, 0, 0, 0, g, (GameConfig.width - Screen.textWidth(hint)) / 2, this.soundMenu.boxY + this.soundMenu.boxHeight + 60, GameConfig.compactMode);
                }

                g.setColor(13421772);
                g.fillRect(1, GameConfig.height - 61, GameConfig.width / 2 - 10, 60);
                g.setColor(0);
                String hint2 = "(确定)";
                Screen.layoutText(hint2, 96, 0, 99, g, 10, 270, GameConfig.compactMode);
            } else {
                TileSheet b = Database.getImage(Database.BACKDROP);
                by = 0;
                // Intro slide: the step is 120 / introFrames = 2 with integer division, so at tick
                // 30 the backdrop is drawn at -60. It reaches -120 at tick 60 and stays there
                // afterwards.
                if (this.tick <= this.introFrames) {
                    if (introPlaying) {
                        int spd = 120 / this.introFrames;
                        b.drawAt(g, by, -spd * this.tick);
                        Screen.drawBoxVariant(g, 0, 0, GameConfig.width, GameConfig.height, 0);
                        Screen.drawBackdrop(g, 0, false);
                        this.menu.paint(this, g);
                        Screen.endBackdrop(g);
                        return;
                    }
                }

                b.drawAt(g, by, -120);
                // From tick introFrames + 20, introCount rises on every paint. Counts 1 and 2 draw
                // intro frames base+1 and base+2, counts 3 to 19 draw only INTRO_BG, and count 20
                // ends the intro.
                if (this.tick >= this.introFrames + 20 || !introPlaying) {
                    ++this.introCount;
                    if (!introPlaying || this.introCount >= 3) {
                        TileSheet image;
                        if (this.introCount < 20) {
                            image = Database.getImage(Database.INTRO_BG);
                            image.drawAt(g, 0, 0);
                        } else {
                            introPlaying = false;
                            image = Database.getImage(Database.INTRO_BG);
                            image.drawAt(g, 0, 0);
                            // The slide image cycles through three images, changing every two
                            // ticks.
                            image = Database.getImage(Database.SLIDE_BASE + this.tick / 2 % 3);
                            image.drawAt(g, 64, 0);
                            image = Database.getImage(Database.INTRO_LOGO_BASE + 1);
                            image.drawAt(g, 171, 103);
                        }
                    } else {
                        TileSheet image = Database.getImage(Database.INTRO_FRAME_BASE + this.introCount);
                        image.drawAt(g, 120 - image.getFrameWidth() / 2, 62 - image.getFrameHeight() / 2);
                    }
                }

                Screen.drawBoxVariant(g, 0, 0, GameConfig.width, GameConfig.height, 0);
                Screen.drawBackdrop(g, 0, false);
                this.menu.paint(this, g);
                Screen.endBackdrop(g);
            }
        }
    }

    /**
     * Called for each menu level to draw its own content. Returning true means the level was drawn
     * here, and false leaves it to the default list drawing. Each drawing branch closes the
     * backdrop opened in paint and reopens it before returning, which keeps the begin/end pairing
     * around menu.paint.
     */
    public final boolean paintLevel(Graphics g, int level) {
        if (!started) {
            return false;
        } else {
            TileSheet img;
            switch(this.menu.getStackValue(level, (byte) 0)) {
                case 0:
                    // While the intro is running, the main level reports itself drawn but shows
                    // nothing.
                    if (introPlaying) {
                        return true;
                    } else {
                        Screen.endBackdrop(g);
                        int value = this.menu.getStackValue(0, (byte) 1);
                        Vector items = this.menu.getItems(0);
                        int count = items.size();
                        // The neighbours wrap around. For example, with value 0 and 5 items, prev
                        // is 4 and next is 1.
                        int prevIdx = value - 1 >= 0 ? value - 1 : count - 1;
                        int nextIdx = value + 1 < count ? value + 1 : 0;
                        int offsetY = 119 + GameConfig.offsetYCentre;
                        img = Database.getImage(Database.ITEM_CENTER);
                        int x = 105 - GameConfig.offsetXCentre;
                        // exCodes maps each main entry to the frame drawn for it. The selected
                        // entry uses the centre sheet, and its neighbours use the side sheet 22
                        // pixels above and below.
                        img.drawFrame(g, DataLoader.exCodes[value], x, offsetY);
                        img = Database.getImage(Database.ITEM_SIDE);
                        x = 105 - GameConfig.offsetXCentre;
                        img.drawFrame(g, DataLoader.exCodes[prevIdx], x, offsetY - 22);
                        x = 105 - GameConfig.offsetXCentre;
                        img.drawFrame(g, DataLoader.exCodes[nextIdx], x, offsetY + 22);
                        // The arrow animation has four frames, each shown for six ticks.
                        int frame = this.tick / 6 % 4;
                        img = Database.getImage(Database.ANIM_LEFT);
                        x = 149 - GameConfig.offsetXCentre;
                        img.drawFrame(g, frame, x, offsetY - 32);
                        img = Database.getImage(Database.ANIM_RIGHT);
                        x = 149 - GameConfig.offsetXCentre;
                        img.drawFrame(g, frame, x, offsetY - 32 + 71);
                        Screen.drawBackdrop(g, 0, false);
                        return true;
                    }
                case 1:
                case 3:
                case 4:
                default:
                    return false;
                case 2:
                    Screen.endBackdrop(g);
                    // lines is the count of text lines that fit on screen, and h is what
                    // drawTextBox returns for the page. scrollX is kept between lines - h and 0.
                    // For example, with 10 visible lines and h = 25 it ranges from -15 to 0.
                    int lines = (GameConfig.height - 16) / GameConfig.lineStep;
                    this.actionTimer = 1;
                    int h = Screen.drawTextBox(g, 0, 0, GameConfig.width, GameConfig.height, this.text, -this.scrollX);
                    // A step armed by update() (phase 4) is applied once here, then phase drops to
                    // 1 so the step cannot repeat.
                    if (this.phase > 3) {
                        this.scrollX += this.scrollStep;
                        if (this.scrollX < lines - h) {
                            this.scrollX = lines - h;
                        }

                        if (this.scrollX > 0) {
                            this.scrollX = 0;
                        }

                        this.phase = 1;
                    }

                    if (this.actionTimer > 0) {
                        --this.actionTimer;
                    }

                    Screen.drawBackdrop(g, 0, false);
                    return true;
                case 5:
                    Screen.endBackdrop(g);
                    int n = (GameConfig.height - 16) / GameConfig.lineStep;
                    this.timerY = 1;
                    int o = Screen.drawTextBox(g, 0, 0, GameConfig.width, GameConfig.height, DataLoader.exTag, -this.scrollY);
                    // Same clamp and one-shot step as level 2, applied to the DataLoader.exTag
                    // page with the Y fields.
                    if (this.phaseY > 3) {
                        this.scrollY += this.scrollStepY;
                        if (this.scrollY < n - o) {
                            this.scrollY = n - o;
                        }

                        if (this.scrollY > 0) {
                            this.scrollY = 0;
                        }

                        this.phaseY = 1;
                    }

                    if (this.timerY > 0) {
                        --this.timerY;
                    }

                    Screen.drawBackdrop(g, 0, false);
                    return true;
            }
        }
    }

    /**
     * Only the main level and the current level are drawn, so at depth 3 levels 1 and 2 are
     * skipped.
     */
    public final boolean isLevelShown(int key) {
        return key == 0 || key == this.menu.depth;
    }
}
