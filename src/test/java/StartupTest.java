import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: launch, answer the sound prompt, and reach the title menu. */
public class StartupTest extends GameHarness {
  @Test
  public void soundPromptLeadsToTheTitleMenu() {
    startGame();
    assertEquals(0, MainCanvas.screenState);
    frames(20);
    press(FIRE); // only the soft keys answer the prompt
    assertEquals(0, MainCanvas.screenState);
    press(RSK);
    waitForScreen(2);
    assertTrue(MainCanvas.soundMuted || !MainCanvas.updatesEnabled);
  }
}
