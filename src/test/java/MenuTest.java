import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Launch, the title menu and its pages, the opening and the ending, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
  /** Steps the title cursor to entry n (1..7) and presses FIRE. */
  static void titleEntry(int n) {
    // At most seven steps towards n, with no wrap. The assert reports a cursor that got stuck.
    for (int i = 0; i < 7 && MenuScreen.titleSelection != n; i++) {
      press(MenuScreen.titleSelection < n ? DOWN : UP);
    }
    assertEquals(n, MenuScreen.titleSelection);
    press(FIRE);
  }

  /** The logo, then the sound prompt; only a soft key answers it; then the title. */
  @Test
  public void a_launch() {
    // Tests run in name order on one shared game: each starts on the screen that the one before
    // left.
    startGame();
    assertEquals(0, MainCanvas.screenState);
    waitFor("the sound prompt", () -> intField(SplashScene.getInstance(), "phase") == 1);
    // Neither FIRE nor UP may answer the prompt: the phase stays 1.
    press(FIRE);
    press(UP);
    assertEquals(1, intField(SplashScene.getInstance(), "phase"));
    press(RSK);
    waitForScreen(2);
    assertFalse(MainCanvas.soundEnabled); // RSK = sound off
    assertEquals(1, MenuScreen.menuState);
    assertNull(MenuScreen.menuMusic);
  }

  /** Hiding the canvas pauses the game; other keys are dropped; FIRE resumes. */
  @Test
  public void b_pause() {
    // Calls the MIDP hide callback directly.
    gameMIDlet.canvas.hideNotify();
    assertTrue(MainCanvas.paused);
    press(DOWN);
    assertTrue(MainCanvas.paused);
    press(FIRE);
    assertFalse(MainCanvas.paused);
    // Two frames let the resumed loop run, so a DOWN kept through the pause would show by now.
    frames(2);
    assertEquals(1, MenuScreen.titleSelection); // the DOWN was not kept
    press(DOWN);
    assertEquals(2, MenuScreen.titleSelection);
  }

  /** The option toggles the sound and the menu music at once; RSK goes back. */
  @Test
  public void c_sound() {
    titleEntry(4);
    assertEquals(2, MenuScreen.menuState);
    // FIRE turns the sound on and UP turns it off again: either key toggles.
    press(FIRE);
    waitFor("the menu music", () -> MenuScreen.menuMusic != null); // slow: opens the synthesizer
    assertTrue(MainCanvas.soundEnabled);
    press(UP);
    waitFor("the music to stop", () -> MenuScreen.menuMusic == null);
    assertFalse(MainCanvas.soundEnabled);
    press(RSK);
    assertEquals(1, MenuScreen.menuState);
  }

  /** Help turns between its two pages, no further; scrolling stops at the top; RSK back. */
  @Test
  public void d_help() {
    titleEntry(3);
    assertEquals(3, MenuScreen.menuState);
    // The top of page 0. Page 1 must show the same top after the turn, and UP there must not go
    // above it.
    int top = intField(MenuScreen.class, "helpScrollY");
    // LEFT on the first page does nothing, and neither does a second RIGHT on the last.
    press(LEFT);
    assertEquals(0, intField(MenuScreen.class, "helpPage"));
    press(RIGHT);
    press(RIGHT);
    assertEquals(1, intField(MenuScreen.class, "helpPage"));
    press(UP);
    assertEquals(top, intField(MenuScreen.class, "helpScrollY"));
    press(LEFT);
    assertEquals(0, intField(MenuScreen.class, "helpPage"));
    press(RSK);
    assertEquals(1, MenuScreen.menuState);
  }

  /** About shows; its short text does not scroll either way; RSK back. */
  @Test
  public void e_about() {
    titleEntry(5);
    assertEquals(4, MenuScreen.menuState);
    int top = intField(MenuScreen.class, "aboutScrollY");
    // UP then DOWN must leave the scroll where it was.
    press(UP);
    press(DOWN);
    assertEquals(top, intField(MenuScreen.class, "aboutScrollY"));
    press(RSK);
    assertEquals(1, MenuScreen.menuState);
  }

  /** A new game in an empty slot (the list wraps) starts the opening with the start kit. */
  @Test
  public void f_newGame() {
    titleEntry(1);
    assertEquals(6, MenuScreen.menuState);
    press(UP); // slot 0 -> slot 5
    press(FIRE);
    waitForScreen(4);
    assertEquals(5, MainCanvas.activeSlot);
    assertEquals(0, MainCanvas.money);
    assertEquals(0, MainCanvas.saveFlag);
    assertEquals(2, MainCanvas.units.length);
    assertEquals(18, MainCanvas.slots.length);
    // The start kit: slot 0 holds kind 5 with 10 charges (the hp potion StatusAndSaveTest uses),
    // and slot 1 holds kind 6 with 5. The other 16 slots are at level 25.
    assertEquals(5, MainCanvas.slots[0].kind);
    assertEquals(10, MainCanvas.slots[0].charges);
    assertEquals(6, MainCanvas.slots[1].kind);
    assertEquals(5, MainCanvas.slots[1].charges);
    for (int i = 2; i < 18; i++) {
      assertEquals(25, MainCanvas.slots[i].level);
    }
  }

  /**
   * Held FIRE runs the five pages fast; the roll ends on map -1 at (12,22) with talk 30.
   */
  @Test
  public void g_opening() {
    // keyPressed without a release keeps FIRE held. press would release it and wait for each read.
    MainCanvas.instance.keyPressed(FIRE);
    waitFor("the last page", () -> intField(StoryRoll.class, "pageIndex") == 4);
    assertEquals(4, MainCanvas.screenState);
    waitForScreen(7);
    // Released only on the map, so later presses start with FIRE up.
    MainCanvas.instance.keyReleased(FIRE);
    assertEquals(1, MainCanvas.saveFlag);
    assertEquals(-1, Camera.stageId);
    assertEquals(12, MainCanvas.units[0].gridX);
    assertEquals(22, MainCanvas.units[0].gridY);
    // Phase 1 with talk 30: the first talk is running when the map opens.
    assertEquals(1, MapScreen.phase);
    assertEquals(30, TalkScene.talkId);
  }

  /**
   * On map 30 at step 31 talk 28 plays, then the ending roll, then the title; the skip key
   * ends the ending roll the same way.
   */
  @Test
  public void h_ending() {
    // Two runs through the same ending: first with FIRE held, then with the skip key.
    toTheEndingRoll();
    MainCanvas.instance.keyPressed(FIRE);
    waitForScreen(2);
    MainCanvas.instance.keyReleased(FIRE);
    assertEquals(1, MenuScreen.menuState);
    toTheEndingRoll();
    press(RSK);
    waitForScreen(2);
    assertEquals(32, MainCanvas.saveFlag);
    assertEquals(1, MenuScreen.menuState);
  }

  static void toTheEndingRoll() {
    // The ending lies behind the whole story: the party is sent to map 30 at step 31 the way
    // the talks send it (no key path in reasonable time).
    MainCanvas.saveFlag = 31;
    LoadingScreen.start2(MainCanvas.screenState, Camera.stageId, 7, (byte) 30, 8, 10);
    waitForScreen(7);
    // Arrival moves the step from 31 to 32 and starts talk 28.
    assertEquals(32, MainCanvas.saveFlag);
    assertEquals(28, TalkScene.talkId);
    // At most 20 FIREs to get through talk 28. The loop ends as soon as the map screen is left.
    for (int i = 0; i < 20 && MainCanvas.screenState == 7; i++) {
      press(FIRE);
    }
    waitForScreen(4);
    assertEquals(1, intField(StoryRoll.class, "mode"));
  }

  /** Exit asks first (LSK cancels), then RSK, RSK closes the MIDlet. */
  @Test
  public void i_exit() {
    titleEntry(7);
    assertEquals(7, MenuScreen.menuState);
    press(LSK);
    assertEquals(1, MenuScreen.menuState);
    titleEntry(7);
    // RSK leads to the confirmation, quitState 1; a second RSK closes.
    press(RSK);
    assertEquals(1, intField(MenuScreen.class, "quitState"));
    // keyPressed alone: the close leaves MainCanvas.instance null, as the wait checks, so press
    // would throw when it calls keyReleased.
    MainCanvas.instance.keyPressed(RSK);
    waitFor("the MIDlet to close", () -> MainCanvas.instance == null);
  }
}
