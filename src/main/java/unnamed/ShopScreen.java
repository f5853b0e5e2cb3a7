/*
 * Drives a buy or sell shop through a four-panel MenuList: the item list, a quantity selector, and
 * a confirm panel each for buying and selling. Showing the screen fills the list from itemIds in
 * buy mode or from the owned items in sell mode; hiding it drops the list and releases the shop
 * image. update reads the current panel and menu event, checks money and the 99-item cap, sets
 * quantity bounds, and on confirm moves money and items through StoryEngine and Database. The
 * paint hooks draw the price and money panel, the quantity box and the row counts when MenuList
 * calls back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends BaseScreen {
     public boolean isBuyMode = true; // true for buy, false for sell
     /**
      * Multiplies each buy price, in quantity bounds, payment and the displayed price; selling
      * ignores it.
      */
     public int quantityMultiplier = 1;
     public int[] itemIds;
     private Vector buyList = new Vector(); // Rows shown in the item list
     private Vector buyMenuOptions = new Vector(); // Buy, Cancel
     private Vector sellMenuOptions = new Vector(); // Sell, Cancel
     private Vector quantityMenu = new Vector(); // Quantity selector
     /**
      * Bounds for the quantity selector, set when an item is picked in the list panel.
      */
     private int minQuantity = 0;
     private int maxQuantity = 0;
     private int selectedQuantity = 0;
     private ItemDef selectedItem = null;
     /**
      * Set when the quantity panel was built, so confirming later sets menu.pending to 2 instead
      * of 1.
      */
     private boolean confirmed = false;
     private Vector itemList; // Items available for purchase/sale
     /**
      * Layout is derived from the cell size; with cellHeight 320 and lineStep 20: listBottom 260,
      * listTop 210, panelY 120, rowCount 10.
      */
     private int listBottom = GameConfig.cellHeight - 60;
     private int listTop = listBottom - 2 * GameConfig.lineStep - 10;
     private int scrollOffset = 0;
     private int cursorPosition = 0;
     private int screenWidth = GameConfig.cellWidth;
     private int panelY = GameConfig.cellHeight - listTop + 10;
     private int screenHeight = GameConfig.cellHeight;
     private int rowCount = (GameConfig.cellHeight - panelY) / GameConfig.lineStep;
     private MenuList menu;
     private short[] menuIndexes;
     private int frameTick;

     public ShopScreen(StoryEngine game) {
          super(game);
          // The four panel vectors are passed in order, so panel numbers 0-3 seen in update and
          // the paint hooks match item list, quantity, buy confirm and sell confirm.
          this.menu = new MenuList(new Vector[]{this.buyList, this.quantityMenu, this.buyMenuOptions, this.sellMenuOptions}, new int[][]{{this.screenWidth - 16, this.rowCount, 2, 1, 0, 10, 8, 13}, {104, 1, 0, 1, 0, -1, -1, 0}, {51, 2, 0, 0, 1, -1, -1, 21}, {51, 2, 0, 0, 1, -1, -1, 21}});
          // Passed to Database.collectItems and SaveManager.filterItemsByType to pick which owned
          // items the sell list holds.
          this.menuIndexes = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
          SaveManager.fillItems(this.buyMenuOptions, new String[]{"购买", "取消"}, null, null);
          SaveManager.fillItems(this.sellMenuOptions, new String[]{"卖出", "取消"}, null, null);
          this.menu.margin = 5;
     }

     /**
      * The menu is reset and the list rebuilt each time the screen becomes visible, so set
      * isBuyMode and itemIds before showing it.
      */
     public final void onShowChanged(boolean visible) {
          if (visible) {
               this.menu.reset();
               this.itemList = new Vector();
               if (this.isBuyMode) {
                    this.fillBuyItems();
               } else {
                    this.markSellableItems();
               }

               this.menu.setSelection(0, 0);
          } else {
               // Drops the list so hidden shops hold no item references.
               this.itemList = null;
               Database.releaseImage(Database.shopImageId);
          }

     }

     /**
      * Each row's rank is its index in itemList, which update and the paint hooks use to find the
      * ItemDef for a row.
      */
     private void fillBuyItems() {
          this.itemList.removeAllElements();
          this.buyList.removeAllElements();

          for(int index = 0; index < this.itemIds.length; ++index) {
               ItemDef item = Database.getItem(this.itemIds[index]);
               this.itemList.addElement(item);
               ScoreRecord row;
               (row = new ScoreRecord(item.name, item.description, 1)).rank = index;
               row.scores[0] = Database.IMG_ITEM_ICONS;
               row.scores[1] = item.params[0];
               // Count shown is owned copies minus equipped ones.
               row.scores[2] = item.count - item.usedCount;
               // Equipment types 10-14 also get a colour taken from the palette by params[2].
               if (item.type >= 10 && item.type <= 14) {
                    row.scores[4] = Screen.palette[item.params[2]];
               }

               this.buyList.addElement(row);
          }

     }

     /**
      * Also called after each sale to rebuild the list with updated counts. Rows get id 1 when
      * Database.hasItem(id, 2) is true, else 3.
      */
     private void markSellableItems() {
          Database.collectItems(this.menuIndexes, this.itemList);
          SaveManager.filterItemsByType(this.menuIndexes, this.itemList, this.buyList, 1);

          for(int index = 0; index < this.buyList.size(); ++index) {
               ScoreRecord row = (ScoreRecord)this.buyList.elementAt(index);
               ItemDef item;
               if (Database.hasItem((item = (ItemDef)this.itemList.elementAt(row.rank)).id, 2)) {
                    row.id = 1;
               } else {
                    row.id = 3;
               }
          }

     }

     /**
      * The frame counter always advances for the backdrop animation; menu input is handled only
      * while the game's text is idle.
      */
     public final void update() {
          ++this.frameTick;
          if (this.game.isTextIdle()) {
               int event = this.menu.update();
               int depth = this.menu.depth;
               int panel = this.menu.getStackValue(depth, (byte)0);
               int option = this.menu.getStackValue(depth, (byte)1);
               ItemDef current = null;
               // current is the item under the cursor in the list panel, reached through the row's
               // rank.
               if (this.menu.getItem(0) != null) {
                    current = (ItemDef)this.itemList.elementAt(this.menu.getItem(0).rank);
               }

               switch(panel) {
               case 0:
                    // In buy mode, too little money or a count of 99 or more sets menu.pending to
                    // 1 and shows a message.
                    if (event == 2) {
                         if (this.isBuyMode) {
                              if (this.game.money < current.price * this.quantityMultiplier) {
                                   this.menu.pending = 1;
                                   this.game.showMessage(-1, 0, "余额不足", (String)null, true);
                              } else if (current.count >= 99) {
                                   this.menu.pending = 1;
                                   this.game.showMessage(-1, 0, Database.getText(Database.stringMaxReached), (String)null, true);
                              }
                         }

                         this.selectedItem = current;
                         this.selectedQuantity = 1;
                         this.confirmed = false;
                         // The quantity panel is built for every buy, but for a sale only when
                         // more than one unequipped copy is owned.
                         if (this.isBuyMode || !this.isBuyMode && this.selectedItem.count - this.selectedItem.usedCount > 1) {
                              ItemDef item = this.selectedItem;
                              boolean buying = this.isBuyMode;
                              this.quantityMenu.removeAllElements();
                              this.confirmed = true;
                              if (buying) {
                                   this.minQuantity = 1;
                                   // Buy max is the smaller of room under 99 and what money
                                   // allows: count 90, price 30, money 100 gives 100 / 30 = 3;
                                   // with money 500 it gives the room, 9.
                                   int room = 99 - item.count;
                                   if (this.game.money < room * item.price * this.quantityMultiplier) {
                                        this.maxQuantity = this.game.money / (item.price * this.quantityMultiplier);
                                   } else {
                                        this.maxQuantity = room;
                                   }
                              } else {
                                   this.minQuantity = 1;
                                   this.maxQuantity = item.count - item.usedCount;
                              }

                              this.selectedQuantity = 1;
                              // A single row whose text is the starting quantity; paintLevel draws
                              // selectedQuantity in its place.
                              ScoreRecord quantityRow = new ScoreRecord("1", "", buying ? 2 : 3);
                              this.quantityMenu.addElement(quantityRow);
                         }
                    }

                    // Event 3 in the list panel leaves the shop through switchPanel(4, 0).
                    if (event == 3) {
                         this.game.switchPanel(4, 0);
                         return;
                    }
                    break;
               case 1:
                    // Keys 4 and 5 step the quantity down and up, never past the bounds.
                    if (KeyState.isKeyDown(4)) {
                         if (this.selectedQuantity > this.minQuantity) {
                              --this.selectedQuantity;
                         }
                    } else if (KeyState.isKeyDown(5) && this.selectedQuantity < this.maxQuantity) {
                         ++this.selectedQuantity;
                    }
                    break;
               case 2:
               case 3:
                    // Only option 0 of a confirm panel performs the trade; any other option just
                    // sets pending.
                    if (event == 2) {
                         if (option == 0) {
                              if (this.isBuyMode) {
                                   // Total cost is unit price times multiplier times quantity.
                                   this.game.money -= current.price * this.quantityMultiplier * this.selectedQuantity;
                                   Database.addItem(current.id, this.selectedQuantity);
                              } else {
                                   // items sell for 60% of their price
                                   int earned = current.price * 60 / 100 * this.selectedQuantity;
                                   // The 60% is applied per unit with integer division before
                                   // multiplying: price 25 earns 15 each, price 7 earns 4.
                                   this.game.addMoney(earned, true, true);
                                   Database.addItem(current.id, -this.selectedQuantity);
                                   this.markSellableItems();
                              }
                         }

                         if (this.confirmed) {
                              this.menu.pending = 2;
                              break;
                         }

                         this.menu.pending = 1;
                    }
               }
          }

     }

     /**
      * Draws the animated backdrop, clips to one cell for the menu, then closes the backdrop and
      * draws the side bars.
      */
     public final void paint(Graphics graphics) {
          Screen.drawBackdrop(graphics, this.frameTick % 52, true);
          graphics.setClip(0, 0, GameConfig.cellWidth, GameConfig.cellHeight);
          this.menu.paint(this, graphics);
          Screen.endBackdrop(graphics);
          Screen.drawSideBars(graphics, GameConfig.height);
     }

     /**
      * Panel 0 draws the frame, the price of the row under the cursor and the player's money;
      * panel 1 draws a centred 80-wide quantity box with arrows. It returns false for every panel.
      */
     public final boolean paintLevel(Graphics graphics, int index) {
          int depth;
          switch(depth = this.menu.getStackValue(index, (byte)0)) {
          case 0: {
               ScoreRecord row = this.menu.getItem(index);
               ItemDef item = null;
               if (row != null) {
                    item = (ItemDef)this.itemList.elementAt(row.rank);
               }

               int topLineY = this.listTop - 4;
               int textX = this.menu.itemX;
               int iconX = textX + 2;
               int lineY = this.listBottom - 2;
               int lineEndX = this.screenWidth + 12;
               Screen.drawPlainBox(graphics, 0, 0, this.screenWidth, this.screenHeight, 0);
               TileSheet icon = Database.getImage(Database.shopImageId);
               if (item != null) {
                    graphics.setColor(8744216);
                    graphics.drawLine(-4, topLineY, lineEndX, topLineY);
                    graphics.drawLine(-4, lineY, lineEndX, lineY);

                    String priceLabel;
                    int price;
                    if (this.isBuyMode) {
                         priceLabel = Database.getText(Database.stringBuyPrice);
                         price = item.price * this.quantityMultiplier;
                    } else {
                         priceLabel = Database.getText(Database.stringSellPrice);
                         // The sell price shown uses the same per-unit 60% as the sale, without
                         // the multiplier.
                         price = item.price * 60 / 100;
                    }

                    Screen.layoutText(priceLabel, 100, 0, 1, graphics, textX + icon.getFrameWidth() + 6, lineY + (24 - GameConfig.charHeight), GameConfig.compactMode);
                    Screen.drawNumber(price, false, 2, graphics, this.screenWidth - 8, lineY + 5);
               }

               // The money line sits 27 pixels below the price line and is drawn even when the
               // list is empty.
               lineY += 27;
               icon.drawAt(graphics, iconX, lineY + 22 - icon.getFrameHeight());
               Screen.layoutText(Database.getText(Database.stringOwned), 100, 0, 1, graphics, textX + icon.getFrameWidth() + 6, lineY + (24 - GameConfig.charHeight), GameConfig.compactMode);
               Screen.drawNumber(this.game.money, false, 2, graphics, this.screenWidth - 8, lineY + 5);
               Screen.drawBoxVariant(graphics, 0, 0, this.screenWidth, this.screenHeight, 0);
               return false;
          }
          // Arrow frame 1 is drawn at the left edge and frame 0 at the right, with the number in
          // the middle field.
          case 1: {
               int boxWidth = 80;
               int boxX = GameConfig.cellWidth / 2 - boxWidth / 2;
               int boxY = (GameConfig.cellHeight - 24) / 2;
               TileSheet arrows = Database.getImage(Database.quantityImageId);
               int arrowOffsetY = (25 - arrows.getFrameHeight()) / 2;
               Screen.drawPlainBox(graphics, boxX, boxY, boxWidth, 25, 0);
               Screen.fillRectColor(graphics, boxX + 23, boxY + 3, 34, 18, 6244657);
               Screen.fillRectColor(graphics, boxX + 24, boxY + 4, 32, 16, 15592407);
               arrows.drawFrame(graphics, 1, boxX + 6, boxY + arrowOffsetY);
               arrows.drawFrame(graphics, 0, boxX + boxWidth - 6 - arrows.getFrameWidth(), boxY + arrowOffsetY);
               Screen.drawNumber(this.selectedQuantity, false, 1, graphics, boxX + 40, boxY + 3);
               Screen.drawBoxVariant(graphics, boxX, boxY, boxWidth, 25, 0);
               break;
          }
          case 2:
          case 3:
               return false;
          }

          return false;
     }

     /**
      * In sell mode each list row also shows its unequipped count at the row's right edge.
      */
     public final void paintRowExtra(Graphics graphics, int index, ScoreRecord row, int baseX, int baseY) {
          int depth;
          if ((depth = this.menu.getStackValue(index, (byte)0)) == 0 && row != null) {
               ItemDef item = (ItemDef)this.itemList.elementAt(row.rank);
               if (!this.isBuyMode) {
                    Screen.drawNumber(item.count - item.usedCount, false, 2, graphics, (baseX + (this.menu.itemWidth - this.menu.scrollWidth) - 6), baseY);
               }
          }

     }

     /**
      * Draws the row's label as up to two wrapped lines at listTop and returns true.
      */
     public final boolean paintItemCell(Graphics graphics, ScoreRecord row) {
          Screen.drawTextLines(graphics, row.label, 10, this.listTop, this.screenWidth - 16, 2);
          return true;
     }

     /**
      * The item list stays drawn under other panels; any other panel is drawn only while it is the
      * top of the menu stack.
      */
     public final boolean isLevelShown(int index) {
          int depth;
          if ((depth = this.menu.getStackValue(index, (byte)0)) == 0) {
               return true;
          } else {
               return index == this.menu.depth;
          }
     }
}
