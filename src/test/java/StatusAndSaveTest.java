import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The status menu (screen 6) opened with LSK on the town map, its six tabs; saving and Continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusAndSaveTest extends GameHarness {
  /**
   * Carried between the ordered tests: j_system fills saved and n_roundTrip compares with it;
   * k_saveRow fills row and l_usedSlotCancel compares with it.
   */
  static String saved;
  static byte[] row;

  /**
   * Runs once for the class. The tests run in name order on one game, each from the screen the one
   * before left, so renaming a test moves it in the chain.
   */
  @BeforeClass
  public static void town() {
    newGameInTown();
  }

  /**
   * What a save holds of an item: kind and level, then by kind effects and holes, charges or tier.
   */
  static String dump(Equipment e) {
    // Kinds 0..4 are equipment. Kinds 5, 6, 9 and 10 keep charges. The rest keep a tier, and kind
    // 7 also keeps its second socket row.
    String s = e.kind + "/" + e.level + "/";
    if (e.kind <= 4) {
      return s + Arrays.deepToString(e.baseEffects) + Arrays.deepToString(e.sockets);
    }
    if (e.kind == 5 || e.kind == 6 || e.kind == 9 || e.kind == 10) {
      return s + e.charges;
    }
    return s + e.tier + (e.kind == 7 ? Arrays.toString(e.sockets[1]) : "");
  }

  /** Everything a save holds, as text. */
  static String dump() {
    // A field left out here is not covered by n_roundTrip.
    Fighter rick = MainCanvas.units[0];
    String s = MainCanvas.saveFlag + " " + Camera.stageId + " " + MapScreen.trialLevel + " at "
        + rick.gridX + "," + rick.gridY + " money " + MainCanvas.money + " "
        + MainCanvas.tutorialDone + MainCanvas.soundMuted + MainCanvas.progressFlags.getBits();
    for (Fighter f : MainCanvas.units) {
      s += "\nunit " + f.level + f.active + " " + f.exp + " " + f.hp + " " + f.energy
          + Arrays.toString(f.baseStats) + f.statPoints + Arrays.toString(f.skillLevels)
          + f.skillPoints;
      for (Equipment e : f.actions) {
        s += " " + dump(e);
      }
    }
    for (Equipment e : MainCanvas.slots) {
      s += "\nbag " + dump(e);
    }
    return s;
  }

  static int tab() {
    return intField(StatusScreen.class, "mainState");
  }

  /** Opens the menu from the map if needed, then steps the tabs to the given one. */
  static void tab(int t) {
    if (MainCanvas.screenState == 7) {
      press(LSK);
      waitForScreen(6);
    }
    // At most six steps towards t, never through the wrap.
    for (int i = 0; i < 6 && tab() != t; i++) {
      press(tab() < t ? RIGHT : LEFT);
    }
    assertEquals(t, tab());
  }

  static int itemState() {
    return intField(StatusScreen.class, "itemState");
  }

  /** Moves the bag cursor (which wraps over the 18 slots) to slot i, the short way round. */
  static void bagCursor(int i) {
    // d is the forward distance, 0..17, and the shorter way wins. From slot 0 to 17, d = 17: one
    // UP. To slot 5: five DOWNs. When d = 9, the cursor goes DOWN.
    int d = (i - intField(StatusScreen.class, "itemListIndex") + 18) % 18;
    for (int k = 0; k < Math.min(d, 18 - d); k++) {
      press(d <= 9 ? DOWN : UP);
    }
    assertEquals(i, intField(StatusScreen.class, "itemListIndex"));
  }

  /** LSK on the map opens the menu; LEFT/RIGHT cycle the six tabs; RSK goes back. */
  @Test
  public void a_openAndTabs() {
    int x = MainCanvas.units[0].gridX, y = MainCanvas.units[0].gridY;
    tab(0);
    // LEFT from tab 0 wraps to 5; the two RIGHTs then pass 0 to reach 1.
    press(LEFT);
    assertEquals(5, tab());
    press(RIGHT);
    press(RIGHT);
    assertEquals(1, tab());
    press(RSK);
    waitForScreen(7);
    assertEquals(1, Camera.stageId);
    // Opening and closing the menu must not move the hero.
    assertEquals(x, MainCanvas.units[0].gridX);
    assertEquals(y, MainCanvas.units[0].gridY);
  }

  /**
   * FIRE in a hero's details spends a point on the chosen inner stat; with none left,
   * nothing.
   */
  @Test
  public void b_attributePoint() {
    tab(0);
    press(FIRE);
    assertEquals(1, intField(StatusScreen.class, "partyState"));
    Fighter rick = MainCanvas.units[0];
    rick.statPoints = 1; // points come only from level-ups in battle
    // DOWN selects stat 1, the one checked below.
    press(DOWN);
    short[] before = rick.baseStats.clone();
    press(FIRE);
    assertEquals(before[1] + 1, rick.baseStats[1]);
    assertEquals(0, rick.statPoints);
    // With no points left, FIRE changes nothing.
    press(FIRE);
    assertEquals(before[1] + 1, rick.baseStats[1]);
    assertEquals(0, rick.statPoints);
    // RIGHT shows the second hero; LEFT returns to Rick before RSK.
    press(RIGHT);
    assertEquals(1, intField(StatusScreen.class, "partyIndex"));
    press(LEFT);
    press(RSK);
    assertEquals(0, intField(StatusScreen.class, "partyState"));
  }

  /** The equipment tab shows a hero's three pieces; the slot cursor wraps; RSK back. */
  @Test
  public void c_viewEquipment() {
    tab(1);
    press(FIRE);
    assertEquals(1, intField(StatusScreen.class, "equipState"));
    // UP from slot 0 wraps to slot 2, the last of the three.
    press(UP);
    assertEquals(2, intField(StatusScreen.class, "equipSlotIndex"));
    press(RSK);
    assertEquals(0, intField(StatusScreen.class, "equipState"));
  }

  /**
   * A piece from the bag is put on a hero who may wear it; the old one takes its bag slot.
   */
  @Test
  public void d_equip() {
    tab(2);
    // The first equipment piece in the bag after slots 0 and 1.
    int s = 2;
    while (MainCanvas.slots[s].kind > 4) {
      s++;
    }
    Equipment piece = MainCanvas.slots[s];
    int hero = piece.kind == 1 || piece.kind == 4 ? 1 : 0; // Muna: stick, cloth
    // Kinds 0 and 1 go to part 0, kind 2 goes to part 2, and kinds 3 and 4 go to part 1.
    int part = piece.kind <= 1 ? 0 : piece.kind == 2 ? 2 : 1;
    Equipment old = MainCanvas.units[hero].actions[part];
    bagCursor(s);
    press(FIRE);
    press(FIRE); // equip
    assertEquals(2, itemState());
    // The hero cursor starts on Rick; DOWN moves it to Muna.
    if (hero == 1) {
      press(DOWN);
    }
    press(FIRE);
    assertEquals(0, itemState());
    assertSame(piece, MainCanvas.units[hero].actions[part]);
    assertSame(old, MainCanvas.slots[s]);
  }

  /**
   * Rules: who can equip what (sword, armor Rick; stick, cloth Muna; accessory both); not potions.
   */
  @Test
  public void d_whoCanEquipWhat() {
    // Rows are kinds 0..4; the columns are Rick, then Muna. This is the same split as the hero
    // choice in d_equip.
    boolean[][] rule = {{true, false}, {false, true}, {true, true}, {true, false}, {false, true}};
    boolean[] seen = new boolean[5];
    for (int s = 2; s < 18; s++) {
      Equipment e = MainCanvas.slots[s];
      // Empty slots (level 0) and items that are not equipment are skipped, and each kind is
      // checked once. This test sorts after d_equip, so the bag already holds the piece that was
      // swapped out.
      if (e.level == 0 || e.kind > 4 || seen[e.kind]) {
        continue;
      }
      seen[e.kind] = true;
      bagCursor(s);
      press(FIRE);
      press(FIRE);
      assertEquals(2, itemState());
      boolean[] enabled = (boolean[]) field(StatusScreen.class, "enabledFlags");
      assertArrayEquals("kind " + e.kind, rule[e.kind], enabled);
      if (!rule[e.kind][0]) { // FIRE on Rick, who may not wear it, does nothing
        assertEquals(0, intField(StatusScreen.class, "swapCursor"));
        press(FIRE);
        assertEquals(2, itemState());
        assertSame(e, MainCanvas.slots[s]);
      }
      // Two RSKs lead back to the bag list.
      press(RSK);
      press(RSK);
    }
    bagCursor(0); // the hp potion: "equip" is greyed out
    press(FIRE);
    press(FIRE);
    assertEquals(1, itemState());
    press(RSK);
    assertEquals(0, itemState());
  }

  /** A hp potion raises life, at most to the maximum, and uses one charge. */
  @Test
  public void e_potion() {
    Fighter rick = MainCanvas.units[0];
    rick.hp = (short) (rick.maxHp - 1); // life is lost only in battle
    bagCursor(0);
    press(FIRE);
    press(DOWN); // use
    press(FIRE);
    assertEquals(2, itemState());
    press(FIRE);
    assertEquals(rick.maxHp, rick.hp); // + 50, capped
    // One of the ten starting charges is used.
    assertEquals(9, MainCanvas.slots[0].charges);
    press(RSK);
    press(RSK);
    assertEquals(0, itemState());
  }

  /** Discard asks first; RSK keeps the item, LSK throws it away. */
  @Test
  public void f_discard() {
    bagCursor(17);
    Equipment e = MainCanvas.slots[17];
    press(FIRE);
    // Two DOWNs reach the discard entry.
    press(DOWN);
    press(DOWN);
    press(FIRE);
    assertEquals(3, itemState());
    press(RSK);
    assertEquals(0, itemState());
    assertSame(e, MainCanvas.slots[17]);
    press(FIRE);
    press(DOWN);
    press(DOWN);
    press(FIRE);
    press(LSK);
    assertEquals(0, itemState());
    // An emptied slot has level 0, the mark that d_whoCanEquipWhat skips.
    assertEquals(0, MainCanvas.slots[17].level);
    press(FIRE); // an empty slot opens nothing
    assertEquals(0, itemState());
  }

  /** A talent point raises an open cell; a locked column and an empty purse do nothing. */
  @Test
  public void g_talents() {
    tab(3);
    press(FIRE);
    assertEquals(1, intField(StatusScreen.class, "skillState"));
    Fighter rick = MainCanvas.units[0];
    // The new hero starts with one talent point.
    assertEquals(1, rick.skillPoints);
    press(RIGHT); // cell 4: column 1 needs level 5
    press(FIRE);
    assertEquals(1, rick.skillPoints);
    assertEquals(0, rick.skillLevels[4]);
    press(LEFT); // cell 0
    press(FIRE);
    assertEquals(1, rick.skillLevels[0]);
    assertEquals(0, rick.skillPoints);
    press(FIRE);
    assertEquals(1, rick.skillLevels[0]);
    press(RSK);
    assertEquals(0, intField(StatusScreen.class, "skillState"));
  }

  /** The quest tab shows the text of the current story step. */
  @Test
  public void h_quest() {
    tab(4);
    assertNotNull(StatusScreen.statusText);
    // The key follows the story step, which is step 5 here.
    assertEquals(MainCanvas.storyInfo.getString("step5.quest"), StatusScreen.statusText);
  }

  /**
   * A skill reseter resets the talents and is used up; a home scroll takes the party to
   * town.
   */
  @Test
  public void i_specialItems() {
    tab(2);
    // No key path gives these items in reasonable time (no shop sells them; a won battle drops a
    // home scroll once in a thousand drops).
    Equipment reseter = new Equipment((byte) 9, 1, 1, false);
    reseter.setCharges(1);
    // Slot 17 was emptied by f_discard.
    MainCanvas.slots[17] = reseter;
    bagCursor(17);
    press(FIRE);
    press(DOWN); // use
    press(FIRE);
    assertEquals(5, itemState());
    press(FIRE); // Rick
    press(DOWN); // skill reset
    press(FIRE);
    Fighter rick = MainCanvas.units[0];
    assertArrayEquals(new byte[20], rick.skillLevels);
    // A reset gives back level + 3 points: at level 2, five.
    assertEquals(rick.level + 3, rick.skillPoints);
    // Used up: after its one charge the slot is emptied (level 0).
    assertEquals(0, MainCanvas.slots[17].level);
    press(FIRE);
    assertEquals(0, itemState());
    // A kind 8 item goes into the same slot, and the cursor stays on it.
    MainCanvas.slots[17] = new Equipment((byte) 8, 1, 1, false);
    press(FIRE);
    press(DOWN);
    press(FIRE);
    assertEquals(4, itemState());
    press(FIRE); // town 0
    waitForScreen(7);
    assertEquals(1, Camera.stageId);
    assertEquals(15, MainCanvas.units[0].gridX); // map 1, arrival side 1
    assertEquals(28, MainCanvas.units[0].gridY);
  }

  /**
   * System entries: help, sound, back to the game; "quit" asks, RSK cancels, LSK saves and
   * quits.
   */
  @Test
  public void j_system() {
    tab(5);
    press(DOWN);
    // Entry 1 is help and entry 2 is sound; FIRE on the sound page toggles.
    press(FIRE);
    assertEquals(1, intField(StatusScreen.class, "screenMode"));
    press(RSK);
    press(DOWN);
    press(FIRE);
    assertEquals(2, intField(StatusScreen.class, "screenMode"));
    press(FIRE);
    assertTrue(MainCanvas.soundEnabled);
    press(FIRE);
    assertFalse(MainCanvas.soundEnabled);
    press(RSK);
    // Two UPs from entry 2 reach entry 0, back to the game.
    press(UP);
    press(UP);
    press(FIRE); // back to the game
    waitForScreen(7);
    tab(5);
    press(UP); // wraps to entry 3
    press(FIRE);
    assertEquals(3, intField(StatusScreen.class, "screenMode"));
    press(RSK);
    assertEquals(0, intField(StatusScreen.class, "screenMode"));
    press(FIRE);
    saved = dump(); // for the round trip below
    // LSK saves slot 0 and quits to the title.
    press(LSK);
    waitForScreen(2);
    assertEquals(1, MenuScreen.menuState);
  }

  /** The quit above saved slot 0: its title row shows the map and both heroes. */
  @Test
  public void k_saveRow() {
    MainCanvas.loadSlotSummary((byte) 0);
    // A copy, so later loads into slotSummaries cannot change what l_usedSlotCancel compares
    // against.
    row = MenuScreen.slotSummaries[0].clone();
    // The row as read here: [0] is the map, then each hero's level and active flag, at [1] and
    // [3], then [4] and [6].
    assertEquals(1, row[0]); // the town
    assertEquals(MainCanvas.units[0].level, row[1]);
    assertEquals(1, row[3]); // Rick active
    assertEquals(MainCanvas.units[1].level, row[4]);
    assertEquals(1, row[6]); // Muna active
  }

  /** New game on a used slot asks to overwrite; cancel keeps the save. */
  @Test
  public void l_usedSlotCancel() {
    // The title cursor is still on entry 1 after the quit.
    press(FIRE); // entry 1, slot list
    assertEquals(6, MenuScreen.menuState);
    press(FIRE); // slot 0 is used
    assertEquals(1, intField(MenuScreen.class, "createState"));
    press(DOWN);
    press(FIRE); // cancel
    assertEquals(0, intField(MenuScreen.class, "createState"));
    press(RSK);
    assertEquals(1, MenuScreen.menuState);
    assertEquals(2, MainCanvas.screenState);
    MainCanvas.loadSlotSummary((byte) 0);
    assertEquals(Arrays.toString(row), Arrays.toString(MenuScreen.slotSummaries[0]));
  }

  /** Continue ignores an empty slot and loads a used one: the map at the saved place. */
  @Test
  public void m_continue() {
    // Forget the game in memory, so that what Continue shows can only come from the record store.
    MainCanvas.units = null;
    MainCanvas.slots = null;
    MainCanvas.saveFlag = 0;
    MainCanvas.money = -1;
    Camera.stageId = -1;
    MapScreen.trialLevel = 9;
    MainCanvas.tutorialDone = !MainCanvas.tutorialDone;
    MainCanvas.soundMuted = !MainCanvas.soundMuted;
    MainCanvas.progressFlags = new BitFlags64(-1L);
    // DOWN picks title entry 2, Continue, whose slot list is menu state 5.
    press(DOWN);
    press(FIRE);
    assertEquals(5, MenuScreen.menuState);
    press(DOWN); // slot 1: no data
    press(FIRE);
    assertEquals(5, MenuScreen.menuState);
    assertEquals(2, MainCanvas.screenState);
    // Back up to slot 0.
    press(UP);
    press(FIRE);
    waitForScreen(7);
    assertEquals(5, MainCanvas.saveFlag);
    assertEquals(1, Camera.stageId);
    // Where the home scroll left the hero, as saved by the quit in j_system.
    assertEquals(15, MainCanvas.units[0].gridX);
    assertEquals(28, MainCanvas.units[0].gridY);
  }

  /** Rule: the save and load round trip keeps everything a save holds. */
  @Test
  public void n_roundTrip() {
    // Relies on the dump that j_system took before saving and on the load in m_continue.
    assertEquals(saved, dump());
  }

  /** Title entry 6 hands the portal address to the platform (which then ends the MIDlet). */
  @Test
  public void o_moreGames() {
    tab(5);
    press(FIRE); // system entry 3 again
    press(LSK);
    waitForScreen(2);
    // Five DOWNs from entry 1 reach entry 6.
    for (int i = 0; i < 5; i++) {
      press(DOWN);
    }
    assertEquals(6, MenuScreen.titleSelection);
    assertFalse(gameMIDlet.platformRequested);
    // keyPressed alone: the platform request ends the MIDlet, after which press could not release
    // the key.
    MainCanvas.instance.keyPressed(FIRE);
    waitFor("the platform request", () -> gameMIDlet.platformRequested);
  }
}
