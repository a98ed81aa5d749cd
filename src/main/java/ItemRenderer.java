import javax.microedition.lcdui.Graphics;

/**
 * Shop screen (scene 8) and the item card the smith's screen draws. States: 0 lists the NPC's
 * goods (buy), 1 lists the bag (sell), 2 asks to confirm the trade, 3 shows a refusal.
 * npc<id>.sell holds pairs of item kind and level: "5,1,0,3" sells a level 1 hp potion and a
 * level 3 sword.
 */
public class ItemRenderer {
  private static int npcId;
  private static int returnMap;
  private static int returnX;
  private static int returnY;
  private static byte state;
  private static byte tab;
  private static int cursor;
  private static int scroll;
  private static int visibleRows;
  private static int[] sellList;
  private static Equipment[] goods;
  private static String message;

  private static final String[] tabNames = { "购买", "出售" };

  /**
   * Only the id is kept: the map releases the Npc before the shop opens.
   */
  public static void setNpc(Npc npc) {
    npcId = npc.id;
  }

  public static void open(int map, int x, int y) {
    returnMap = map;
    returnX = x;
    returnY = y;
    sellList = MainCanvas.tacticInfo.getIntArray("npc" + npcId + ".sell");
    // One Equipment per kind,level pair; an odd last value is ignored.
    goods = new Equipment[sellList.length / 2];
    for (int i = 0; i < goods.length; i++) {
      goods[i] = newGoods(i);
    }
    state = 0;
    tab = 0;
    cursor = 0;
    scroll = 0;
  }

  /**
   * Shop stock is made with autoHole, so it costs double with a random +/-20%.
   */
  private static Equipment newGoods(int i) {
    return new Equipment((byte) sellList[i * 2], sellList[i * 2 + 1], false, true);
  }

  public static void release() {
    goods = null;
    sellList = null;
  }

  private static Equipment[] currentList() {
    if (tab == 0) {
      return goods;
    }
    return MainCanvas.slots;
  }

  public static void paint(Graphics g) {
    MainCanvas.fillBackground(g, GameConfig.screenWidth, GameConfig.screenHeight);
    int y = GameConfig.cameraY;
    int tabW = GameConfig.contentWidth / 2;
    for (int i = 0; i < 2; i++) {
      MainCanvas.drawGradientPanel(g, GameConfig.cameraX + i * tabW, y, tabW - 3, GameConfig.fontHeight, true);
      MainCanvas.drawText(g, tabNames[i], 99, 17, GameConfig.cameraX + i * tabW + tabW / 2, y, 0, 3221528, false, 0);
    }
    MainCanvas.drawSelectionFrame(g, GameConfig.cameraX + tab * tabW, y, tabW - 3, GameConfig.fontHeight, 0, 0, true, false);
    y += GameConfig.fontHeight + 6;

    // Money on the left, used bag slots on the right, as on the status screen's bag tab.
    MainCanvas.drawGradientPanel(g, GameConfig.cameraX, y, GameConfig.contentWidth, GameConfig.fontHeight, true);
    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    g.drawImage(MainCanvas.coinImage.image, GameConfig.cameraX + 1, y + GameConfig.fontHeight / 2, 6);
    MainCanvas.drawText(g, "" + MainCanvas.money, 99, 0, GameConfig.cameraX + 1 + 13, y, 0, 3221528, false, 0);
    // Used slots are the bag size less the free ones.
    MainCanvas.drawText(g, (MainCanvas.bagSize - Equipment.countFreeSlots()) + "/" + MainCanvas.bagSize, 99, 24, GameConfig.cameraX + GameConfig.contentWidth - 1, y, 0, 3221528, false, 0);
    y += GameConfig.fontHeight + 5;

    // Rows of height fontHeight + 6 that fit above a three-line detail area.
    visibleRows = (GameConfig.contentHeight - (y - GameConfig.cameraY) - (GameConfig.fontHeight * 3 + 2)) / (GameConfig.fontHeight + 6);
    MainCanvas.drawFramedPanel(g, GameConfig.cameraX + (GameConfig.contentWidth - 9), y, 9, visibleRows * (GameConfig.fontHeight + 6) - 6);
    Equipment[] items = currentList();
    for (int row = 0; row < visibleRows; row++) {
      MainCanvas.drawRaisedButton(g, GameConfig.cameraX, y + row * (GameConfig.fontHeight + 6), GameConfig.contentWidth - 14, GameConfig.fontHeight);
      // cursor - scroll is the item shown on the first row.
      int index = row + cursor - scroll;
      if (index < items.length && items[index] != null) {
        // Mode 1 shows the buy price (red when the money falls short), mode 2 the sell price.
        items[index].drawListItem(g, GameConfig.cameraX + 1, y + row * (GameConfig.fontHeight + 6), GameConfig.contentWidth - 17, true, tab + 1, false);
      }
    }
    // The frame sits on row scroll, the row that shows items[cursor].
    MainCanvas.drawSelectionFrame(g, GameConfig.cameraX, y + scroll * (GameConfig.fontHeight + 6), GameConfig.contentWidth - 14, GameConfig.fontHeight, 0, 0, false, true);
    y += visibleRows * (GameConfig.fontHeight + 6) + 1;
    MainCanvas.drawFlatPanel(g, GameConfig.cameraX, y, GameConfig.contentWidth, GameConfig.contentHeight - (y - GameConfig.cameraY));
    y++;
    // The detail area describes the item under the frame.
    if (items[cursor] != null) {
      items[cursor].drawDetails(g, GameConfig.cameraX + 1, y, GameConfig.contentWidth, GameConfig.contentHeight - (y - GameConfig.cameraY), false, 0);
    }

    if (state == 2) {
      // Room for the title of six characters plus margins.
      int boxW = 23 + GameConfig.charWidth * 6 + 6;
      int boxH = GameConfig.fontHeight * 5 + 6;
      int boxX = GameConfig.screenWidth / 2 - boxW / 2;
      int boxY = GameConfig.screenHeight / 2 - boxH / 2;
      MainCanvas.drawFlatPanel(g, boxX, boxY, boxW, boxH);
      draw(g, items[cursor], boxX, boxY, boxW, tab == 0 ? "确认购买?" : "确认出售?", false, 0, true);
      MainCanvas.drawLeftSoftKey(g);
    } else if (state == 3) {
      MainCanvas.drawDialog(g, message);
    }
    MainCanvas.drawRightSoftKey(g);
  }

