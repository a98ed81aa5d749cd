import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts gameMIDlet in MicroEmulator's headless emulator (large device, record stores in memory,
 * the system class loader so that tests see the game's own statics) and plays it with keys.
 */
public abstract class GameHarness {
  static final int LSK = -6, RSK = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

  /** One frame of the game loop is at least 100 ms. */
  static final long FRAME = 110;

  static void startGame() {
    Headless.main(new String[] {"--usesystemclassloader", "--device",
        "org/microemu/device/large/device.xml", "gameMIDlet"});
    waitFor("the game loop", () -> MainCanvas.gameThread != null);
  }

  /** Presses and releases a key as a player does, and lets the game see it. */
  static void press(int key) {
    MainCanvas.instance.keyPressed(key);
    frames(2);
    MainCanvas.instance.keyReleased(key);
    frames(1);
  }

  static void frames(int n) {
    try {
      Thread.sleep(FRAME * n);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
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
    frames(3);
  }
}
