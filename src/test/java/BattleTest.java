import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle and the rules it rests on, played on from one new game: the prologue battle -1,
 * then random encounters on map 2. The methods
 * run in name order and each goes on from the state the previous one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {
  /**
   * These mirror BattleScreen.state values.
   */
  static final int BOOT = 0, TURN_PRE = 1, WIN = 2, DROP = 3, COMMAND = 8, SKILLS = 9, ITEMS = 10,
      TARGET = 14, ALLY = 15, DEFEAT = 22, ESCAPE_FAILED = 24;

  /** The heroes' life when the game saved on entering map 2. */
  static int[] savedLife = new int[2];

  static BattleScreen battle() {
    return MainCanvas.gameScreen;
  }

  static int state() {
    return BattleScreen.state;
  }

  /**
   * Sets a private static of BattleScreen; a byte field needs a Byte value, since Field.set
   * refuses an Integer there.
   */
  static void setStatic(String name, Object value) {
    try {
      java.lang.reflect.Field f = BattleScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** FIRE through talks until the condition holds. */
  static void talkUntil(String what, java.util.function.BooleanSupplier done) {
    // At most 100 presses; waitFor then reports the condition that never held.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      press(FIRE);
    }
    waitFor(what, done);
  }

  /** Waits for a hero's command panel, then picks a command (0 attack .. 3 escape) with UP and FIRE. */
  static void command(int entry) {
    waitTurn();
    // Relies on UP reaching every menu entry in turn.
    while (intField(BattleScreen.class, "menuCursor") != entry) {
      press(UP);
    }
    press(FIRE);
  }

  /** Walks up and down column 15 of map 2 until a random encounter starts. */
  static void walkIntoEncounter() {
    talkUntil("the map", () -> MapScreen.phase == 0);
    walkTo(15, 26);
    Fighter h = MainCanvas.units[0];
    // At most eight legs between rows 6 and 26, twenty tiles each.
    for (int i = 0; i < 8 && MainCanvas.screenState == 7; i++) {
      int key = i % 2 == 0 ? UP : DOWN;
      // Pixel centre of the goal tile: row 6 is 104, row 26 is 424.
      int goal = (i % 2 == 0 ? 6 : 26) * 16 + 8;
      MainCanvas.instance.keyPressed(key);
      waitFor("a walk", () -> MainCanvas.screenState != 7 || h.targetY == goal);
      for (int j = 0; j < 5 && MainCanvas.screenState == 7 && h.facing <= 4; j++) {
        MainCanvas.instance.keyReleased(key); // again if the game missed it
        frames(2);
      }
      waitFor("the hero to stand", () -> MainCanvas.screenState != 7 || h.posY == h.targetY);
    }
    // Screen 5 is the battle.
    waitForScreen(5);
  }

  /** A random encounter on map 2, started with FIRE; returns at the first hero's command panel. */
  static void freshEncounter() {
    walkIntoEncounter();
    press(FIRE);
    waitTurn();
  }

  /**
   * Waits (up to a minute: enemies may act several times) for a hero's command panel, in the next
   * encounter if this battle ends first.
   */
  static void waitTurn() {
    long end = System.currentTimeMillis() + 60000;
    while (!(MainCanvas.screenState == 5 && state() == COMMAND)) {
      // freshEncounter ends in waitTurn, so this carries on into the next battle.
      if (MainCanvas.screenState == 5 && (state() == WIN || state() == DEFEAT)) {
        leaveBattle(); // this battle is over: go on in the next one
        freshEncounter();
        return;
      }
      if (System.currentTimeMillis() > end) {
        String s = "no hero's turn: battle state " + state() + ", active " + BattleScreen.activeUnit
            + ", heroes' life";
        for (Fighter f : MainCanvas.units) {
          s += " " + f.hp + "/" + f.turnState + "/" + f.gauge;
        }
        s += ", enemies' life";
        for (Monster m : battle().enemies) {
          s += " " + m.hp + "/" + m.turnState + "/" + m.gauge;
        }
        fail(s);
      }
      frames(1);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // The battle, played

  /** The prologue's story battle, from a new game (talk 30 on map -1). */
  @Test
  public void a_storyBattle() {
    newGameInPrologue();
    assertEquals(-1, Camera.stageId);
    talkUntil("the battle", () -> MainCanvas.screenState != 7);
    waitForScreen(5);
    assertEquals(1, battle().enemies.length); // boss battle -1: one Blue Dragon
    assertEquals("BlueDragon", Monster.MONSTER_NAMES[battle().enemies[0].monsterId - 1]);
    assertEquals(50, MainCanvas.units[0].level);
    assertTrue(!MainCanvas.units[1].active);
    assertEquals(BOOT, state());
  }

  /** Only FIRE starts the fight; then the units' gauges run and turns are taken. */
  @Test
  public void b_startTheFight() {
    press(LEFT);
    press(DOWN);
    press(RSK);
    assertEquals(BOOT, state());
    assertNull(BattleScreen.battleThread);
    press(FIRE);
    waitFor("the fight", () -> state() != BOOT);
    assertTrue(BattleScreen.battleReady);
    int dragonHp = battle().enemies[0].hp;
    // In the prologue the hero fights on his own (allowEnemyAct); his blows land.
    waitFor("a blow", () -> battle().enemies[0].hp < dragonHp || state() == WIN);
  }

  /** Win - exp panel, exp applied on FIRE, no loot on map -1, back to map 2 (step 3). */
  @Test
  public void c_winTheStoryBattle() {
    waitFor("the win panel", () -> state() == WIN);
    short[] gains = (short[]) field(BattleScreen.class, "expGains");
    // 10 exp per enemy level.
    assertEquals(10 * battle().enemies[0].level, gains[0]);
    int exp = MainCanvas.units[0].exp;
    int level = MainCanvas.units[0].level;
    MainCanvas.instance.keyPressed(FIRE);
    long end = System.currentTimeMillis() + 10000;
    while (state() != DROP && System.currentTimeMillis() < end) { // read at once: map 2 resets
      sleep(2);                                                      // both heroes to level 1
    }
    // FIRE is held until DROP is seen.
    MainCanvas.instance.keyReleased(FIRE);
    assertEquals(DROP, state());
    // The drop roll runs on FIRE; map -1 never drops, so the game leaves for the map at once.
    assertNull(field(BattleScreen.class, "lootItem"));
    assertEquals(level, MainCanvas.units[0].level); // 90 exp is far from level 50's 5000
    assertEquals(exp + gains[0], MainCanvas.units[0].exp);
    waitForScreen(7);
    assertEquals(2, Camera.stageId);
    assertEquals(3, MainCanvas.saveFlag);
    assertTrue(MainCanvas.units[1].active);
  }

  /** A random encounter after 21..29 steps on map 2, against 2-4 of one map-2 monster. */
  @Test
  public void d_randomEncounter() {
    talkUntil("the town", () -> MainCanvas.screenState == 7 && Camera.stageId == 1
        && MainCanvas.saveFlag == 5 && MapScreen.phase == 0);
    walkTo(15, 28);
    MainCanvas.instance.keyPressed(DOWN); // the town's south exit leads onto the world map
    waitFor("the world map", () -> MainCanvas.screenState != 7);
    MainCanvas.instance.keyReleased(DOWN);
    waitForScreen(7);
    walkTo(9, 4);
    press(FIRE); // gate 1: map 2
    waitFor("map 2", () -> MainCanvas.screenState == 7 && Camera.stageId == 2 && MapScreen.phase == 0);
    frames(3);
    for (int i = 0; i < 2; i++) {
      savedLife[i] = MainCanvas.units[i].hp;
    }
    // A one-element array so the lambda can count; a second thread sees every tile change during
    // the walk.
    int[] steps = {0}; // tiles the hero enters from his arrival on, counted on the side
    Thread counter = new Thread(() -> {
      Fighter h = MainCanvas.units[0];
      int x = h.gridX, y = h.gridY;
      for (boolean on = true; on; sleep(2)) {
        // Read before the check, so the tile change that started the battle is still counted.
        on = MainCanvas.screenState == 7; // one more look after the battle starts
        if (h.gridX != x || h.gridY != y) {
          steps[0]++;
          x = h.gridX;
          y = h.gridY;
        }
      }
    });
    counter.start();
    walkIntoEncounter();
    int threshold = intField(MapScreen.class, "stepThreshold");
    assertTrue(threshold >= 21 && threshold <= 29);
    // The encounter comes on exactly the threshold's step.
    assertEquals("steps to the encounter", threshold, steps[0]);
    assertEquals(2, Camera.stageId);
    Monster[] enemies = battle().enemies;
    assertTrue(enemies.length >= 2 && enemies.length <= 4);
    for (int i = 0; i < enemies.length; i++) {
      assertEquals(enemies[0].monsterId, enemies[i].monsterId);
      assertTrue(enemies[i].hp > 0);
    }
    assertTrue(enemies[0].monsterId >= 1 && enemies[0].monsterId <= 3); // map2 monsters=1,2,3
    assertTrue(!BattleScreen.allowEnemyAct);
    press(FIRE);
    waitTurn();
  }

  /**
   * Each hero attacks; the hit lands by the damage rule. Mistakes: a melee hero cannot pick
   * the front column (0, 1) while a back-column enemy (2, 3) lives; FIRE on a fallen target does
   * nothing and the cursor goes to a living enemy.
   */
  @Test
  public void e_attack() {
    encounterWithBackColumn();
    boolean checked = false;
    // At least two turns, and up to six until Rick has aimed with a back-column enemy alive.
    for (int turn = 0; turn < 2 || !checked && turn < 6; turn++) {
      command(0);
      assertEquals(TARGET, state());
      Actor hero = BattleScreen.activeUnit;
      Monster[] en = battle().enemies;
      // Indices 2 and 3 are the back column.
      boolean back = en.length > 2 && en[2].hp > 0 || en.length > 3 && en[3].hp > 0;
      if (hero == MainCanvas.units[0] && back) { // Rick fights in melee (targetMode 0)
        checked = true;
        for (int key : new int[] {LEFT, UP, UP, UP, LEFT, DOWN}) {
          press(key);
          assertTrue("front column picked: " + BattleScreen.selectedIndex, BattleScreen.selectedIndex >= 2);
        }
      }
      Monster target = en[BattleScreen.selectedIndex];
      int hp = target.hp;
      short[] hit = fireAndWatch(target, hero, new int[] {1, 2, 3, 4});
      assertNotNull(hero.name + "'s attack shows no hit on the target", hit);
      checkHit(hero, target, hp, hit);
    }
    assertTrue("Rick never aimed while a back-column enemy lived", checked);
    waitTurn();
    int living = 0;
    for (Monster m : battle().enemies) {
      living += m.hp > 0 ? 1 : 0;
    }
    if (living < 2) {
      leaveBattle();
      freshEncounter();
    }
    command(0);
    Monster[] en = battle().enemies;
    int pick = BattleScreen.selectedIndex;
    en[pick].hp = 0; // the enemy under the cursor has just fallen (no key makes this moment)
    press(FIRE);
    assertEquals("FIRE on a fallen enemy", TARGET, state());
    assertTrue(en[BattleScreen.selectedIndex].hp > 0);
    press(FIRE);
    waitFor("the attack", () -> state() != TARGET);
  }

  /**
   * A skill from the skill list, with its MP paid when it is cast; a skill the hero cannot
   * pay does nothing.
   */
  @Test
  public void f_castSkill() {
    ensureEncounter();
    command(1);
    assertEquals(SKILLS, state());
    Actor hero = BattleScreen.activeUnit;
    short mp = hero.energy;
    hero.energy = 0; // no MP: spending it by keys takes several turns
    press(FIRE);
    assertEquals("skill without MP", SKILLS, state());
    hero.energy = mp;
    press(FIRE);
    int cost = BattleScreen.currentSkill.cost;
    assertTrue(cost > 0 && mp >= cost);
    assertTrue(state() == TARGET || state() == ALLY);
    Actor target = BattleScreen.targets[0];
    // A skill with a cost is queued: the hero's turn ends, the cast comes when his gauge is full.
    short[] effect = fireAndWatch(target, hero, new int[] {5, 6, 7});
    assertNotNull("the skill shows no effect", effect);
    assertEquals(mp - cost, hero.energy);
  }

  /**
   * A healing potion on a hero: one charge used, life restored by the potion's percent of
   * the maximum. A non-potion item cannot be used.
   */
  @Test
  public void g_potion() {
    ensureEncounter();
    command(2);
    assertEquals(ITEMS, state());
    Equipment[] bag = MainCanvas.slots;
    int other = 2;
    // Looks from slot 2 for the first item that is not a potion.
    while (bag[other].kind == 5 || bag[other].kind == 6) {
      other++;
    }
    for (int i = 0; i < other; i++) {
      press(DOWN);
    }
    press(FIRE);
    assertEquals("FIRE on " + Equipment.kindNames[bag[other].kind], ITEMS, state());
    for (int i = 0; i < other; i++) {
      press(UP);
    }
    Equipment potion = bag[0];
    assertEquals(5, potion.kind);
    int charges = potion.charges;
    press(FIRE);
    assertEquals(ALLY, state());
    if (MainCanvas.units[0].hp <= 0) { // FIRE on a fallen hero does nothing
      press(FIRE);
      assertEquals(ALLY, state());
      press(DOWN);
    }
    Actor hero = MainCanvas.units[BattleScreen.selectedIndex];
    int hp = hero.hp;
    short[] heal = fireAndWatch(hero, BattleScreen.activeUnit, new int[] {8});
    assertEquals(charges - 1, potion.charges);
    assertNotNull("no heal shown", heal);
    // effectValue 30 on maxHp 120 heals 36; at least 1.
    int amount = Math.max(1, potion.effectValue * hero.maxHp / 100);
    // A heal shows as a negative value.
    assertEquals(-amount, heal[0]);
    assertEquals(Math.min(hero.maxHp, hp + amount), heal[2]);
  }

  /** LSK shows and hides the aggro lines (dark red links from each enemy to its target). */
  @Test
  public void h_aggroLines() {
    ensureEncounter();
    waitTurn();
    int before = darkRedPixels();
    press(LSK);
    assertEquals(true, field(BattleScreen.class, "showTargetLinks"));
    for (Monster m : battle().enemies) {
      assertTrue(m.hp <= 0 || m.target != null);
    }
    assertTrue("no aggro lines drawn", darkRedPixels() > before);
    press(LSK);
    assertEquals(false, field(BattleScreen.class, "showTargetLinks"));
    assertEquals(before, darkRedPixels());
  }

  /** Run away - a boss fight refuses, an ordinary one lets go (33%) back to the same tile. */
  @Test
  public void i_runAway() {
    ensureEncounter();
    waitTurn();
    byte id = (byte) intField(BattleScreen.class, "battleId");
    setStatic("battleId", Byte.valueOf((byte) 7)); // the water spirit's boss fight (story step 9)
    command(3);
    assertEquals("escape from a boss fight", COMMAND, state());
    assertEquals(5, MainCanvas.screenState);
    setStatic("battleId", Byte.valueOf(id));
    int x = 0, y = 0;
    // Up to 30 tries at a 33% escape.
    for (int i = 0; i < 30 && MainCanvas.screenState == 5; i++) {
      waitTurn(); // (a lost battle goes on in the next encounter)
      x = MainCanvas.units[0].gridX; // the tile where this battle began
      y = MainCanvas.units[0].gridY;
      command(3);
      if (state() == ESCAPE_FAILED) {
        press(RSK);
        assertEquals(ESCAPE_FAILED, state()); // only FIRE closes the panel
        press(FIRE);
      }
    }
    waitForScreen(7);
    assertEquals(2, Camera.stageId);
    assertEquals(x, MainCanvas.units[0].gridX);
    assertEquals(y, MainCanvas.units[0].gridY);
  }

  /**
   * Damage rules beyond the plain hit (BattleScreen.applyDamage, applySkillEffect): a shield buff
   * on the target takes a blow whole (or the blow is dodged); magic against a foe more than 9 levels
   * above the caster is always resisted; a guard of 300 reads the resist table's last row.
   */
  @Test
  public void j_shieldAndResist() {
    boolean shield = false, resist = false, guard = false;
    for (int turn = 0; turn < 16 && !(shield && resist && guard); turn++) {
      ensureEncounter();
      waitTurn();
      Actor hero = BattleScreen.activeUnit;
      if (hero == MainCanvas.units[0] && !shield) {
        command(0);
        Monster t = battle().enemies[BattleScreen.selectedIndex];
        t.addBuff((byte) 2, hero, 0, 2); // a 2-blow shield (no monster in reach casts one)
        Buff buff = null;
        for (Buff b : t.buffs) {
          buff = b != null && b.type == 2 ? b : buff;
        }
        int hp = t.hp;
        short[] hit = fireAndWatch(t, hero, new int[] {1, 2, 3, 4, 9});
        assertNotNull(hit);
        // Type 9 is a blow the shield took, type 1 a dodge.
        assertTrue("a blow through the shield: " + hit[1], hit[1] == 9 || hit[1] == 1);
        assertEquals(hp, hit[2]);
        // Only a blow the shield takes uses up one of its two charges.
        assertEquals(hit[1] == 9 ? 1 : 2, buff.value);
        shield = true;
      } else if (hero == MainCanvas.units[1] && !(resist && guard)) {
        command(1);
        press(DOWN); // Muna's list: magic1 (heal), magic2 (ice arrow, M_ATK), magic6
        press(FIRE);
        assertEquals("magic2", BattleScreen.currentSkill.key);
        assertEquals(TARGET, state());
        Actor t = BattleScreen.targets[0];
        int hp = t.hp;
        if (!guard) {
          t.stats[4] = 300; // a guard past the resist table's last row (none in reach)
          short[] r = fireAndWatch(t, hero, new int[] {5, 6, 7});
          assertNotNull("the spell shows nothing", r);
          assertTrue(r[2] <= hp);
          guard = true;
          continue;
        }
        t.level = (byte) (hero.level + 10); // a foe 10 levels up (none in reach)
        short[] r = fireAndWatch(t, hero, new int[] {5, 6, 7});
        assertNotNull("the spell shows nothing", r);
        assertEquals("resist", 5, r[1]);
        assertEquals(hp, r[2]);
        resist = true;
      } else {
        command(3); // the other hero passes the turn with an escape try
        if (state() == ESCAPE_FAILED) {
          press(FIRE);
        }
      }
    }
    assertTrue(shield && resist && guard);
  }

  /** Defeat; the retry key reloads the save: map 2 at the saved tile, with the saved life. */
  @Test
  public void k_loseAndRetry() {
    if (MainCanvas.screenState == 5) {
      leaveBattle();
    }
    walkIntoEncounter();
    for (Fighter f : MainCanvas.units) {
      f.hp = 0; // the party falls at once: a real loss takes minutes of turns
    }
    press(FIRE);
    waitFor("the defeat", () -> state() == DEFEAT);
    press(FIRE);
    press(UP);
    assertEquals(DEFEAT, state());
    assertEquals(5, MainCanvas.screenState);
    press(LSK);
    waitForScreen(7);
    assertEquals(2, Camera.stageId); // saved on entering map 2 from the world map, at (15,28)
    assertEquals(15, MainCanvas.units[0].gridX);
    assertEquals(28, MainCanvas.units[0].gridY);
    for (int i = 0; i < 2; i++) {
      assertEquals(savedLife[i], MainCanvas.units[i].hp);
      assertEquals(0, MainCanvas.units[i].turnState);
    }
  }

  /**
   * Win rules (BattleScreen.startWin, rollDrop, release): exp 10 x enemy levels to the heroes
   * standing; at most one level per battle (+5 stat points, +1 skill point, full life and MP); a
   * drop goes to the first empty slot, a potion onto its stack below 10, and a full bag takes
   * nothing; a fallen hero comes back with 1 life.
   */
  @Test
  public void l_levelUpAndLoot() {
    if (MainCanvas.screenState == 5) {
      leaveBattle();
    }
    Fighter rick = MainCanvas.units[0], muna = MainCanvas.units[1];
    int need = rick.level * MainCanvas.playerInfo.getInt("expPlus");
    Equipment[] bag = MainCanvas.slots;
    for (int round = 0; round < 2; round++) {
      walkIntoEncounter();
      // Statics set: a level-1 party seldom beats map 2's monsters, so they fall at once.
      for (Monster m : battle().enemies) {
        m.hp = 0;
      }
      if (round == 0) {
        muna.hp = 0; // she falls as well
        rick.exp = 3 * need; // exp enough for three levels
      }
      press(FIRE);
      waitFor("the win", () -> state() == WIN);
      short[] gains = (short[]) field(BattleScreen.class, "expGains");
      int sum = 0;
      for (Monster m : battle().enemies) {
        sum += 10 * m.level;
      }
      assertEquals(sum, gains[0]);
      assertEquals(round == 0 ? 0 : sum, gains[1]);
      // Set after the win so the drop roll reads it.
      MapScreen.mapId = 17; // the trial valley always drops (elsewhere drop% x enemies)
      if (round == 0) {
        // Round 0 leaves slot 17 empty for the drop; round 1 fills it so the bag is full.
        bag[17] = new Equipment(); // an empty slot
        bag[1].charges = 5;
      } else if (bag[17].level <= 0) {
        bag[17] = new Equipment((byte) 0, 1, false); // the bag is full
      }
      bag[0].charges = 10;
      if (round == 1) {
        bag[1].charges = 10;
      }
      // A shallow copy, so assertSame compares the slot objects.
      Equipment[] before = bag.clone();
      int level = rick.level, exp = rick.exp;
      int points = rick.statPoints, skillPoints = rick.skillPoints;
      int munaLevel = muna.level, munaExp = muna.exp;
      press(FIRE);
      assertEquals(DROP, state());
      Equipment loot = (Equipment) field(BattleScreen.class, "lootItem");
      assertNotNull(loot);
      if (round == 0) {
        assertEquals(level + 1, rick.level);
        // One level at most: the need is taken from the exp and the rest stays.
        assertEquals(exp + gains[0] - need, rick.exp);
        assertEquals(points + 5, rick.statPoints);
        assertEquals(skillPoints + 1, rick.skillPoints);
        assertEquals(rick.maxHp, rick.hp);
        assertEquals(rick.maxEnergy, rick.energy);
        assertEquals(munaLevel, muna.level);
        assertEquals(munaExp, muna.exp);
        boolean stacks = loot.kind == 6 && loot.tier == bag[1].tier;
        assertEquals(stacks ? 6 : 5, bag[1].charges);
        if (stacks) {
          assertTrue(bag[17].level <= 0);
        } else {
          assertSame(loot, bag[17]);
        }
      } else {
        assertEquals(10, bag[1].charges);
        assertSame(before[17], bag[17]);
      }
      assertEquals(10, bag[0].charges);
      // Slots 0 to 16 keep their own objects.
      for (int i = 0; i < 17; i++) {
        assertSame(before[i], bag[i]);
      }
      press(FIRE);
      waitForScreen(7);
      if (round == 0) {
        assertEquals(1, muna.hp);
      }
      talkUntil("the map", () -> MapScreen.phase == 0);
    }
  }

  /** Defeat, then the quit key goes to the title menu. */
  @Test
  public void z_loseAndQuit() {
    if (MainCanvas.screenState == 5) {
      leaveBattle();
    }
    walkIntoEncounter();
    for (Fighter f : MainCanvas.units) {
      f.hp = 0; // as in k_loseAndRetry
    }
    press(FIRE);
    waitFor("the defeat", () -> state() == DEFEAT);
    press(RSK);
    waitForScreen(2);
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers

  /** An encounter on map 2 with 3 or 4 enemies (so that a back column exists). */
  static void encounterWithBackColumn() {
    ensureEncounter();
    while (battle().enemies.length < 3) {
      leaveBattle();
      ensureEncounter();
    }
  }

  /** Goes on with the battle running, or starts a random encounter on map 2. */
  static void ensureEncounter() {
    if (MainCanvas.screenState == 5 && state() == BOOT) {
      press(FIRE);
    }
    if (MainCanvas.screenState == 5 && state() != DEFEAT && state() != WIN && state() != DROP) {
      return;
    }
    leaveBattle();
    freshEncounter();
  }

  /** Leaves a battle: escape, leave a win, or retry after a defeat. */
  static void leaveBattle() {
    long end = System.currentTimeMillis() + 120000;
    while (MainCanvas.screenState == 5 && System.currentTimeMillis() < end) {
      if (state() == DEFEAT) {
        press(LSK);
        break;
      } else if (state() == ESCAPE_FAILED || state() == WIN || state() == DROP) {
        press(FIRE);
      } else if (state() == COMMAND) {
        command(3);
      } else {
        frames(1);
      }
    }
    waitForScreen(7);
    talkUntil("the map", () -> MapScreen.phase == 0);
  }

  /**
   * FIRE, then watches the target's float text until the actor's action is over. Returns the first
   * new entry of one of the types: {value, type, target hp right then}, or null.
   */
  static short[] fireAndWatch(Actor target, Actor actor, int[] types) {
    short[][] q = target.damageQueue;
    // The last value of each queue entry, so only new entries count.
    short[] seen = new short[q.length];
    for (int i = 0; i < q.length; i++) {
      seen[i] = q[i][0];
    }
    MainCanvas.instance.keyPressed(FIRE);
    long end = System.currentTimeMillis() + 30000;
    boolean started = false;
    short[] found = null;
    while (System.currentTimeMillis() < end && found == null) {
      for (int i = 0; i < q.length && found == null; i++) {
        short v = q[i][0];
        // A changed nonzero value is a new entry.
        if (v != 0 && v != seen[i]) {
          for (int t : types) {
            if (q[i][2] == t) {
              found = new short[] {v, q[i][2], target.hp};
            }
          }
        }
        seen[i] = v;
      }
      int s = state();
      // The action has begun once the state leaves the selection panels.
      started |= s != TARGET && s != ALLY && s != COMMAND;
      // The action is over when another unit has the turn and the actor has no queued skill.
      if (started && BattleScreen.activeUnit != actor && actor.skill == null
          || s == WIN || s == DEFEAT) {
        break;
      }
      if (started && BattleScreen.activeUnit == actor && s == COMMAND) {
        break;
      }
      if (!started) {
        // Released on the first pass, so FIRE is a short tap.
        MainCanvas.instance.keyReleased(FIRE);
      }
      sleep(5);
    }
    MainCanvas.instance.keyReleased(FIRE);
    frames(1);
    return found;
  }

  /**
   * The basic-attack rule (BattleScreen.applyDamage) on one caught hit: a dodge leaves the life as
   * it was; otherwise the damage is attack*(100-defence%)/1000 +-1/8, split over the hit frames,
   * halved by a parry, doubled by a critical, at least 1, and taken from the target's life.
   */
  static void checkHit(Actor attacker, Actor target, int hpBefore, short[] hit) {
    int type = hit[1], dmg = hit[0];
    if (type == 1) {
      assertEquals("a dodge changes no life", hpBefore, hit[2]);
      return;
    }
    // Defence 200 against level 1: 200 * 75 / 10 / 100 = 15%. Attack 100 then gives base 100 * 85
    // / 100 / 10 = 8, off 1 and, over one hit frame, 7..9.
    int def = Math.min(99, target.stats[1] * 75 / (attacker.level + 9) / 100);
    int base = attacker.stats[0] * (100 - def) / 100 / 10;
    int off = Math.max(1, base / 8);
    int n = attacker.actionIds.length;
    int lo = (base - off) / n, hi = (base + off) / n;
    if (type == 2) {
      lo /= 2;
      hi /= 2;
    } else if (type == 3) {
      lo *= 2;
      hi *= 2;
    }
    lo = Math.max(1, lo);
    hi = Math.max(1, hi);
    assertTrue("damage " + dmg + " of type " + type + " not in " + lo + ".." + hi, dmg >= lo && dmg <= hi);
    assertEquals(Math.max(0, hpBefore - dmg), hit[2]);
  }

  /** Paints the battle screen off-screen and counts the aggro lines' dark red (0x640000) pixels. */
  static int darkRedPixels() {
    javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(
        GameConfig.screenWidth, GameConfig.screenHeight);
    synchronized (MainCanvas.instance) {
      battle().paint(img.getGraphics());
    }
    int[] px = new int[img.getWidth() * img.getHeight()];
    img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    int n = 0;
    for (int p : px) {
      // Alpha is masked off before comparing.
      if ((p & 0xffffff) == 0x640000) {
        n++;
      }
    }
    return n;
  }
}
