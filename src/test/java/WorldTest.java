import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The town's merchant (shop, screen 8) and smith (socketing, screen 9); then the field map:
 * walking, talks, gates with autosave, the Trial Valley, random encounters.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends GameHarness {
  /**
   * One game runs for the whole class and each test starts from the state the one before left, so
   * the letter prefixes fix the order.
   */
  @BeforeClass
  public static void town() {
    newGameInTown();
  }

  /** Walks below an NPC of the town, talks to him to the end and waits for his screen. */
  static void visit(int x, int y, int screen) {
    walkTo(x, y + 1);
    // State 7 is the map: FIRE pages through the talk until it hands over to the NPC's screen,
    // capped at 30 presses so a stuck talk fails in waitForScreen instead of looping.
    for (int i = 0; i < 30 && MainCanvas.screenState == 7; i++) {
      press(FIRE);
    }
    waitForScreen(screen);
  }

  static void shop() {
    visit(8, 10, 8); // npc1, the merchant
  }

  static void smith() {
    visit(18, 10, 9); // npc2, the smith
  }

  static Equipment[] goods() {
    return (Equipment[]) field(ItemRenderer.class, "goods");
  }

  static int shopState() {
    return intField(ItemRenderer.class, "state");
  }

  /** Moves the shop cursor to a row, then FIRE opens the confirm card and FIRE buys or sells. */
  static void trade(int row) {
    // The cursor moves one row per press, so row must lie within the list.
    while (intField(ItemRenderer.class, "cursor") != row) {
      press(intField(ItemRenderer.class, "cursor") < row ? DOWN : UP);
    }
    press(FIRE);
    // State 2 is the confirm card.
    assertEquals(2, shopState());
    press(FIRE);
  }

  static int cheapestGear() {
    int best = -1;
    for (int i = 0; i < goods().length; i++) {
      // Only kinds up to 4 count as gear. Gives -1 when the shop sells none.
      if (goods()[i].kind <= 4 && (best < 0 || goods()[i].price < goods()[best].price)) {
        best = i;
      }
    }
    return best;
  }

  /**
   * Rules: goods cost double their plain price +-20%; with too little money a purchase is refused.
   */
  @Test
  public void a_pricesAndTooLittleMoney() {
    shop();
    for (Equipment good : goods()) {
      Equipment plain = new Equipment(good);
      plain.computePrice(false);
      int doubled = plain.price * 2;
      // Integer bounds, e.g. a plain price of 50 doubles to 100 and allows 80..120.
      assertTrue(good.price >= doubled * 80 / 100 && good.price <= doubled * 120 / 100);
    }
    assertEquals(0, MainCanvas.money); // a new game starts with no money
    // A copy of the slot references, so assertSame proves no slot was replaced.
    Equipment[] bag = MainCanvas.slots.clone();
    // With no money, any row is refused. State 3 is the message card.
    trade(2);
    assertEquals(3, shopState());
    assertEquals("金钱不足", field(ItemRenderer.class, "message"));
    assertEquals(0, MainCanvas.money);
    for (int i = 0; i < 18; i++) {
      assertSame(bag[i], MainCanvas.slots[i]);
    }
    press(FIRE);
    assertEquals(0, shopState());
  }

  /**
   * An item sells for half its price; a bought piece takes the freed slot for its price.
   */
  @Test
  public void b_sellAndBuy() {
    press(RIGHT); // the sell tab lists the bag
    // Slots 0 and 1 hold the start potions, so the search for the first gear starts at 2.
    int s = 2;
    while (MainCanvas.slots[s].kind > 4) {
      s++;
    }
    int price = MainCanvas.slots[s].price;
    trade(s);
    assertEquals(price / 2, MainCanvas.money);
    // The sold slot is left at level 0, and the purchase below fills it.
    assertEquals(0, MainCanvas.slots[s].level);
    press(LEFT);
    int g = cheapestGear();
    Equipment piece = goods()[g];
    assertTrue(MainCanvas.money >= piece.price);
    trade(g);
    // E.g. gear priced 100 sells for 50, so after buying a 30 piece 20 is left.
    assertEquals(price / 2 - piece.price, MainCanvas.money);
    // The shop's own object goes into the bag, not a copy.
    assertSame(piece, MainCanvas.slots[s]);
  }

  /** Rules: a full bag refuses new items ("物品已满") but a potion still joins its stack. */
  @Test
  public void c_fullBagAndStacks() {
    int money = MainCanvas.money;
    // The bag is full again, since the purchase in b_ took the only freed slot.
    assertEquals(0, Equipment.countFreeSlots());
    assertTrue(money >= goods()[0].price);
    trade(0); // a level-5 hp potion: the start stack in slot 0 is full (10)
    assertEquals(3, shopState());
    assertEquals("物品已满", field(ItemRenderer.class, "message"));
    assertEquals(money, MainCanvas.money);
    press(FIRE);
    int potion = goods()[1].price;
    trade(1); // a level-5 mp potion joins the start stack of 5
    assertEquals(6, MainCanvas.slots[1].charges);
    assertEquals(money - potion, MainCanvas.money);
    press(RSK);
    waitForScreen(7);
    assertEquals(1, Camera.stageId);
  }

  /** The smith sets a gem into an open hole; the gem is used up. */
  @Test
  public void d_socketGem() {
    // Without a gem in the bag, the last slot is overwritten with one.
    int free = 17;
    for (int i = 0; i < 18; i++) {
      if (MainCanvas.slots[i].kind == 7) {
        free = -1;
      }
    }
    if (free >= 0) { // gems come only from the random start bag or loot
      MainCanvas.slots[free] = new Equipment((byte) 7, 1, 25, false);
    }
    smith();
    Equipment gem = ((Equipment[]) field(SocketingScreen.class, "stoneList"))[0];
    short id = gem.sockets[1][0];
    press(FIRE);
    assertEquals(1, SocketingScreen.state);
    Equipment gear = pickGear(1);
    press(FIRE);
    assertEquals(2, SocketingScreen.state);
    press(FIRE); // hole 1
    waitFor("the socketing", () -> SocketingScreen.state == 4);
    assertEquals(id, gear.sockets[1][0]);
    // A gem at level 0 has been used up.
    assertEquals(0, gem.level);
    press(FIRE);
    waitForScreen(7);
  }

  /** Moves the smith's gear cursor to the first piece with the given number of open holes. */
  static Equipment pickGear(int holes) {
    Equipment[] list = (Equipment[]) field(SocketingScreen.class, "equipList");
    int j = 0;
    while (list[j].countOpenHoles() != holes) {
      j++;
    }
    // The cursor wraps, so pressing DOWN alone reaches any row.
    for (int k = intField(SocketingScreen.class, "subCursor"); k != j; k = (k + 1) % list.length) {
      press(DOWN);
    }
    return list[j];
  }

  /**
   * Rules: no gems - FIRE does nothing, RSK leaves; gear without holes, or hole 2 of one-hole gear,
   * is refused.
   */
  @Test
  public void e_smithChecks() {
    // The bag is set up, since the random start bag may hold any mix of gems and holes.
    for (int i = 0; i < 18; i++) {
      if (MainCanvas.slots[i].kind == 7) {
        MainCanvas.slots[i] = new Equipment();
      }
    }
    smith();
    press(FIRE);
    assertEquals(0, SocketingScreen.state);
    press(RSK);
    waitForScreen(7);

    MainCanvas.slots[15] = new Equipment((byte) 7, 1, 25, false);
    MainCanvas.slots[16] = new Equipment((byte) 0, 5, false);
    // -1 closes a hole and 0 leaves it open and empty: slot 16 has no open hole, slot 17 only hole
    // 1.
    MainCanvas.slots[16].sockets[1][0] = MainCanvas.slots[16].sockets[2][0] = -1;
    MainCanvas.slots[17] = new Equipment((byte) 0, 5, false);
    MainCanvas.slots[17].sockets[1][0] = 0;
    MainCanvas.slots[17].sockets[2][0] = -1;
    smith();
    press(FIRE);
    assertEquals(1, SocketingScreen.state);
    pickGear(0);
    press(FIRE);
    // The refusal keeps the screen in state 1.
    assertEquals(1, SocketingScreen.state);
    press(RSK);
    press(FIRE);
    Equipment gear = pickGear(1);
    press(FIRE);
    assertEquals(2, SocketingScreen.state);
    press(DOWN); // hole 2
    press(FIRE);
    assertEquals(2, SocketingScreen.state);
    assertEquals(-1, gear.sockets[2][0]);
    press(RSK);
    assertEquals(1, SocketingScreen.state);
    press(RSK);
    press(RSK);
    waitForScreen(7);
  }

  static Fighter hero() {
    return MainCanvas.units[0];
  }

  /** The map byte of the slot-0 record, read back from the record store. */
  static int savedMap() {
    MainCanvas.loadSlotSummary((byte) 0);
    return MenuScreen.slotSummaries[0][0];
  }

  /** Holds a key until the hero stands still for a while; returns the tiles he walked. */
  static int walkIntoWall(int key) {
    int x = hero().gridX, y = hero().gridY;
    MainCanvas.instance.keyPressed(key);
    int last = -1;
    for (int still = 0; still < 6; frames(1)) {
      // Pixel x and y packed into one number. Six unchanged frames count as standing still.
      int now = hero().posX * 1000 + hero().posY;
      still = now == last ? still + 1 : 0;
      last = now;
    }
    stop(key);
    return Math.abs(hero().gridX - x) + Math.abs(hero().gridY - y);
  }

  /** Walks on to the map's exit and waits for the next map. */
  static void walkOff(int key) {
    MainCanvas.instance.keyPressed(key);
    // State 1 is the loading screen between maps.
    waitFor("leaving map " + Camera.stageId, () -> MainCanvas.screenState == 1);
    stop(key);
    waitForScreen(7);
  }

  /** The party walks; a wall stops the hero; RSK does nothing on the map. */
  @Test
  public void f_walk() {
    walkTo(11, 18);
    assertEquals(18, hero().gridY);
    frames(4);
    assertEquals("the partner follows", 11, MainCanvas.units[1].gridX);
    assertEquals(10, walkIntoWall(LEFT)); // the west wall (x 0) is blocked
    // Tiles are 16 pixels wide, so tile 1 is centred at 24. The walk from x 11 covers 10 tiles.
    assertEquals(1 * 16 + 8, hero().posX);
    press(RSK);
    frames(3);
    assertEquals(7, MainCanvas.screenState);
    assertEquals(0, MapScreen.phase);
    // Rule: each second on the map gives back spirit/10+1 magic (spent only in battle).
    hero().energy = 0;
    frames(25);
    int step = hero().baseStats[4] / 10 + 1;
    // The energy must be a whole number of refills. The three-refill bound leaves room for frame
    // timing.
    assertTrue(hero().energy > 0 && hero().energy % step == 0 && hero().energy <= 3 * step);
  }

  /** FIRE far from NPCs does nothing; FIRE by the chief plays his talk, then the map. */
  @Test
  public void g_talk() {
    press(FIRE);
    assertEquals(0, MapScreen.phase);
    walkTo(12, 15); // one tile below the chief (npc0 at 12,14)
    frames(3);
    assertEquals(0, MapScreen.nearbyNpc.id);
    press(FIRE);
    assertEquals(1, MapScreen.phase);
    assertEquals(3, TalkScene.talkId); // npc0.talk0
    for (int i = 0; i < 60 && MapScreen.phase == 1; i++) {
      press(FIRE);
    }
    assertEquals(0, MapScreen.phase);
    assertEquals(7, MainCanvas.screenState);
  }

  /**
   * The town's south exit leads to the world map, a gate there to map 16; both autosave.
   */
  @Test
  public void h_gate() {
    walkTo(15, 27);
    walkOff(DOWN);
    assertEquals(0, Camera.stageId);
    assertEquals(4, hero().gridX); // onto the town's gate tile
    assertEquals(4, hero().gridY);
    // The gate autosaved slot 0 with map 0.
    assertEquals(0, savedMap());
    assertEquals(1, Camera.exitMap);
    walkTo(19, 14);
    assertEquals(16, Camera.exitMap);
    press(LSK); // on a gate LSK takes the gate, not the status menu
    waitForScreen(7);
    assertEquals(16, Camera.stageId);
    assertEquals(15, hero().gridX); // map16.enterDir 1: the south arrival tile
    assertEquals(28, hero().gridY);
    assertEquals(16, savedMap());
  }

  /** Each move on in the Trial Valley raises the trial level; the exit label shows it. */
  @Test
  public void i_trialValley() {
    // Each valley map is 28 steps across, always cut by a random battle: the hero is placed by
    // the north exit as the talks place him (no key path in reasonable time).
    hero().setPosition((byte) 15, (byte) 1, (byte) 5);
    walkOff(UP);
    assertEquals(17, Camera.stageId);
    int level = hero().level;
    // The first valley map is at the hero's level. The exit label names the map after the current
    // one, so map 18 shows level + 2.
    assertEquals(level, MapScreen.trialLevel);
    hero().setPosition((byte) 15, (byte) 1, (byte) 5);
    walkOff(UP);
    assertEquals(18, Camera.stageId);
    assertEquals(level + 1, MapScreen.trialLevel);
    String up = ((String[]) field(MapScreen.class, "directionNames"))[0];
    assertEquals("试炼谷(Lv." + (level + 2) + ")", up);
  }

  /** Rule: a map with encounters starts a battle after exactly its step threshold (21..29). */
  @Test
  public void j_encounterAfterTheStepThreshold() {
    int threshold = intField(MapScreen.class, "stepThreshold");
    assertTrue(threshold >= 21 && threshold <= 29);
    // Steps already walked on this map count toward the threshold.
    int steps = intField(MapScreen.class, "stepCounter");
    int lastX = hero().gridX;
    int key = LEFT;
    MainCanvas.instance.keyPressed(key);
    long end = System.currentTimeMillis() + 30000;
    while (MainCanvas.screenState == 7 && System.currentTimeMillis() < end) {
      sleep(10);
      if (hero().gridX != lastX) {
        lastX = hero().gridX;
        steps++;
      }
      // Pacing between x 10 and x 20 keeps him away from walls and exits, so only an encounter can
      // end the loop.
      if (key == LEFT ? hero().gridX <= 10 : hero().gridX >= 20) {
        MainCanvas.instance.keyReleased(key);
        key = key == LEFT ? RIGHT : LEFT;
        MainCanvas.instance.keyPressed(key);
      }
    }
    MainCanvas.instance.keyReleased(key);
    assertEquals(1, MainCanvas.screenState);
    assertEquals(5, LoadingScreen.nextScene);
    assertEquals(threshold, steps);
  }
}
