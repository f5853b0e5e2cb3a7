/*
 * Runs a turn-based battle between the characters added through addUnit: a show call loads art,
 * places each side's units in screen slots, builds the usable item list and starts music, and a
 * hide call releases all of it. Each tick, update drives a state machine keyed by phase. In phase
 * 0 the next actor is picked by selectNextActor, and its action comes from the enemy script, a
 * random attack, the player's menu or an auto mode. selectAction then fixes targets and hit flags,
 * advanceStep plays the effect steps and applies results, and phase 4 marks fallen units. When one
 * side has no active units left, rewards, level-ups and stage commands follow. The log queue feeds
 * the banner one entry at a time, the messages queue holds progress until it is dismissed, and
 * paint and paintLevel draw from the same shared fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends BaseScreen {
  /**
   * Parsed as an integer and offset by 2000 to get the background image id, so it must hold digits
   * before the screen is shown; hiding sets it back to null.
   */
  public String stageId;
  public CircularQueue commandQueue; // texts shown through the game's message box
  public CircularQueue messageQueue; // texts shown once the battle is over
  /**
   * Order of insertion is the battleSlot of each unit, and that index is used everywhere to find a
   * unit again through units.peek.
   */
  private CircularQueue units; // characters of both sides
  private Vector frontRow; // top-level menu entries
  private Vector backRow; // skill entries
  private Vector reserveRow; // item entries
  private Vector enemyRow; // target entries
  private Vector itemList; // item definitions usable in battle
  private int barY; // top of the status bar
  private int menuY; // top of the menu frames
  private int menuTop; // base spacing of the party slots in the status bar
  private int bottomBarHeight = 83; // height of the status bar
  private int leftCount; // active units without isEnemy
  private int enemyCount; // active units with isEnemy
  private int[] enemyPositions = null; // screen slots of isEnemy units
  private int[] heroPositions = null; // screen slots of the other units
  private Character activeUnit; // the unit who is taking actions now.
  private Character currentUnit; // the unit whose action is being animated
  private boolean fleeing; // player wants to leave
  private boolean battleEnded;
  private int phase; // 0: choosing, 1: attack, 2: magic, 3: item, 4: resolving, 5: status recovery
  private int phaseArg; // if `phase` is 2 or 3, this field is the itemDef id.
  private CircularQueue log; // short texts shown one at a time in the banner
  private CircularQueue messages; // lines shown in the message box
  private String banner; // text shown in the top banner
  private Vector targets; // targets of the current action
  /**
   * Set by selectAction: 0 for a miss, 1 for a plain hit, and for attacks 2 (hero attacker) or 3
   * (enemy attacker) when the second roll against stat 11 succeeds.
   */
  private int[] hitFlags; // result for each target, 0 means missed
  private String savedMusic; // track playing before the battle
  private int[][] cooldowns; // last menu selection per party member and column
  private boolean needsReload; // the background still has to be drawn offscreen
  private byte[] animFrames; // effect frames of the current step, five bytes each
  private int animMode; // effect placement mode
  private int animTarget; // effect anchor mode
  private int bannerTimer; // ticks for banner display
  /**
   * Advanced by update and cleared by setFocus; paint uses it to time blinking and frame cycling.
   */
  private int tick;
  private int subStep; // the small sub-step
  private int turnCounter; // ticks waited before the menu takes input
  private boolean ready; // all required sprites of this step has been loaded?
  private boolean battleMusicOn; // restart the battle track once the command queue is empty
  private boolean flashing; // is flashing background color now
  private int flashColor; // transition code of the current flash color
  private int viewFilter; // 0: all, 1: hide the acting unit, 2: hide the acting unit's side
  private int autoMode; // 0: off, 1: auto battle, 2: auto retreat
  private int selectState; // progress of the special battle event
  /**
   * Set by grantRewards to a feature slot whose value becomes the level cap in the level-up pass.
   */
  private int lastTarget = -1; // feature slot capping the level, -1 if none
  /**
   * The count snapshots in cursorCol and cursorRow keep slot lookups stable after units fall and
   * the live counts drop.
   */
  private int cursorCol; // enemyCount at battle start
  private int cursorRow; // leftCount at battle start
  private static String[] menuLabels; // 0-3 : 攻击 魔法 物品 逃跑
  private CircularQueue logEntries; // effect images loaded for the current action
  private boolean showMenu; // marks whether the menu should show.
  private int[] expGains; // experience to award per unit
  private boolean levelUpPending; // experience still has to be applied
  private int scrollIndex; // if item text is long, auto scroll to next if paused
  private int scrollPos; // move this item to left automatically if too long
  private boolean scrolling; // marks whether text is moving to left continuously
  private int scrollTicks; // the timer for scrolling text on battle menu
  /**
   * Paces the first step of an attack animation in advanceStep; set to 1 when phase 1 starts and
   * cleared after phase-4 cleanup.
   */
  private int waitTicks;
  private MenuList menu;
  private int menuLimit; // top of the message box
  /**
   * Read as x,y pairs, one pair per painted frame while transition 2 runs, so the shake lasts five
   * frames.
   */
  private static byte[] shakeOffsets = {-2, -2, 2, -2, -2, 2, 2, -2, 0, 0 };

  /**
   * Ids handed to Database.collectItems to fill itemList, and used again to build the item column.
   */
  private static final short[] slotIds = new short[]{0, 1, 2, 3, 4, 5};
  /**
   * Passed to Database.filterItems together with each player's skill ids when itemList is built.
   */
  private short[] emptyIds = new short[]{26};

  /**
   * The constructor only allocates queues and computes screen geometry; unit state is set up later
   * by addUnit and onShowChanged.
   */
  public BattleScreen(StoryEngine game) {
    super(game);
    needsReload = true;
    logEntries= new CircularQueue(20);
    commandQueue = new CircularQueue(20);
    messageQueue = new CircularQueue(20);
    units= new CircularQueue(10);
    frontRow= new Vector();
    backRow= new Vector();
    reserveRow= new Vector();
    enemyRow= new Vector();
    log= new CircularQueue(30);
    messages= new CircularQueue(20);
    targets= new Vector(4);
    // One flag per target, sized from the initial capacity of four that targets was given.
    hitFlags= new int[targets.capacity()];
    showMenu= true;
    expGains= new int[3];
    levelUpPending= false;
    scrollIndex= 0;
    scrollPos= 0;
    scrolling= false;
    scrollTicks= 0;
    ready= false;

    // The status bar takes the bottom bottomBarHeight pixels.
    barY = GameConfig.height - bottomBarHeight;
    menuTop= 60;

    // The frame top starts three text lines plus margins above the bottom and is then held at most
    // 7 pixels below the status bar top. With height 320 and lineStep 20 this gives 247, clamped
    // to barY+7 = 244, and since 244-5 = 239 is not at or above barY (237), menuLimit becomes 237.
    menuY= GameConfig.height - 3* GameConfig.lineStep -10 -3; // top y of item list frame
    menuY= (menuY>=barY +7)?(barY +7):menuY;
    menuLimit= (menuY- 5<=barY)?(menuY- 5):barY;

    // Static, but filled again by every constructor call.
    menuLabels= new String[] {"攻击", "魔法", "物品", "逃跑"};

    // Width of the skill and item columns, leaving margins on both sides.
    int gap_FixedWidth = GameConfig.width - 10 - 16 ;
    // One row per menu column, in the same order as the Vector array passed to MenuList; each row
    // places its frame at menuY, and MenuList reads the other fields.
    int[][] layout= {
        { 34, 4, 0, 1, 1, 8, menuY, 0 },
        { gap_FixedWidth, 3, 0, 1, 0, 13, menuY, 15 },
        { gap_FixedWidth, 3, 0, 1, 0, 13, menuY, 15 },
        { 127, 3, 0, 1, 0, 45, menuY, 0 },
    };
    // Column 0 is the top menu, 1 the skills, 2 the items and 3 the targets, matching the
    // columnValue cases in update.
    menu= new MenuList(new Vector[] { frontRow, backRow, reserveRow, enemyRow }, layout);

    // The numbers match the column each entry leads to in update: 0 opens targets in column 3, 1
    // skills in column 1, 2 items in column 2, and 3 flees and opens none.
    SaveManager.fillItems(frontRow, menuLabels, null, new int[] { 3, 1, 2, -1 });
    menu.paddingY= 4;
    menu.paddingX= 5;

    // Spacings are scaled from a 240-pixel width and a 220-pixel field height, so on a 240-wide
    // screen allyX is 32 and itemX is 28.
    int allyX = 32 * GameConfig.width / 240;
    int allyY = 46 * (GameConfig.height - bottomBarHeight) / 220;
    int bottomY = GameConfig.height - bottomBarHeight - 42;
    int itemX = 28 * GameConfig.width / 240;
    int itemY = 46 * (GameConfig.height - bottomBarHeight) / 220;
    int topY = GameConfig.height - bottomBarHeight - 114;

    // Holds three layouts of x,y pairs: one pair for a lone unit, then two pairs for two units,
    // then three for three. A unit's index is count*count-count+2*slot, so with two enemies the
    // slots read indices 2 and 4, and with three they read 6, 8 and 10.
    enemyPositions = new int[]{
        allyX+35-23, bottomY-allyY-11,
        35+allyX*2, bottomY-2*allyY,
        35, bottomY,
        35+allyX*2, bottomY-2*allyY,
        allyX+35-23, bottomY-allyY-11,
        35, bottomY,
    };
    // Mirrors the enemy table for the other side, anchored from the right edge, with the same
    // 1-2-3 block layout.
    heroPositions = new int[]{
        GameConfig.width-27-itemX+23, topY+itemY+10,
        GameConfig.width-27, topY,
        GameConfig.width-27-itemX*2, topY+(itemY<<1),
        GameConfig.width-27, topY,
        GameConfig.width-27-itemX+23, topY+itemY+10,
        GameConfig.width-27-itemX*2, topY+(itemY<<1),
    };
  }

  /**
   * Showing sets up a new battle from the units already added; hiding tears it down, so addUnit
   * calls for a battle must come before the show call.
   */
  public final void onShowChanged(boolean shown) {
    if (shown) {
      // Remembered so the previous track can resume when the battle is hidden.
      savedMusic= MusicPlayer.getCurrentTrack();
      MusicPlayer.closePlayer();
    }
    if (shown) {
      // Requests the background image here; paintSplash later draws it once into the back buffer
      // and releases it.
      Database.getImage(2000 +Integer.parseInt(stageId));
      // Effect data is read only when Database has none loaded yet.
      if (Database.images == null) {
        SaveManager.openResource("/", "effect.bin");
        Database.loadEffects(SaveManager.reader);
        SaveManager.closeResource();
      }
      System.gc();
      // Held for the whole battle and given back in update once battleEnded is set and the
      // messages are gone.
      game.busyCount++;
      // Indexed by party position and menu column, so the party can have at most four members and
      // a column index at most 4.
      cooldowns= new int[4][5];
      setFocus(0, 0);
      log.clear();
      messages.clear();
      selectState = 0;
      // hitboxHeight keeps the unit's order on its side for the position table, while hitboxWidth
      // is the drawing row that paintUnits matches. With two enemies the first gets row 0 and
      // index 2, and the second gets row 2 and index 4; n is computed before count is bumped.
      int count=0,count2=0;
      for(int i=0;i<units.size;i++){
        Character c= (Character)units.peek(i);
        if(c.isEnemy){
          int n=enemyCount*enemyCount-enemyCount+2*count;
          c.statusTracker.hitboxHeight= count;
          if(enemyCount==2 && count==1)count++; // two units use rows 0 and 2
          c.statusTracker.hitboxWidth= count++;
          // A lone unit is drawn in the middle row.
          if(enemyCount==1)c.statusTracker.hitboxWidth= 1;
          c.statusTracker.setPosition(enemyPositions[n], enemyPositions[n+1]);
          // These lines sit in the message box, and update does nothing else until they are
          // dismissed.
          messages.enqueue(c.name+"出现");
        }
        else{
          int count4=leftCount*leftCount-leftCount+2*count2;
          c.statusTracker.hitboxHeight= count2;
          if(leftCount==2 && count2==1)count2++; // two units use rows 0 and 2
          c.statusTracker.hitboxWidth= count2++;
          if(leftCount==1)c.statusTracker.hitboxWidth= 1;
          c.statusTracker.setPosition(heroPositions[count4], heroPositions[count4+1]);
        }
        // Seeds the (10,4) value of each unit, which selectNextActor compares to order turns.
        c.tickStatus(true);
        c.setStat(10, 4, c.getEffectiveStat(10), true);
      }
      flashing= false;
      // Frozen counts used as the layout block when slide targets are computed in selectAction.
      cursorCol= enemyCount;
      cursorRow= leftCount;
      autoMode= 0;
      banner= null;
      // itemList becomes the index space for ScoreRecord.rank in the skill and item columns, so it
      // must be rebuilt before the menu lists are filled.
      itemList = new Vector();
      Database.collectItems(slotIds, itemList);
      for(int i= 0; i< game.players.size(); i++){
        Character cachedCt=(Character)game.players.elementAt(i);
        Database.filterItems(cachedCt.skillIds, itemList, emptyIds);
      }
    }
    else{
      // Frees battle resources and resets counters, so the next battle starts from zero and needs
      // new addUnit calls.
      logEntries.clear();
      Database.releaseImage(2000 +Integer.parseInt(stageId));
      stageId= null;
      System.gc();
      itemList.removeAllElements();
      commandQueue.clear();
      messageQueue.clear();
      enemyCount = leftCount = 0;
      battleEnded = fleeing = false;
      banner = null;
    }
    // Makes paintSplash copy the background into the back buffer again on the next paint.
    needsReload= true;
    // Portraits are held while shown; on hide the status bar image (3000+heroIndex+20) drawn by
    // paint is released as well.
    for(int i=0;i<units.size;i++){
      Character c= (Character)units.peek(i);
      if(shown)
        Database.getImage(c.portraitId);
      else{
        Database.releaseImage(c.portraitId);
        Database.releaseImage(3000 +c.heroIndex+20);
      }
      System.gc();
    }
    if(shown)
    {
      // With fightSide 1 track 2 plays and battleMusicOn stays false; otherwise track 1 plays now,
      // and update starts it again once commandQueue is empty.
      if(game.fightSide==1){
        MusicPlayer.play("2.mid",-1);
        battleMusicOn=false;
      }
      else{
        MusicPlayer.play("1.mid",-1);
        battleMusicOn=true;
      }
    }
    else{
      // Cleared only after the release loop above has used it.
      units.clear();
      if(savedMusic!=null) MusicPlayer.play(savedMusic,-1);
      else MusicPlayer.closePlayer();
    }
  }

  /**
   * Clearing activeUnit here means that after selectAction only currentUnit, set in
   * selectNextActor, still points at the acting unit.
   */
  private void setFocus(int type, int id) {
    phase=type;
    phaseArg = id;
    activeUnit= null;
    tick= 0;
  }

  private int transition;
  private int frame;

  /**
   * Codes are read by paint: 2 shakes, 3 to 6 fill the screen for one frame, 7 to 10 toggle the
   * flash colour, and 11 or 12 toggle viewFilter. frame restarts so the shake begins from its
   * first offset.
   */
  private void setTransition(int v) {
    transition= v;
    frame= 0;
  }

  /**
   * battleSlot equals the index in units, which peek(item.rank) and pickRandomUnit rely on.
   */
  public final void addUnit(Character a) {
    a.battleSlot= units.size;
    if(a.isEnemy)enemyCount++; else leftCount++;
    // isLeader is cleared here; elsewhere it is set when a unit flees, and units with it set are
    // skipped as targets and actors.
    a.isActive = true;
    a.isLeader=false;
    units.enqueue(a);
  }

  /**
   * Lists units of one side for the target column: in selects isEnemy, and out selects
   * actedThisTurn, so out=true lists units already marked fallen in phase-4 cleanup. rank holds
   * the units index, so paintLevel and update can look the character up again.
   */
  private void fillTargets(Vector x, boolean in, boolean out){
    x.removeAllElements();
    for(int i=0;i<units.size;i++){
      Character ct=(Character)units.peek(i);
      if(ct.isEnemy==in && ct.actedThisTurn==out && !ct.isLeader){
        ScoreRecord result=new ScoreRecord(ct.name,"",-1);
        result.rank =i;
        x.addElement(result);
      }
    }
  }

  /**
   * player=true picks among enemy-side units using enemyCount, and false among the others using
   * leftCount.
   */
  private int pickRandomUnit(boolean player) {
    // The random value counts down over matching units. With leftCount 3 and a draw of 1, the
    // second eligible non-enemy unit in units order is returned.
    int count=SaveManager.randomInt(player?enemyCount:leftCount);
    for(int i=0;i<units.size;i++){
      Character ct=(Character)units.peek(i);
      if(ct.isEnemy==player && !ct.isLeader && !ct.actedThisTurn){
        if(count==0)
          return ct.battleSlot;
        count--;
      }
    }
    // Reached only when the counter outruns the matching units, which happens when the live count
    // is larger than the number of eligible units.
    throw new RuntimeException();
  }

  /**
   * Position in game.players, used as the cooldowns row; -1 for a character not in the party.
   */
  private int indexOfUnit(Character ct) {
    for(int i = 0; i< game.players.size(); i++) {
      if(game.players.elementAt(i)==ct)return i;
    }
    return -1;
  }

  /**
   * list selects targets: -1 for every unit on the actor's side, -2 for every unit on the other
   * side, or a battleSlot for one unit. dead must equal the targets' actedThisTurn. activeUnit
   * must be set when this is called, and it is cleared at the end through setFocus.
   */
  private void selectAction(int action, int list, boolean dead, int itemId, boolean isEnemy) {
    viewFilter = 0;
    targets.removeAllElements();
    // Looked up for every action; its name is only queued as banner text for magic (2) and items
    // (3).
    ItemDef it= Database.getItem(itemId);
    switch(action) {
      case 2:
        log.enqueue(it.name);
        break;
      case 3:
        log.enqueue(it.name);
        break;
    }
    // Each target's hit flag is stored at the same index as the target in targets.
    for(int i=0;i<units.size;i++){
      Character ct=(Character)units.peek(i);
      if((list==-1&& activeUnit.isEnemy==ct.isEnemy ||
          list==-2&& activeUnit.isEnemy!=ct.isEnemy ||
          list==ct.battleSlot ||
          list==ct.battleSlot&&isEnemy&&activeUnit.isEnemy==ct.isEnemy)
          && ct.actedThisTurn==dead && !ct.isLeader){
        targets.addElement(ct);
        int index=targets.size()-1;
        // Attacks roll against the target's stat 12. With stat 12 at 20, a draw of 20 or less
        // misses and sets the target's mode 3; above it, a draw under the attacker's stat 11 gives
        // flag 2 or 3, and otherwise flag 1.
        if(action==1){
          int evade= ct.getEffectiveStat(12);
          if(action==1){
            if(SaveManager.randomInt(100)>evade){
              if(action==1 && SaveManager.randomInt(100)<activeUnit.getEffectiveStat(11))
                hitFlags[index]=activeUnit.isEnemy?3:2;
              else hitFlags[index]=1;
            }
            else {
              hitFlags[index]=0;
              ct.statusTracker.setMode(3);
            }
          }
          else{
            if(it.type >= 24 && SaveManager.randomInt(100)<=evade)hitFlags[index]=0;else hitFlags[index]=1;
          }
        }
        else
          hitFlags[index]=1;
      }
    }
    // animState carries the action code for drawing.
    activeUnit.statusTracker.animState = action;
    // For attacks an enemy slides next to the receiver's slot; a hero keeps its own position as
    // slide.
    if(action==1){
      int offsetX = activeUnit.isEnemy?-22:22;
      int offsetY = activeUnit.isEnemy?22:-22;
      Character receiver = (Character)targets.elementAt(0);
      if(activeUnit.isEnemy){
        if(isEnemy){
          // Uses the frozen count to find the receiver's pair. With cursorRow 3 and receiver
          // hitboxHeight 1, n = 9-3+2 = 8 reads heroPositions[8] and [9].
          int n=cursorCol*cursorCol-cursorCol+2*receiver.statusTracker.hitboxHeight;
          activeUnit.statusTracker.slideX = enemyPositions[n] - 20;
          activeUnit.statusTracker.slideY = enemyPositions[n+1] + offsetY;
        }
        else {
          int n=cursorRow*cursorRow-cursorRow+2*receiver.statusTracker.hitboxHeight;
          activeUnit.statusTracker.slideX = heroPositions[n] - 50;
          activeUnit.statusTracker.slideY = heroPositions[n+1] + offsetX;
        }
      }
      else {
        activeUnit.statusTracker.slideX =activeUnit.statusTracker.posX;
        activeUnit.statusTracker.slideY =activeUnit.statusTracker.posY;
      }
    }
    else{
      // For magic and items the actor steps out from its own slot: an enemy by 12 pixels down and
      // right, a hero by 8 pixels up and left.
      int d = activeUnit.isEnemy ?12:8;
      int t = activeUnit.isEnemy ?12:8;
      if(activeUnit.isEnemy) {
        int i = cursorCol *cursorCol -cursorCol +2*activeUnit.statusTracker.hitboxHeight;
        activeUnit.statusTracker.slideX = enemyPositions[i]+d;
        activeUnit.statusTracker.slideY = enemyPositions[i+1]+t;
      }
      else{
        int i =cursorRow *cursorRow -cursorRow +2*activeUnit.statusTracker.hitboxHeight;
        activeUnit.statusTracker.slideX = heroPositions[i]-d;
        activeUnit.statusTracker.slideY = heroPositions[i+1]-t;
      }
    }
    // Moves to the action's phase with the item id in phaseArg, which update uses to pick the
    // animation.
    setFocus(action, itemId);
  }

  /**
   * Called once per tick. Each gate below returns early, so banner display, the game's text box,
   * queued commands and unread messages all pause the battle in that order.
   */
  public final void update() {
    tick++;
    scrollTicks++;
    // Auto modes can be toggled only while no messages or commands are waiting. Either key sets
    // its mode from 0 and turns any mode off, so pressing key 9 during auto battle gives 0, not 2.
    if(messages.size==0 && commandQueue.size==0) {
      if (KeyState.isKeyDown(8)) {
        KeyState.clearKeys();
        autoMode = autoMode == 0? 1 : 0;
        banner = null;
      }
      if (KeyState.isKeyDown(9)) {
        KeyState.clearKeys();
        autoMode = autoMode == 0? 2 : 0;
        banner = null;
      }
    }
    // A log entry becomes the banner for 10 ticks, and the battle is frozen while the timer runs.
    if(log.size>0){
      if(bannerTimer==0){
        bannerTimer=10;
        banner= (String)log.dequeue();
      }
    }
    if(bannerTimer>0){
      bannerTimer--;
      if(bannerTimer==0) {
        banner = null;
      }
      return;
    }
    // Waits while the game's own text display is busy.
    if(!game.isTextIdle()){
      return;
    }
    // One queued command text is shown per tick, only while the message box is empty.
    if(messages.size==0 && commandQueue.size>0){
      game.showMessage(-1, 0, (String)(commandQueue.dequeue()), null, false);
      return;
    }
    // Starts the battle track again once the queued commands are all shown.
    if(battleMusicOn && commandQueue.size==0){
      battleMusicOn=false;
      MusicPlayer.play("1.mid",-1);
    }
    // Key 6 dismisses three lines, the same number paint shows.
    if(messages.size>0){
      if(KeyState.isKeyDown(6)){
        KeyState.clearKeys();
        for(int i=0;i<3 && messages.size>0;i++){
          messages.dequeue();
        }
      }
      return;
    }
    // Gives back the busy count taken on show and runs no battle logic.
    if(battleEnded && messages.size==0){
      game.busyCount--;
      return;
    }
    // With no actor chosen, active flags and side counts are first brought in line with who has
    // fallen, fled or been revived.
    if(activeUnit==null && phase==0){
      for(int i=0;i<units.size;i++){
        Character cachedCt=(Character)units.peek(i);
        // Fallen or fled units leave the count; for enemies grounded is cleared as well.
        if(cachedCt.isActive && (cachedCt.actedThisTurn || cachedCt.isLeader)){
          cachedCt.isActive=false;
          if(cachedCt.isEnemy) {
            cachedCt.statusTracker.grounded=false;
            enemyCount--;
          }
          else leftCount--;
        }
        // A unit no longer marked fallen is counted again, which covers revival items.
        if(!cachedCt.actedThisTurn && !cachedCt.isActive && !cachedCt.isLeader){
          cachedCt.isActive=true;
          if(cachedCt.isEnemy) {
            cachedCt.statusTracker.grounded=true;
            enemyCount++;
          }
          else leftCount++;
        }
      }
      // The battle goes on only while both sides have a unit left.
      if(leftCount>0 && enemyCount>0){
        selectNextActor();
      }
      else {
        // special event battle: may restart the fight with a fixed item action
        boolean handled=false;
        // Runs only when the party is wiped out without fleeing, fightFlag is 1 and feature 5 is
        // enabled and flagged. selectState 0 starts dialog 5 unless the feature is unlocked, and
        // state 1 waits for the dialog to finish.
        if(leftCount==0&&!fleeing&& game.fightFlag==1 && FeatureFlags.isEnabled((byte)5)&&FeatureFlags.isFlagged((byte)5,0)) {
          if (selectState == 0) {
            selectState=1;
            if(!FeatureFlags.isUnlocked((byte)5,0)){
              game.startDialog(5, new int[]{0});
            }
            handled=true;
          } else if (selectState == 1) {
            if(!game.isDialogIdle()){
              handled=true;
            }
            else {
              selectState =0;
              // On success the fixed item set is added and the item list rebuilt, and then the
              // first party member uses item 5 on the fallen of its own side, which can revive the
              // party.
              if(game.waitingFlag||FeatureFlags.isUnlocked((byte)5,0)){
                activeUnit = (Character) game.players.elementAt(0);
                autoMode=0;
                banner=null;
                for(int i = 0; i< Constants.codes.length; i++){
                  Database.addItem(Constants.codes[i], Constants.flags[i]);
                }
                Database.collectItems(slotIds, itemList);
                for(int i= 0; i< game.players.size(); i++){
                  Character cachedCt=(Character)game.players.elementAt(i);
                  Database.filterItems(cachedCt.skillIds, itemList, emptyIds);
                }
                // activeUnit was set just above because selectAction reads its side.
                selectAction(3, -1, true, 5, false);
                handled=true;
              }
            }
          }
        }
        // Outcome steps run one per tick: queued end texts first, then the level-up pass, and last
        // the stage command and rewards.
        if(!handled && !battleEnded){
          // Texts queued by the game for the end of battle are shown one per tick before anything
          // else.
          if(messageQueue.size>0){
            game.showMessage(-1, 0, (String)(messageQueue.dequeue()), null, false);
          }
          else if(levelUpPending){
            // Applies the experience stored by grantRewards, in the same units order grantRewards
            // used to fill expGains.
            Vector newSkills= new Vector();
            int count=0;
            for(int k=0;k<units.size;k++){
              newSkills.removeAllElements();
              Character cachedCt=(Character)units.peek(k);
              if(!cachedCt.isEnemy) {
                int[] table=DataLoader.intTables[cachedCt.heroIndex -1 ];
                // The cap comes from the hero's table: with table[0] = 1 and 81 entries it is 1 +
                // 80/8 - 1 = 10.
                int level_cap=table[0]+(table.length-1)/8-1;
                int cachedLevel=cachedCt.getStat(0, 0);
                // A locked feature slot recorded by grantRewards replaces the table cap with its
                // value.
                if(lastTarget>=0 && !FeatureFlags.isUnlocked((byte)0,lastTarget)){
                  level_cap=FeatureFlags.getValue(0,lastTarget);
                }
                if(cachedLevel<level_cap){
                  // Experience is added only below the cap, and the level-up lines are queued only
                  // when learnSkills succeeds after the stat-1 threshold is reached.
                  cachedCt.setStat(1, 4, expGains[count], false);
                  if(cachedCt.getStat(1, 4)>=cachedCt.getStat(1, 0) && cachedCt.learnSkills(cachedLevel+1, newSkills)){
                    messages.enqueue(cachedCt.name+"(等级提升");
                    for(int i=0;i<newSkills.size();i++){
                      int skillCode=((Integer)(newSkills.elementAt(i))).intValue();
                      ItemDef it=Database.getItem(skillCode);
                      game.setPlayerItem(cachedCt.heroIndex, true, skillCode);
                      messages.enqueue("领悟("+it.name);
                    }
                  }
                }
                // Each gain is cleared even for a member at the cap.
                expGains[count] = 0;
                count++;
              }
            }
            // The battle ends once the message box is read.
            levelUpPending = false;
            battleEnded=true;
          }
          else {
            // A wipe without fleeing and with fightFlag not 0 clears the script and pushes the
            // stage command with arguments 0 and 2; flight, victory and fightFlag 0 push the one
            // with 4 and 0.
            if(!fleeing && leftCount<=0 && game.fightFlag!=0 ){
              if(!fleeing&&leftCount==0){
                game.clearScript();
                game.pushCommand(new String[]{"stage", String.valueOf(0), String.valueOf(2)},true);
                battleEnded=true;
              }
            }
            else{
              game.pushCommand(new String[]{"stage", String.valueOf(4), "0"},true);
            }
            // Fleeing ends at once with result 0; otherwise grantRewards decides victory or defeat
            // from leftCount.
            if(fleeing){
              game.resultCode=0;
              messages.enqueue("逃离战斗");
              battleEnded=true;
            }
            else grantRewards();
            // No unit is acting any more.
            currentUnit = null;
            return;
          }
        }
      }
    }
    // an action is being chosen or animated
    else {
      // m is the animation id handed to advanceStep; 0 means no animation this tick.
      int m=0;
      showMenu=false;
      switch(phase) {
        case 2:
          // Magic and items play the animation named by params[1] of their definition.
          m= Database.getItem(phaseArg).params[1];
          break;
        case 3:
          m= Database.getItem(phaseArg).params[1];
          break;
        case 0: {
          boolean checkMenu=true;
          // Status 15 picks a random live unit other than the actor, from either side.
          if (activeUnit != null && activeUnit.isStatusActive(15)) {
            // attacks a random other unit
            Character cachedCt = activeUnit;
            BattleScreen instance = this;
            // length counts every active unit minus the actor, and the loop counts down over the
            // same set.
            int length=enemyCount+instance.leftCount -1;
            int n=SaveManager.randomInt(length);
            for(int k=0;k<instance.units.size;k++){
              Character c1=(Character)instance.units.peek(k);
              if(c1.battleSlot !=cachedCt.battleSlot && !c1.isLeader && !c1.actedThisTurn){
                if(n==0){
                  instance.selectAction(1,c1.battleSlot,false,0,c1.isEnemy==instance.activeUnit.isEnemy);
                  checkMenu=false;
                  break;
                }
                n--;
              }
            }
            // Reached only if no unit matched the drawn index.
            if(checkMenu){
              throw new RuntimeException();
            }
          } else if (activeUnit != null && activeUnit.isEnemy) {
            Character cachedCt = activeUnit;
            BattleScreen instance = this;
            int action=0;
            // Enemy flight is possible only when fightSide is 1, as a roll against stat 13.
            if(game.fightSide==1 && SaveManager.randomInt(100)<cachedCt.getEffectiveStat(13)){
              cachedCt.isLeader=true;
              instance.log.enqueue(cachedCt.name+"逃走了");
              checkMenu=false;
              activeUnit=null;
            }
            else{
              // experience is used as the cursor into the enemy's script of skill ids: 0 means
              // attack, -1 means flee, and any other negative value means pick at random from the
              // next entries.
              int skillCode= cachedCt.skillIds[cachedCt.experience];
              if(skillCode<0){
                if(skillCode==-1){ // flee
                  cachedCt.isLeader=true;
                  instance.log.enqueue(cachedCt.name+"逃走了");
                  checkMenu=false;
                  activeUnit=null;
                }
                else{
                  // pick one of the next -skillCode entries at random
                  int offset=-skillCode;
                  // With skillIds {0, -2, 7, 9} and experience 1, i is 2 or 3, and the cursor
                  // jumps to 3 and then wraps to 0 below.
                  int i=cachedCt.experience+1+SaveManager.randomInt(offset);
                  cachedCt.experience+=offset;
                  skillCode=cachedCt.skillIds[i];
                }
              }
              if(checkMenu) {
                // A skill costs params[2] of stat 5; if the enemy has too little, it attacks
                // instead.
                action = skillCode == 0 ? 1 : 2;
                // The default receiver is a random non-enemy unit.
                int receiver = instance.pickRandomUnit(false);
                if (action == 2) {
                  ItemDef it = Database.getItem(skillCode);
                  // Types under 22 act on the enemy's own side and the others on the party's side;
                  // an even type hits one random unit and an odd type the whole side (-1 own side,
                  // -2 the other side).
                  if (it.params[2] <= cachedCt.getStat(5, 0)) {
                    if (it.type < 22) {
                      receiver = it.type % 2 == 0 ? instance.pickRandomUnit(true) : -1;
                    } else {
                      receiver = it.type % 2 == 0 ? instance.pickRandomUnit(false) : -2;
                    }
                  } else action = 1;
                }
                // Moves the cursor to the next script entry, wrapping at the end.
                cachedCt.experience = ++cachedCt.experience % cachedCt.skillIds.length;
                instance.activeUnit = cachedCt;
                instance.selectAction(action, receiver, false, skillCode, false);
              }
            }
          } else if (activeUnit != null && !activeUnit.isEnemy) {
            showMenu=true;
            if(turnCounter>=3){ // the menu only takes input after three ticks
              if(game.isTextIdle()){
                if(autoMode==0){
                  // fastMode is on only at the top menu level.
                  menu.fastMode=menu.depth==0;
                  // The returned code drives the cases below: 2 confirms an entry, 1 restarts the
                  // description scroll in the list columns, and 3 records the current row for this
                  // member.
                  int action=menu.update();
                  int layer=menu.depth;
                  int columnValue=menu.getStackValue(layer,(byte)0);
                  int menuValue=menu.getStackValue(layer,(byte)1);
                  ScoreRecord item=menu.getItem(layer);
                  Character cachedCt=activeUnit;
                  // columnValue is the column shown at the current depth and menuValue the row
                  // selected in it.
                  switch(columnValue){
                    case 0:
                    {
                      if(action==2){
                        switch(menuValue){
                          // Confirming a top entry fills the list of the column it opens before
                          // MenuList shows it.
                          case 0:
                            fillTargets(enemyRow, true, false);
                            break;
                          case 1: {
                            // A member with no skills opens nothing; pending passes that case to
                            // MenuList.
                            if(activeUnit.skillIds.length<1){
                              menu.pending=1;
                              break;
                            }
                            // Entries whose cost in params[2] exceeds the member's stat 5 are
                            // greyed out with id -1 so that they cannot be used.
                            SaveManager.collectItemsById(activeUnit.skillIds, itemList, backRow, 3);
                            for(int k=0;k<backRow.size();k++){
                              ScoreRecord result=(ScoreRecord)backRow.elementAt(k);
                              ItemDef it=(ItemDef)itemList.elementAt(result.rank);
                              if(it.params[2]>activeUnit.getStat(5, 0)){
                                result.id=-1;
                                result.scores[4]=0x56e0e1;
                              }
                            }
                          }
                          break;
                          // Items are listed from the shared slotIds into reserveRow.
                          case 2:
                            SaveManager.filterItemsByType(slotIds, itemList, reserveRow, 3);
                            break;
                          case 3:
                            // Fleeing is possible only when fightSide is 1.
                            if(game.fightSide==1){
                              // On success leftCount is forced to 0. The recount in the next
                              // phase-0 pass leaves it at 0 because the party's active flags have
                              // not changed, so the battle ends through the fleeing branch.
                              if(SaveManager.randomInt(100)<activeUnit.getEffectiveStat(13)){
                                fleeing=true;
                                leftCount=0;
                              }
                              else log.enqueue("逃跑失败");
                              // Whether the roll succeeds or fails, the turn is spent, since the
                              // actor's (10,4) value was already set to 0.
                              activeUnit = null;
                            }
                            break;
                        }
                      }
                    }
                    break;
                    case 3: {
                      if(action==2){
                        // memoX is the top-level row: 0 attacks the chosen unit, 1 is magic and 2
                        // is an item.
                        int memoX=menu.getStackValue(0,(byte)1);
                        if(memoX==0){
                          selectAction(1, ((Character) units.peek(item.rank)).battleSlot, false, 0, false);
                          break;
                        }
                        ScoreRecord prev;
                        // The skill or item definition comes from the entry chosen one level up.
                        if(memoX>0 && (prev=menu.getItem(layer-1))!=null) {
                          ItemDef it = (ItemDef) itemList.elementAt(prev.rank);
                          // Magic types are shifted down by 20 so both share one code: 0 to 3 mean
                          // the party side and 4 and up the enemy side, 2 and 3 target fallen
                          // units, and odd codes hit the whole side.
                          int memoY = memoX == 1 ? it.type - 20 : (int) it.type;
                          int receiver = ((Character) units.peek(item.rank)).battleSlot;
                          // Odd codes target a whole side: a code above 3 gives -2 (the other side
                          // for a hero) and 3 or below gives -1. For example, magic of type 25
                          // gives code 5 and so hits every enemy.
                          if (memoY % 2 == 1) receiver = memoY > 3 ? -2 : -1;
                          // Magic runs as action 2 and items as action 3.
                          selectAction(memoX == 2 ? 3 : 2, receiver, memoY == 2 || memoY == 3, it.id, false);
                        }
                      }
                    }
                    break;
                    case 1:
                    case 2:
                    {
                      if(action==2) {
                        if (item != null) {
                          if (item.id != -1) {
                            ItemDef it = (ItemDef) itemList.elementAt(item.rank);
                            // Uses the same type coding as the target case to decide which side,
                            // and which state, to list as targets.
                            int n = columnValue == 1 ? it.type - 20 : (int) it.type;
                            fillTargets(enemyRow, n > 3, n == 2 || n == 3);
                            // Marks the target level as a whole-side choice, so paintLevel puts a
                            // marker on every listed target.
                            menu.visited[menu.depth + 1] = (it.type % 2) > 0;
                            // With no valid target the menu is told to stay put through pending.
                            if (enemyRow.size() < 1) menu.pending = 1;
                          } else game.showMessage(-1, 0, "魔法值不足", null, true);
                        }
                      }
                      else if(action==1){
                        // Moving through a list shows the new description still for two seconds
                        // (scrolling) before paintLevel starts to scroll it.
                        scrollPos=10;
                        scrollIndex=0;
                        scrolling =true;
                        scrollTicks=0;
                      }
                    }
                    break;
                  }
                  // Rows are remembered per party member and column in cooldowns; a negative item
                  // id is treated as 0.
                  if(action!=0){
                    int index=indexOfUnit(cachedCt);
                    if(action==2){
                      int memo1=item.id;
                      if(memo1<0)memo1=0;
                      // When the confirmed row differs from the remembered one, it is stored and
                      // the next list opens at row 0; otherwise the next list opens at the row
                      // stored under the index given by the item id.
                      if(cooldowns[index][columnValue]!=menuValue){
                        cooldowns[index][columnValue]=menuValue;
                        menu.setSelection(memo1,0);
                      }else{
                        menu.setSelection(memo1,cooldowns[index][memo1]);
                      }
                    }
                    if(action==3){
                      cooldowns[index][columnValue]=menuValue;
                    }
                  }
                }
                else if(autoMode==1) { // attack the first available target
                  // Takes the first live enemy in units order.
                  for (int i = 0; i < units.size; i++) {
                    Character cachedCt = (Character) units.peek(i);
                    if (cachedCt.isEnemy && !cachedCt.isLeader && !cachedCt.actedThisTurn) {
                      selectAction(1, cachedCt.battleSlot, false, 0, false);
                      checkMenu=false;
                      break;
                    }
                  }
                  // Reached only if the enemy count was positive while no enemy was eligible.
                  if(checkMenu){
                    throw new RuntimeException();
                  }
                }
                else { // auto retreat
                  // Auto retreat uses the same roll as the menu's flee entry and likewise needs
                  // fightSide 1.
                  if(game.fightSide==1){
                    if(SaveManager.randomInt(100)<activeUnit.getEffectiveStat(13)){
                      fleeing=true;
                      leftCount=0;
                    }
                    else log.enqueue("逃跑失败");
                    activeUnit = null;
                  }
                }
              }
            }
            else turnCounter++;
          }
          break;
        }
        // Attack animation: misses and plain hits (flag below 2) use one animation and flags 2 and
        // 3 another. Enemies use 12 or 13, and heroes use 2*heroIndex or the next id, so heroIndex
        // 3 with flag 2 gives 7.
        case 1:
          if(waitTicks==0){
            waitTicks=1;
            currentUnit.statusTracker.flapIndex = 0;
          }
          // Only the first target's flag chooses the animation.
          boolean zooming= hitFlags[0] < 2 ;
          if(currentUnit.isEnemy) m= zooming ? 12:13;
          else m= zooming ? (currentUnit.heroIndex <<1) :
              (currentUnit.heroIndex <<1)+1;
          break;
        // Plays the status-recovery animation set up by selectNextActor. A unit whose stat 3 has
        // dropped to 0 or below goes to cleanup in phase 4; otherwise its turn goes on in phase 0
        // with the menu shown.
        case 5:
          activeUnit.statusTracker.step();
          if(!activeUnit.statusTracker.isBusy()){
            if(activeUnit.getStat(3, 0)<=0){
              phase=4;
            }
            else{
              phase=0;
              turnCounter=0;
              showMenu=true;
            }
          }
          break;}
      // A step counts as finished only when the animation has no step left to play and every
      // target's tracker reports done.
      boolean iterationFinished=true;
      if(m!=0)iterationFinished = advanceStep(true, m);
      else subStep=0;
      for(int i=0;i<targets.size();i++){
        Character cachedCt=(Character)targets.elementAt(i);
        if(!cachedCt.statusTracker.step()) iterationFinished=false;
      }
      // Cleanup: clears displayed changes, marks newly fallen units with a banner line each, and
      // hands control back to phase 0 with no actor.
      if(phase==4 && iterationFinished){
        for(int j=0;j<units.size;j++){
          Character ct=(Character)units.peek(j);
          ct.lastHpChange=ct.lastMpChange=0;
          // Units already marked are skipped, so each fall is logged only once.
          if(ct.getStat(3, 0)<=0 && !ct.actedThisTurn){
            ct.actedThisTurn =true;
            ct.statusTracker.grounded = false;
            if(ct.isEnemy){
              log.enqueue(ct.name+"被消灭");
            }
            else {
              log.enqueue(ct.name+"无法战斗");
            }
          }
        }
        setTransition(0);
        setFocus(0, 0);
        waitTicks=0;
      }
    }
  }

  /**
   * Plays one animation step per call and applies the action when the steps run out. It returns
   * false after doing work and returns begin while waiting, so the phase-4 cleanup in update only
   * finishes on a later tick, when phase 4 gives m 0.
   */
  private boolean advanceStep(boolean begin, int fightTime) {
    // Before the first step, every effect image named by any step of the animation is loaded; the
    // first byte of each 5-byte record is the effect id, and loaded ids are kept in logEntries as
    // 4000+id.
    if(subStep==0 && !ready){
      int m=fightTime;
      logEntries.clear();
      int count=Database.getPhaseCount(m);
      for(int i=0;i<count;i++){
        byte[] frames=Database.getPhaseData(m,i);
        if(frames!=null){
          // Records are 5 bytes: effect id, frame, x, y and layer, as paintEffects reads them.
          for(int j=0;j<frames.length;j+=5){
            int memoX=(int)frames[j];
            if(!Database.isMarked(4000 +memoX)){
              Database.getEffectImage(memoX);
              logEntries.enqueue(new Integer(4000 +memoX));
            }
          }
        }
      }
      ready=true;
    }
    // An attack waits until waitTicks reaches this value. Starting from 1, an enemy attack pauses
    // six calls before its first step, while a hero attack does not pause.
    int n= currentUnit.isEnemy ? 7:1;
    // Once waitTicks has passed the limit it stays past it, so the pause happens only before the
    // first step.
    if(phase==1 && ++waitTicks <n)return begin;
    // When all steps are done the result is applied by the phase type and the unit moves to phase
    // 4; ready is cleared for the next action.
    if(subStep >=Database.getPhaseCount(fightTime)){
      switch(phase){
        case 1: {
          // Only the first target is hit by an attack, and only if it was not a miss.
          if(hitFlags[0] >0){
            Character cachedCt=(Character)targets.elementAt(0);
            cachedCt.attack(currentUnit, hitFlags[0]);
            cachedCt.statusTracker.setMode(5);
          }
          currentUnit.statusTracker.animState=0;
        }
        break;
        case 2:{
          applyItemEffects();
          currentUnit.statusTracker.animState=7;
        }
        break;
        case 3: {
          useItem();
          currentUnit.statusTracker.animState=7;
        }
        break;}
      // setFocus clears activeUnit here as well; currentUnit stays for painting.
      setFocus(4,0);
      ready=false;
    }
    else{
      // Loads the current step's frames and anchor modes for paintEffects.
      int m=fightTime;
      animMode=Database.getPhaseX(m);
      animTarget=Database.getPhaseY(m);
      animFrames=Database.getPhaseData(m,subStep);
      // A positive delay is handed to paint as a transition code.
      int gcd=Database.getPhaseDelay(m,subStep);
      if(gcd>0)setTransition(gcd);
      // A negative delay sets each target's mode to its negation on a hit and to 4 on a miss.
      if(gcd<0)
        for(int i=0;i<targets.size();i++){
          Character cachedCt=(Character)targets.elementAt(i);
          if(hitFlags[i]>0)cachedCt.statusTracker.setMode(-gcd);
          else cachedCt.statusTracker.setMode(4);
        }
    }
    // subStep advances even when this call applied the results; update resets it to 0 when m
    // becomes 0.
    begin=false;
    subStep++;
    return begin;
  }

  /**
   * Victory means the party still has a live member. The total experience goes to each party
   * member through expGains, and the level-up pass in update applies it later.
   */
  private void grantRewards() {
    // On victory, rewards, drops, a possible level-cap dialog and the money dialog are all set up
    // here.
    if(leftCount>0){
      game.resultCode=1;
      messages.enqueue(Database.getText(Database.victoryText));
      MusicPlayer.play("3.mid",1);
      int experience=0;
      int prize=0;
      IntStack abilities=new IntStack(20); // dropped item ids
      lastTarget=-1;
      // Only enemies that did not flee give experience, money and drops.
      for(int k=0;k<units.size;k++){
        Character ct=(Character)units.peek(k);
        if(ct.isEnemy && !ct.isLeader){
          int levelScore=ct.getStat(1, 0);
          // Feature 2, or else feature 7, scales experience by its value as a percentage, so 40
          // with a value of 150 gives 60.
          if(FeatureFlags.isUnlocked((byte)2,0))
            experience+=levelScore*FeatureFlags.getValue(2,0)/100;
          else if(FeatureFlags.isUnlocked((byte)7,0))
            experience+=levelScore*FeatureFlags.getValue(7,0)/100;
          else
            experience+=levelScore;
          // Money comes from each enemy's stat 18.
          prize+=ct.getStat(18,0);
          // abilityIds holds pairs of item id and percent chance; each pair is rolled on its own.
          for(int i=0;ct.abilityIds !=null && i<ct.abilityIds.length;i+=2){
            if (SaveManager.randomInt(100) < ct.abilityIds[i + 1]) {
              abilities.push(ct.abilityIds[i]);
            }
          }
        }
      }
      messages.enqueue("获得经验"+experience);
      int count=0;
      // Fills expGains in units order for non-enemy units; the array holds three entries.
      for(int k=0;k<units.size;k++){
        Character ct=(Character)units.peek(k);
        if(!ct.isEnemy){
          expGains[count++]=experience;
        }
      }
      // Feature 2 also doubles the money.
      if(FeatureFlags.isUnlocked((byte)2,0))
        prize<<=1;
      boolean lockedFount=false;
      Vector newSkills=new Vector();
      // Looks for a party member held at a feature level cap. lastTarget is set when a cap feature
      // is found and cleared again when the member is below that cap, and the first member at or
      // above such a cap stops the search.
      for(int k=0;k<units.size;k++){
        newSkills.removeAllElements();
        Character cachedCt=(Character)units.peek(k);
        if(!cachedCt.isEnemy){
          int cachedLevel=cachedCt.getStat(0, 0);
          int[] table=DataLoader.intTables[cachedCt.heroIndex -1 ];
          // Same cap formula as the level-up pass in update.
          int level_cap=table[0]+(table.length-1)/8-1;
          boolean gotFeature=false;
          int slot;
          // A cap taken from a feature slot replaces the table cap.
          if((slot=FeatureFlags.findUnlockable(0, -1, cachedLevel, 2))!=-1){
            level_cap=FeatureFlags.getValue(0, slot);
            gotFeature=true;
            lastTarget=slot;
          }
          // Members below the cap do not lock anything.
          if(cachedLevel<level_cap) {
            lastTarget=-1;
          }
          else if(gotFeature){
            lockedFount=true;
            break;
          }
        }
      }
      messages.enqueue("获得金钱"+prize);
      int moneyResult= game.addMoney(prize, true, false);
      // Drops are added one at a time, except that an item already at 99 only adds a limit
      // message.
      for(int i=0;i<abilities.size;i++){
        ItemDef it=Database.getItem(abilities.get(i));
        messages.enqueue("获得("+it.name);
        // count is read from the ItemDef returned by Database.getItem, so the 99 limit applies per
        // item.
        if(it.count >=99)messages.enqueue("已达该物品上限");
        else Database.addItem(it.id, 1);
      }
      // The locked-level dialog takes priority over the money dialog.
      if(lockedFount){
        game.startDialog(0, new int[]{lastTarget});
      }
      else if(moneyResult!=-1){
        game.startDialog(1, new int[]{0,prize});
      }
      // With no experience the level-up pass is skipped.
      if(experience==0){
        battleEnded=true;
        return;
      }
      levelUpPending=true;
      return;
    }
    // A party with no live member loses with result 0.
    game.resultCode =0;
    messages.enqueue(Database.getText(Database.defeatText));
    battleEnded=true;
  }

  /**
   * Chooses the next actor: the unit with the highest (10,4) value among those not fallen and not
   * fled.
   */
  private void selectNextActor() {
    Character cachedCt;
    // When even the best value is 0, every unit's value is refilled from stat 10 and statuses
    // tick, and the search repeats.
    while(true){
      cachedCt=(Character)units.peek(0);
      // The first unit is kept only while it is eligible; any eligible unit replaces an ineligible
      // candidate. For example, a fallen units[0] is replaced by the first live unit, which is
      // kept unless a later one has a larger value.
      for(int j=1;j<units.size;j++){
        Character c2=(Character)units.peek(j);
        if(!c2.actedThisTurn && !c2.isLeader && (c2.getStat(10, 4)>cachedCt.getStat(10, 4) || cachedCt.actedThisTurn || cachedCt.isLeader ))
          cachedCt=c2;
      }
      // A nonzero value means an eligible actor was found.
      if(cachedCt.getStat(10, 4)!=0){
        break;
      }
      for(int i=0;i<units.size;i++){
        Character e=(Character)units.peek(i);
        e.setStat(10, 4, e.getEffectiveStat(10), true);
        e.tickStatus(false);
      }
    }
    // Spending the chosen unit's value lets the others go next.
    cachedCt.setStat(10, 4, 0, true);
    // Enemies get a 300 ms pause so their turns do not follow each other at once.
    if(cachedCt.isEnemy) {
      try {
        Thread.sleep(300L);
      } catch (Exception e3) {}
      activeUnit = cachedCt;
      // Status 14 on an unmarked unit triggers recovery and the phase 5 animation before the unit
      // acts.
      if(activeUnit.isStatusActive(14) && !activeUnit.statusTracker.marked){
        activeUnit.applyRecovery(14);
        phase=5;
      }
    }else{
      activeUnit=cachedCt;
      // The menu opens on the top-level row this member last picked.
      menu.reset();
      menu.setSelection(0,cooldowns[indexOfUnit(activeUnit)][0]);
      if(activeUnit.isStatusActive(14) && !activeUnit.statusTracker.marked){
        activeUnit.applyRecovery(14);
        phase=5;
      }
    }
    // Makes a hero's menu wait three ticks before taking input.
    turnCounter=0;
    // currentUnit keeps the actor after setFocus clears activeUnit.
    currentUnit=cachedCt;
  }

  /**
   * Applies magic to the targets that were not missed, then takes the cost in params[2] from the
   * caster's stat 5 once.
   */
  private void applyItemEffects(){
    ItemDef it=Database.getItem(phaseArg);
    for(int i=0;i<targets.size();i++){
      Character cachedCt=(Character)targets.elementAt(i);
      if(hitFlags[i]>0){
        cachedCt.applyItemEffect(currentUnit, it);
        cachedCt.statusTracker.setMode(5);
      }
    }
    // The cost is taken even if every target was missed.
    currentUnit.setStat(5, 0,-it.params[2], false);
  }

  /**
   * Applies an item to every target whatever its hit flag, then removes one from the stock.
   */
  private void useItem() {
    ItemDef it=Database.getItem(phaseArg);
    for(int i=0;i<targets.size();i++){
      Character cachedCt=(Character)targets.elementAt(i);
      cachedCt.equip(it);
      cachedCt.statusTracker.setMode(5);
    }
    // One unit is used no matter how many targets there are.
    Database.addItem(it.id,-1);
  }

  /**
   * Draws the current step's effect frames that belong to one layer, from the last record to the
   * first.
   */
  private void paintEffects(Graphics g, int layer) {
    if(animFrames==null){
      return;
    }
    // Each record is 5 bytes: effect id, frame, x offset, y offset and layer.
    for(int i=(animFrames.length/5)-1;i>=0;i--){
      if(((int)animFrames[i*5+4])!=layer)continue;
      // Frames are placed relative to the first target only.
      Character cachedCt=(Character)targets.elementAt(0);
      int offset=i*5;
      int destX=(int)animFrames[offset+2];
      // Every frame is drawn 6 pixels below its stored offset.
      int destY=(int)animFrames[offset+3]+6;
      // Anchor 0 with mode 0 centres on the target's position plus slide, minus half its portrait
      // height; with any other mode the offsets are used as screen coordinates.
      if(animTarget==0){
        TileSheet sheet=Database.getImage(cachedCt.portraitId);
        if(animMode==0){
          destX+=(cachedCt.statusTracker.posX +cachedCt.statusTracker.slideX);
          destY+=cachedCt.statusTracker.posY +cachedCt.statusTracker.slideY - sheet.getFrameHeight()/2;
        }
      }
      else{
        // Mode 0 uses the slide position when one is set, otherwise the resting position.
        if(animMode==0 ){
          if(cachedCt.statusTracker.slideX ==0 && cachedCt.statusTracker.slideY ==0){
            destX+=cachedCt.statusTracker.posX;
            destY+=cachedCt.statusTracker.posY;
          }
          else{
            destX+=cachedCt.statusTracker.slideX;
            destY+=cachedCt.statusTracker.slideY;
          }
        }
        else{
          // Other modes use a fixed point on the target's side of the screen.
          if(cachedCt.isEnemy){
            destX+=120;
            destY+=112;
          }
          else{
            destX+=GameConfig.width-120;
            destY+=120;
          }
        }
      }
      // Frames whose effect image is not loaded are skipped.
      TileSheet sheet;
      if((sheet=Database.getEffectImage(animFrames[offset]))!=null)
        sheet.drawFrame(g,animFrames[offset + 1],destX,destY);
    }
  }

  /**
   * Draws units in one row, matched against hitboxWidth, from the last added to the first; the
   * loop after that draws every unit's effects on every call, whatever the row.
   */
  private void paintUnits(Graphics g, int spriteHeight, boolean flag) {
    for(int j=units.size-1;j>=0;j--){
      Character ct=(Character)units.peek(j);
      // Rows run from -1 to 2 as paint loops j from 0 to 3.
      if(ct.statusTracker.hitboxWidth!=spriteHeight)continue;
      // viewFilter 1 hides the acting unit and 2 hides its whole side.
      if(viewFilter<2 || currentUnit.isEnemy!=ct.isEnemy){
        if(viewFilter!=1 || ct!=currentUnit) {
          if(ct.isEnemy && flag)ct.statusTracker.drawBody(g);
          else if(!ct.isEnemy && flag) {
            ct.statusTracker.drawBody(g);
            // The arrow over the hero choosing an action steps through its four frames every four
            // ticks.
            if(ct==activeUnit && phase==0){
              TileSheet ists= Database.getImage(Database.iconArrow);
              int offset=ists.getFrameWidth()/2;
              ists.drawFrame(g, tick/4%4, ct.statusTracker.posX +ct.statusTracker.velocityX -offset,
                  ct.statusTracker.posY - ct.statusTracker.spriteHeight-ists.getFrameHeight()+2);
            }
          }
        }
      }
    }
    // Effects are drawn over all bodies, using the same viewFilter rules.
    for(int j=units.size-1;j>=0;j--){
      Character ct=(Character)units.peek(j);
      if(viewFilter<2 || currentUnit.isEnemy!=ct.isEnemy) {
        if (viewFilter != 1 || ct != currentUnit)
          ct.statusTracker.drawEffects(g);
      }
    }
  }

  /**
   * Consumes one-shot transition codes, draws background, units, effects, status bar, banner,
   * message box and menu, and advances frame for the shake.
   */
  public final void paint(Graphics g) {
    // Codes 7 to 10 toggle flashing and set its colour, so the same code must come again to end
    // the flash.
    if(transition==7 || transition==10 || transition==8 || transition==9){
      flashing=!flashing;
      flashColor=transition;
      setTransition(0);
    }
    // Codes 11 and 12 toggle hiding: from 0 they hide the actor (11) or its side (12), and any
    // other state returns to showing everything.
    if(transition==11 || transition==12){
      viewFilter=(viewFilter>0?0:(transition==11?1:2));
      setTransition(0);
    }
    // quick flash: full screen of 0x000000/0xffffff/0xff0000/0x0000ff
    g.setClip(0,0,GameConfig.width,GameConfig.height);
    // flashColor keeps the last code set, so the fill colour stays after flashing stops.
    switch(flashColor){
      case 7: g.setColor(0x000000); break;
      case 8: g.setColor(0xffffff); break;
      case 9: g.setColor(0xff0000); break;
      case 10: g.setColor(0x0000ff); break;
    }
    // While flashing the background is not drawn, so this fill is what shows behind the units.
    g.fillRect(0,0,GameConfig.width,GameConfig.height);
    if(!flashing){
      if(transition==2){
        if((frame<<1)>=shakeOffsets.length){ // all offsets done
          setTransition(0);
        } // else paint one for this frame
        else paintSplash(g, shakeOffsets[frame<<1], shakeOffsets[(frame<<1)+1]);
      }
      // Without a shake, or once it has ended in this same call, the background is drawn
      // unshifted.
      if(transition!=2)paintSplash(g,0,0);
    }

    Character cachedCt;
    // Rows -1 to 2 are drawn in order, each with its bodies, then effects, then that layer's
    // animation frames, so lower rows are covered by later ones.
    for(int j=0;j<4;j++) {
      paintUnits(g, j-1, true);
      paintUnits(g, j-1, false);
      // In any phase but 0, targets must hold at least one unit, since its first entry is read.
      if(phase!=0){
        cachedCt=(Character)targets.elementAt(0);
        // Mode 0 layers count from the target's own row, so a layer 0 frame is drawn together with
        // the target's row.
        if(animMode==0)paintEffects(g, j-cachedCt.statusTracker.hitboxWidth)
        ;else paintEffects(g, j);
      }
    }

    // status bar with each party member's HP and MP
    g.setClip(0, 0, GameConfig.width, GameConfig.height);
    Screen.drawPlainBox(g, 0, barY, GameConfig.width, bottomBarHeight, 0);

    // Each party member takes a slot menuTop+5 = 65 pixels wide, so three members start at x 20,
    // 85 and 150.
    int cursor=0;
    int memoY=menuTop +5;
    TileSheet gold= Database.getImage(Database.iconGold);
    TileSheet armLines=Database.getImage(Database.iconFrame);
    int memoY2 =GameConfig.height -30;
    int memoY3 =memoY2 +8;
    // The status bar shows every party member, fallen ones included.
    for(int i=0;i<game.players.size();i++){
      cachedCt=(Character)game.players.elementAt(i);
      int hp=cachedCt.getStat(3, 0);
      int count=cachedCt.getStat(2, 3);
      TileSheet star= Database.getImage(3000 +cachedCt.heroIndex+20);
      star.drawAt(g, cursor+20+(armLines.getFrameWidth()-star.getFrameWidth())/2, memoY2 +2 -star.getFrameHeight());
      armLines.drawFrame(g,0, cursor+20,memoY2+2);
      armLines.drawFrame(g,1, cursor+20, memoY3+2);
      int n=50;
      // A fallen member gets no HP bar, only the number.
      if(hp>0){
        // Below 30% of stat (2,3), the HP bar switches to the mini bar on alternate four-tick
        // spans to blink.
        if(hp*100/count<30 && tick/4%2==1)
          Screen.drawMiniBar(cachedCt,g, cursor+20+12, memoY2 +2+2, n, 4);
        else
          Screen.drawStatBars(cachedCt,true,g, cursor+20+12,memoY2+2+2,n,4);
      }
      // Digit count, capped at 4, right-aligns the number: HP 250 gives 3 digits, drawn at x
      // cursor+79 minus three digit widths.
      int length= (hp/1000)>0?4:((hp/100>0)?3:((hp/10)>0?2:1));
      Screen.drawCharacterStats(cachedCt,true,true,g,gold,cursor+20+9+n-gold.getFrameWidth()*length, memoY2 +2 -5);
      int stock=cachedCt.getStat(5, 0);
      Screen.drawStatBars(cachedCt,false,g, cursor+20+12, memoY3 +2+2, n, 4);
      length=(stock/1000)>0?4:(((stock/100)>0)?3:((stock/10)>0?2:1));
      Screen.drawCharacterStats(cachedCt,false,true,g, gold,cursor+20+9+n-gold.getFrameWidth()*length, memoY3 +2 -3);
      // The slot width comes from menuTop, set in the constructor.
      cursor+=memoY;
    }
    Screen.drawBoxVariant(g,0,barY,GameConfig.width,bottomBarHeight, 2);
    g.setClip(0, 0, GameConfig.width, GameConfig.height);
    // auto-battle notification
    if(autoMode ==1){
      // The auto-mode label replaces the banner on every paint while a mode is on.
      banner ="自动战斗";
    }else if(autoMode ==2){
      banner ="自动撤退";
    }
    // Banner text is centred in a 20-pixel strip at the top.
    if(banner!=null){
      Screen.drawTopEdge(g,0,0, GameConfig.width);
      Screen.layoutText(banner, GameConfig.width -8, 0, 1, g,
          (GameConfig.width -Screen.textWidth(banner))/2, 1 + (20 - GameConfig.charHeight - 2) / 2, GameConfig.compactMode);
    }
    // message box with up to three lines
    if(messages.size>0){
      Screen.drawPlainBox(g,-1,menuLimit, GameConfig.width +2, GameConfig.height,0);
      g.setColor(Screen.textColor);
      // Shows the oldest three lines, the same number that key 6 dismisses.
      for(int i=0;i<3 && i< messages.size;i++){
        String txt=(String)(messages.peek(i));
        Screen.layoutText(txt, GameConfig.width -40, 0, 1, g, 20, menuLimit +8+i* GameConfig.lineStep,
            GameConfig.compactMode);
      }
      Screen.drawBoxVariant(g,0, menuLimit, GameConfig.width, GameConfig.height - menuLimit, 2);
      // The cursor icon bobs down four pixels in a four-tick loop.
      Database.getImage(Database.iconCursor).drawAt(g, GameConfig.width/2-5,GameConfig.height-12+tick%4);
    }
    // The menu is drawn only for a hero choosing by hand; MenuList calls back into paintLevel and
    // isLevelShown.
    if(activeUnit!=null && !activeUnit.isEnemy && autoMode ==0 && showMenu){
      menu.paint(this, g);
    }
    boolean flash=false;
    int color=0;
    // Codes 3 to 6 cover the whole screen for a single frame and then reset.
    switch(transition){
      case 3: flash=true; color=0x000000; break;
      case 4: flash=true; color=0xffffff; break;
      case 5: flash=true; color=0xff0000; break;
      case 6: flash=true; color=0x0000ff; break;
    }
    if(flash){
      g.setColor(color);
      g.setClip(0,0, GameConfig.width, GameConfig.height);
      g.fillRect(0,0,GameConfig.width, GameConfig.height);
      setTransition(0);
    }
    // frame counts paints since the last setTransition and indexes shakeOffsets.
    frame++;
    Screen.drawSideBars(g, GameConfig.height);
  }

  /**
   * Callback from MenuList for each level id: level 0 draws the selector, the list columns draw a
   * description ticker, and the target column draws markers and an HP panel.
   */
  public final boolean paintLevel(Graphics g, int id) {
    int layer=menu.depth;
    int columnValue=menu.getStackValue(layer,(byte)0);
    menu.paddingY=8;menu.paddingX=8;
    // The selector uses turnCounter and the top-level row, centred over the field.
    if(id==0){
      Screen.drawSelector(g, turnCounter, menu.getStackValue(0, (byte) 1), (GameConfig.width - 104) / 2,
          (GameConfig.height - bottomBarHeight - 111) / 2);
      return true;
    }
    // Skill and item columns draw the chosen entry's description in the top strip.
    if(columnValue==2 || columnValue==1){
      ScoreRecord item= menu.getItem(id);
      // The box starts 10 pixels above the menu frames and runs to the bottom of the screen.
      int memoX=menuY-10;
      Screen.drawPlainBox(g, 0, memoX, GameConfig.width, GameConfig.height-memoX, 0);
      if(item==null){
        Screen.drawBoxVariant(g,0, memoX, GameConfig.width, GameConfig.height-memoX, 2);
        return false;
      }
      ItemDef it=(ItemDef)itemList.elementAt(item.rank);
      if(it!=null){
        Screen.drawTopEdge(g,0,0,GameConfig.width-2);
        // scrolling holds the text still for two seconds' worth of ticks after the selection
        // changes.
        if(scrolling){
          Screen.layoutText(it.description, GameConfig.width-16, 0, 1, g, 10, 1 + (20 - GameConfig.charHeight - 2) / 2, GameConfig.compactMode);
          // scrollTicks keeps counting in update, so the ticker starts once it passes the limit.
          if(scrollTicks >=(GameConfig.framesPerSecond <<1))
            scrolling =false;
        }
        else{
          // Moves the ticker every five ticks: while scrollPos is at 10 it drops one leading
          // character, and otherwise it slides left.
          if(scrollTicks %5==0){
            // At the left margin, text advances one character at a time until all have scrolled
            // off.
            if(scrollPos ==10){
              scrollIndex++;
              // After the last character it restarts from the right; with width 240 and charWidth
              // 12, scrollPos becomes 209, then 194, 179 and so on down to 10.
              if(scrollIndex >=it.description.length()){
                scrollIndex=0;
                // The restart point leaves room for one character inside the right margin.
                scrollPos= GameConfig.width -16- GameConfig.charWidth -3;
              }
            }
            else{
              // Steps of charWidth+3 are clamped at the left margin.
              scrollPos-= GameConfig.charWidth +3;
              if(scrollPos<=10)scrollPos=10;
            }}
          // scrollIndex is the first character drawn, so the text shrinks from the front as it
          // scrolls.
          Screen.layoutTextRange(it.description, GameConfig.width-6-scrollPos, scrollIndex,
              0, 1, g, scrollPos, 1 + (20 - GameConfig.charHeight - 2) / 2, GameConfig.compactMode);
        }
      }
      Screen.drawBoxVariant(g, 0, memoX, GameConfig.width, GameConfig.height-memoX, 2);
      return false;
    }
    else if(columnValue==3){
      // The entry under the cursor in the target column maps back to a unit through rank.
      ScoreRecord item= menu.getItem(layer);
      // rank must be a valid index in units.
      Character cachedCt=(Character)units.peek(item.rank);
      if(cachedCt!=null)
      {
        int selected=menu.getStackValue(layer,(byte)1);
        // Markers use the ally icon over enemy targets and the enemy icon over party targets, each
        // stepping through frames with tick.
        for(int i=0;i<enemyRow.size();i++){
          TileSheet sheet;
          if(cachedCt.isEnemy)sheet=Database.getImage(Database.iconAlly); else sheet=Database.getImage(Database.iconEnemy);
          ScoreRecord s=(ScoreRecord)enemyRow.elementAt(i);
          Character ct=(Character)units.peek(s.rank);
          // A whole-side choice marks every listed unit, otherwise only the selected row.
          if(menu.visited[layer] || i==selected){
            TileSheet plate=Database.getImage(ct.portraitId);
            // Party-side markers sit to the left of the unit and sway left by up to 3 pixels.
            int x=cachedCt.isEnemy ?0:tick/2%4;
            sheet.drawFrame(g, cachedCt.isEnemy ?tick/3%4:0,
                cachedCt.isEnemy ?ct.statusTracker.posX +x:ct.statusTracker.posX -24-sheet.getFrameWidth()-x,
                ct.statusTracker.posY -plate.getFrameHeight()/2);
          }
        }
        g.setClip(0, 0, GameConfig.width, GameConfig.height);
        // The HP panel appears only when aiming at enemies, with one bar per listed unit for a
        // whole-side choice.
        if(cachedCt.isEnemy){
          String title;
          // visited[id] was set in update when a whole-side skill or item led to this level.
          boolean multiSelect=menu.visited[id];
          if(multiSelect)title="全体法术";
          else title=cachedCt.name;
          Vector descendants=menu.getItems(id);
          // The panel is as wide as five characters plus 6 pixels.
          int offsetX = Screen.textWidth("一二三四五")+6;
          int gap = GameConfig.lineStep+4;
          Screen.drawTopEdge(g, 2,1,offsetX-3);
          Screen.layoutText(title,0,0,0,g, 5,2,GameConfig.compactMode);
          if(multiSelect){
            for(int i=0;i<descendants.size();i++){
              ScoreRecord result=(ScoreRecord)descendants.elementAt(i);
              Character ct=(Character)units.peek(result.rank);
              int m=ct.getStat(2, 3);
              int n=ct.getStat(3, 0);
              // Bars are scaled by stat 3 over stat (2,3): 50 of 100 on a 70-pixel bar fills 35
              // pixels. Each extra unit is drawn 5 pixels lower.
              paintHpBar(g, n*(offsetX-1)/m,offsetX-1,2,gap+1+i*5);
            }
          } else{
            int m=cachedCt.getStat(2, 3);
            int n=cachedCt.getStat(3, 0);
            paintHpBar(g, n*(offsetX-1)/m,offsetX-1,2,gap+1);
          }
          g.setClip(0, 0, GameConfig.width, GameConfig.height);
        }
        // The return value tells MenuList whether this level was drawn here.
        return true;
      }
    }
    // Levels this method does not handle report false.
    return false;
  }

  /**
   * Draws a 2-pixel bar at x 2 inside a dark frame; hp is already a pixel width and should not
   * exceed width.
   */
  private static void paintHpBar(Graphics g,int hp, int width, int memoX, int memoY) {
    g.setColor(0x370606); // paint frame
    g.drawRect(1,memoY -1, width +1,3);
    g.setColor(0x99160c); // paint background
    g.fillRect(2,memoY, width,2);
    g.setColor(0xe8c862); // paint hp
    // Drawn last, over the background colour.
    g.fillRect(2,memoY, hp,2);
  }

  /**
   * Only the level the menu is on at the moment is drawn.
   */
  public final boolean isLevelShown(int n) {
    if(menu.depth!=n)return false;
    return true;
  }

  /**
   * Copies the prepared background from Screen's back buffer, shifted by sx and sy for the shake.
   */
  private void paintSplash(Graphics g,int sx, int sy) {
    // The background is drawn into the buffer once per battle and released right away; later
    // frames reuse the buffer.
    if(needsReload){
      TileSheet sheet=Database.getImage(2000 +Integer.parseInt(stageId));
      if(sheet!=null){
        Screen.clearBuffer();
        sheet.drawAt(Screen.backGraphics, 0, 0);
        Database.releaseImage(2000 +Integer.parseInt(stageId));
        System.gc();
      }
      // Cleared even if the image was not available, so the buffer then keeps what it held before.
      needsReload=false;
    }
    g.setClip(0,0, GameConfig.width, GameConfig.height);
    // The translation is undone after drawing so units and menus are not shifted.
    g.translate(sx, sy);
    Screen.drawScrolled(g, 0, 0, GameConfig.width, GameConfig.height);
    g.translate(-sx, -sy);
  }
}
