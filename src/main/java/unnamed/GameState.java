package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameState
  extends BaseScreen
{
  private MenuList menu = null;
  
  private Vector[] menuItems;
  
  private byte[] menuIconFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
  
  // pairs of (stat index, display slot)
  private int[] statIndexPairs = { 2, 0, 4, 1, 6, 2, 7, 3, 8, 4, 10, 5 };
  
  private String[] slotNames;
  
  private String[] menuTitles;
  
  private ScoreRecord unequipItem;
  
  private int statusIndex;
  
  private int equipIndex;
  
  private int itemTab;
  
  private int skillIndex;
  
  private short[][] itemTabTypes = { { 0, 1, 2, 3 }, { 10, 11, 13, 14 }, { 12 }, { 30 } };
  
  private short[][] equipSlotTypes = { { 10 }, { 11 }, { 12 }, { 13 }, { 14 } };
  
  private byte[] skillTypes = { 20, 21, 22, 23, 24, 25 };
  
  private byte barWidth = 50;
  
  private byte barHeight = 4;
  
  private final ScoreRecord emptySlot = new ScoreRecord(ImageCache.getText(ImageCache.TEXT_BLANK), ImageCache.getText(ImageCache.TEXT_BLANK), -1);
  
  private int slotIndex = 0;
  
  private int tick;
  
  private int[] currentStats = new int[19];
  
  private int[] candidateStats = new int[19];
  
  private int missionScroll;
  
  private int missionScrollStep;
  
  private int missionKeyHold;
  
  private int missionScrollbar;
  
  private String missionText;
  
  private int helpKeyHold;
  
  private int helpScroll;
  
  private int helpScrollbar;
  
  private int helpScrollStep;
  
  private String helpText = Settings.title;
  
  private int saveSlot = 0;
  
  private Vector items = new Vector();
  
  private Vector skills = new Vector();
  
  // learn state per party member: -1 none, 0 skipped, 1 level too low, 2 already learned, 3 can learn
  private byte[] learnStates = new byte[3];
  
  public GameState(StoryEngine engine)
  {
    super(engine);
    (new byte[1])[0] = 26;
    this.slotNames = new String[] { "(武器)", "(衣物)", "(首饰)" };
    this.menuTitles = new String[] { "任务", "属性", "装备", "技能", "道具", "音量", "系统", "帮助", "退出" };
    this.unequipItem = new ScoreRecord(ImageCache.getText(ImageCache.TEXT_UNEQUIP), ImageCache.getText(ImageCache.TEXT_BLANK), -1);
    this.unequipItem.values[0] = ImageCache.IMG_REMOVE;
    this.unequipItem.values[1] = 0;
    this.menuItems = new Vector[13];
    for (int index = 0; index < 13; index++) {
      this.menuItems[index] = new Vector();
    }
    int rows = (130 - 2 * Screen.lineHeight) / Screen.lineHeight;
    if (rows > 3) {
      rows = 3;
    }
    int[][] layout = { { 33, this.menuTitles.length, 0, 1, 1, Screen.viewWidth - 37, 4, 16 }, { 152, rows, 2, 1, 0, -1, -1, 13 }, { 152, (142 - (Screen.lineHeight << 1)) / Screen.lineHeight, 2, 1, 0, -1, -1, 15 }, { 152, (130 - (Screen.lineHeight << 1)) / Screen.lineHeight, 2, 1, 0, -1, -1, 13 }, { 152, (130 - (Screen.lineHeight << 1)) / Screen.lineHeight, 2, 0, 0, -1, -1, 15 }, { 119, 3, 0, 0, 0, -1, -1, 21 }, { 48, 2, 0, 0, 1, -1, -1, 21 }, { 48, 1, 0, 0, 1, -1, -1, 0 }, { 0, 1, 0, 0, 0, -1, -1, 0 }, { 104, 3, 0, 1, 0, -1, -1, 53 }, { 48, 3, 0, 1, 1, -1, -1, 21 }, { 48, 2, 0, 0, 1, -1, -1, 21 }, { 120, 1, 0, 1, 1, -1, -1, 0 } };
    SaveManager.fillItems(this.menuItems[0], this.menuTitles, null, new int[] { 8, 7, 1, 3, 2, 10, 11, 12, 6 });
    SaveManager.fillItems(this.menuItems[6], new String[] { "确定", "取消" }, null, null);
    SaveManager.fillItems(this.menuItems[7], new String[] { ImageCache.getText(ImageCache.TEXT_BLANK) }, null, new int[] { -1 });
    SaveManager.fillItems(this.menuItems[9], new String[] { "存档一", "存档二", "存档三" }, null, new int[] { 6, 6, 6 });
    SaveManager.fillItems(this.menuItems[10], new String[] { "关闭", "较小", "较大" }, null, null);
    SaveManager.fillItems(this.menuItems[11], new String[] { "存档", "读档" }, null, new int[] { 9, 9 });
    SaveManager.fillItems(this.menuItems[12], new String[] { ImageCache.getText(ImageCache.TEXT_BLANK) }, null, new int[] { -1 });
    this.menu = new MenuList(this.menuItems, layout);
    this.menu.margin = 2;
    this.isVisible = false;
  }
  
  public final void onShowChanged(boolean shown)
  {
    if (shown)
    {
      this.menu.reset();
      int count = this.game.players.size();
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
      this.menu.setSelection(0, this.menu.getStackValue(0, (byte)1));
    }
    else
    {
      this.missionText = null;
      this.items.removeAllElements();
      this.skills.removeAllElements();
      ImageCache.release(ImageCache.IMG_ARROWS);
      ImageCache.release(ImageCache.IMG_TABS);
      ImageCache.release(ImageCache.IMG_MONEY_DIGITS);
      ImageCache.release(ImageCache.IMG_ARROWS);
      ImageCache.release(ImageCache.IMG_STAT_ICONS);
      ImageCache.release(ImageCache.IMG_STAT_NAMES);
      ImageCache.release(ImageCache.IMG_COMPARE);
      ImageCache.release(ImageCache.IMG_MENU_ICONS);
      ImageCache.release(ImageCache.IMG_ITEM_ICONS);
      ImageCache.release(ImageCache.IMG_REMOVE);
    }
    this.tick = 0;
  }
  
  private void reloadLists()
  {
    this.items.removeAllElements();
    ImageCache.loadInventory(null, this.items);
    for (int index = 0; index < this.game.players.size(); index++)
    {
      Character character = (Character)this.game.players.elementAt(index);
      ImageCache.loadSkills(character.skillIds, this.skills, new short[0]);
    }
  }
  
  private void refreshSaveSlots()
  {
    for (int slot = 0; slot < 3; slot++)
    {
      ScoreRecord entry = (ScoreRecord)this.menuItems[9].elementAt(slot);
      if (SaveManager.getTime(slot + 1) > 0L)
      {
        entry.detail = SaveManager.getTimeLabel(slot + 1);
        entry.values[3] = 10;
      }
    }
  }
  
  private void fillEquipSlots(Character character)
  {
    Vector list = this.menuItems[1];
    list.removeAllElements();
    for (int slot = 0; slot < this.slotNames.length; slot++)
    {
      ScoreRecord entry = this.emptySlot;
      if (character.equipSlots[slot] > 0)
      {
        short itemId = character.equipSlots[slot];
        int found = -1;
        for (int index = 0; index < this.items.size(); index++)
        {
          ItemDef candidate = (ItemDef)this.items.elementAt(index);
          if ((candidate != null) && (candidate.id == itemId))
          {
            found = index;
            break;
          }
        }
        ItemDef item = (ItemDef)this.items.elementAt(found);
        entry = new ScoreRecord(item.name, item.description, 4);
        entry.values[0] = ImageCache.IMG_ITEM_ICONS;
        entry.values[1] = item.params[0];
        entry.values[4] = TextUtil.qualityColors[item.params[2]];
        entry.index = found;
      }
      entry.style = 4;
      list.addElement(entry);
    }
  }
  
  private void fillItemTab(int tab)
  {
    Vector list = this.menuItems[2];
    collectItems(this.itemTabTypes[tab], list);
    for (int index = 0; index < list.size(); index++)
    {
      ScoreRecord entry = (ScoreRecord)list.elementAt(index);
      ItemDef item = (ItemDef)this.items.elementAt(entry.index);
      if (item.count == item.usedCount)
      {
        list.removeElementAt(index--);
      }
      else
      {
        if ((item.type > 4) && (item.type != 6)) {
          entry.style = -1;
        } else {
          entry.style = 5;
        }
        if ((item.type >= 10) && (item.type <= 14)) {
          entry.style = -2;
        }
        if ((item.type >= 10) && (item.type <= 14)) {
          entry.values[4] = TextUtil.qualityColors[item.params[2]];
        }
      }
    }
  }
  
  private void fillSkills(Character character, Vector list, byte[] types)
  {
    SaveManager.buildSkillList(character.skillIds, this.skills, list, 5);
    for (int index = 0; index < list.size(); index++)
    {
      ScoreRecord entry = (ScoreRecord)list.elementAt(index);
      ItemDef skill = (ItemDef)this.skills.elementAt(entry.index);
      boolean matched = false;
      for (int t = 0; t < types.length; t++) {
        if (types[t] == skill.type)
        {
          if (skill.params[2] > character.getStat(5, 0)) {
            entry.style = -1;
          }
          if ((character.actedThisTurn) || (skill.type > 23)) {
            entry.style = -2;
          }
          matched = true;
          break;
        }
      }
      if (!matched) {
        list.removeElementAt(index--);
      }
    }
  }
  
  private void collectItems(short[] types, Vector list)
  {
    list.removeAllElements();
    for (int index = 0; index < this.items.size(); index++)
    {
      ItemDef item = (ItemDef)this.items.elementAt(index);
      if ((item != null) && (item.name != null) && (item.count != item.usedCount))
      {
        for (int t = 0; t < types.length; t++) {
          if (item.type == types[t])
          {
            ScoreRecord entry = new ScoreRecord(item.name, item.description, -1);
            entry.index = index;
            entry.values[0] = ImageCache.IMG_ITEM_ICONS;
            entry.values[1] = item.params[0];
            entry.values[2] = (item.count - item.usedCount);
            list.addElement(entry);
            break;
          }
        }
      }
    }
  }
  
  private void fillSubTab(Character character, int slot)
  {
    Vector list = this.menuItems[4];
    collectItems(this.equipSlotTypes[slot], list);
    for (int index = 0; index < list.size(); index++)
    {
      ScoreRecord entry = (ScoreRecord)list.elementAt(index);
      ItemDef item = (ItemDef)this.items.elementAt(entry.index);
      short owner = item.params[1];
      if (((owner != 0) && (owner != character.classId)) || (item.count == item.usedCount)) {
        list.removeElementAt(index--);
      } else {
        entry.values[4] = TextUtil.qualityColors[item.params[2]];
      }
    }
    list.insertElementAt(this.unequipItem, 0);
  }
  
  private boolean containsEquipType(int state)
  {
    for (int index = 0; index < 3; index++) {
      if (this.learnStates[index] == state) {
        return true;
      }
    }
    return false;
  }
  
  private byte scanLearners(int mode, ItemDef item, boolean selectable)
  {
    Vector list = this.menuItems[5];
    list.removeAllElements();
    int result = 0;
    for (int index = 0; index < 3; index++) {
      this.learnStates[index] = -1;
    }
    for (int index = 0; index < this.game.players.size(); index++)
    {
      Character character = (Character)this.game.players.elementAt(index);
      this.learnStates[index] = 0;
      if ((mode == 0) || ((mode == 1) && (!character.actedThisTurn)) || ((mode == 2) && (character.actedThisTurn)))
      {
        ScoreRecord entry = new ScoreRecord(character.name, null, -1);
        entry.index = index;
        entry.style = ((byte)(selectable ? 6 : -1));
        list.addElement(entry);
      }
      else if ((mode == 3) && ((item.params[1] == 0) || (item.params[1] == character.heroIndex)))
      {
        if (character.findSkillSlot(item.params[3]) != -1)
        {
          this.learnStates[index] = 2;
        }
        else
        {
          int level = character.getStat(0, 0);
          if (level >= item.params[2])
          {
            ScoreRecord entry = new ScoreRecord(character.name, null, -1);
            entry.index = index;
            entry.style = 6;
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
  
  public final void update()
  {
    if (!this.game.isTextIdle()) {
      return;
    }
    int action = this.menu.pollAction();
    int depth = this.menu.depth;
    int op = this.menu.getStackValue(depth, (byte)0);
    int choice = this.menu.getStackValue(depth, (byte)1);
    ScoreRecord selected = this.menu.getItem(this.menu.depth);
    boolean changed = false;
    switch (op)
    {
    case 0: 
      if (action == 2)
      {
        switch (choice)
        {
        case 0: 
        {
          StringBuffer buffer = new StringBuffer();
          Vector missions = this.game.missions;
          int textWidth = Screen.viewWidth - 10 - (this.menu.paddingX << 1);
          int skipLines = 0;
          int totalLines = 0;
          for (int index = missions.size() - 1; index >= 0; index--)
          {
            Slot mission = (Slot)missions.elementAt(index);
            buffer.append("# ");
            switch (mission.status)
            {
            case 0: 
              buffer.append(ImageCache.getText(ImageCache.TEXT_MISSION_STATUS));
              totalLines++;
              break;
            case 1: 
              buffer.append('(');
              buffer.append(mission.text);
              buffer.append(')');
              totalLines += TextUtil.countLines(mission.text, textWidth);
              break;
            case 2: 
              buffer.append('[');
              buffer.append(mission.text);
              buffer.append(')');
              skipLines += TextUtil.countLines(mission.text, textWidth);
              totalLines += TextUtil.countLines(mission.text, textWidth);
              break;
            default: 
              break;
            }
            if (index > 0) {
              buffer.append("|");
            }
          }
          this.missionScroll = (-skipLines);
          int top = this.menu.paddingY + 1;
          int visibleLines = (Screen.viewHeight - top - (this.menu.paddingY << 1)) / Screen.lineHeight;
          if (this.missionScroll < visibleLines - totalLines) {
            this.missionScroll = (visibleLines - totalLines);
          }
          this.missionText = buffer.toString();
          break;
        }
        case 2: 
          fillEquipSlots((Character)this.game.players.elementAt(this.equipIndex));
          break;
        case 3: 
          fillSkills((Character)this.game.players.elementAt(this.skillIndex), this.menuItems[3], this.skillTypes);
          break;
        case 4: 
          fillItemTab(this.itemTab);
          break;
        case 6: 
          this.menu.setSelection(10, Options.volume);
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
        this.game.setState(4, 0);
      }
      break;
    case 1: 
      if (Checker.isKeyPressed(4))
      {
        this.equipIndex -= 1;
        if (this.equipIndex < 0) {
          this.equipIndex = (this.game.players.size() - 1);
        }
        changed = true;
      }
      else if (Checker.isKeyPressed(5))
      {
        this.equipIndex += 1;
        if (this.equipIndex >= this.game.players.size()) {
          this.equipIndex = 0;
        }
        changed = true;
      }
      if (changed)
      {
        Checker.clearKeys();
        fillEquipSlots((Character)this.game.players.elementAt(this.equipIndex));
      }
      if (action == 2)
      {
        this.slotIndex = choice;
        fillSubTab((Character)this.game.players.elementAt(this.equipIndex), this.slotIndex);
      }
      break;
    case 2: 
      if (Checker.isKeyPressed(4))
      {
        this.itemTab -= 1;
        if (this.itemTab < 0) {
          this.itemTab = (this.itemTabTypes.length - 1);
        }
        changed = true;
      }
      else if (Checker.isKeyPressed(5))
      {
        this.itemTab += 1;
        if (this.itemTab >= this.itemTabTypes.length) {
          this.itemTab = 0;
        }
        changed = true;
      }
      if (changed)
      {
        Checker.clearKeys();
        this.menu.setSelection(op, 0);
        fillItemTab(this.itemTab);
      }
      if (action == 2)
      {
        ScoreRecord entry = selected;
        ItemDef item = (ItemDef)this.items.elementAt(entry.index);
        if (entry.style == -2)
        {
          this.game.showMessage(-1, 0, "请在装备栏中穿戴", null, true);
          return;
        }
        byte learnResult = 0;
        this.menu.visited[(this.menu.depth + 1)] = (item.type % 2 > 0);
        if ((item.type == 2) || (item.type == 3)) {
          scanLearners(2, item, true);
        } else if (item.type == 6) {
          learnResult = scanLearners(3, item, true);
        } else {
          scanLearners(1, item, true);
        }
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
    case 3: 
      if (Checker.isKeyPressed(4))
      {
        this.skillIndex -= 1;
        if (this.skillIndex < 0) {
          this.skillIndex = (this.game.players.size() - 1);
        }
        changed = true;
      }
      else if (Checker.isKeyPressed(5))
      {
        this.skillIndex += 1;
        if (this.skillIndex >= this.game.players.size()) {
          this.skillIndex = 0;
        }
        changed = true;
      }
      if (changed)
      {
        Checker.clearKeys();
        this.menu.setSelection(op, 0);
        fillSkills((Character)this.game.players.elementAt(this.skillIndex), this.menuItems[3], this.skillTypes);
      }
      if (action == 2)
      {
        ScoreRecord entry = selected;
        if (entry.style == -1)
        {
          this.game.showMessage(-1, 0, "魔法值不足", null, true);
          return;
        }
        if (entry.style == -2)
        {
          this.game.showMessage(-1, 0, "此时不能使用", null, true);
          return;
        }
        ItemDef skill = (ItemDef)this.skills.elementAt(entry.index);
        this.menu.visited[(this.menu.depth + 1)] = (skill.type % 2 > 0);
        if (skill.type % 4 > 1) {
          scanLearners(2, skill, false);
        } else {
          scanLearners(1, skill, false);
        }
        if (this.menuItems[5].size() < 1) {
          this.menu.pending = 1;
        }
      }
      break;
    case 4: 
    {
      Character character = (Character)this.game.players.elementAt(this.equipIndex);
      if (action == 2)
      {
        ScoreRecord entry = selected;
        if (choice > 0)
        {
          ItemDef item = (ItemDef)this.items.elementAt(entry.index);
          if (item.params[3] > character.getStat(0, 0))
          {
            this.game.showMessage(-1, 0, "未达到装备等级", null, true);
            break;
          }
          character.equip(item, true);
        }
        else if (character.equipSlots[this.slotIndex] > 0)
        {
          character.equip(ImageCache.getItem(character.equipSlots[this.slotIndex]), false);
        }
        fillEquipSlots(character);
        this.menu.pending = 1;
      }
      if (action == 3) {
        fillEquipSlots(character);
      }
      break;
    }
    case 5: 
      if (action == 2)
      {
        int prevOp = this.menu.getStackValue(this.menu.depth - 1, (byte)0);
        ScoreRecord prev;
        if (((prev = this.menu.getItem(this.menu.depth - 1)) != null) && (prevOp != 2))
        {
          ItemDef skill = (ItemDef)this.skills.elementAt(prev.index);
          Character caster = (Character)this.game.players.elementAt(this.skillIndex);
          caster.setStat(5, 0, -skill.params[2], false);
          if (skill.type % 2 > 0)
          {
            for (int index = 0; index < this.menuItems[5].size(); index++)
            {
              ScoreRecord target = (ScoreRecord)this.menuItems[5].elementAt(index);
              Character character = (Character)this.game.players.elementAt(target.index);
              character.applyItemEffect(caster, skill);
            }
          }
          else
          {
            ScoreRecord target = this.menu.getItem(this.menu.depth);
            Character character = (Character)this.game.players.elementAt(target.index);
            character.applyItemEffect(caster, skill);
          }
          fillSkills(caster, this.menuItems[3], this.skillTypes);
          this.menu.pending = 1;
        }
      }
      break;
    case 6: 
      if (action == 2)
      {
        if (choice == 0)
        {
          if (this.menu.depth == 1)
          {
            this.game.host.flushHost();
            break;
          }
          if (this.menu.getStackValue(this.menu.depth - 1, (byte)0) == 5)
          {
            int itemOp = this.menu.getStackValue(this.menu.depth - 2, (byte)0);
            ScoreRecord itemEntry;
            if (((itemEntry = this.menu.getItem(this.menu.depth - 2)) != null) && (itemOp == 2))
            {
              boolean learned = false;
              ItemDef item = (ItemDef)this.items.elementAt(itemEntry.index);
              if ((item.type == 1) || (item.type == 3))
              {
                for (int index = 0; index < this.menuItems[5].size(); index++)
                {
                  ScoreRecord target = (ScoreRecord)this.menuItems[5].elementAt(index);
                  Character character = (Character)this.game.players.elementAt(target.index);
                  character.useItem(item);
                }
              }
              else if (item.type == 6)
              {
                ScoreRecord target = this.menu.getItem(this.menu.depth - 1);
                Character character = (Character)this.game.players.elementAt(target.index);
                this.game.setPlayerItem(character.heroIndex, true, item.params[3]);
                this.game.showMessage(-1, 0, "(" + character.name + ")领悟(" + item.name, null, false);
                learned = true;
              }
              else
              {
                ScoreRecord target = this.menu.getItem(this.menu.depth - 1);
                Character character = (Character)this.game.players.elementAt(target.index);
                character.useItem(item);
              }
              ImageCache.addItem(item.id, -1);
              if (item.count <= 0) {
                this.items.setElementAt(null, itemEntry.index);
              }
              if (item.id == 101) {
                this.game.noFight = true;
              }
              if (learned) {
                reloadLists();
              }
              fillItemTab(this.itemTab);
              this.menu.pending = 2;
            }
            break;
          }
          if (this.menu.getStackValue(this.menu.depth - 1, (byte)0) == 9)
          {
            int saveOp = this.menu.getStackValue(this.menu.depth - 2, (byte)1);
            String error;
            if (saveOp == 0)
            {
              if ((error = SaveManager.saveArchive(this.saveSlot, null)) == null) {
                this.game.showMessage(-1, 0, "存档成功", null, true);
              } else {
                this.game.showMessage(-1, 0, error, null, true);
              }
              this.menu.pending = 3;
              this.menu.pollAction();
              break;
            }
            if ((saveOp == 1) && ((error = SaveManager.loadArchive(this.saveSlot, null)) != null))
            {
              this.game.showMessage(-1, 0, error, null, true);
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
    case 7: 
      if (Checker.isKeyPressed(4))
      {
        this.statusIndex -= 1;
        if (this.statusIndex < 0) {
          this.statusIndex = (this.game.players.size() - 1);
        }
        Checker.clearKeys();
        break;
      }
      if (Checker.isKeyPressed(5))
      {
        this.statusIndex += 1;
        if (this.statusIndex >= this.game.players.size()) {
          this.statusIndex = 0;
        }
        Checker.clearKeys();
      }
      break;
    case 8: 
      if ((Checker.isKeyPressed(2)) && (this.missionKeyHold == 0))
      {
        this.missionScrollStep = 1;
        this.missionKeyHold = 3;
      }
      else if ((Checker.isKeyPressed(3)) && (this.missionKeyHold == 0))
      {
        this.missionScrollStep = -1;
        this.missionKeyHold = 3;
      }
      else
      {
        this.missionScrollStep = 0;
      }
      if (this.missionScrollStep != 0)
      {
        this.missionKeyHold += 1;
        this.missionScrollbar = 2;
      }
      else
      {
        this.missionKeyHold = 0;
      }
      if (action == 2) {
        this.menu.pending = 1;
      }
      break;
    case 9: 
      if (action == 2) {
        this.saveSlot = (choice + 1);
      }
      break;
    case 10: 
      if (action == 2)
      {
        Sound.setVolume(choice * 33);
        Options.volume = choice;
        if (choice > 0) {
          Sound.play(this.game.musicId, this.game.musicLoop);
        } else {
          Sound.stop();
        }
        this.menu.pending = 1;
      }
      break;
    case 11: 
      if (action == 2)
      {
        refreshSaveSlots();
        this.menu.setSelection(9, SaveManager.getRecordIndex() - 1);
      }
      break;
    case 12: 
      if ((Checker.isKeyPressed(2)) && (this.helpKeyHold == 0))
      {
        this.helpScrollStep = 1;
        this.helpKeyHold = 3;
      }
      else if ((Checker.isKeyPressed(3)) && (this.helpKeyHold == 0))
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
    this.tick += 1;
  }
  
  public final void paint(Graphics graphics)
  {
    TextUtil.drawBackground(graphics, this.tick % 52, true);
    graphics.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
    TextUtil.fillPanel(graphics, -1, -1, Screen.viewWidth + 2, Screen.viewHeight + 2, 0);
    this.menu.paint(this, graphics);
    TextUtil.resetGraphics(graphics);
    TextUtil.drawFooter(graphics, Screen.screenHeight);
  }
  
  public final boolean handleKey(Graphics graphics, int level)
  {
    int op = this.menu.getStackValue(level, (byte)0);
    this.menu.fastMode = false;
    this.menu.frame = 0;
    switch (op)
    {
    case 0: 
    {
      TextUtil.fillPanel(graphics, 0, 0, Screen.viewWidth - 42, Screen.viewHeight - 2, 0);
      TextUtil.drawBorder(graphics, 0, 0, Screen.viewWidth - 42, Screen.viewHeight, 0);
      for (int index = 0; index < this.game.players.size(); index++)
      {
        Character character = (Character)this.game.players.elementAt(index);
        int top = index * 70 + 6;
        ImageCache.getImage(3000 + character.heroIndex + 20).drawFrame(graphics, 0, 7, top + 9);
        ImageCache.getImage(ImageCache.IMG_BADGE).drawFrame(graphics, 0, 61, top + 4);
        Bitmap levelLabels = ImageCache.getImage(ImageCache.IMG_LEVEL_EXP_LABELS);
        levelLabels.drawFrame(graphics, 0, 63, top - 2);
        levelLabels.drawFrame(graphics, 1, 63, top + 12);
        Bitmap digits = ImageCache.getImage(ImageCache.IMG_DIGITS);
        TextUtil.drawNumber(character.getStat(0, 0), 0, digits, graphics, 95, top + 1);
        TextUtil.drawNumber(character.getStat(1, 0) - character.getStat(1, 4), 0, digits, graphics, 95, top + 15);
        Bitmap barLabels = ImageCache.getImage(ImageCache.IMG_BAR_LABELS);
        barLabels.drawFrame(graphics, 0, 63, top + 36);
        barLabels.drawFrame(graphics, 1, 63, top + 53);
        Bitmap smallDigits = ImageCache.getImage(ImageCache.IMG_SMALL_DIGITS);
        TextUtil.drawPoints(character, true, false, graphics, smallDigits, 88, top + 27);
        TextUtil.drawPoints(character, false, false, graphics, smallDigits, 88, top + 44);
        TextUtil.drawBar(character, true, graphics, 75, top + 38, this.barWidth, this.barHeight);
        TextUtil.drawBar(character, false, graphics, 75, top + 55, this.barWidth, this.barHeight);
        if (index < 2)
        {
          graphics.setColor(8744216);
          graphics.drawLine(2, top + 70 - 4, Screen.viewWidth - 46, top + 70 - 4);
        }
      }
      ImageCache.getImage(ImageCache.IMG_MONEY).draw(graphics, Screen.viewWidth - 32, Screen.viewHeight - 38);
      Bitmap moneyDigits = ImageCache.getImage(ImageCache.IMG_MONEY_DIGITS);
      TextUtil.drawNumber(this.game.money, 2, moneyDigits, graphics, Screen.viewWidth - 5, Screen.viewHeight - 14);
      return false;
    }
    case 1: 
      paintStatus(graphics);
      return false;
    case 2: 
    {
      this.menu.setScrollY(60);
      TextUtil.fillPanel(graphics, 0, 0, Screen.viewWidth, 52, 0);
      TextUtil.fillPanel(graphics, 0, 54, Screen.viewWidth, Screen.viewHeight - 54, 1);
      TextUtil.fillPanel(graphics, 8, 60, Screen.viewWidth - 17, Screen.viewHeight - 60 - 12, 0);
      TextUtil.drawBorder(graphics, 0, 52, Screen.viewWidth, Screen.viewHeight - 53, 0);
      Bitmap tabs = ImageCache.getImage(ImageCache.IMG_TABS);
      tabs.draw(graphics, 10, 7);
      int tabWidth = tabs.getWidth() / 4;
      int tabHeight = tabs.getHeight();
      Bitmap cursor = ImageCache.getImage(ImageCache.IMG_TAB_CURSOR);
      int offsetX = (tabWidth - cursor.getWidth()) / 2 + 1;
      int offsetY = tabHeight - cursor.getHeight();
      for (int tab = 0; tab < this.itemTabTypes.length; tab++)
      {
        int x = 10 + tab * 39;
        if (tab == this.itemTab) {
          cursor.drawFrame(graphics, tab, x + offsetX, offsetY + 7);
        }
      }
      TextUtil.drawBorder(graphics, 0, 0, Screen.viewWidth, 52, 1);
      graphics.setColor(8744216);
      graphics.drawLine(7, this.menu.listTop + 2, Screen.viewWidth - 10, this.menu.listTop + 2);
      graphics.drawLine(7, this.menu.listTop + 3, Screen.viewWidth - 10, this.menu.listTop + 3);
      return false;
    }
    case 3: 
    {
      this.menu.setScrollY(74);
      TextUtil.fillPanel(graphics, 0, 0, Screen.viewWidth, Screen.viewHeight, 1);
      TextUtil.fillPanel(graphics, 76, 7, 91, 63, 0);
      TextUtil.fillPanel(graphics, 8, 76, Screen.viewWidth - 17, Screen.viewHeight - 76 - 8, 0);
      Character character = (Character)this.game.players.elementAt(this.skillIndex);
      ImageCache.getImage(3000 + character.heroIndex + 20).draw(graphics, 13, 16);
      graphics.setColor(TextUtil.textColor);
      TextUtil.drawString(graphics, character.name, 84, 15, Screen.fontStyle);
      Bitmap barLabels = ImageCache.getImage(ImageCache.IMG_BAR_LABELS);
      barLabels.drawFrame(graphics, 0, 90, 44);
      barLabels.drawFrame(graphics, 1, 90, 61);
      TextUtil.drawBar(character, true, graphics, 102, 46, this.barWidth, this.barHeight);
      TextUtil.drawBar(character, false, graphics, 102, 63, this.barWidth, this.barHeight);
      Bitmap smallDigits = ImageCache.getImage(ImageCache.IMG_SMALL_DIGITS);
      TextUtil.drawPoints(character, true, false, graphics, smallDigits, 114, 35);
      TextUtil.drawPoints(character, false, false, graphics, smallDigits, 114, 52);
      graphics.setColor(8744216);
      graphics.drawLine(7, this.menu.listTop + 2, Screen.viewWidth - 10, this.menu.listTop + 2);
      graphics.drawLine(7, this.menu.listTop + 3, Screen.viewWidth - 10, this.menu.listTop + 3);
      TextUtil.drawBorder(graphics, 0, 0, Screen.viewWidth, Screen.viewHeight, 0);
      Bitmap arrows = ImageCache.getImage(ImageCache.IMG_ARROWS);
      int shift = this.tick / 3 % 3;
      arrows.drawFrame(graphics, 0, 6 - shift, 35);
      arrows.drawFrame(graphics, 1, shift + 66, 35);
      return false;
    }
    case 4: 
    {
      paintStatus(graphics);
      Character character = (Character)this.game.players.elementAt(this.equipIndex);
      ItemDef equipped = ImageCache.getItem(character.equipSlots[this.slotIndex]);
      for (int index = 0; index < this.currentStats.length; index++) {
        this.currentStats[index] = 0;
      }
      if ((equipped != null) && (equipped.params != null))
      {
        short[] params = equipped.params;
        for (int index = 4; index < params.length; index += 3) {
          this.currentStats[params[index]] = params[(index + 2)];
        }
      }
      ScoreRecord entry;
      if ((entry = this.menu.getItem(level)) != null)
      {
        ItemDef candidate = entry.index > -1 ? (ItemDef)this.items.elementAt(entry.index) : null;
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
        Bitmap compare = ImageCache.getImage(ImageCache.IMG_COMPARE);
        int statCount = this.statIndexPairs.length / 2;
        for (int stat = 0; stat < statCount; stat++)
        {
          int frame = 0;
          int statIndex = this.statIndexPairs[(stat << 1)];
          if (this.currentStats[statIndex] == this.candidateStats[statIndex]) {
            frame = 2;
          }
          if (this.currentStats[statIndex] > this.candidateStats[statIndex]) {
            frame = 1;
          }
          if (frame < 2) {
            compare.drawFrame(graphics, frame, x, y + 4 + this.tick / 4 % 2);
          }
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
    case 7: 
    {
      TextUtil.fillPanel(graphics, 0, 0, Screen.viewWidth, Screen.viewHeight, 1);
      TextUtil.fillPanel(graphics, 76, 7, 91, 63, 0);
      TextUtil.fillPanel(graphics, 8, 76, Screen.viewWidth - 17, Screen.viewHeight - 76 - 8, 0);
      Character character = (Character)this.game.players.elementAt(this.statusIndex);
      ImageCache.getImage(3000 + character.heroIndex + 20).draw(graphics, 13, 16);
      graphics.setColor(TextUtil.textColor);
      TextUtil.drawString(graphics, character.name, 84, 15, Screen.fontStyle);
      Bitmap digits = ImageCache.getImage(ImageCache.IMG_DIGITS);
      Bitmap levelLabels = ImageCache.getImage(ImageCache.IMG_LEVEL_EXP_LABELS);
      levelLabels.drawFrame(graphics, 0, 84, 39);
      levelLabels.drawFrame(graphics, 1, 84, 53);
      TextUtil.drawNumber(character.getStat(0, 0), 0, digits, graphics, 114, 43);
      TextUtil.drawNumber(character.getStat(1, 0) - character.getStat(1, 4), 0, digits, graphics, 114, 57);
      Bitmap statIcons = ImageCache.getImage(ImageCache.IMG_STAT_ICONS);
      Bitmap smallDigits = ImageCache.getImage(ImageCache.IMG_SMALL_DIGITS);
      Bitmap statNames = ImageCache.getImage(ImageCache.IMG_STAT_NAMES);
      int statCount = this.statIndexPairs.length / 2;
      int y = 83;
      for (int stat = 0; stat < statCount; stat++)
      {
        statIcons.drawFrame(graphics, stat, 14, y + 2);
        statNames.drawFrame(graphics, stat, 38, y);
        if (stat < 2) {
          TextUtil.drawPoints(character, stat == 0, false, graphics, smallDigits, 96, y + 3);
        } else {
          TextUtil.drawNumber(character.getStat(this.statIndexPairs[(stat << 1)], 3), 0, smallDigits, graphics, 96, y + 3);
        }
        y += 20;
      }
      TextUtil.drawBorder(graphics, 0, 0, Screen.viewWidth, Screen.viewHeight, 0);
      Bitmap arrows = ImageCache.getImage(ImageCache.IMG_ARROWS);
      int shift = this.tick / 3 % 3;
      arrows.drawFrame(graphics, 0, 6 - shift, 35);
      arrows.drawFrame(graphics, 1, shift + 66, 35);
      return true;
    }
    case 8: 
    {
      int maxLines = (Screen.viewHeight - 6) / Screen.lineHeight;
      int top = this.menu.paddingY + 1;
      int textWidth = Screen.viewWidth - 10 - (this.menu.paddingX << 1);
      int areaHeight = Screen.viewHeight - top - (this.menu.paddingY << 1);
      int barX = textWidth + 10 + 2;
      int visibleLines = areaHeight / Screen.lineHeight;
      this.missionScrollbar = 1;
      int totalLines;
      if (this.missionScrollbar == 1)
      {
        TextUtil.fillPanel(graphics, 3, 3, Screen.viewWidth - 6, Screen.viewHeight - 6, 0);
        totalLines = TextUtil.drawWrapped(this.missionText, textWidth - 4, -this.missionScroll, maxLines, graphics, 10, top, Screen.fontStyle);
      }
      else
      {
        totalLines = TextUtil.drawWrapped(this.missionText, textWidth - 4, 99, maxLines, graphics, 10, top, Screen.fontStyle);
      }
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
        int thumbY = -this.missionScroll * areaHeight / totalLines;
        int thumbHeight = visibleLines * areaHeight / totalLines;
        if (Math.abs(thumbY + thumbHeight - areaHeight) < 2) {
          thumbHeight = areaHeight - thumbY;
        }
        if (thumbHeight > areaHeight) {
          thumbHeight = areaHeight;
        }
        graphics.fillRect(barX - 5, thumbY + 6, 3, thumbHeight);
      }
      if (this.missionScrollbar > 0) {
        this.missionScrollbar -= 1;
      }
      TextUtil.drawBorder(graphics, 0, 0, Screen.viewWidth, Screen.viewHeight, 0);
      return true;
    }
    case 12: 
    {
      TextUtil.resetGraphics(graphics);
      int visibleLines = (Screen.screenHeight - 16) / Screen.lineHeight;
      this.helpScrollbar = 1;
      int totalLines = TextUtil.drawScrollText(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight, this.helpText, -this.helpScroll);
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
      TextUtil.drawBackground(graphics, 0, false);
      return true;
    }
    default: 
      return false;
    }
  }
  
  private void paintStatus(Graphics graphics)
  {
    this.menu.setScrollY(74);
    TextUtil.fillPanel(graphics, 0, 0, Screen.viewWidth, Screen.viewHeight, 1);
    TextUtil.fillPanel(graphics, 76, 7, 91, 63, 0);
    TextUtil.fillPanel(graphics, 8, 76, Screen.viewWidth - 17, Screen.viewHeight - 76 - 8, 0);
    Character character = (Character)this.game.players.elementAt(this.equipIndex);
    ImageCache.getImage(3000 + character.heroIndex + 20).draw(graphics, 13, 16);
    Bitmap statIcons = ImageCache.getImage(ImageCache.IMG_STAT_ICONS);
    Bitmap smallDigits = ImageCache.getImage(ImageCache.IMG_SMALL_DIGITS);
    int statCount = this.statIndexPairs.length / 2;
    int y = 7;
    for (int stat = 0; stat < statCount; stat++)
    {
      int x = stat % 2 == 0 ? 80 : 124;
      statIcons.drawFrame(graphics, stat, x, y);
      TextUtil.drawNumber(character.getStat(this.statIndexPairs[(stat << 1)], 3), 0, smallDigits, graphics, x + 18, y + 5);
      if (stat % 2 == 1) {
        y += 20;
      }
    }
    graphics.setColor(8744216);
    graphics.drawLine(7, this.menu.listTop + 2, Screen.viewWidth - 10, this.menu.listTop + 2);
    graphics.drawLine(7, this.menu.listTop + 3, Screen.viewWidth - 10, this.menu.listTop + 3);
    TextUtil.drawBorder(graphics, 0, 0, Screen.viewWidth, Screen.viewHeight, 0);
    Bitmap arrows = ImageCache.getImage(ImageCache.IMG_ARROWS);
    int shift = this.tick / 3 % 3;
    arrows.drawFrame(graphics, 0, 6 - shift, 35);
    arrows.drawFrame(graphics, 1, shift + 66, 35);
  }
  
  public final boolean paintItemCount(Graphics graphics, int level, ScoreRecord entry, int index, int x, int y)
  {
    int op = this.menu.getStackValue(level, (byte)0);
    int choice = this.menu.getStackValue(level, (byte)1);
    switch (op)
    {
    case 0: 
    {
      byte frame = this.menuIconFrames[index];
      if (index == choice) {
        ImageCache.getImage(ImageCache.IMG_MENU_ICONS).drawFrame(graphics, frame + this.menuIconFrames.length, x - 1, y + 1);
      } else {
        ImageCache.getImage(ImageCache.IMG_MENU_ICONS).drawFrame(graphics, frame, x - 1, y + 1);
      }
      return true;
    }
    case 1: 
    {
      TextUtil.drawWrapped(this.slotNames[index], 0, 0, 1, graphics, x, y, Screen.fontStyle);
      if (!entry.label.equals(this.emptySlot.label))
      {
        ItemDef item = (ItemDef)this.items.elementAt(entry.index);
        Bitmap icons = ImageCache.getImage(ImageCache.IMG_ITEM_ICONS);
        int offset = icons.getWidth() + (Screen.charWidth << 1) + 6;
        graphics.setColor(TextUtil.qualityColors[item.params[2]]);
        TextUtil.drawString(graphics, item.name, x + offset, y, Screen.fontStyle);
        icons.drawFrame(graphics, item.params[0], x + offset - icons.getWidth(), y + 1);
      }
      return true;
    }
    default: 
      return false;
    }
  }
  
  public final void handleItemAction(Graphics graphics, int level, ScoreRecord entry, int x, int y)
  {
    switch (this.menu.getStackValue(level, (byte)0))
    {
    case 2: 
    case 4: 
      return;
    case 5: 
    {
      Character character = (Character)this.game.players.elementAt(entry.index);
      Bitmap barLabels = ImageCache.getImage(ImageCache.IMG_BAR_LABELS);
      int barX = x + (Screen.charWidth * 3 - 2);
      barLabels.drawFrame(graphics, 0, barX, y + 1);
      barLabels.drawFrame(graphics, 1, barX, y + 9);
      TextUtil.drawBar(character, true, graphics, barX + 12, y + 3, this.barWidth, this.barHeight);
      TextUtil.drawBar(character, false, graphics, barX + 12, y + 11, this.barWidth, this.barHeight);
      break;
    }
    default: 
      break;
    }
  }
  
  public final boolean isKeyAllowed(int level)
  {
    int currentOp = this.menu.getStackValue(this.menu.depth, (byte)0);
    int op = this.menu.getStackValue(level, (byte)0);
    if (op == 0) {
      this.menu.itemHeight = 18;
    } else {
      this.menu.itemHeight = Screen.lineHeight;
    }
    if ((op == 0) && (currentOp == 6))
    {
      int prevOp = this.menu.getStackValue(this.menu.depth - 1, (byte)0);
      if ((prevOp != 0) && (prevOp != 9)) {
        return false;
      }
      return true;
    }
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
    if (level == this.menu.depth) {
      return true;
    }
    return false;
  }
}