  /**
   * Item card: a title row, the name row and the three-row detail block. Returns the height
   * used, so SocketingScreen can stack two cards in its box.
   */
  public static int draw(Graphics g, Equipment item, int x, int y, int width, String title, boolean socketCursor, int socketIndex, boolean active) {
    MainCanvas.drawText(g, title, 99, 0, x + 1, y, 0, 3221528, false, 0);
    item.drawListItem(g, x + 1, y + GameConfig.fontHeight, width - 2, active, 0, false);
    item.drawDetails(g, x, y + GameConfig.fontHeight * 2, width, GameConfig.fontHeight * 3, socketCursor, socketIndex);
    return GameConfig.fontHeight * 5;
  }

  /**
   * Nothing moves on this screen; the keys are handled in handleInput.
   */
  public static void update() {
  }

  public static void handleInput() {
    switch (state) {
    case 0:
    case 1:
      handleListInput();
      break;
    case 2:
      if (MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) {
        // States 0 and 1 equal the tab values, so this returns to the tab's list.
        state = tab;
        if (tab == 0) {
          buy();
        } else {
          sell();
        }
      } else if (MainCanvas.pressedKeys.isPressed(1)) {
        state = tab;
      }
      break;
    case 3:
      if (MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(1) || MainCanvas.pressedKeys.isPressed(2)) {
        state = tab;
      }
      break;
    }
  }

  private static void handleListInput() {
    Equipment[] items = currentList();
    if (MainCanvas.pressedKeys.isPressed(3)) {
      // Frame and cursor move together until the frame reaches the top row; after that the list
      // scrolls.
      cursor--;
      if (scroll > 0) {
        scroll--;
      }
      if (cursor < 0) {
        // Wrapping to the end puts the frame on the last visible row, or on the last item when
        // the whole list fits.
        cursor = items.length - 1;
        if (visibleRows < items.length) {
          scroll = visibleRows - 1;
        } else {
          scroll = items.length - 1;
        }
      }
    } else if (MainCanvas.pressedKeys.isPressed(4)) {
      cursor++;
      // The frame stops on the last visible row; further down only the list moves.
      if (scroll < visibleRows - 1) {
        scroll++;
      }
      if (cursor >= items.length) {
        cursor = 0;
        scroll = 0;
      }
    } else if (MainCanvas.pressedKeys.isPressed(5) || MainCanvas.pressedKeys.isPressed(6)) {
      // The two lists differ in length, so the cursor and the frame start at the top again.
      tab = (byte) (1 - tab);
      state = tab;
      cursor = 0;
      scroll = 0;
    } else if (MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) {
      // Only entries with level above 0 can be traded; an emptied bag slot has none.
      if (items[cursor] != null && items[cursor].level > 0) {
        state = 2;
      }
    } else if (MainCanvas.pressedKeys.isPressed(1)) {
      // Back to the map and the tile saved by open.
      LoadingScreen.start2(8, (byte) -1, 7, (byte) returnMap, returnX, returnY);
    }
  }

  private static void buy() {
    Equipment item = goods[cursor];
    if (MainCanvas.money < item.price) {
      message = "金钱不足";
      state = 3;
      return;
    }
    // Potions first join a stack of the same kind and tier below 10 charges, as battle loot does.
    if (item.kind == 5 || item.kind == 6) {
      for (int i = 0; i < MainCanvas.slots.length; i++) {
        if (MainCanvas.slots[i] != null && MainCanvas.slots[i].level > 0 && MainCanvas.slots[i].kind == item.kind
            && MainCanvas.slots[i].tier == item.tier && MainCanvas.slots[i].charges < 10) {
          MainCanvas.slots[i].charges++;
          // The stack's price is recomputed after its charge count changes.
          MainCanvas.slots[i].computePrice(false);
          MainCanvas.money -= item.price;
          // The offered potion is not taken, so it stays for sale unchanged.
          return;
        }
      }
    }
    int slot = Equipment.findFreeSlot();
    if (slot == -1) {
      message = "物品已满";
      state = 3;
      return;
    }
    MainCanvas.slots[slot] = item;
    MainCanvas.money -= item.price;
    // The bought object now lives in the bag, so the shop makes a new one with a new random price.
    goods[cursor] = newGoods(cursor);
  }

  /**
   * The whole item (a whole potion stack) goes for half its price, the mode 2 price of the list.
   */
  private static void sell() {
    // On the sell tab the list is MainCanvas.slots itself, so cursor is the bag index.
    MainCanvas.money += MainCanvas.slots[cursor].price / 2;
    // The slot gets an empty Equipment instead of null.
    MainCanvas.slots[cursor] = new Equipment();
  }
}
