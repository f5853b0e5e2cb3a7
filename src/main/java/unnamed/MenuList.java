/*
 * Keeps a stack of nested menus, each showing one group of ScoreRecord items with a scrolling
 * window of visible rows, and draws them. Each stack level uses four ints in navStack: the group,
 * the selection, the window start and the window end. update() reads the keys once per frame and
 * returns 0 when nothing happened, 1 after a move or text scroll, 2 on confirm and 3 on back.
 * Moving into a group or back out of it is only recorded when the key is seen, and is carried out
 * at the start of the next update() call. paint() lays out every level the BaseScreen wants shown
 * and lets that screen replace or add to each part of the drawing through its hooks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuList {
    public int itemWidth;
    private int itemHeight;
    public int itemX;
    private int itemY;
    public int paddingY;
    public int paddingX;
    private int boxWidth;
    public int boxHeight;
    private int boxX;
    public int boxY;
    public int itemBottom;
    /**
     * Number of detail-text lines below the rows, taken from itemInfo[group][2] during paint.
     */
    private int textLimit;
    public int scrollWidth;
    public int margin;
    /**
     * Whatever the last layoutText call for the detail text returned; key 9 pages textScroll until
     * it reaches this value.
     */
    private int textWidth;
    private int textScroll;
    private Vector[] itemLists;
    /**
     * Per group: 0 item width, 1 visible rows, 2 detail lines and page step, 3 nonzero to remember
     * the selection, 4 nonzero to centre names, 5 and 6 x and y (-1 centres them in the cell), 7
     * drawing flags.
     */
    private int[][] itemInfo;
    private int[] savedSelection;
    /**
     * Four ints per level, so 20 entries give room for five levels (depth 0 to 4).
     */
    private int[] navStack;
    /**
     * Indexed by depth; when set, every row of that level gets the selection edge. A level's flag
     * is cleared when that level is popped.
     */
    public boolean[] visited;
    public int depth;
    private int group;
    private int selected;
    /**
     * Extra levels to pop on the next update(), after any move already queued.
     */
    public int pending;
    /**
     * +1 queues a push into targetGroup, -1 queues a pop, and 0 means no move is queued.
     */
    private int moveDir;
    private int targetGroup;
    private int windowStart;
    private int windowEnd;
    /**
     * When set, keys 4 and 5 also move the selection up and down.
     */
    public boolean fastMode;
    public int frame;
    public int lineHeight = GameConfig.lineStep;
    private int upRepeatState;
    private int upRepeatCount;
    private int downRepeatState;
    private int downRepeatCount;

    public MenuList(Vector[] itemLists, int[][] itemInfo) {
        this.paddingY = 3;
        this.paddingX = 3;
        this.margin = 5;
        this.textWidth = 0;
        this.textScroll = 0;
        this.navStack = new int[20];
        this.visited = new boolean[20];
        this.itemLists = itemLists;
        this.itemInfo = itemInfo;
        this.savedSelection = new int[itemLists.length];
        this.reset();
    }

    /**
     * Groups whose itemInfo[3] is 0 always open on their first item.
     */
    private int getSavedSelection(int group) {
        if (this.itemInfo[group][3] == 0) {
            return 0;
        }
        return this.savedSelection[group];
    }

    /**
     * Returns to the root group at depth 0; only the group and selection slots of level 0 are
     * zeroed.
     */
    public final void reset() {
        this.group = 0;
        this.depth = 0;
        final int[] navStack = this.navStack;
        this.navStack[1] = 0;
        navStack[0] = 0;
        this.windowStart = 0;
        this.pending = 0;
        this.selected = this.getSavedSelection(this.group);
        this.updateWindow();
    }

    /**
     * The level's group index sits at slot 0 of its four-int block, at index level*4.
     */
    public final Vector getItems(final int level) {
        return this.itemLists[this.navStack[level << 2]];
    }

    public final int getStackValue(final int level, final byte slot) {
        return this.navStack[(level << 2) + slot];
    }

    /**
     * Uses the selection stored for that level, falling back to index 0 when it is out of range;
     * returns null when the group has no records.
     */
    public final ScoreRecord getItem(final int level) {
        Vector list;
        if ((list = this.itemLists[this.navStack[level << 2]]).size() > 0) {
            int index;
            if ((index = this.getStackValue(level, (byte) 1)) < 0 || index >= list.size()) {
                index = 0;
            }
            final Object element;
            return (ScoreRecord) (element = list.elementAt(index));
        }
        return null;
    }

    /**
     * Updates every open stack level that shows this group, the remembered selection, and the live
     * selection if this group is the current one.
     */
    public final void setSelection(final int group, final int selected) {
        for (int i = 0; i <= this.depth; ++i) {
            if (group == this.getStackValue(i, (byte) 0)) {
                this.navStack[(i << 2) + 1] = selected;
            }
        }
        this.savedSelection[group] = selected;
        if (this.group == group) {
            this.selected = selected;
            this.updateWindow();
        }
    }

    private void moveSelection(final int step) {
        // Wraps around in both directions. Example: with 5 items, selected 0 and step -1 gives (0
        // - 1 + 5) % 5 = 4. It is only called when the group has items, so the divisor is nonzero.
        this.selected = (this.selected + step + this.itemLists[this.group].size()) % this.itemLists[this.group].size();
        this.updateWindow();
        this.textScroll = 0;
    }

    /**
     * Keeps the selection inside the list and keeps a window of itemInfo[1] rows around it.
     * Example: with 4 rows, 10 items, window 0..4 and selected 7, windowEnd becomes 8 and
     * windowStart becomes 4.
     */
    private void updateWindow() {
        final int size = this.itemLists[this.group].size();
        if (this.selected < 0) {
            this.selected = size - 1;
        }
        if (this.selected >= size) {
            this.selected = 0;
        }
        if (this.windowStart <= 0) {
            this.windowStart = 0;
            this.windowEnd = this.itemInfo[this.group][1];
        }
        // Slides the window back while it reaches past the end of a shorter list, stopping at
        // start 0.
        while (this.windowStart > 0 && size < this.windowEnd) {
            --this.windowStart;
            this.windowEnd = this.windowStart + this.itemInfo[this.group][1];
        }
        if (this.selected < this.windowStart) {
            this.windowStart = this.selected;
            this.windowEnd = this.windowStart + this.itemInfo[this.group][1];
        }
        if (this.selected >= this.windowEnd) {
            this.windowEnd = this.selected + 1;
            this.windowStart = this.windowEnd - this.itemInfo[this.group][1];
        }
    }

    public final int update() {
        // Carries out moves queued on earlier frames. Example: with pending 2 at depth 3 and no
        // move queued, the first pass only queues -1, the next two passes pop to depth 2 and then
        // 1, and the loop ends.
        while (this.moveDir != 0 || this.pending > 0) {
            MenuList menu = this;
            // A push saves the current window into this level's slots before going one level
            // deeper; a negative targetGroup queues nothing and only resets moveDir.
            if (this.moveDir > 0 && menu.targetGroup >= 0) {
                menu.navStack[(menu.depth << 2) + 2] = menu.windowStart;
                menu.navStack[(menu.depth << 2) + 3] = menu.windowEnd;
                ++menu.depth;
                menu.group = menu.targetGroup;
                menu.selected = menu.getSavedSelection(menu.group);
                menu.navStack[menu.depth << 2] = menu.group;
                menu.navStack[(menu.depth << 2) + 1] = menu.selected;
                menu.windowStart = 0;
                menu.updateWindow();
            }
            // A pop clears the visited flag of the level being left and restores the selection and
            // window that were saved for the parent level.
            if (menu.moveDir < 0) {
                final int depthValue = menu.depth;
                boolean cleared = false;
                final int index = depthValue;
                final MenuList list = menu;
                final boolean[] visited = menu.visited;
                final boolean value = cleared;
                visited[index] = value;
                --menu.depth;
                menu.group = menu.navStack[menu.depth << 2];
                menu.selected = menu.navStack[(menu.depth << 2) + 1];
                menu.windowStart = menu.navStack[(menu.depth << 2) + 2];
                menu.windowEnd = menu.navStack[(menu.depth << 2) + 3];
            }
            menu.moveDir = 0;
            menu.textScroll = 0;
            if (this.pending > 0) {
                this.moveDir = -1;
                --this.pending;
            }
        }
        this.updateWindow();
        // Keeps the stack slot in step with the live selection, so that getItem() and paint() see
        // it.
        this.navStack[(this.depth << 2) + 1] = this.selected;
        if (this.itemLists[this.group].size() > 0) {
            if ((KeyState.isKeyDown(2) || (this.fastMode && KeyState.isKeyDown(4))) ) {
                // Holding the key steps the state 0 to 1 (move) to 2. After three more frames at
                // state 2, the count exceeds 3 and the state wraps to 0. From then on the count
                // stays above 3, so the state cycles 0, 1, 2 and a move happens on every third
                // frame.
                if(this.upRepeatState >= 2) {
                    if(++this.upRepeatCount > 3)
                        this.upRepeatState = (this.upRepeatState + 1) % 3;
                } else {
                     this.upRepeatState = (this.upRepeatState + 1) % 3;
                }
                if(this.upRepeatState == 1) {
                   this.moveSelection(-1);
                   // Returning here means the down and confirm keys are not read on the same
                   // frame.
                   return 1;
                }
            } else {
                this.upRepeatState = 0;
                this.upRepeatCount = 0;
            }

            if ((KeyState.isKeyDown(3) || (this.fastMode && KeyState.isKeyDown(5)))) {
                if(this.downRepeatState >= 2) {
                   if(++this.downRepeatCount > 3)
                       this.downRepeatState = (this.downRepeatState + 1) % 3;
                } else {
                    this.downRepeatState = (this.downRepeatState + 1) % 3;
                }
                 if(this.downRepeatState == 1) {
                    this.moveSelection(1);
                    return 1;
                 }
            } else {
                this.downRepeatState = 0;
                this.downRepeatCount = 0;
            }

            if (KeyState.isKeyDown(6)) {
                KeyState.clearKeys();
                this.moveDir = 1;
                // The selected record's id names the group to open; the push itself happens on the
                // next update().
                this.targetGroup = ((ScoreRecord) this.itemLists[this.group].elementAt(this.selected)).id;
                this.savedSelection[this.group] = this.selected;
                return 2;
            }
        }
        // Back is checked even in an empty group, and returns 3 at depth 0 too, without queuing a
        // pop.
        if (KeyState.isKeyDown(7)) {
            KeyState.clearKeys();
            if (this.depth > 0) {
                this.moveDir = -1;
            }
            this.savedSelection[this.group] = this.selected;
            return 3;
        }
        if (KeyState.isKeyDown(9)) {
            KeyState.clearKeys();
            // Pages the detail text by itemInfo[2] lines per press and wraps to the start once it
            // would pass textWidth.
            if (this.textScroll + this.itemInfo[this.group][2] < this.textWidth) {
                this.textScroll += this.itemInfo[this.group][2];
            } else {
                this.textScroll = 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * The layout fields are overwritten for each level drawn, so afterwards they describe the
     * deepest level that was shown; setScrollY relies on these values.
     */
    public final void paint(final BaseScreen baseScreen, final Graphics graphics) {
        for (int i = 0; i <= this.depth; ++i) {
            if (baseScreen.isLevelShown(i)) {
                final int groupIndex = this.navStack[i << 2];
                final int selection = (i == this.depth) ? this.selected : this.navStack[(i << 2) + 1];
                final int windowStart = (i == this.depth) ? this.windowStart : this.navStack[(i << 2) + 2];
                final int windowEnd = (i == this.depth) ? this.windowEnd : this.navStack[(i << 2) + 3];
                final Vector list = this.itemLists[groupIndex];
                this.itemWidth = this.itemInfo[groupIndex][0];
                this.itemHeight = this.itemInfo[groupIndex][1] * this.lineHeight;
                this.textLimit = this.itemInfo[groupIndex][2];
                if (this.textLimit != 0) {
                    // Example: with 4 rows, lineHeight 16, 2 detail lines and margin 5, itemHeight
                    // is 64 + 32 + 10 = 106.
                    this.itemHeight += this.textLimit * this.lineHeight + (this.margin << 1);
                }
                this.itemY = ((this.itemInfo[groupIndex][6] == -1) ? ((GameConfig.cellHeight - this.itemHeight) / 2) : this.itemInfo[groupIndex][6]);
                this.itemX = ((this.itemInfo[groupIndex][5] == -1) ? ((GameConfig.cellWidth - this.itemWidth) / 2) : this.itemInfo[groupIndex][5]);
                this.boxWidth = this.itemWidth + 2 * this.paddingX + 2 * this.margin;
                this.boxHeight = this.itemHeight + 2 * this.paddingY + 2 * this.margin;
                this.boxX = this.itemX - this.paddingX - this.margin;
                this.boxY = this.itemY - this.paddingY - this.margin;
                this.itemBottom = this.itemY + this.itemInfo[groupIndex][1] * this.lineHeight;
                final TileSheet edgeSheet;
                final int selectorOffset = (GameConfig.lineStep - (edgeSheet = Database.getImage(Database.edgeLineSheet)).getFrameHeight()) / 2;
                final int flags = this.itemInfo[groupIndex][7];
                // A true result from paintLevel means the screen drew this level itself, and all
                // default drawing is skipped.
                if (!baseScreen.paintLevel(graphics, i)) {
                    if ((flags & 0x10) != 0x0) {
                        Screen.drawPlainBox(graphics, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0);
                    }
                    // A 5-pixel gauge is reserved only when the group has more records than
                    // visible rows.
                    this.scrollWidth = ((list.size() > this.itemInfo[groupIndex][1]) ? 5 : 0);
                    if (this.scrollWidth > 0) {
                        final int scrollRight = this.itemX + this.itemWidth;
                        // Without the box flag the gauge is pulled 3 pixels left to sit inside the
                        // item area.
                        final int scrollX = ((flags & 0x10) == 0x0) ? scrollRight - 3 : scrollRight;
                        final int scrollHeight = this.itemInfo[groupIndex][1] * this.lineHeight;
                        Screen.drawGauge(graphics, scrollX, this.itemY, scrollHeight, windowStart, this.itemInfo[groupIndex][1], list.size());
                    }
                    ScoreRecord selectedRecord = null;
                    int row = windowStart;
                    int line = 0;
                    while (row < list.size() && row < windowEnd) {
                        final int rowOffset = line * this.lineHeight + 1;
                        final int cellX = this.itemX + 3;
                        final int cellY = this.itemY + rowOffset;
                        final ScoreRecord record = (ScoreRecord)list.elementAt(row);
                        graphics.setColor(Screen.highlightColor);
                        // Flag 0x4 marks the selected row with an edge, or every row when the
                        // level is marked visited; selectedRecord ends up as the last row marked.
                        if ((flags & 0x4) != 0x0 && (selection == row || this.visited[i])) {
                            Screen.drawTopEdge(graphics, this.itemX + 1, this.itemY + rowOffset + selectorOffset, this.itemInfo[groupIndex][0] - this.scrollWidth - 2);
                            selectedRecord = record;
                        }
                        // A true result from paintRow replaces the default icon, name, number and
                        // label for this row; paintRowExtra still runs either way.
                        if (!baseScreen.paintRow(graphics, i, record, row, cellX, cellY)) {
                            int textX = 0;
                            if ((flags & 0x8) != 0x0) {
                                final TileSheet iconSheet;
                                (iconSheet = Database.getImage(record.scores[0])).drawFrame(graphics, record.scores[1], cellX - 1, cellY + 1);
                                // Text starts after the icon frame plus 2 pixels.
                                textX = iconSheet.getFrameWidth() + 2;
                            }
                            if ((flags & 0x1) != 0x0) {
                                if (this.itemInfo[groupIndex][4] == 0) {
                                    graphics.setColor(record.scores[4]);
                                    Screen.drawString(graphics, record.name, cellX + textX, cellY, GameConfig.compactMode);
                                    textX += Screen.textWidth(record.name);
                                }
                                else {
                                    // Centred names are placed within the item width minus the
                                    // gauge; textX is then made relative to cellX again so the
                                    // label follows the name.
                                    final int centerOffset = (this.itemWidth - this.scrollWidth - Screen.textWidth(record.name)) / 2;
                                    graphics.setColor(record.scores[4]);
                                    Screen.drawString(graphics, record.name, this.itemX + centerOffset + 1, cellY, GameConfig.compactMode);
                                    textX = this.itemX + centerOffset + 1 + Screen.textWidth(record.name) - cellX;
                                }
                            }
                            // A value of 9999 in scores[2] hides the number.
                            if ((flags & 0x2) != 0x0 && record.scores[2] != 9999) {
                                Screen.drawNumber(record.scores[2], false, 2, graphics, cellX + (this.itemWidth - this.scrollWidth - 6), cellY);
                            }
                            if ((flags & 0x20) != 0x0) {
                                final String label = record.label;
                                if (label != null) {
                                    Screen.layoutText(label, 999, 0, 99, graphics, cellX + textX + record.scores[3], cellY, GameConfig.compactMode);
                                }
                            }
                        }
                        baseScreen.paintRowExtra(graphics, i, record, cellX, cellY);
                        ++row;
                        ++line;
                    }
                    if ((flags & 0x10) != 0x0) {
                        Screen.drawBoxVariant(graphics, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0);
                    }
                    // The detail text of the marked record is drawn below the rows unless
                    // paintItemCell handles it or the group has no detail lines.
                    if (selectedRecord != null && !baseScreen.paintItemCell(graphics, selectedRecord) && this.textLimit > 0) {
                        final int detailY = this.boxY + this.itemInfo[groupIndex][1] * this.lineHeight + 4;
                        final String detailLabel = selectedRecord.label;
                        if (detailLabel != null) {
                            graphics.setColor(Screen.highlightColor);
                            this.textWidth = Screen.layoutText(detailLabel, this.itemWidth - 4, this.textScroll, this.textLimit, graphics, this.itemX + 3, detailY + 8 - 1, GameConfig.compactMode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the box to a new top edge and shifts itemY and itemBottom by the same amount, so the
     * distance between them is kept.
     */
    public final void setScrollY(final int boxY) {
        this.itemBottom -= this.itemY;
        this.boxY = boxY;
        this.itemY = this.boxY + this.paddingY + this.margin;
        this.itemBottom += this.itemY;
    }
}
