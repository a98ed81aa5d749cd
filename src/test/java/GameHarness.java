import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts gameMIDlet in MicroEmulator's headless emulator (large device, record stores in memory,
 * the system class loader so that tests see the game's own statics) and plays it with keys.
 */
public abstract class GameHarness {
  /**
   * The arrows and FIRE are the MIDP codes of the keypad digits 2, 8, 4, 6 and 5; the soft keys
   * have negative codes.
   */
  static final int LSK = -6, RSK = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

  /** One frame of the game loop is at least 100 ms. */
  static final long FRAME = 110;

  /**
   * Every later step reads MainCanvas statics, so this returns only once the game loop thread
   * exists.
   */
  static void startGame() {
    Headless.main(new String[] {"--usesystemclassloader", "--device",
        "org/microemu/device/large/device.xml", "gameMIDlet"});
    waitFor("the game loop", () -> MainCanvas.gameThread != null);
  }

  /** Presses and releases a key as a player does, and lets the game see it. */
  static void press(int key) {
    // The bit the game sets for the key; a slow frame must not leave it unread when press returns.
    int bit = key == LSK ? 0 : key == RSK ? 1 : key == FIRE ? 2 : key == UP ? 3
        : key == DOWN ? 4 : key == LEFT ? 5 : 6;
    MainCanvas.instance.keyPressed(key);
    frames(2);
    // Waits until the game has cleared the key's pressed bit, so that two quick presses cannot
    // fall into one frame. A key not named above is watched on bit 6, the bit of RIGHT.
    waitFor("the game to read key " + key, () -> !MainCanvas.pressedKeys.isPressed(bit));
    MainCanvas.instance.keyReleased(key);
    frames(1);
    waitFor("the game to read the release", () -> !MainCanvas.releasedKeys.isPressed(bit));
  }

  static void frames(int n) {
    try {
      // frames(3) sleeps 330 ms. An interrupt becomes an unchecked exception, so callers need no
      // throws clause.
      Thread.sleep(FRAME * n);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    // Polls once a frame for up to 30 s. The condition is checked before the deadline, so the wait
    // can overrun by one frame.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + " (screen " + MainCanvas.screenState + ")");
      }
      frames(1);
    }
  }

  /** Waits until the transition is over and the given screen runs. */
  static void waitForScreen(int state) {
    waitFor("screen " + state, () -> MainCanvas.screenState == state);
    // The screen state can change before its transition ends; three more frames (330 ms) let it
    // end before keys are sent.
    frames(3);
  }

  /** Reads a field of the game, private or not: a static one when owner is a Class. */
  static Object field(Object owner, String name) {
    try {
      // A Class owner reads a static field of that class itself, not of java.lang.Class.
      // getDeclaredField finds no inherited fields.
      Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      java.lang.reflect.Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner instanceof Class ? null : owner);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  static int intField(Object owner, String name) {
    // Any numeric field type works; a field that is not a number throws ClassCastException.
    return ((Number) field(owner, name)).intValue();
  }

  /** Starts the game with the sound off and a new game in slot 0, and skips the opening. */
  static void newGameInPrologue() {
    startGame();
    waitFor("the sound prompt", () -> intField(SplashScene.getInstance(), "phase") == 1);
    press(RSK);
    waitForScreen(2);
    press(FIRE);
    press(FIRE);
    waitForScreen(4);
    press(RSK);
    waitForScreen(7);
  }

  /**
   * From launch: sound off, a new game in slot 0, the opening skipped and the story played on
   * with FIRE (talk 30, battle -1, map 2, talks 5, 6 and 31) up to the town: map 1, step 5, the
   * hero at (11,16); the game autosaved slot 0 on entering the town.
   */
  static void newGameInTown() {
    newGameInPrologue();
    // Each press blocks until the game reads it. After 90 s the loop gives up, and the check below
    // reports the map and step it reached.
    long end = System.currentTimeMillis() + 90000;
    while (!(MainCanvas.screenState == 7 && Camera.stageId == 1 && MainCanvas.saveFlag == 5
        && MapScreen.phase == 0) && System.currentTimeMillis() < end) {
      press(FIRE);
    }
    waitForScreen(7);
    if (Camera.stageId != 1 || MainCanvas.saveFlag != 5) {
      fail("no town: map " + Camera.stageId + " step " + MainCanvas.saveFlag);
    }
  }

  /** Walks the hero to tile (x, y), first across, then up or down, holding the arrow keys. */
  static void walkTo(int x, int y) {
    if (MainCanvas.screenState != 7) {
      fail("not on a map but on screen " + MainCanvas.screenState);
    }
    walkAxis(x, true);
    walkAxis(y, false);
    Fighter h = MainCanvas.units[0];
    // A tile's centre in pixels is tile * 16 + 8: tile (11,16) is (184,264).
    if (h.posX != x * 16 + 8 || h.posY != y * 16 + 8) {
      fail("hero at " + h.gridX + "," + h.gridY + ", not at " + x + "," + y);
    }
  }

  private static void walkAxis(int goal, boolean across) {
    Fighter h = MainCanvas.units[0];
    // Up to four tries per axis, each choosing its direction anew, in case the hero stops short of
    // the goal or passes it.
    for (int tries = 0; tries < 4 && (across ? h.posX : h.posY) != goal * 16 + 8; tries++) {
      int at = across ? h.posX : h.posY;
      // at < goal * 16 compares with the goal tile's near edge: from 184 towards tile 12 (edge
      // 192) the hero goes RIGHT.
      int key = across ? (at < goal * 16 ? RIGHT : LEFT) : (at < goal * 16 ? DOWN : UP);
      MainCanvas.instance.keyPressed(key);
      // Holds the key for at most 20 s, polling every 5 ms. On timeout it releases the key anyway,
      // and the next try starts from where the hero stands.
      long end = System.currentTimeMillis() + 20000;
      // Lets go as soon as the hero is bound for the goal tile, so he stops there.
      while ((across ? h.targetX : h.targetY) != goal * 16 + 8
          && System.currentTimeMillis() < end) {
        sleep(5);
      }
      stop(key);
    }
  }

  /** Releases a held arrow key (again if the release was lost) and waits until the hero stands. */
  static void stop(int key) {
    Fighter h = MainCanvas.units[0];
    // Releases once, then again two frames apart, five times at most, while facing stays in 1..4.
    for (int i = 0; i < 5 && (i == 0 || h.facing >= 1 && h.facing <= 4); i++) {
      MainCanvas.instance.keyReleased(key);
      frames(2);
    }
    // When the targets equal the position, the step under way has ended.
    waitFor("the hero to stand", () -> h.posX == h.targetX && h.posY == h.targetY);
    frames(1);
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
