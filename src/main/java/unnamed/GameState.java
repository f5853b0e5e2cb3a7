/*
 * Runs the in-game pause menu: a stack of list levels held by a MenuList, where each level's op
 * selects both its entries (menuItems[op]) and how it is drawn and handled, with a menu covering
 * missions, status, equipment, skills, items, volume, save and load, help and exit. update reads
 * the menu's action and the op and choice at the current depth, then fills or refreshes the list
 * the next level will show and applies the confirmed change to party members, inventory, sound or
 * save slots. paint hands this object to menu.paint, and paintLevel, paintRow, paintRowExtra and
 * isLevelShown draw per-op backgrounds and rows and choose which stacked levels stay visible.
 * Entries carry their row in items or skills in rank, so both lists must stay unchanged in length
 * while the menu is shown; onShowChanged rebuilds them on show and clears them and releases images
 * on hide.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The menu's state lives in the fields below and persists between openings, so party indexes, the
 * item tab and scroll positions survive closing the menu; onShowChanged clamps the party indexes
 * against the current party size.
 */
public final class GameState
  extends BaseScreen
{
  /**
   * Holds the level stack; depth and per-level stack values (slot 0 the op, slot 1 the chosen row)
   * drive every switch in this class.
   */
  private MenuList menu = null;
  
  /**
   * One list per op, 13 in all; menuItems[op] is the content of any level whose op is op, and
   * entry.id on a row matches the index of the list update fills for the level opened from that
   * row (4 for equipment slots, 5 for targets, 6 for the confirm pair).
   */
  private Vector[] menuItems;
  
  /**
   * Frame index per main-menu row in the menu icon sheet; paintRow adds the array length (9) to it
   * for the highlighted row, so the sheet is expected to hold a second set of nine frames.
   */
  private byte[] menuIconFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
  
  // pairs of (stat index, display slot)
  private int[] statIndexPairs = { 2, 0, 4, 1, 6, 2, 7, 3, 8, 4, 10, 5 };
  
  /**
   * Labels drawn before each equipment slot row; its length (3) sets how many slots fillEquipSlots
   * lists, and slotIndex indexes it.
   */
  private String[] slotNames;
  
  private String[] menuTitles;
  
  /**
   * Fixed first row of every equipment choice list; fillSubTab inserts it at index 0, so choice 0
   * in op 4 means take off the current item.
   */
  private ScoreRecord unequipItem;
  
  /**
   * Index into game.players for the status page (op 7); stepped with wrap-around by keys 4 and 5.
   */
  private int statusIndex;
  
  /**
   * Index into game.players whose equipment is being edited; shared by ops 1 and 4 and by
   * paintStatus.
   */
  private int equipIndex;
  
  /**
   * Current item tab, an index into itemTabTypes, kept between menu openings.
   */
  private int itemTab;
  
  /**
   * Index into game.players whose skills are listed in op 3 and who pays the cost when a skill is
   * used in op 5.
   */
  private int skillIndex;
  
  /**
   * Item type codes shown on each of the four item tabs; collectItems keeps an item only if its
   * type equals one entry of the tab's row.
   */
  private short[][] itemTabTypes = { { 0, 1, 2, 3 }, { 10, 11, 13, 14 }, { 12 }, { 30 } };
  
  /**
   * Item type codes allowed in each equipment slot, one row per slot; indexed by slotIndex in
   * fillSubTab.
   */
  private short[][] equipSlotTypes = { { 10 }, { 11 }, { 12 }, { 13 }, { 14 } };
  
  /**
   * Skill type codes listed in op 3; fillSkills drops skills of any other type and always marks 24
   * and 25 with id -2.
   */
  private byte[] skillTypes = { 20, 21, 22, 23, 24, 25 };
  
  private byte barWidth = 50;
  
  private byte barHeight = 4;
  
  /**
   * Placeholder row for an unused equipment slot; paintRow recognises it by comparing labels, so
   * its label must differ from any item name that should draw as equipped.
   */
  private final ScoreRecord emptySlot = new ScoreRecord(Database.getText(Database.TEXT_BLANK), Database.getText(Database.TEXT_BLANK), -1);
  
  /**
   * Equipment slot picked in op 1; read again in op 4 to know which slot to change and which
   * equipped item to compare against.
   */
  private int slotIndex = 0;
  
  private int tick;
  
  /**
   * Scratch arrays indexed by stat number for the op 4 comparison, reused each paint to avoid
   * allocation; an item's stat numbers must stay below 19.
   */
  private int[] currentStats = new int[19];
  
  private int[] candidateStats = new int[19];
  
  /**
   * Mission text scroll offset in lines, kept within visibleLines - totalLines and 0; paintLevel
   * passes its negation to layoutText.
   */
  private int missionScroll;
  
  /**
   * Per-frame scroll step: +1 for key 2, -1 for key 3, 0 otherwise; applied in paintLevel, not in
   * update.
   */
  private int missionScrollStep;
  
  /**
   * Repeat counter for mission scrolling: update sets it to 3 and then 4 on a fresh press,
   * paintLevel scrolls once when it exceeds 3 and drops it to 1, and the next update, seeing a
   * non-zero value, resets it to 0, so a held key scrolls one line every second frame.
   */
  private int missionKeyHold;
  
  /**
   * Frames the scrollbar stays drawn; paintLevel sets it to 1 before drawing and counts it down.
   */
  private int missionScrollbar;
  
  private String missionText;
  
  /**
   * Help page counterparts of the mission scroll fields, with the same press, apply and reset
   * cycle split between update (op 12) and paintLevel.
   */
  private int helpKeyHold;
  
  private int helpScroll;
  
  private int helpScrollbar;
  
  private int helpScrollStep;
  
  private String helpText = DataLoader.title;
  
  /**
   * Slot number 1 to 3 picked in op 9, set as choice + 1 before the confirm level uses it for
   * saving or loading.
   */
  private int saveSlot = 0;
  
  /**
   * Items read from Database on show; rows may later be set to null when used up, so indexes kept
   * in entry.rank stay valid.
   */
  private Vector items = new Vector();
  
  /**
   * Skills of all party members, appended per member in reloadLists and emptied on hide.
   */
  private Vector skills = new Vector();
  
  // learn state per party member: -1 none, 0 skipped, 1 level too low, 2 already learned, 3 can learn
  private byte[] learnStates = new byte[3];
  
  /**
   * Builds all lists and the per-op layout once; lists filled only at run time (equipment, items,
   * skills, targets, missions) start empty and are filled by update.
   */
  public GameState(StoryEngine engine)
  {
    super(engine);
    this.slotNames = new String[] { "(武器)", "(衣物)", "(首饰)" };
    this.menuTitles = new String[] { "任务", "属性", "装备", "技能", "道具", "音量", "系统", "帮助", "退出" };
    // The unequip row draws the remove image at frame 0 through scores[0] and scores[1], the same
    // two slots other rows use for their item icon.
    this.unequipItem = new ScoreRecord(Database.getText(Database.TEXT_UNEQUIP), Database.getText(Database.TEXT_BLANK), -1);
    this.unequipItem.scores[0] = Database.IMG_REMOVE;
    this.unequipItem.scores[1] = 0;
    // All 13 vectors are created up front so later fill calls can clear and refill them without
    // null checks.
    this.menuItems = new Vector[13];
    for (int index = 0; index < 13; index++) {
      this.menuItems[index] = new Vector();
    }
    // Number of equipment rows that fit, capped at 3 for three slots; with lineStep 16, (130 - 32)
    // / 16 = 6 is cut to 3, while lineStep 40 gives (130 - 80) / 40 = 1.
    int rows = (130 - 2 * GameConfig.lineStep) / GameConfig.lineStep;
    if (rows > 3) {
      rows = 3;
    }
    // One row per op, indexed like menuItems; the second value is the row count, e.g.
    // menuTitles.length (9) for op 0, the capped rows for op 1, 3 for the target and save-slot
    // lists and 2 for the two-entry lists.
    int[][] layout = { { 33, this.menuTitles.length, 0, 1, 1, GameConfig.cellWidth - 37, 4, 16 }, { 152, rows, 2, 1, 0, -1, -1, 13 }, { 152, (142 - (GameConfig.lineStep << 1)) / GameConfig.lineStep, 2, 1, 0, -1, -1, 15 }, { 152, (130 - (GameConfig.lineStep << 1)) / GameConfig.lineStep, 2, 1, 0, -1, -1, 13 }, { 152, (130 - (GameConfig.lineStep << 1)) / GameConfig.lineStep, 2, 0, 0, -1, -1, 15 }, { 119, 3, 0, 0, 0, -1, -1, 21 }, { 48, 2, 0, 0, 1, -1, -1, 21 }, { 48, 1, 0, 0, 1, -1, -1, 0 }, { 0, 1, 0, 0, 0, -1, -1, 0 }, { 104, 3, 0, 1, 0, -1, -1, 53 }, { 48, 3, 0, 1, 1, -1, -1, 21 }, { 48, 2, 0, 0, 1, -1, -1, 21 }, { 120, 1, 0, 1, 1, -1, -1, 0 } };
    // The fourth array gives one value per main-menu row (8 for the first, 6 for the last);
    // update's op 0 case handles the same choices by position, e.g. choice 2 fills the equipment
    // slots opened as op 1.
    SaveManager.fillItems(this.menuItems[0], this.menuTitles, null, new int[] { 8, 7, 1, 3, 2, 10, 11, 12, 6 });
    SaveManager.fillItems(this.menuItems[6], new String[] { "确定", "取消" }, null, null);
    SaveManager.fillItems(this.menuItems[7], new String[] { Database.getText(Database.TEXT_BLANK) }, null, new int[] { -1 });
    // All three save rows point to the confirm list (6); refreshSaveSlots later relabels those
    // that hold a save.
    SaveManager.fillItems(this.menuItems[9], new String[] { "存档一", "存档二", "存档三" }, null, new int[] { 6, 6, 6 });
    SaveManager.fillItems(this.menuItems[10], new String[] { "关闭", "较小", "较大" }, null, null);
    SaveManager.fillItems(this.menuItems[11], new String[] { "存档", "读档" }, null, new int[] { 9, 9 });
    SaveManager.fillItems(this.menuItems[12], new String[] { Database.getText(Database.TEXT_BLANK) }, null, new int[] { -1 });
    // The menu keeps these lists and layout; anything that later refills a vector changes what
    // that level shows without informing the menu.
    this.menu = new MenuList(this.menuItems, layout);
    this.menu.margin = 2;
    this.isVisible = false;
  }
  
  /**
   * Opening resets the menu, clamps the three party indexes in case the party shrank, rebuilds
   * items and skills and restores the main menu row; closing drops the text and lists and releases
   * the images used by the pages.
   */
  public final void onShowChanged(boolean shown)
  {
    if (shown)
    {
      this.menu.reset();
      int count = this.game.players.size();
      // Clamps to the last member, e.g. statusIndex 2 with two members becomes 1, so elementAt in
      // paint and update stays in range.
      if (this.statusIndex >= count) {
        this.statusIndex = (count - 1);
      }
      if (this.equipIndex >= count) {
        this.equipIndex = (count - 1);
      }
      if (this.skillIndex >= count) {
        this.skillIndex = (count - 1);
      }
      reloadLists();
      // Reselects the main menu row already stored at level 0 after reset.
      this.menu.setSelection(0, this.menu.getStackValue(0, (byte)1));
    }
    else
    {
      // Frees the mission text and both lists so their memory is released while the menu is
      // closed; they are rebuilt when reopened.
      this.missionText = null;
      this.items.removeAllElements();
      this.skills.removeAllElements();
      Database.releaseImage(Database.IMG_ARROWS);
      Database.releaseImage(Database.IMG_TABS);
      Database.releaseImage(Database.IMG_MONEY_DIGITS);
      Database.releaseImage(Database.IMG_ARROWS);
      Database.releaseImage(Database.IMG_STAT_ICONS);
      Database.releaseImage(Database.IMG_STAT_NAMES);
      Database.releaseImage(Database.IMG_COMPARE);
      Database.releaseImage(Database.IMG_MENU_ICONS);
      Database.releaseImage(Database.IMG_ITEM_ICONS);
      Database.releaseImage(Database.IMG_REMOVE);
    }
    // tick drives the backdrop and arrow animations and restarts from 0 on every show and hide.
    this.tick = 0;
  }
  
  /**
   * Refills items from Database and appends each member's skills to skills; both must be rebuilt
   * before any entry.rank is read again.
   */
  private void reloadLists()
  {
    this.items.removeAllElements();
    Database.collectItems(null, this.items);
    for (int index = 0; index < this.game.players.size(); index++)
    {
      Character character = (Character)this.game.players.elementAt(index);
      // Called once per member with the shared skills vector, so skills holds the union of all
      // members' learnable entries.
      Database.filterItems(character.skillIds, this.skills, new short[0]);
    }
  }
  
  /**
   * Relabels each of the three save rows that holds a save with the save's time label and sets
   * scores[3] to 10; slots are numbered from 1 in SaveManager, hence slot + 1.
   */
  private void refreshSaveSlots()
  {
    for (int slot = 0; slot < 3; slot++)
    {
      ScoreRecord entry = (ScoreRecord)this.menuItems[9].elementAt(slot);
      // A time of 0 or less means the slot has no save, and the row keeps its default label.
      if (SaveManager.getTime(slot + 1) > 0L)
      {
        entry.label = SaveManager.getTimeLabel(slot + 1);
        entry.scores[3] = 10;
      }
    }
  }
  
  /**
   * Rebuilds menuItems[1] with one row per slot name: the shared emptySlot for empty slots, or a
   * new row for the equipped item with its icon, palette colour and its index in items as rank.
   */
  private void fillEquipSlots(Character character)
  {
    Vector list = this.menuItems[1];
    list.removeAllElements();
    for (int slot = 0; slot < this.slotNames.length; slot++)
    {
      ScoreRecord entry = this.emptySlot;
      // A slot id of 0 or below means nothing is equipped there.
      if (character.equipSlots[slot] > 0)
      {
        short itemId = character.equipSlots[slot];
        int found = -1;
        // Linear search for the equipped id among items, skipping rows nulled after use.
        for (int index = 0; index < this.items.size(); index++)
        {
          ItemDef candidate = (ItemDef)this.items.elementAt(index);
          if ((candidate != null) && (candidate.id == itemId))
          {
            found = index;
            break;
          }
        }
        // Relies on the equipped item being present in items.
        ItemDef item = (ItemDef)this.items.elementAt(found);
        entry = new ScoreRecord(item.name, item.description, 4);
        entry.scores[0] = Database.IMG_ITEM_ICONS;
        entry.scores[1] = item.params[0];
        entry.scores[4] = Screen.palette[item.params[2]];
        entry.rank = found;
      }
      // Every slot row, empty or not, opens op 4 so an empty slot can still be filled.
      entry.id = 4;
      list.addElement(entry);
    }
  }
  
  /**
   * Lists non-exhausted items of the given tab's types in menuItems[2] and marks each row's next
   * level: 5 (pick a target) for usable types, -1 for other types and -2 for equipment types 10 to
   * 14.
   */
  private void fillItemTab(int tab)
  {
    Vector list = this.menuItems[2];
    // collectItems already skips exhausted and nulled items and sets rank, icon and remaining
    // count.
    collectItems(this.itemTabTypes[tab], list);
    for (int index = 0; index < list.size(); index++)
    {
      ScoreRecord entry = (ScoreRecord)list.elementAt(index);
      ItemDef item = (ItemDef)this.items.elementAt(entry.rank);
      // Exhausted rows are removed; index is decremented so the row moved into this position is
      // not skipped.
      if (item.count == item.usedCount)
      {
        list.removeElementAt(index--);
      }
      else
      {
        // Types 0 to 4 and 6 get id 5; type 30 gets -1; type 12 first gets -1, then -2 below, and
        // update's op 2 case answers -2 with a message instead of opening a level.
        if ((item.type > 4) && (item.type != 6)) {
          entry.id = -1;
        } else {
          entry.id = 5;
        }
        // Equipment types override the id to -2 and also take a colour from palette via params[2].
        if ((item.type >= 10) && (item.type <= 14)) {
          entry.id = -2;
        }
        if ((item.type >= 10) && (item.type <= 14)) {
          entry.scores[4] = Screen.palette[item.params[2]];
        }
      }
    }
  }
  
  /**
   * Lists the character's skills of the given types in list and marks each row: -1 when the cost
   * params[2] exceeds stat 5, -2 when the character's actedThisTurn flag is set or the type is
   * above 23 (so 24 and 25 always get -2); update refuses both with messages.
   */
  private void fillSkills(Character character, Vector list, byte[] types)
  {
    // Fills list with rows whose rank indexes skills for each id in character.skillIds, giving
    // each id 5 (pick targets).
    SaveManager.collectItemsById(character.skillIds, this.skills, list, 5);
    for (int index = 0; index < list.size(); index++)
    {
      ScoreRecord entry = (ScoreRecord)list.elementAt(index);
      ItemDef skill = (ItemDef)this.skills.elementAt(entry.rank);
      boolean matched = false;
      for (int t = 0; t < types.length; t++) {
        if (types[t] == skill.type)
        {
          // The -2 test runs after the cost test, so a skill that fails both ends up with -2 and
          // shows the -2 message.
          if (skill.params[2] > character.getStat(5, 0)) {
            entry.id = -1;
          }
          if ((character.actedThisTurn) || (skill.type > 23)) {
            entry.id = -2;
          }
          matched = true;
          break;
        }
      }
      // A skill whose type matches no entry of types is removed; index-- keeps the loop on the row
      // that slid into its place.
      if (!matched) {
        list.removeElementAt(index--);
      }
    }
  }
  
  /**
   * Clears list, then adds one row per item in items that is non-null, named, not exhausted and of
   * one of the given types; each row records the item's index as rank, its icon frame and its
   * remaining count count - usedCount.
   */
  private void collectItems(short[] types, Vector list)
  {
    list.removeAllElements();
    for (int index = 0; index < this.items.size(); index++)
    {
      ItemDef item = (ItemDef)this.items.elementAt(index);
      // Null rows left by used-up items and unnamed rows are skipped here, so rank never points at
      // a null.
      if ((item != null) && (item.name != null) && (item.count != item.usedCount))
      {
        for (int t = 0; t < types.length; t++) {
          if (item.type == types[t])
          {
            // Passing -1 leaves the row without a next level until the caller sets id.
            ScoreRecord entry = new ScoreRecord(item.name, item.description, -1);
            entry.rank = index;
            entry.scores[0] = Database.IMG_ITEM_ICONS;
            entry.scores[1] = item.params[0];
            entry.scores[2] = (item.count - item.usedCount);
            list.addElement(entry);
            break;
          }
        }
      }
    }
  }
  
  /**
   * Lists candidate items for one equipment slot in menuItems[4]: items of the slot's types that
   * are not exhausted and whose owner params[1] is 0 or this character's heroIndex, each coloured
   * from palette; the unequip row goes first.
   */
  private void fillSubTab(Character character, int slot)
  {
    Vector list = this.menuItems[4];
    collectItems(this.equipSlotTypes[slot], list);
    for (int index = 0; index < list.size(); index++)
    {
      ScoreRecord entry = (ScoreRecord)list.elementAt(index);
      ItemDef item = (ItemDef)this.items.elementAt(entry.rank);
      short owner = item.params[1];
      // An owner of 0 means any member may use the item; any other value must match heroIndex.
      if (((owner != 0) && (owner != character.heroIndex)) || (item.count == item.usedCount)) {
        list.removeElementAt(index--);
      } else {
        entry.scores[4] = Screen.palette[item.params[2]];
      }
    }
    // Inserted after filtering so the unequip row always stays at index 0, which op 4 treats as
    // choice 0.
    list.insertElementAt(this.unequipItem, 0);
  }
  
  /**
   * Returns true when any of the three learnStates equals state; used by scanLearners to rank its
   * outcome.
   */
  private boolean containsEquipType(int state)
  {
    for (int index = 0; index < 3; index++) {
      if (this.learnStates[index] == state) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Fills menuItems[5] with party members as targets and returns a code only meaningful for mode
   * 3. Modes 0 to 2 list every member, those with actedThisTurn clear, or those with it set; mode
   * 3 lists members allowed by params[1] who lack skill params[3] and whose level stat reaches
   * params[2], recording each member's state in learnStates.
   */
  private byte scanLearners(int mode, ItemDef item, boolean selectable)
  {
    Vector list = this.menuItems[5];
    list.removeAllElements();
    int result = 0;
    // Entries for missing party members stay -1, so they never count against the all-learned test
    // below.
    for (int index = 0; index < 3; index++) {
      this.learnStates[index] = -1;
    }
    for (int index = 0; index < this.game.players.size(); index++)
    {
      Character character = (Character)this.game.players.elementAt(index);
      // 0 marks a member that was listed in modes 0 to 2 or, in mode 3, excluded by params[1].
      this.learnStates[index] = 0;
      // selectable sets id 6 (confirm) for items and -1 for skills, whose effect update applies
      // directly in op 5.
      if ((mode == 0) || ((mode == 1) && (!character.actedThisTurn)) || ((mode == 2) && (character.actedThisTurn)))
      {
        ScoreRecord entry = new ScoreRecord(character.name, null, -1);
        entry.rank = index;
        entry.id = ((byte)(selectable ? 6 : -1));
        list.addElement(entry);
      }
      else if ((mode == 3) && ((item.params[1] == 0) || (item.params[1] == character.heroIndex)))
      {
        // A found slot means the member already knows the taught skill.
        if (character.findSkillSlot(item.params[3]) != -1)
        {
          this.learnStates[index] = 2;
        }
        else
        {
          // Stat 0 read with the same index used for the level check when equipping in op 4.
          int level = character.getStat(0, 0);
          if (level >= item.params[2])
          {
            ScoreRecord entry = new ScoreRecord(character.name, null, -1);
            entry.rank = index;
            entry.id = 6;
            list.addElement(entry);
            this.learnStates[index] = 3;
          }
          else
          {
            this.learnStates[index] = 1;
          }
        }
      }
    }
    // Priority: any learner gives 1, otherwise any member under the level gives 4, otherwise 2 if
    // every present member already knows it, else 3. Example: states {2, 1, 0} give 4, {2, 2, -1}
    // give 2 and {2, 0, -1} give 3.
    if (mode == 3) {
      if (containsEquipType(3)) {
        result = 1;
      } else if (containsEquipType(1)) {
        result = 4;
      } else {
        boolean allLearned = true;
        for (int index = 0; index < 3; index++) {
          if ((this.learnStates[index] != 2) && (this.learnStates[index] != -1))
          {
            allLearned = false;
            break;
          }
        }
        if (allLearned) {
          return 2;
        }
        return 3;
      }
    }
    return (byte)result;
  }
  
  /**
   * One frame of menu logic: steps the menu, reads the op and chosen row at the current depth,
   * then handles them by op; it does nothing while game text is still running.
   */
  public final void update()
  {
    // While game text is not idle the menu is frozen, which also holds messages from showMessage
    // on screen until they finish.
    if (!this.game.isTextIdle()) {
      return;
    }
    // action 2 is the value on which each op acts on the highlighted row; action 3 leaves the menu
    // from op 0 and refreshes the slots when backing out of op 4.
    int action = this.menu.update();
    int depth = this.menu.depth;
    int op = this.menu.getStackValue(depth, (byte)0);
    int choice = this.menu.getStackValue(depth, (byte)1);
    ScoreRecord selected = this.menu.getItem(this.menu.depth);
    boolean changed = false;
    switch (op)
    {
    // Main menu: on selection, prepare the page the chosen row opens (mission text, equipment
    // slots, skills, item tab, volume row or help scrollbar).
    case 0: 
      if (action == 2)
      {
        switch (choice)
        {
        case 0: 
        {
          StringBuffer buffer = new StringBuffer();
          Vector missions = this.game.missions;
          int textWidth = GameConfig.cellWidth - 10 - (this.menu.paddingX << 1);
          int skipLines = 0;
          int totalLines = 0;
          // Missions are appended newest index first, each as "# " plus either a status text (one
          // line) or the name in brackets, with a separator between entries.
          for (int index = missions.size() - 1; index >= 0; index--)
          {
            Mission mission = (Mission)missions.elementAt(index);
            buffer.append("# ");
            // hits 2 entries count toward skipLines as well as totalLines, so the initial scroll
            // tries to start past them.
            switch (mission.hits)
            {
            case 0: 
              buffer.append(Database.getText(Database.TEXT_MISSION_STATUS));
              totalLines++;
              break;
            case 1: 
              buffer.append('(');
              buffer.append(mission.name);
              buffer.append(')');
              totalLines += Screen.countLines(mission.name, textWidth);
              break;
            case 2: 
              buffer.append('[');
              buffer.append(mission.name);
              buffer.append(')');
              skipLines += Screen.countLines(mission.name, textWidth);
              totalLines += Screen.countLines(mission.name, textWidth);
              break;
            default: 
              break;
            }
            // No separator after the last appended entry, index 0.
            if (index > 0) {
              buffer.append("|");
            }
          }
          // Start scrolled down by skipLines, then clamp to the valid range. Example: totalLines
          // 12, visibleLines 8, skipLines 6 gives -6, raised to 8 - 12 = -4.
          this.missionScroll = (-skipLines);
          int top = this.menu.paddingY + 1;
          int visibleLines = (GameConfig.cellHeight - top - (this.menu.paddingY << 1)) / GameConfig.lineStep;
          // When the text is shorter than the view, visibleLines - totalLines is positive and the
          // next check pulls the scroll back to 0, so short text starts at the top.
          if (this.missionScroll < visibleLines - totalLines) {
            this.missionScroll = (visibleLines - totalLines);
          }
          if (this.missionScroll > 0) {
            this.missionScroll = 0;
          }
          this.missionText = buffer.toString();
          break;
        }
        case 2: 
          // Fill the list the next level shows before it opens; indexes were clamped in
          // onShowChanged.
          fillEquipSlots((Character)this.game.players.elementAt(this.equipIndex));
          break;
        case 3: 
          fillSkills((Character)this.game.players.elementAt(this.skillIndex), this.menuItems[3], this.skillTypes);
          break;
        case 4: 
          fillItemTab(this.itemTab);
          break;
        case 5: 
          // Pre-selects the volume row that matches the current sound level, 0 to 2.
          this.menu.setSelection(10, MainCanvas.soundLevel);
          break;
        case 7: 
          this.helpScrollbar = 1;
          break;
        default: 
          break;
        }
        break;
      }
      if (action == 3) {
        this.game.switchPanel(4, 0);
      }
      break;
    // Equipment slots: keys 4 and 5 cycle the edited member with wrap-around and rebuild the
    // slots; selecting a slot fills its candidate list.
    case 1: 
      if (KeyState.isKeyDown(4))
      {
        this.equipIndex -= 1;
        // Wraps from the first member to the last, e.g. 0 to 2 in a party of three.
        if (this.equipIndex < 0) {
          this.equipIndex = (this.game.players.size() - 1);
        }
        changed = true;
      }
      else if (KeyState.isKeyDown(5))
      {
        this.equipIndex += 1;
        if (this.equipIndex >= this.game.players.size()) {
          this.equipIndex = 0;
        }
        changed = true;
      }
      // Keys are cleared after a switch so one press moves one member rather than one per frame.
      if (changed)
      {
        KeyState.clearKeys();
        fillEquipSlots((Character)this.game.players.elementAt(this.equipIndex));
      }
      if (action == 2)
      {
        // Remembered for op 4, which needs the slot after this level's choice is no longer
        // current.
        this.slotIndex = choice;
        fillSubTab((Character)this.game.players.elementAt(this.equipIndex), this.slotIndex);
      }
      break;
    // Item list: keys 4 and 5 cycle tabs and reset the row to 0; selecting an item lists who may
    // receive it.
    case 2: 
      if (KeyState.isKeyDown(4))
      {
        this.itemTab -= 1;
        if (this.itemTab < 0) {
          this.itemTab = (this.itemTabTypes.length - 1);
        }
        changed = true;
      }
      else if (KeyState.isKeyDown(5))
      {
        this.itemTab += 1;
        if (this.itemTab >= this.itemTabTypes.length) {
          this.itemTab = 0;
        }
        changed = true;
      }
      if (changed)
      {
        KeyState.clearKeys();
        // Resets the row because the new tab may hold fewer items.
        this.menu.setSelection(op, 0);
        fillItemTab(this.itemTab);
      }
      if (action == 2)
      {
        ScoreRecord entry = selected;
        ItemDef item = (ItemDef)this.items.elementAt(entry.rank);
        // Equipment is only changed from the equipment page, so the message is shown and nothing
        // opens.
        if (entry.id == -2)
        {
          this.game.showMessage(-1, 0, "请在装备栏中穿戴", null, true);
          return;
        }
        byte learnResult = 0;
        // An odd item type flags the next level in visited; the same odd test decides elsewhere
        // whether an effect covers every listed member.
        this.menu.visited[(this.menu.depth + 1)] = (item.type % 2 > 0);
        // Types 2 and 3 target members with actedThisTurn set, type 6 checks who can learn the
        // skill it teaches, and the rest target members without it.
        if ((item.type == 2) || (item.type == 3)) {
          scanLearners(2, item, true);
        } else if (item.type == 6) {
          learnResult = scanLearners(3, item, true);
        } else {
          scanLearners(1, item, true);
        }
        // With no eligible member the opened level is dropped via pending and, for type 6, the
        // reason from scanLearners is shown.
        if (this.menuItems[5].size() < 1)
        {
          this.menu.pending = 1;
          if (learnResult == 2)
          {
            this.game.showMessage(-1, 0, "所有人均已学习", null, true);
            break;
          }
          if (learnResult == 3)
          {
            this.game.showMessage(-1, 0, "没有人能够学习", null, true);
            break;
          }
          if (learnResult == 4) {
            this.game.showMessage(-1, 0, "没有达到等级要求", null, true);
          }
        }
      }
      break;
    // Skill list: keys 4 and 5 cycle the caster; selecting a usable skill lists its targets.
    case 3: 
      if (KeyState.isKeyDown(4))
      {
        this.skillIndex -= 1;
        if (this.skillIndex < 0) {
          this.skillIndex = (this.game.players.size() - 1);
        }
        changed = true;
      }
      else if (KeyState.isKeyDown(5))
      {
        this.skillIndex += 1;
        if (this.skillIndex >= this.game.players.size()) {
          this.skillIndex = 0;
        }
        changed = true;
      }
      if (changed)
      {
        KeyState.clearKeys();
        this.menu.setSelection(op, 0);
        fillSkills((Character)this.game.players.elementAt(this.skillIndex), this.menuItems[3], this.skillTypes);
      }
      if (action == 2)
      {
        ScoreRecord entry = selected;
        // Rows marked by fillSkills: -1 for too little of stat 5, -2 when the skill cannot be used
        // now.
        if (entry.id == -1)
        {
          this.game.showMessage(-1, 0, "魔法值不足", null, true);
          return;
        }
        if (entry.id == -2)
        {
          this.game.showMessage(-1, 0, "此时不能使用", null, true);
          return;
        }
        ItemDef skill = (ItemDef)this.skills.elementAt(entry.rank);
        // Odd types flag the next level in visited, matching op 5, which applies odd-type skills
        // to every listed member.
        this.menu.visited[(this.menu.depth + 1)] = (skill.type % 2 > 0);
        // type % 4 of 2 or 3 targets members with actedThisTurn set; 0 or 1 targets those without.
        if (skill.type % 4 > 1) {
          scanLearners(2, skill, false);
        } else {
          scanLearners(1, skill, false);
        }
        // No eligible target: the empty level is dropped at once.
        if (this.menuItems[5].size() < 1) {
          this.menu.pending = 1;
        }
      }
      break;
    // Equipment choice: choice 0 is the unequip row, any other row equips the item if the member's
    // stat 0 reaches its params[3].
    case 4: 
    {
      Character character = (Character)this.game.players.elementAt(this.equipIndex);
      if (action == 2)
      {
        ScoreRecord entry = selected;
        // Choice 0 takes off the slot's item only when the slot holds one.
        if (choice > 0)
        {
          ItemDef item = (ItemDef)this.items.elementAt(entry.rank);
          if (item.params[3] > character.getStat(0, 0))
          {
            this.game.showMessage(-1, 0, "未达到装备等级", null, true);
            break;
          }
          character.applyItemBonus(item, true);
        }
        else if (character.equipSlots[this.slotIndex] > 0)
        {
          character.applyItemBonus(Database.getItem(character.equipSlots[this.slotIndex]), false);
        }
        // The slots are rebuilt after any change so op 1 shows the new item when this level is
        // dropped.
        fillEquipSlots(character);
        this.menu.pending = 1;
      }
      // Backing out also rebuilds the slots, keeping op 1 current.
      if (action == 3) {
        fillEquipSlots(character);
      }
      break;
    }
    // Target list: handles skill use; for items (previous op 2) the target row opens the confirm
    // level instead.
    case 5: 
      if (action == 2)
      {
        int prevOp = this.menu.getStackValue(this.menu.depth - 1, (byte)0);
        ScoreRecord prev;
        // Needs the skill row one level up; when that level is the item list this branch is
        // skipped.
        if (((prev = this.menu.getItem(this.menu.depth - 1)) != null) && (prevOp != 2))
        {
          ItemDef skill = (ItemDef)this.skills.elementAt(prev.rank);
          Character caster = (Character)this.game.players.elementAt(this.skillIndex);
          // Pays the cost params[2] from the caster's stat 5 once, before effects, however many
          // targets there are.
          caster.setStat(5, 0, -skill.params[2], false);
          // Odd types apply to every listed member; even types only to the highlighted one.
          if (skill.type % 2 > 0)
          {
            for (int index = 0; index < this.menuItems[5].size(); index++)
            {
              ScoreRecord target = (ScoreRecord)this.menuItems[5].elementAt(index);
              Character character = (Character)this.game.players.elementAt(target.rank);
              character.applyItemEffect(caster, skill);
            }
          }
          else
          {
            ScoreRecord target = this.menu.getItem(this.menu.depth);
            Character character = (Character)this.game.players.elementAt(target.rank);
            character.applyItemEffect(caster, skill);
          }
          // Refreshes the skill list because cost, flags and remaining stat 5 may have changed
          // each row's usability.
          fillSkills(caster, this.menuItems[3], this.skillTypes);
          this.menu.pending = 1;
        }
      }
      break;
    // Confirm pair: choice 0 is the confirming row. Its meaning depends on the level below: exit
    // at depth 1, item use under a target list, save or load under a save slot list.
    case 6: 
      if (action == 2)
      {
        // Any other choice only drops this level.
        if (choice == 0)
        {
          // Depth 1 means the confirm was opened straight from the main menu's last row.
          if (this.menu.depth == 1)
          {
            this.game.host.releaseResources();
            break;
          }
          // Item use: depth - 1 is the target list and depth - 2 the item list whose row names the
          // item.
          if (this.menu.getStackValue(this.menu.depth - 1, (byte)0) == 5)
          {
            int itemOp = this.menu.getStackValue(this.menu.depth - 2, (byte)0);
            ScoreRecord itemEntry;
            if (((itemEntry = this.menu.getItem(this.menu.depth - 2)) != null) && (itemOp == 2))
            {
              boolean learned = false;
              ItemDef item = (ItemDef)this.items.elementAt(itemEntry.rank);
              // Types 1 and 3 apply to every listed member; type 6 teaches skill params[3] to the
              // chosen member; others apply to the chosen member only.
              if ((item.type == 1) || (item.type == 3))
              {
                for (int index = 0; index < this.menuItems[5].size(); index++)
                {
                  ScoreRecord target = (ScoreRecord)this.menuItems[5].elementAt(index);
                  Character character = (Character)this.game.players.elementAt(target.rank);
                  character.equip(item);
                }
              }
              else if (item.type == 6)
              {
                ScoreRecord target = this.menu.getItem(this.menu.depth - 1);
                Character character = (Character)this.game.players.elementAt(target.rank);
                // Grants the taught skill id to the member's hero and reports it.
                this.game.setPlayerItem(character.heroIndex, true, item.params[3]);
                this.game.showMessage(-1, 0, "(" + character.name + ")领悟(" + item.name, null, false);
                learned = true;
              }
              else
              {
                ScoreRecord target = this.menu.getItem(this.menu.depth - 1);
                Character character = (Character)this.game.players.elementAt(target.rank);
                character.equip(item);
              }
              // One unit is consumed per confirm, even when it was applied to several members.
              Database.addItem(item.id, -1);
              // A used-up item's row is set to null rather than removed so the ranks held by other
              // rows stay valid.
              if (item.count <= 0) {
                this.items.setElementAt(null, itemEntry.rank);
              }
              // Using item id 101 also sets game.noFight.
              if (item.id == 101) {
                this.game.noFight = true;
              }
              // Learning changed skillIds, so items and skills are rebuilt before the tab is
              // refilled.
              if (learned) {
                reloadLists();
              }
              fillItemTab(this.itemTab);
              // 2 here, where the other paths set 1.
              this.menu.pending = 2;
            }
            break;
          }
          // Save or load: depth - 1 is the save slot list, and depth - 2 the menu whose row 0 is
          // save and row 1 load.
          if (this.menu.getStackValue(this.menu.depth - 1, (byte)0) == 9)
          {
            int saveOp = this.menu.getStackValue(this.menu.depth - 2, (byte)1);
            String error;
            // saveArchive returns null on success and an error text otherwise; either is shown.
            if (saveOp == 0)
            {
              if ((error = SaveManager.saveArchive(this.saveSlot, null)) == null) {
                this.game.showMessage(-1, 0, "存档成功", null, true);
              } else {
                this.game.showMessage(-1, 0, error, null, true);
              }
              // pending is set to 3 and menu.update() is called at once, in this same frame,
              // rather than on the next update.
              this.menu.pending = 3;
              this.menu.update();
              break;
            }
            // A successful load shows nothing here; a failed one shows its error text.
            if ((saveOp == 1) && ((error = SaveManager.loadArchive(this.saveSlot, null)) != null))
            {
              this.game.showMessage(-1, 0, error, null, true);
              // On the one error text compared here the confirm level is dropped and play
              // continues; any other load error pushes a "reset" command to the game.
              if (error.equals("无效存档"))
              {
                this.menu.pending = 1;
                break;
              }
              this.game.pushCommand(new String[] { "reset" }, false);
            }
          }
          break;
        }
        this.menu.pending = 1;
      }
      break;
    // Status page: keys 4 and 5 cycle the shown member with wrap-around.
    case 7: 
      if (KeyState.isKeyDown(4))
      {
        this.statusIndex -= 1;
        if (this.statusIndex < 0) {
          this.statusIndex = (this.game.players.size() - 1);
        }
        KeyState.clearKeys();
        break;
      }
      if (KeyState.isKeyDown(5))
      {
        this.statusIndex += 1;
        if (this.statusIndex >= this.game.players.size()) {
          this.statusIndex = 0;
        }
        KeyState.clearKeys();
      }
      break;
    // Mission text: keys 2 and 3 set the scroll step on a fresh press; paintLevel applies it.
    // Trace of a held key: press sets hold 3, then 4, paint scrolls and sets 1, next update resets
    // to 0, so one line every second frame.
    case 8: 
      if ((KeyState.isKeyDown(2)) && (this.missionKeyHold == 0))
      {
        this.missionScrollStep = 1;
        this.missionKeyHold = 3;
      }
      else if ((KeyState.isKeyDown(3)) && (this.missionKeyHold == 0))
      {
        this.missionScrollStep = -1;
        this.missionKeyHold = 3;
      }
      else
      {
        this.missionScrollStep = 0;
      }
      // Shows the scrollbar for two frames while a key scrolls.
      if (this.missionScrollStep != 0)
      {
        this.missionKeyHold += 1;
        this.missionScrollbar = 2;
      }
      else
      {
        // The reset to 0 is what lets the next frame start a new step.
        this.missionKeyHold = 0;
      }
      if (action == 2) {
        this.menu.pending = 1;
      }
      break;
    // Slots are stored from 1, so row 0 becomes saveSlot 1.
    case 9: 
      if (action == 2) {
        this.saveSlot = (choice + 1);
      }
      break;
    // Volume rows 0 to 2 map to 0, 33 and 66; level 0 stops music and the others restart the
    // game's current track.
    case 10: 
      if (action == 2)
      {
        MusicPlayer.setVolume(choice * 33);
        MainCanvas.soundLevel = choice;
        if (choice > 0) {
          MusicPlayer.play(this.game.soundName, this.game.soundVolume);
        } else {
          MusicPlayer.stopPlayback();
        }
        this.menu.pending = 1;
      }
      break;
    // Opening the save or load list relabels saved slots and selects the row of the last record,
    // getRecordIndex() - 1.
    case 11: 
      if (action == 2)
      {
        refreshSaveSlots();
        this.menu.setSelection(9, SaveManager.getRecordIndex() - 1);
      }
      break;
    // Help page: same press, apply and reset cycle as the mission text, using the help fields.
    case 12: 
      if ((KeyState.isKeyDown(2)) && (this.helpKeyHold == 0))
      {
        this.helpScrollStep = 1;
        this.helpKeyHold = 3;
      }
      else if ((KeyState.isKeyDown(3)) && (this.helpKeyHold == 0))
      {
        this.helpScrollStep = -1;
        this.helpKeyHold = 3;
      }
      else
      {
        this.helpScrollStep = 0;
      }
      if (this.helpScrollStep != 0)
      {
        this.helpKeyHold += 1;
        this.helpScrollbar = 2;
      }
      else
      {
        this.helpKeyHold = 0;
      }
      if (action == 2) {
        this.menu.pending = 1;
      }
      break;
    default: 
      break;
    }
    // tick advances only on frames where the menu ran, since the early return above skips it.
    this.tick += 1;
  }
  
  /**
   * Draws the animated backdrop, clips to the menu area and lets the menu draw its levels through
   * this object's paint callbacks, then closes the backdrop and draws the side bars.
   */
  public final void paint(Graphics graphics)
  {
    // tick % 52 makes the backdrop animation repeat every 52 updated frames.
    Screen.drawBackdrop(graphics, this.tick % 52, true);
    graphics.setClip(0, 0, GameConfig.cellWidth, GameConfig.cellHeight);
    Screen.drawPlainBox(graphics, -1, -1, GameConfig.cellWidth + 2, GameConfig.cellHeight + 2, 0);
    this.menu.paint(this, graphics);
    Screen.endBackdrop(graphics);
    Screen.drawSideBars(graphics, GameConfig.height);
  }
  
  /**
   * Draws the background and extra graphics of the level with the given op; returns true only for
   * ops 7, 8 and 12 and false for all others.
   */
  public final boolean paintLevel(Graphics graphics, int level)
  {
    int op = this.menu.getStackValue(level, (byte)0);
    // fastMode and frame are reset before every level, so none of the ops here uses the menu's own
    // row animation.
    this.menu.fastMode = false;
    this.menu.frame = 0;
    switch (op)
    {
    // Main menu backdrop: one 70-pixel block per party member with level, stat 1 difference, two
    // stat bars and values, plus the party money in the corner.
    case 0: 
    {
      Screen.drawPlainBox(graphics, 0, 0, GameConfig.cellWidth - 42, GameConfig.cellHeight - 2, 0);
      Screen.drawBoxVariant(graphics, 0, 0, GameConfig.cellWidth - 42, GameConfig.cellHeight, 0);
      for (int index = 0; index < this.game.players.size(); index++)
      {
        Character character = (Character)this.game.players.elementAt(index);
        // Blocks start at 6 and step 70 pixels, e.g. the third member at 146.
        int top = index * 70 + 6;
        Database.getImage(3000 + character.heroIndex + 20).drawFrame(graphics, 0, 7, top + 9);
        Database.getImage(Database.IMG_BADGE).drawFrame(graphics, 0, 61, top + 4);
        TileSheet levelLabels = Database.getImage(Database.IMG_LEVEL_EXP_LABELS);
        levelLabels.drawFrame(graphics, 0, 63, top - 2);
        levelLabels.drawFrame(graphics, 1, 63, top + 12);
        TileSheet digits = Database.getImage(Database.IMG_DIGITS);
        Screen.drawDigits(character.getStat(0, 0), 0, digits, graphics, 95, top + 1);
        // Shows stat 1 minus its field 4 value, in the same way as the status page.
        Screen.drawDigits(character.getStat(1, 0) - character.getStat(1, 4), 0, digits, graphics, 95, top + 15);
        TileSheet barLabels = Database.getImage(Database.IMG_BAR_LABELS);
        barLabels.drawFrame(graphics, 0, 63, top + 36);
        barLabels.drawFrame(graphics, 1, 63, top + 53);
        TileSheet smallDigits = Database.getImage(Database.IMG_SMALL_DIGITS);
        Screen.drawCharacterStats(character, true, false, graphics, smallDigits, 88, top + 27);
        Screen.drawCharacterStats(character, false, false, graphics, smallDigits, 88, top + 44);
        Screen.drawStatBars(character, true, graphics, 75, top + 38, this.barWidth, this.barHeight);
        Screen.drawStatBars(character, false, graphics, 75, top + 55, this.barWidth, this.barHeight);
        // Divider lines only between blocks, so none under the third member.
        if (index < 2)
        {
          graphics.setColor(8744216);
          graphics.drawLine(2, top + 70 - 4, GameConfig.cellWidth - 46, top + 70 - 4);
        }
      }
      Database.getImage(Database.IMG_MONEY).drawAt(graphics, GameConfig.cellWidth - 32, GameConfig.cellHeight - 38);
      TileSheet moneyDigits = Database.getImage(Database.IMG_MONEY_DIGITS);
      Screen.drawDigits(this.game.money, 2, moneyDigits, graphics, GameConfig.cellWidth - 5, GameConfig.cellHeight - 14);
      return false;
    }
    case 1: 
      paintStatus(graphics);
      return false;
    case 2: 
    {
      this.menu.setScrollY(60);
      Screen.drawPlainBox(graphics, 0, 0, GameConfig.cellWidth, 52, 0);
      Screen.drawPlainBox(graphics, 0, 54, GameConfig.cellWidth, GameConfig.cellHeight - 54, 1);
      Screen.drawPlainBox(graphics, 8, 60, GameConfig.cellWidth - 17, GameConfig.cellHeight - 60 - 12, 0);
      Screen.drawBoxVariant(graphics, 0, 52, GameConfig.cellWidth, GameConfig.cellHeight - 53, 0);
      TileSheet tabs = Database.getImage(Database.IMG_TABS);
      tabs.drawAt(graphics, 10, 7);
      // The tab image holds all four tabs in one frame, so one tab is a quarter of its width.
      int tabWidth = tabs.getFrameWidth() / 4;
      int tabHeight = tabs.getFrameHeight();
      TileSheet cursor = Database.getImage(Database.IMG_TAB_CURSOR);
      // Centres the cursor under the tab horizontally, plus one pixel, and aligns it to the tab
      // bottom; tabs sit 39 pixels apart from x 10.
      int offsetX = (tabWidth - cursor.getFrameWidth()) / 2 + 1;
      int offsetY = tabHeight - cursor.getFrameHeight();
      for (int tab = 0; tab < this.itemTabTypes.length; tab++)
      {
        int x = 10 + tab * 39;
        if (tab == this.itemTab) {
          cursor.drawFrame(graphics, tab, x + offsetX, offsetY + 7);
        }
      }
      Screen.drawBoxVariant(graphics, 0, 0, GameConfig.cellWidth, 52, 1);
      graphics.setColor(8744216);
      graphics.drawLine(7, this.menu.itemBottom + 2, GameConfig.cellWidth - 10, this.menu.itemBottom + 2);
      graphics.drawLine(7, this.menu.itemBottom + 3, GameConfig.cellWidth - 10, this.menu.itemBottom + 3);
      return false;
    }
    // Skill page header: the caster's image, name, stat bars and values, a divider above the list
    // and animated arrows hinting at keys 4 and 5.
    case 3: 
    {
      this.menu.setScrollY(74);
      Screen.drawPlainBox(graphics, 0, 0, GameConfig.cellWidth, GameConfig.cellHeight, 1);
      Screen.drawPlainBox(graphics, 76, 7, 91, 63, 0);
      Screen.drawPlainBox(graphics, 8, 76, GameConfig.cellWidth - 17, GameConfig.cellHeight - 76 - 8, 0);
      Character character = (Character)this.game.players.elementAt(this.skillIndex);
      Database.getImage(3000 + character.heroIndex + 20).drawAt(graphics, 13, 16);
      graphics.setColor(Screen.textColor);
      Screen.drawString(graphics, character.name, 84, 15, GameConfig.compactMode);
      TileSheet barLabels = Database.getImage(Database.IMG_BAR_LABELS);
      barLabels.drawFrame(graphics, 0, 90, 44);
      barLabels.drawFrame(graphics, 1, 90, 61);
      Screen.drawStatBars(character, true, graphics, 102, 46, this.barWidth, this.barHeight);
      Screen.drawStatBars(character, false, graphics, 102, 63, this.barWidth, this.barHeight);
      TileSheet smallDigits = Database.getImage(Database.IMG_SMALL_DIGITS);
      Screen.drawCharacterStats(character, true, false, graphics, smallDigits, 114, 35);
      Screen.drawCharacterStats(character, false, false, graphics, smallDigits, 114, 52);
      graphics.setColor(8744216);
      graphics.drawLine(7, this.menu.itemBottom + 2, GameConfig.cellWidth - 10, this.menu.itemBottom + 2);
      graphics.drawLine(7, this.menu.itemBottom + 3, GameConfig.cellWidth - 10, this.menu.itemBottom + 3);
      Screen.drawBoxVariant(graphics, 0, 0, GameConfig.cellWidth, GameConfig.cellHeight, 0);
      TileSheet arrows = Database.getImage(Database.IMG_ARROWS);
      // shift cycles 0, 1, 2 every three frames, so the left arrow moves left and the right arrow
      // right by up to 2 pixels.
      int shift = this.tick / 3 % 3;
      arrows.drawFrame(graphics, 0, 6 - shift, 35);
      arrows.drawFrame(graphics, 1, shift + 66, 35);
      return false;
    }
    // Equipment choice: the status header plus, for each of the six shown stats, an arrow
    // comparing the equipped item with the highlighted candidate.
    case 4: 
    {
      paintStatus(graphics);
      Character character = (Character)this.game.players.elementAt(this.equipIndex);
      ItemDef equipped = Database.getItem(character.equipSlots[this.slotIndex]);
      // Cleared every paint because only stats the item sets are written below.
      for (int index = 0; index < this.currentStats.length; index++) {
        this.currentStats[index] = 0;
      }
      if ((equipped != null) && (equipped.params != null))
      {
        short[] params = equipped.params;
        // Item params from index 4 come in threes: stat number at i and value at i + 2, e.g. {…,
        // 6, x, 15} sets stat 6 to 15.
        for (int index = 4; index < params.length; index += 3) {
          this.currentStats[params[index]] = params[(index + 2)];
        }
      }
      ScoreRecord entry;
      if ((entry = this.menu.getItem(level)) != null)
      {
        // The unequip row has rank -1, so its candidate stats are all 0 and every stat the current
        // item raises shows frame 1.
        ItemDef candidate = entry.rank > -1 ? (ItemDef)this.items.elementAt(entry.rank) : null;
        for (int index = 0; index < this.candidateStats.length; index++) {
          this.candidateStats[index] = 0;
        }
        if ((candidate != null) && (candidate.params != null))
        {
          short[] params = candidate.params;
          for (int index = 4; index < params.length; index += 3) {
            this.candidateStats[params[index]] = params[(index + 2)];
          }
        }
        int y = 7;
        int x = 117;
        TileSheet compare = Database.getImage(Database.IMG_COMPARE);
        // Stat numbers come from the even positions of statIndexPairs, 6 pairs in all.
        int statCount = this.statIndexPairs.length / 2;
        for (int stat = 0; stat < statCount; stat++)
        {
          int frame = 0;
          int statIndex = this.statIndexPairs[(stat << 1)];
          // Equal values give frame 2, which is not drawn; current above candidate gives frame 1,
          // current below gives frame 0.
          if (this.currentStats[statIndex] == this.candidateStats[statIndex]) {
            frame = 2;
          }
          if (this.currentStats[statIndex] > this.candidateStats[statIndex]) {
            frame = 1;
          }
          // The arrow bobs one pixel, switching every four frames.
          if (frame < 2) {
            compare.drawFrame(graphics, frame, x, y + 4 + this.tick / 4 % 2);
          }
          // Two arrows per row at x 117 and 159, rows 20 pixels apart, matching the two-column
          // layout of paintStatus.
          if (stat % 2 == 1)
          {
            y += 20;
            x = 117;
          }
          else
          {
            x += 42;
          }
        }
      }
      return false;
    }
    // Status page: header with level and stat 1 difference, then six rows of icon, name and value,
    // the first two through drawCharacterStats.
    case 7: 
    {
      Screen.drawPlainBox(graphics, 0, 0, GameConfig.cellWidth, GameConfig.cellHeight, 1);
      Screen.drawPlainBox(graphics, 76, 7, 91, 63, 0);
      Screen.drawPlainBox(graphics, 8, 76, GameConfig.cellWidth - 17, GameConfig.cellHeight - 76 - 8, 0);
      Character character = (Character)this.game.players.elementAt(this.statusIndex);
      Database.getImage(3000 + character.heroIndex + 20).drawAt(graphics, 13, 16);
      graphics.setColor(Screen.textColor);
      Screen.drawString(graphics, character.name, 84, 15, GameConfig.compactMode);
      TileSheet digits = Database.getImage(Database.IMG_DIGITS);
      TileSheet levelLabels = Database.getImage(Database.IMG_LEVEL_EXP_LABELS);
      levelLabels.drawFrame(graphics, 0, 84, 39);
      levelLabels.drawFrame(graphics, 1, 84, 53);
      Screen.drawDigits(character.getStat(0, 0), 0, digits, graphics, 114, 43);
      Screen.drawDigits(character.getStat(1, 0) - character.getStat(1, 4), 0, digits, graphics, 114, 57);
      TileSheet statIcons = Database.getImage(Database.IMG_STAT_ICONS);
      TileSheet smallDigits = Database.getImage(Database.IMG_SMALL_DIGITS);
      TileSheet statNames = Database.getImage(Database.IMG_STAT_NAMES);
      int statCount = this.statIndexPairs.length / 2;
      int y = 83;
      for (int stat = 0; stat < statCount; stat++)
      {
        statIcons.drawFrame(graphics, stat, 14, y + 2);
        statNames.drawFrame(graphics, stat, 38, y);
        // The first two rows show stat pairs via drawCharacterStats; the other four show stat
        // field 3 for the paired index.
        if (stat < 2) {
          Screen.drawCharacterStats(character, stat == 0, false, graphics, smallDigits, 96, y + 3);
        } else {
          Screen.drawDigits(character.getStat(this.statIndexPairs[(stat << 1)], 3), 0, smallDigits, graphics, 96, y + 3);
        }
        y += 20;
      }
      Screen.drawBoxVariant(graphics, 0, 0, GameConfig.cellWidth, GameConfig.cellHeight, 0);
      TileSheet arrows = Database.getImage(Database.IMG_ARROWS);
      int shift = this.tick / 3 % 3;
      arrows.drawFrame(graphics, 0, 6 - shift, 35);
      arrows.drawFrame(graphics, 1, shift + 66, 35);
      return true;
    }
    // Mission text: draws the text from line -missionScroll, applies a pending scroll step clamped
    // to the text length, then draws a proportional scrollbar.
    case 8: 
    {
      int maxLines = (GameConfig.cellHeight - 6) / GameConfig.lineStep;
      int top = this.menu.paddingY + 1;
      int textWidth = GameConfig.cellWidth - 10 - (this.menu.paddingX << 1);
      int areaHeight = GameConfig.cellHeight - top - (this.menu.paddingY << 1);
      int barX = textWidth + 10 + 2;
      int visibleLines = areaHeight / GameConfig.lineStep;
      // Forced to 1 on each paint, so the box and scrollbar are drawn every frame.
      this.missionScrollbar = 1;
      int totalLines;
      if (this.missionScrollbar == 1)
      {
        Screen.drawPlainBox(graphics, 3, 3, GameConfig.cellWidth - 6, GameConfig.cellHeight - 6, 0);
        totalLines = Screen.layoutText(this.missionText, textWidth - 4, -this.missionScroll, maxLines, graphics, 10, top, GameConfig.compactMode);
      }
      else
      {
        totalLines = Screen.layoutText(this.missionText, textWidth - 4, 99, maxLines, graphics, 10, top, GameConfig.compactMode);
      }
      // A step is applied only when update set the hold counter above 3; the counter then drops to
      // 1 so update resets it next frame.
      if (this.missionKeyHold > 3)
      {
        this.missionScroll += this.missionScrollStep;
        if (this.missionScroll < visibleLines - totalLines) {
          this.missionScroll = (visibleLines - totalLines);
        }
        if (this.missionScroll > 0) {
          this.missionScroll = 0;
        }
        this.missionKeyHold = 1;
      }
      if (this.missionScrollbar == 1)
      {
        graphics.setColor(6710886);
        graphics.fillRect(barX - 5, 6, 3, areaHeight);
        graphics.setColor(11184810);
        // Thumb position and size are scaled from lines to pixels. Example: area 150, total 14,
        // visible 9, scroll -5 gives thumbY 750/14 = 53 and height 1350/14 = 96.
        int thumbY = -this.missionScroll * areaHeight / totalLines;
        int thumbHeight = visibleLines * areaHeight / totalLines;
        // Integer division can leave the thumb just short of the end: in the example 53 + 96 =
        // 149, 1 pixel off, so the height becomes 97.
        if (Math.abs(thumbY + thumbHeight - areaHeight) < 2) {
          thumbHeight = areaHeight - thumbY;
        }
        if (thumbHeight > areaHeight) {
          thumbHeight = areaHeight;
        }
        graphics.fillRect(barX - 5, thumbY + 6, 3, thumbHeight);
      }
      // Counts down so the bar would hide once no step keeps setting it.
      if (this.missionScrollbar > 0) {
        this.missionScrollbar -= 1;
      }
      Screen.drawBoxVariant(graphics, 0, 0, GameConfig.cellWidth, GameConfig.cellHeight, 0);
      return true;
    }
    // Help page: closes the menu backdrop, draws the help text over the whole screen from line
    // -helpScroll, applies a pending step, then reopens the backdrop.
    case 12: 
    {
      Screen.endBackdrop(graphics);
      // Full screen height less 16 pixels, so the clamp range differs from the mission page, which
      // uses the cell height.
      int visibleLines = (GameConfig.height - 16) / GameConfig.lineStep;
      this.helpScrollbar = 1;
      int totalLines = Screen.drawTextBox(graphics, 0, 0, GameConfig.width, GameConfig.height, this.helpText, -this.helpScroll);
      // Clamped to visibleLines - totalLines and 0 like the mission scroll, e.g. 30 lines with 20
      // visible allows -10 to 0.
      if (this.helpKeyHold > 3)
      {
        this.helpScroll += this.helpScrollStep;
        if (this.helpScroll < visibleLines - totalLines) {
          this.helpScroll = (visibleLines - totalLines);
        }
        if (this.helpScroll > 0) {
          this.helpScroll = 0;
        }
        this.helpKeyHold = 1;
      }
      if (this.helpScrollbar > 0) {
        this.helpScrollbar -= 1;
      }
      Screen.drawBackdrop(graphics, 0, false);
      return true;
    }
    default: 
      return false;
    }
  }
  
  /**
   * Header shared by the equipment pages: member image, six stat icons with values in two columns
   * and animated arrows; always shows the member at equipIndex.
   */
  private void paintStatus(Graphics graphics)
  {
    this.menu.setScrollY(74);
    Screen.drawPlainBox(graphics, 0, 0, GameConfig.cellWidth, GameConfig.cellHeight, 1);
    Screen.drawPlainBox(graphics, 76, 7, 91, 63, 0);
    Screen.drawPlainBox(graphics, 8, 76, GameConfig.cellWidth - 17, GameConfig.cellHeight - 76 - 8, 0);
    Character character = (Character)this.game.players.elementAt(this.equipIndex);
    Database.getImage(3000 + character.heroIndex + 20).drawAt(graphics, 13, 16);
    TileSheet statIcons = Database.getImage(Database.IMG_STAT_ICONS);
    TileSheet smallDigits = Database.getImage(Database.IMG_SMALL_DIGITS);
    int statCount = this.statIndexPairs.length / 2;
    int y = 7;
    for (int stat = 0; stat < statCount; stat++)
    {
      // Even-numbered stats go left at x 80, odd ones right at x 124; y steps 20 after each odd
      // one.
      int x = stat % 2 == 0 ? 80 : 124;
      statIcons.drawFrame(graphics, stat, x, y);
      Screen.drawDigits(character.getStat(this.statIndexPairs[(stat << 1)], 3), 0, smallDigits, graphics, x + 18, y + 5);
      if (stat % 2 == 1) {
        y += 20;
      }
    }
    graphics.setColor(8744216);
    graphics.drawLine(7, this.menu.itemBottom + 2, GameConfig.cellWidth - 10, this.menu.itemBottom + 2);
    graphics.drawLine(7, this.menu.itemBottom + 3, GameConfig.cellWidth - 10, this.menu.itemBottom + 3);
    Screen.drawBoxVariant(graphics, 0, 0, GameConfig.cellWidth, GameConfig.cellHeight, 0);
    TileSheet arrows = Database.getImage(Database.IMG_ARROWS);
    int shift = this.tick / 3 % 3;
    arrows.drawFrame(graphics, 0, 6 - shift, 35);
    arrows.drawFrame(graphics, 1, shift + 66, 35);
  }
  
  /**
   * Draws one row's graphics for ops 0 and 1 and returns true; for other ops it returns false
   * without drawing.
   */
  public final boolean paintRow(Graphics graphics, int level, ScoreRecord entry, int index, int x, int y)
  {
    int op = this.menu.getStackValue(level, (byte)0);
    int choice = this.menu.getStackValue(level, (byte)1);
    switch (op)
    {
    case 0: 
    {
      byte frame = this.menuIconFrames[index];
      // The highlighted row uses the second set of frames, offset by the 9 entries of
      // menuIconFrames.
      if (index == choice) {
        Database.getImage(Database.IMG_MENU_ICONS).drawFrame(graphics, frame + this.menuIconFrames.length, x - 1, y + 1);
      } else {
        Database.getImage(Database.IMG_MENU_ICONS).drawFrame(graphics, frame, x - 1, y + 1);
      }
      return true;
    }
    case 1: 
    {
      Screen.layoutText(this.slotNames[index], 0, 0, 1, graphics, x, y, GameConfig.compactMode);
      // Empty slots are told apart from equipped ones by label only, and then draw just their slot
      // name.
      if (!entry.label.equals(this.emptySlot.label))
      {
        ItemDef item = (ItemDef)this.items.elementAt(entry.rank);
        TileSheet icons = Database.getImage(Database.IMG_ITEM_ICONS);
        // The item name starts after the icon width plus two font heights and 6 pixels; the icon
        // is drawn just before the name.
        int offset = icons.getFrameWidth() + (GameConfig.fontHeight << 1) + 6;
        graphics.setColor(Screen.palette[item.params[2]]);
        Screen.drawString(graphics, item.name, x + offset, y, GameConfig.compactMode);
        icons.drawFrame(graphics, item.params[0], x + offset - icons.getFrameWidth(), y + 1);
      }
      return true;
    }
    default: 
      return false;
    }
  }
  
  /**
   * Adds two stat bars to each party row of the target list (op 5); other ops draw nothing extra.
   */
  public final void paintRowExtra(Graphics graphics, int level, ScoreRecord entry, int x, int y)
  {
    switch (this.menu.getStackValue(level, (byte)0))
    {
    case 2: 
    case 4: 
      return;
    case 5: 
    {
      Character character = (Character)this.game.players.elementAt(entry.rank);
      TileSheet barLabels = Database.getImage(Database.IMG_BAR_LABELS);
      int barX = x + (GameConfig.fontHeight * 3 - 2);
      barLabels.drawFrame(graphics, 0, barX, y + 1);
      barLabels.drawFrame(graphics, 1, barX, y + 9);
      Screen.drawStatBars(character, true, graphics, barX + 12, y + 3, this.barWidth, this.barHeight);
      Screen.drawStatBars(character, false, graphics, barX + 12, y + 11, this.barWidth, this.barHeight);
      break;
    }
    default: 
      break;
    }
  }
  
  /**
   * Decides whether the level at the given depth is still drawn under the current top level, and
   * sets the row height as a side effect: 18 pixels for the main menu, lineStep otherwise.
   */
  public final boolean isLevelShown(int level)
  {
    int currentOp = this.menu.getStackValue(this.menu.depth, (byte)0);
    int op = this.menu.getStackValue(level, (byte)0);
    // Set before the visibility checks, so the menu's lineHeight reflects the level most recently
    // asked about.
    if (op == 0) {
      this.menu.lineHeight = 18;
    } else {
      this.menu.lineHeight = GameConfig.lineStep;
    }
    // Under a confirm pair the main menu stays visible only when the confirm was opened from the
    // main menu itself or from a save slot list.
    if ((op == 0) && (currentOp == 6))
    {
      int prevOp = this.menu.getStackValue(this.menu.depth - 1, (byte)0);
      if ((prevOp != 0) && (prevOp != 9)) {
        return false;
      }
      return true;
    }
    // While confirming an item use, both the item list and the target list remain drawn beneath.
    if ((currentOp == 6) && ((op == 5) || (op == 2))) {
      return true;
    }
    if ((currentOp == 11) && (op == 0)) {
      return true;
    }
    if (((op == 2) || (op == 3)) && (currentOp == 5)) {
      return true;
    }
    if ((op == 0) && ((currentOp == 9) || (currentOp == 10))) {
      return true;
    }
    // In all other cases only the top level is drawn.
    if (level == this.menu.depth) {
      return true;
    }
    return false;
  }
}
