/*
 * Runs the game as one full-screen canvas. A background thread ticks about ten times a second: it
 * updates the active screen, hands it the keys pressed and released since the last tick, then
 * repaints. A numeric screenState picks which screen class gets the update, input and paint calls.
 * The paused flag overrides all three with a pause screen and stops that screen's music. Key
 * events arrive on the platform thread and are folded into two 64-bit flag sets that each tick
 * consumes and clears, while static helpers draw panels, triangles, bitmap numbers and clipped,
 * outlined text, and record-store routines save and load the settings record and per-slot game
 * state in a fixed field order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Keeps all shared game state in static fields, so any screen class reaches it without a
 * reference; the constructor records the single instance and starts the tick thread.
 */
public class MainCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Points at the most recently constructed canvas.
   */
  public static MainCanvas instance;

  /**
   * The run loop keeps ticking only while the thread executing it is this one, so replacing or
   * clearing this field makes the loop exit after its current frame.
   */
  public static Thread gameThread;

  /**
   * While true, paint shows only the pause screen, updateScreen does nothing and keyPressed only
   * listens for the resume keys.
   */
  public static boolean paused = false;

  /**
   * Gates both stopping music on pause and restarting it on resume.
   */
  public static boolean soundEnabled = true;

  public static Graphics graphics;

  public static Font font;

  public static PropertyFile systemInfo;

  public static PropertyFile storyInfo;

  public static PropertyFile tempInfo;

  public static PropertyFile tacticInfo;

  public static PropertyFile enemyInfo;

  public static PropertyFile skillInfo;

  public static PropertyFile buffInfo;

  public static PropertyFile itemInfo;

  public static PropertyFile playerInfo;

  private static SpriteImage softKeyImage;

  private static SpriteImage markerImage;

  private static SpriteImage numberImage;

  public static SpriteAnimation selectAnim;

  public static SpriteImage dirTriImage;

  public static SpriteImage brownTriImage;

  public static SpriteImage arrowImage;

  public static int pendingCount = 0;

  /**
   * Selects the active screen for update, input and paint: 0 splash, 1 loading, 2 menu, 4 story
   * roll, 5 battle, 6 status, 7 map, 8 item view, 9 socketing. State 3 has no handler in any of
   * the dispatchers.
   */
  public static int screenState;

  /**
   * Raw key code from the most recent press or release, overwritten by each event; lastGameAction
   * below holds its MIDP game action.
   */
  public static int lastKeyCode;

  public static int lastGameAction;

  /**
   * Milliseconds the last frame's work took, used to size the wait that pads each frame to 100 ms.
   */
  private static long frameTime;

  /**
   * One bit per logical key, set by keyPressed and cleared after each tick's dispatch: bit 0 left
   * soft key, 1 right soft key, 2 fire or 5, 3 up or 2, 4 down or 8, 5 left or 4, 6 right or 6.
   */
  public static BitFlags64 pressedKeys;

  /**
   * Same bit layout as pressedKeys, filled by keyReleased and cleared after each tick.
   */
  public static BitFlags64 releasedKeys;

  /**
   * Shared generator behind randomInRange.
   */
  private static Random random;

  public static long tickCount;

  /**
   * Party units; saveGameSlot and loadGameSlot walk the whole array, so it must be allocated and
   * filled before either is called.
   */
  public static Fighter[] units;

  /**
   * Read from player.info under playerSum and truncated to a byte; loadGameSlot uses it to skip
   * the per-unit summary entries.
   */
  public static byte playerCount;

  /**
   * Bag contents written in order by saveGameSlot and replaced element by element on load, so the
   * array length fixes how many entries a record holds.
   */
  public static Equipment[] slots;

  public static int bagSize;

  public static int money;

  public static byte activeSlot;

  /**
   * First byte of every game-slot record.
   */
  public static byte saveFlag;

  /**
   * Grid position of the first unit as read back by loadGameSlot; loading stores it here and does
   * not move units[0] itself.
   */
  public static int savedGridX;

  public static int savedGridY;

  public static SpriteImage coinImage;

  public static boolean tutorialDone = false;

  public static boolean soundMuted = false;

  /**
   * Up to 64 progress flags, persisted as a single long in each slot record.
   */
  public static BitFlags64 progressFlags = new BitFlags64();

  public static byte difficulty;

  public static StringBuffer[] textBuffers = new StringBuffer[5];

  public static BattleScreen gameScreen;

  public static int frameIndex;

  /**
   * Sets defaults, loads the data files and shared images, and fixes the screen at 240 by 320. It
   * then reads the settings record and starts the tick thread last, so run only sees statics that
   * are already set.
   */
  public MainCanvas()
  {
    instance = this;
    bagSize = 18;
    difficulty = 3;
    pressedKeys = new BitFlags64();
    releasedKeys = new BitFlags64();
    random = new Random();

    font = Font.getFont(0, 0, 8);

    systemInfo = new PropertyFile("/system.info");

    tacticInfo = new PropertyFile("/tactic.info");

    playerInfo = new PropertyFile("/player.info");

    buffInfo = new PropertyFile("/buff.info");

    itemInfo = new PropertyFile("/item.info");

    playerCount = (byte)playerInfo.getInt("playerSum");

    dirTriImage = SpriteImage.load("/dirTri.png");

    brownTriImage = SpriteImage.load("/brownTri.png");

    selectAnim = new SpriteAnimation("/selectTri.ani");

    coinImage = SpriteImage.load("/coinSilver.png");

    // The content area is the screen less 8 px on each side: 224 by 304.
    GameConfig.screenWidth = 240;
    GameConfig.screenHeight = 320;
    GameConfig.cameraX = 8;
    GameConfig.cameraY = 8;
    GameConfig.contentWidth = GameConfig.screenWidth - 16;
    GameConfig.contentHeight = GameConfig.screenHeight - 16;

    screenState = 0;

    SplashScene.getInstance().loadAssets((Vector) null);

    // Reads GameConfig.fontHeight, so it must already be set at this point; a 16-px font gives 3 *
    // 16 + 2 = 50.
    Equipment.detailHeight = (short)(3 * GameConfig.fontHeight + 2);

    loadSystemInfo();

    gameScreen = new BattleScreen();

    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Sets the pause and stops only the music owned by the current screen; the battle state stops
   * both its main and its victory track. The repaint queues the pause screen.
   */
  public void pauseGame()
  {
    paused = true;

    if (soundEnabled)
    {
      switch (screenState)
      {
      case 2:
        if ((MenuScreen.menuMusic != null) && (MenuScreen.menuMusic.playing)) {
          MenuScreen.menuMusic.stop();
        }
        break;
      case 4:
        if ((StoryRoll.bgm != null) && (StoryRoll.bgm.playing)) {
          StoryRoll.bgm.stop();
        }
        break;
      case 5:
        if ((BattleScreen.battleMusic != null) && (BattleScreen.battleMusic.playing)) {
          BattleScreen.battleMusic.stop();
        }
        if ((BattleScreen.battleWinMusic != null) && (BattleScreen.battleWinMusic.playing)) {
          BattleScreen.battleWinMusic.stop();
        }
        break;
      case 7:
        if ((MapScreen.bgmPlayer != null) && (MapScreen.bgmPlayer.playing)) {
          MapScreen.bgmPlayer.stop();
        }
        break;
      case 0:
      case 1: case 3: case 6: case 8: } 
    }
    repaint();
  }

  public void showNotify() {
  }

  /**
   * The platform calls this whenever the canvas leaves the display, so losing the display always
   * pauses.
   */
  public void hideNotify() {
    pauseGame();
  }

  /**
   * Stores the Graphics in the static field for the helpers and sets the shared font. It then
   * paints either the pause screen or the screen chosen by screenState; states with no case paint
   * nothing.
   */
  public void paint(Graphics paramGraphics)
  {
    graphics = paramGraphics;

    graphics.setFont(font);

    if (paused)
    {
      drawPauseScreen(graphics);
      return;
    }

    switch (screenState)
    {
    case 0:
      SplashScene.getInstance().paint(graphics);
      break;
    case 1:
      LoadingScreen.paint(graphics);
      break;
    case 2:
      MenuScreen.drawScreen(graphics);
      break;
    case 4:
      StoryRoll.paint(graphics);
      break;
    case 5:
      gameScreen.paint(graphics);
      break;
    case 6:
      StatusScreen.paint(graphics);
      break;
    case 7:
      MapScreen.render(graphics);
      break;
    case 8:
      ItemRenderer.paint(graphics);
      break;
    case 9:
      SocketingScreen.paint(graphics);
    case 3:
    }
  }

  /**
   * Fills the screen with the background colour and places two lines around mid-height. Anchor 17
   * is TOP|HCENTER, and a chunk size of 99 keeps each short string on one line.
   */
  private static void drawPauseScreen(Graphics paramGraphics)
  {
    int width = GameConfig.screenWidth;
    int height = GameConfig.screenHeight;

    fillBackground(paramGraphics, width, height);

    int y = height / 2 - GameConfig.fontHeight;

    drawText(paramGraphics, "游戏暂停", 99, 17, width / 2, y, 0, 16777215, false, 0);

    y += GameConfig.fontHeight + 2;

    drawText(paramGraphics, "确认键恢复", 99, 17, width / 2, y, 0, 16777215, false, 0);
  }

  /**
   * Runs once per tick from run: advances the shared selection-triangle animation, then updates
   * the active screen.
   */
  private static void updateScreen()
  {
    if (paused)
    {
      return;
    }

    selectAnim.update();
    // An index of -1 means the animation has stopped, so animation 0 restarts and the triangles
    // keep moving.
    if (selectAnim.animIndex == -1) {
      selectAnim.setAnimation(0);
    }

    switch (screenState)
    {
    case 0:
      SplashScene.getInstance().tick();
      // the splash screen also drives the loading screen
    case 1:
      LoadingScreen.update();
      break;
    case 2:
      MenuScreen.update();
      break;
    case 4:
      StoryRoll.update();
      break;
    case 5:
      gameScreen.update();
      break;
    case 6:
      StatusScreen.tick();
      break;
    case 7:
      MapScreen.update();
      break;
    case 8:
      ItemRenderer.update();
      break;
    case 9:
      SocketingScreen.tickSocketing();
      break;
    case 3:
    }
  }

  /**
   * Records the key and, while paused, only checks for resume. Otherwise it maps the key into
   * pressedKeys twice, by game action and by raw code, so navigation keys and the numeric keypad
   * set the same bits; setting a bit twice is harmless.
   */
  public void keyPressed(int keyCode)
  {
    lastKeyCode = keyCode;
    lastGameAction = getGameAction(keyCode);

    // While paused no press reaches pressedKeys; fire (game action 8) or key 53, the '5' digit,
    // calls resumeGame.
    if (paused)
    {
      switch (lastGameAction)
      {
      case 8:
        resumeGame();
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      }

      switch (keyCode)
      {
      case 53:
        resumeGame();
        break;
      default:
        break;
      }

      return;
    }

    // MIDP game actions: 8 FIRE, 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT.
    switch (lastGameAction)
    {
    case 8:
      pressedKeys.setBit(2, 1);
      break;
    case 1:
      pressedKeys.setBit(3, 1);
      break;
    case 6:
      pressedKeys.setBit(4, 1);
      break;
    case 2:
      pressedKeys.setBit(5, 1);
      break;
    case 5:
      pressedKeys.setBit(6, 1);
    case 0:
    case 3:
    case 4:
    case 7:
    }

    // -6 and -7 are the FullCanvas left and right soft keys; 50, 52, 53, 54 and 56 are the digits
    // 2, 4, 5, 6 and 8. The other listed codes are accepted and ignored.
    switch (keyCode)
    {
    case -6:
      pressedKeys.setBit(0, 1);
      break;
    case -7:
      pressedKeys.setBit(1, 1);
      break;
    case 50:
      pressedKeys.setBit(3, 1);
      break;
    case 52:
      pressedKeys.setBit(5, 1);
      break;
    case 53:
      pressedKeys.setBit(2, 1);
      break;
    case 54:
      pressedKeys.setBit(6, 1);
      break;
    case 56:
      pressedKeys.setBit(4, 1);
      break;
    case -20:
    case -21:
    case -22:
    case -23:
    case 49:
    case 51:
    case 55:
    case 57:
    }
  }

  /**
   * Restarts music for the menu (only when menuState is not 0), story roll and map states; other
   * states resume without music. It expects the player objects of those states to exist. paused is
   * cleared only after the music call.
   */
  private void resumeGame()
  {
    if (soundEnabled)
    {
      switch (screenState)
      {
      case 2:
        if ((MenuScreen.menuState != 0) && (!MenuScreen.menuMusic.playing)) {
          MenuScreen.menuMusic.play();
        }
        break;
      case 4:
        if (!StoryRoll.bgm.playing) {
          StoryRoll.bgm.play();
        }
        break;
      case 7:
        if (!MapScreen.bgmPlayer.playing) {
          MapScreen.bgmPlayer.play();
        }
        break;
      case 0:
      case 1:
      case 3:
      case 5:
      case 6:
      }
    }

    paused = false;
  }

  /**
   * Mirrors keyPressed into releasedKeys with the same bit layout but is not gated by paused, so
   * releases during a pause are still recorded and dispatched on the next tick.
   */
  public void keyReleased(int keyCode)
  {
    lastKeyCode = keyCode;
    lastGameAction = getGameAction(keyCode);

    switch (lastGameAction)
    {
    case 8:
      releasedKeys.setBit(2, 1);
      break;
    case 1:
      releasedKeys.setBit(3, 1);
      break;
    case 6:
      releasedKeys.setBit(4, 1);
      break;
    case 2:
      releasedKeys.setBit(5, 1);
      break;
    case 5:
      releasedKeys.setBit(6, 1);
    case 0:
    case 3:
    case 4:
    case 7:
    }

    switch (keyCode)
    {
    case -6:
      releasedKeys.setBit(0, 1);
      break;
    case -7:
      releasedKeys.setBit(1, 1);
      break;
    case 50:
      releasedKeys.setBit(3, 1);
      break;
    case 52:
      releasedKeys.setBit(5, 1);
      break;
    case 53:
      releasedKeys.setBit(2, 1);
      break;
    case 54:
      releasedKeys.setBit(6, 1);
      break;
    case 56:
      releasedKeys.setBit(4, 1);
    case -20:
    case -21:
    case -22:
    case -23:
    case 49:
    case 51:
    case 55:
    case 57:
    }
  }

  /**
   * Hands pressedKeys to the active screen; only the splash screen gets the flags as an argument,
   * the rest read the static field, and the status screen takes its input through its update
   * method. Clearing afterwards makes each press visible for exactly one tick.
   */
  private void processPressedKeys()
  {
    switch (screenState)
    {
    case 0:
      SplashScene.getInstance().handleInput(pressedKeys);
      break;
    case 3:
      break;
    case 8:
      ItemRenderer.handleInput();
      break;
    case 2:
      MenuScreen.handleInput();
      break;
    case 4:
      StoryRoll.handleInput();
      break;
    case 5:
      gameScreen.handleKey();
      break;
    case 6:
      StatusScreen.update();
      break;
    case 1:
      break;
    case 7:
      MapScreen.handleInput();
      break;
    case 9:
      SocketingScreen.handleInput();
    }

    pressedKeys.clear();
  }

  /**
   * Only the story roll and map screens react to releases; the flags are cleared every tick
   * regardless of state.
   */
  private void processReleasedKeys()
  {
    switch (screenState)
    {
    case 4:
      StoryRoll.handleKeyRelease();
      break;
    case 7:
      MapScreen.handleKeyRelease();
      break;
    case 0:
    case 1:
    case 2:
    case 3:
    case 5:
    case 6:
    case 8:
    }

    releasedKeys.clear();
  }

  /**
   * Tick loop, skipped entirely when gameMIDlet.platformRequested is set. Each pass runs update,
   * then input, then a synchronous repaint. serviceRepaints blocks until paint finishes, so the
   * measured frame time includes drawing.
   */
  public void run()
  {
    if (!gameMIDlet.platformRequested)
    {
      Thread localThread = Thread.currentThread();
      try
      {
        while (localThread == gameThread)
        {
          long frameStart = System.currentTimeMillis();
          // While the canvas is hidden the work is skipped, but the loop still paces itself.
          if (isShown())
          {
            updateScreen();

            processPressedKeys();
            processReleasedKeys();

            repaint();
            serviceRepaints();
          }

          frameTime = (System.currentTimeMillis() - frameStart);
          // Pads each frame to 100 ms, about ten ticks a second: a 30 ms frame waits 70 ms, and a
          // frame of 100 ms or more does not wait.
          if (frameTime < 100L)
          {
            synchronized (this)
            {
              // wait needs the monitor of this, hence the synchronized block; an interrupt ends
              // the thread through the catch below.
              wait(100L - frameTime);
            }
          }

          gameMIDlet.exitGame();
        }
      }
      catch (InterruptedException localInterruptedException)
      {
        return;
      }
    }
  }

  /**
   * Returns a value from paramInt1 to paramInt2 inclusive. With 2 and 5 the span is 4, so
   * abs(nextInt()) % 4 gives 0..3, and adding 2 gives 2..5. Equal bounds return the bound without
   * touching the generator.
   */
  public static int randomInRange(int paramInt1, int paramInt2)
  {
    if (paramInt1 != paramInt2)
    {
      return Math.abs(random.nextInt()) % (paramInt2 - paramInt1 + 1) + paramInt1;
    }

    return paramInt1;
  }

  /**
   * Approximates the distance between two points from integer shifts, weighting the larger
   * absolute delta by 246/256 and the smaller by 102/256.
   */
  public static int octileDistance(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = paramInt1 - paramInt3;
    int j = paramInt2 - paramInt4;

    if (i < 0)
    {
      i = -i;
    }
    if (j < 0)
    {
      j = -j;
    }

    int k;
    int m;
    // m ends up as the larger delta and k the smaller. For deltas 3 and 4: 4 * 246 + 3 * 102 =
    // 1290, and 1290 >> 8 = 5. The final shift applies to the whole sum because >> binds more
    // loosely than + and -.
    if (i < j)
    {
      k = i;
      m = j;
    }
    else
    {
      k = j;
      m = i;
    }

    // approximates the straight-line distance with shifts only
    return (m << 8) + (m << 3) - (m << 4) - (m << 1) + (k << 7) - (k << 5) + (k << 3) - (k << 1) >> 8;
  }

  /**
   * Draws the shared selection animation from the direction-triangle sheet, with the third
   * argument as the animation id. Callers here pass 2 and 3 for the left and right sides and 0 and
   * 1 for above and below. The id stays set on the shared animation after the call.
   */
  public static void drawSelectTri(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    if (selectAnim.animId != paramInt3)
    {
      selectAnim.animId = (byte)paramInt3;
    }
    selectAnim.drawAt(paramGraphics, dirTriImage.image, paramInt1, paramInt2);
  }

  /**
   * Same as drawSelectTri but draws from the brown triangle sheet; both use one animation object
   * and its id.
   */
  public static void drawBrownSelectTri(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    if (selectAnim.animId != paramInt3)
    {
      selectAnim.animId = (byte)paramInt3;
    }
    selectAnim.drawAt(paramGraphics, brownTriImage.image, paramInt1, paramInt2);
  }

  /**
   * Draws a vertical line of length paramInt3 from (x, y), capped at both ends by arrows.png,
   * which loads on first use. A 5-by-7 clip at the top shows the image's top rows anchored
   * TOP|HCENTER (17). A clip at the bottom shows its bottom rows anchored BOTTOM|HCENTER (33).
   */
  public static void drawVerticalArrow(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    int headHeight = 7;

    paramGraphics.setClip(paramInt1 - 2, paramInt2, 5, headHeight);
    if (arrowImage == null) {
      arrowImage = SpriteImage.load("/arrows.png");
    }
    paramGraphics.drawImage(arrowImage.image, paramInt1, paramInt2, 17);

    // The clip is reset before the line so the head's clip does not cut the line off.
    paramGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    paramGraphics.setColor(3221528);
    paramGraphics.drawLine(paramInt1, paramInt2, paramInt1, paramInt2 + paramInt3 - 1);

    paramGraphics.setClip(paramInt1 - 2, paramInt2 + paramInt3 - headHeight, 5, headHeight);
    paramGraphics.drawImage(arrowImage.image, paramInt1, paramInt2 + paramInt3, 33);
  }

  /**
   * Fills a single-tone panel and runs a vertical arrow down its horizontal centre, inset 2 px at
   * top and bottom, so a 40-px-high panel gets a 36-px arrow.
   */
  public static void drawFramedPanel(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = 2;

    drawGradientPanel(paramGraphics, paramInt1, paramInt2, paramInt3, paramInt4, false);

    drawVerticalArrow(paramGraphics, paramInt1 + paramInt3 / 2, paramInt2 + i, paramInt4 - i - i);
  }

  /**
   * Resets the clip to the full screen so an earlier clipped draw cannot hide the line.
   */
  public static void drawColoredLine(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    paramGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    paramGraphics.setColor(9468245);
    paramGraphics.drawLine(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  /**
   * Outlines the rectangle with two colours. The first colour draws the outer top and left edges
   * one pixel outside, plus the inner bottom and right edges. The second draws the inner top and
   * left edges, plus the outer bottom and right edges.
   */
  public static void drawBevelBorder(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, String paramString)
  {
    if (!paramString.equals(""))
    {
    }

    paramGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    paramGraphics.setColor(12431240);
    paramGraphics.drawLine(paramInt1 - 1, paramInt2 - 1, paramInt1 + paramInt3, paramInt2 - 1);
    paramGraphics.drawLine(paramInt1 - 1, paramInt2 - 1, paramInt1 - 1, paramInt2 + paramInt4);
    paramGraphics.drawLine(paramInt1, paramInt2 + paramInt4 - 1, paramInt1 + paramInt3 - 1, paramInt2 + paramInt4 - 1);
    paramGraphics.drawLine(paramInt1 + paramInt3 - 1, paramInt2, paramInt1 + paramInt3 - 1, paramInt2 + paramInt4 - 1);

    paramGraphics.setColor(16775143);
    paramGraphics.drawLine(paramInt1, paramInt2, paramInt1 + paramInt3 - 2, paramInt2);
    paramGraphics.drawLine(paramInt1, paramInt2, paramInt1, paramInt2 + paramInt4 - 2);
    paramGraphics.drawLine(paramInt1 - 1, paramInt2 + paramInt4, paramInt1 + paramInt3, paramInt2 + paramInt4);
    paramGraphics.drawLine(paramInt1 + paramInt3, paramInt2 - 1, paramInt1 + paramInt3, paramInt2 + paramInt4);
  }

  /**
   * Draws a button with a black margin 2 px wide around the rectangle and a fill split at half
   * height into two tones; an odd height gives the lower half the extra row, so 9 rows split 4 and
   * 5. Then come a top highlight line, side lines, a bottom line and a shadow line just below the
   * black margin, spanning its width.
   */
  public static void drawRaisedButton(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = 2;
    int j = 2;

    paramGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    paramGraphics.setColor(0);
    paramGraphics.fillRect(paramInt1 - i, paramInt2 - j, paramInt3 + (i + i), paramInt4 + (j + j));

    int k = paramInt4 / 2;

    paramGraphics.setColor(16246726);
    paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, k);

    paramGraphics.setColor(14207143);
    paramGraphics.fillRect(paramInt1, paramInt2 + k, paramInt3, paramInt4 - k);

    paramGraphics.setColor(16775143);
    paramGraphics.drawLine(paramInt1 - 1, paramInt2 - 1, paramInt1 + paramInt3, paramInt2 - 1);

    paramGraphics.setColor(12431240);
    paramGraphics.drawLine(paramInt1 - 1, paramInt2, paramInt1 - 1, paramInt2 + paramInt4);
    paramGraphics.drawLine(paramInt1 + paramInt3, paramInt2, paramInt1 + paramInt3, paramInt2 + paramInt4);

    paramGraphics.setColor(8681818);
    paramGraphics.drawLine(paramInt1, paramInt2 + paramInt4, paramInt1 + paramInt3 - 1, paramInt2 + paramInt4);

    paramGraphics.setColor(8089963);
    paramGraphics.drawLine(paramInt1 - i, paramInt2 + paramInt4 + j, paramInt1 + paramInt3 + 1, paramInt2 + paramInt4 + j);
  }

  /**
   * Same frame as drawRaisedButton around a single-tone fill.
   */
  public static void drawFlatPanel(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    int i = 2;
    int j = 2;

    paramGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    paramGraphics.setColor(0);
    paramGraphics.fillRect(paramInt1 - i, paramInt2 - j, paramInt3 + (i + i), paramInt4 + (j + j));

    paramGraphics.setColor(15259832);
    paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);

    paramGraphics.setColor(16775143);
    paramGraphics.drawLine(paramInt1 - 1, paramInt2 - 1, paramInt1 + paramInt3, paramInt2 - 1);

    paramGraphics.setColor(12431240);
    paramGraphics.drawLine(paramInt1 - 1, paramInt2, paramInt1 - 1, paramInt2 + paramInt4);
    paramGraphics.drawLine(paramInt1 + paramInt3, paramInt2, paramInt1 + paramInt3, paramInt2 + paramInt4);

    paramGraphics.setColor(8681818);
    paramGraphics.drawLine(paramInt1, paramInt2 + paramInt4, paramInt1 + paramInt3 - 1, paramInt2 + paramInt4);

    paramGraphics.setColor(8089963);
    paramGraphics.drawLine(paramInt1 - i, paramInt2 + paramInt4 + j, paramInt1 + paramInt3 + 1, paramInt2 + paramInt4 + j);
  }

  /**
   * Same frame layout as drawFlatPanel with its own edge colours; paramBoolean chooses a
   * half-height two-tone fill instead of one tone.
   */
  public static void drawGradientPanel(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean) {
    int i = 2;
    int j = 2;

    paramGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    paramGraphics.setColor(0);
    paramGraphics.fillRect(paramInt1 - i, paramInt2 - j, paramInt3 + (i + i), paramInt4 + (j + j));

    if (paramBoolean)
    {
      int k = paramInt4 / 2;

      paramGraphics.setColor(14597755);
      paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, k);

      paramGraphics.setColor(12754015);
      paramGraphics.fillRect(paramInt1, paramInt2 + k, paramInt3, paramInt4 - k);
    }
    else
    {
      paramGraphics.setColor(13280612);
      paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
    }

    paramGraphics.setColor(16770997);
    paramGraphics.drawLine(paramInt1 - 1, paramInt2 - 1, paramInt1 + paramInt3, paramInt2 - 1);

    paramGraphics.setColor(10387019);
    paramGraphics.drawLine(paramInt1 - 1, paramInt2, paramInt1 - 1, paramInt2 + paramInt4);
    paramGraphics.drawLine(paramInt1 + paramInt3, paramInt2, paramInt1 + paramInt3, paramInt2 + paramInt4);

    paramGraphics.setColor(8217140);
    paramGraphics.drawLine(paramInt1, paramInt2 + paramInt4, paramInt1 + paramInt3 - 1, paramInt2 + paramInt4);

    paramGraphics.setColor(8089963);
    paramGraphics.drawLine(paramInt1 - i, paramInt2 + paramInt4 + j, paramInt1 + paramInt3 + 1, paramInt2 + paramInt4 + j);
  }

  /**
   * Stacks a header strip one font line tall over a flat body that starts 1 px lower and takes the
   * rest of the height; a 100-px panel with a 16-px font gets an 83-px body.
   */
  public static void drawTitledPanel(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = 1;
    int j = GameConfig.fontHeight;

    drawGradientPanel(paramGraphics, paramInt1, paramInt2, paramInt3, j, false);

    drawFlatPanel(paramGraphics, paramInt1, paramInt2 + j + i, paramInt3, paramInt4 - j - i);
  }

  /**
   * Draws a 16-px-square piece of softKey.png in the bottom-left corner: the image sits at x 0 and
   * the clip starts at x 1, so image columns 1 to 16 show. All three soft-key helpers load the
   * sheet once and share it.
   */
  public static void drawLeftSoftKey(Graphics paramGraphics)
  {
    if (softKeyImage == null) {
      softKeyImage = SpriteImage.load("/softKey.png");
    }

    paramGraphics.setClip(1, GameConfig.screenHeight - 16, 16, 16);
    paramGraphics.drawImage(softKeyImage.image, 0, GameConfig.screenHeight - 16, 0);
  }

  /**
   * Draws the l.png marker and a text label just above the battle panel, placing both from
   * BattleScreen.panelHeight and the font height. The marker is anchored VCENTER|LEFT (6), and its
   * 12-px clip starts 6 px above that anchor, so the clip is centred on it.
   */
  public static void drawStatusBar(Graphics paramGraphics) {
    if (markerImage == null) {
      markerImage = SpriteImage.load("/l.png");
    }
    paramGraphics.setClip(1, GameConfig.screenHeight - 16 - 2 - BattleScreen.panelHeight - 6 + GameConfig.fontHeight / 2 - 6, 12, 12);
    paramGraphics.drawImage(markerImage.image, 1, GameConfig.screenHeight - 16 - 2 - BattleScreen.panelHeight - 6 + GameConfig.fontHeight / 2, 6);

    drawText(paramGraphics, "仇恨线", 99, 20, 14, GameConfig.screenHeight - 16 - BattleScreen.panelHeight - 6, 0, 16777215, false, 0);
  }

  /**
   * The image sits 32 px from the right edge and the clip covers the last 16 px, so image columns
   * 16 to 31 show.
   */
  public static void drawRightSoftKey(Graphics paramGraphics)
  {
    if (softKeyImage == null) {
      softKeyImage = SpriteImage.load("/softKey.png");
    }

    paramGraphics.setClip(GameConfig.screenWidth - 16, GameConfig.screenHeight - 16, 16, 16);
    paramGraphics.drawImage(softKeyImage.image, GameConfig.screenWidth - 16 * 2, GameConfig.screenHeight - 16, 0);
  }

  /**
   * The image is shifted 47 px left under a clip starting at x 1, so image columns 48 to 63 show,
   * one row higher than the left key.
   */
  public static void drawMiddleSoftKey(Graphics paramGraphics)
  {
    if (softKeyImage == null) {
      softKeyImage = SpriteImage.load("/softKey.png");
    }

    paramGraphics.setClip(1, GameConfig.screenHeight - 17, 16, 16);
    paramGraphics.drawImage(softKeyImage.image, -47, GameConfig.screenHeight - 17, 0);
  }

  /**
   * Draws a non-negative integer with 3-by-5 glyphs from number.png, advancing 4 px per digit, and
   * returns the digit count; zero still counts as one digit. paramInt2 holds alignment flags: bit
   * 0 shifts left by half the width, bit 3 by the full width, bit 1 up 2 px and bit 5 up 5 px.
   * paramInt5 picks the glyph row.
   */
  public static int drawNumber(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    int j = 0;
    int m = 0;

    int i = paramInt1;
    int n = 0;

    while (i > 0)
    {
      i /= 10;
      n++;
    }

    if (n <= 0) {
      n = 1;
    }

    BitFlags64 localBitFlags = new BitFlags64(paramInt2);

    if (localBitFlags.isPressed(0)) paramInt3 -= n * 4 / 2;

    if (localBitFlags.isPressed(1)) paramInt4 -= 2;

    if (localBitFlags.isPressed(3)) paramInt3 -= n * 4;

    if (localBitFlags.isPressed(5)) paramInt4 -= 5;

    // Digit i1, counted from the right, is value % 10^i1 / 10^(i1-1) and is drawn at x + (n - i1)
    // * 4. For 305 that puts 5 at x+8, 0 at x+4 and 3 at x.
    for (int i1 = 1; i1 <= n; i1++)
    {
      int i2 = power(10, i1);

      i = paramInt1 % i2 / (i2 / 10);

      drawDigit(paramGraphics, i, paramInt3 + (n - i1) * 4 + j, paramInt4 + m, paramInt5);
    }

    return n;
  }

  /**
   * drawNumber for any digit sheet: glyph width is image width / 10 and height is image height /
   * paramInt5 rows. paramBoolean tightens the advance to width - 1, otherwise it is width + 1, so
   * a 100-px sheet gives 9 or 11. The flag bits shift by half or full glyph height. With
   * paramBoolean2, a 7-by-15 cell of paramImage2 (row paramInt6) follows 3 px after the last
   * digit; returns the digit count.
   */
  public static int drawImageNumber(Graphics paramGraphics, Image paramImage, boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, boolean paramBoolean2, Image paramImage2)
  {
    int j = 0;
    int m = 0;

    int i = paramInt1;
    int i1 = paramImage.getWidth() / 10;
    int i2 = paramImage.getHeight() / paramInt5;
    int i3 = 0;

    if (paramBoolean)
    {
      i3 = -1;
    }
    else {
      i3 = 1;
    }
    int i5 = 0;

    while (i > 0)
    {
      i /= 10;
      i5++;
    }

    if (i5 <= 0) {
      i5 = 1;
    }

    BitFlags64 localBitFlags = new BitFlags64(paramInt2);

    if (localBitFlags.isPressed(0)) paramInt3 -= i5 * (i1 + i3) / 2;

    if (localBitFlags.isPressed(1)) paramInt4 -= i2 / 2;

    if (localBitFlags.isPressed(3)) paramInt3 -= i5 * (i1 + i3);

    if (localBitFlags.isPressed(5)) paramInt4 -= i2;

    for (int i6 = 1; i6 <= i5; i6++)
    {
      int i7 = power(10, i6);

      i = paramInt1 % i7 / (i7 / 10);

      drawImageDigit(paramGraphics, paramImage, i, paramInt3 + (i5 - i6) * (i1 + i3) + j, paramInt4 + m, paramInt5, paramInt6);
    }

    if (paramBoolean2)
    {
      paramGraphics.setClip(paramInt3 + i5 * (i1 + i3) + 3, paramInt4, 7, 15);
      paramGraphics.drawImage(paramImage2, paramInt3 + i5 * (i1 + i3) + 3, paramInt4 - paramInt6 * 15, 0);
    }

    return i5;
  }

  /**
   * Draws a fraction leftwards from paramInt4: first the denominator (paramInt2), then a 5-px
   * diagonal slash 2 px left of its width, then the numerator (paramInt1) 4 px further left, both
   * with the same flags and row. With right alignment (bit 3), a denominator of 120 spans x-12..x,
   * the slash runs from x-14 to x-18, and the numerator ends at x-18.
   */
  public static void drawFraction(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    int i = 5;
    int j = 2;

    int k = drawNumber(paramGraphics, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6) * 4 + j;

    paramGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    paramGraphics.setColor(3221528);
    paramGraphics.drawLine(paramInt4 - k, paramInt5, paramInt4 - k - i + 1, paramInt5 + i - 1);

    k += 4;

    drawNumber(paramGraphics, paramInt1, paramInt3, paramInt4 - k, paramInt5, paramInt6);
  }

  /**
   * Integer power by repeated multiplication; an exponent of 0 returns 1.
   */
  private static int power(int paramInt1, int paramInt2)
  {
    int i = 1;

    for (int j = 0; j < paramInt2; j++)
    {
      i *= paramInt1;
    }

    return i;
  }

  /**
   * Shows one 3-by-5 cell of number.png by clipping to the cell and shifting the sheet, with
   * column = digit and row = paramInt4; digit 7 in row 1 places the sheet at (x - 21, y - 5).
   */
  private static void drawDigit(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int digitWidth = 3;
    int digitHeight = 5;

    paramGraphics.setClip(paramInt2, paramInt3, digitWidth, digitHeight);
    if (numberImage == null) {
      numberImage = SpriteImage.load("/number.png");
    }
    paramGraphics.drawImage(numberImage.image, paramInt2 - paramInt1 * digitWidth, paramInt3 - paramInt4 * digitHeight, 0);
  }

  /**
   * Same cell selection as drawDigit, but the cell size comes from the sheet: width / 10 columns
   * and height / paramInt4 rows, showing row paramInt5.
   */
  private static void drawImageDigit(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    int digitWidth = paramImage.getWidth() / 10;
    int digitHeight = paramImage.getHeight() / paramInt4;

    paramGraphics.setClip(paramInt2, paramInt3, digitWidth, digitHeight);
    paramGraphics.drawImage(paramImage, paramInt2 - paramInt1 * digitWidth, paramInt3 - paramInt5 * digitHeight, 0);
  }

  /**
   * Draws a double outline. The inner rectangle covers exactly w by h pixels, since drawRect spans
   * width + 1, and the outer one lies a pixel beyond. Triangles appear only when the item index
   * paramInt5 equals the selected index paramInt6: left and right with paramBoolean1, above and
   * below with paramBoolean2.
   */
  public static void drawSelectionFrame(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, boolean paramBoolean1, boolean paramBoolean2)
  {
    paramGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    paramGraphics.setColor(13551582);
    paramGraphics.drawRect(paramInt1, paramInt2, paramInt3 - 1, paramInt4 - 1);

    paramGraphics.setColor(16777215);
    paramGraphics.drawRect(paramInt1 - 1, paramInt2 - 1, paramInt3 + 1, paramInt4 + 1);

    if (paramInt5 == paramInt6)
    {
      if (paramBoolean1)
      {
        drawSelectTri(paramGraphics, paramInt1 - 6, paramInt2 + paramInt4 / 2, 2);
        drawSelectTri(paramGraphics, paramInt1 + paramInt3 + 5, paramInt2 + paramInt4 / 2, 3);
      }

      if (paramBoolean2)
      {
        drawSelectTri(paramGraphics, paramInt1 + paramInt3 / 2, paramInt2 - 5, 0);
        drawSelectTri(paramGraphics, paramInt1 + paramInt3 / 2, paramInt2 + paramInt4 + 6, 1);
      }
    }
  }

  /**
   * Draws a string over a filled ellipse as wide as the text and 4 px shorter than a line, with
   * outlined text whose colour depends on paramBoolean1. When paramInt3 equals paramInt4, brown
   * triangles mark it on the sides chosen by the other two flags.
   */
  public static void drawLabel(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
  {
    int i = font.stringWidth(paramString);
    int j = GameConfig.fontHeight;

    paramGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    paramGraphics.setColor(3221528);
    paramGraphics.fillArc(paramInt1, paramInt2 + 2, i, j - 4, 0, 360);

    int k = 0;
    if (paramBoolean1)
    {
      k = 16111482;
    }
    else
    {
      k = 12582912;
    }

    drawText(paramGraphics, paramString, 99, 0, paramInt1, paramInt2, 0, k, true, 3221528);

    if (paramInt3 == paramInt4)
    {
      if (paramBoolean2)
      {
        drawBrownSelectTri(paramGraphics, paramInt1 - 6, paramInt2 + j / 2, 2);
        drawBrownSelectTri(paramGraphics, paramInt1 + i + 5, paramInt2 + j / 2, 3);
      }

      if (paramBoolean3)
      {
        drawBrownSelectTri(paramGraphics, paramInt1 + i / 2, paramInt2 - 5, 0);
        drawBrownSelectTri(paramGraphics, paramInt1 + i / 2, paramInt2 + j + 6, 1);
      }
    }
  }

  /**
   * Clips to and fills the given size from the origin with the background colour.
   */
  public static void fillBackground(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    paramGraphics.setClip(0, 0, paramInt1, paramInt2);
    paramGraphics.setColor(3747881);
    paramGraphics.fillRect(0, 0, paramInt1, paramInt2);
  }

  public static void drawInsetPanel(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    drawFlatPanel(paramGraphics, paramInt1, paramInt2, paramInt3, paramInt4);
  }

  /**
   * Centres a one-line box on the screen, sized to the text plus 2 px of padding on each side and
   * 2 px in height, then draws the text top-centred inside it.
   */
  public static void drawDialog(Graphics paramGraphics, String paramString)
  {
    int padding = 2;
    int boxW = font.stringWidth(paramString) + padding + padding;
    int boxH = GameConfig.fontHeight + padding;
    int boxX = GameConfig.screenWidth / 2 - boxW / 2;
    int boxY = GameConfig.screenHeight / 2 - boxH / 2;

    drawInsetPanel(paramGraphics, boxX, boxY, boxW, boxH);

    drawText(paramGraphics, paramString, 99, 17, GameConfig.screenWidth / 2, boxY, 0, 3221528, false, 0);
  }

  /**
   * Same as drawTextInArea with the whole screen as the visible area.
   */
  public static int drawText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, boolean paramBoolean, int paramInt7) {
    return drawTextInArea(paramGraphics, paramString, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, paramInt6, paramBoolean, paramInt7);
  }

  /**
   * Splits the string into fixed chunks of paramInt1 characters, one per line, each line
   * fontHeight + paramInt5 below the last and anchored with paramInt2. Returns length / paramInt1
   * + 1: a 25-character string in chunks of 10 gives lines of 10, 10 and 5 and returns 3. A
   * 20-character string also returns 3, with an empty last line.
   */
  public static int drawTextInArea(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9, int paramInt10, boolean paramBoolean, int paramInt11)
  {
    int i = 0;
    int j = 1;

    // Drawing is clipped to the area; a line is skipped when x lies outside the area or y is more
    // than one line beyond its top or bottom.
    paramGraphics.setClip(paramInt6, paramInt7, paramInt8, paramInt9);

    for (int k = 0; k < paramString.length() / paramInt1 + j; k++)
    {
      if (paramInt3 < paramInt6) continue; if (paramInt3 > paramInt6 + paramInt8) continue; if (paramInt4 + k * (GameConfig.fontHeight + paramInt5) + i < paramInt7 - GameConfig.fontHeight) continue; if (paramInt4 + k * (GameConfig.fontHeight + paramInt5) + i > paramInt7 + paramInt9 + GameConfig.fontHeight)
      {
        continue;
      }

      // Every line but the last takes a full chunk; the last takes whatever remains.
      if (k < paramString.length() / paramInt1)
      {
        // The outline repeats the text 1 px left, right, up and down in paramInt11 before the main
        // colour goes on top.
        if (paramBoolean)
        {
          paramGraphics.setColor(paramInt11);

          paramGraphics.drawSubstring(paramString.toString(), k * paramInt1, paramInt1, paramInt3 - 1, paramInt4 + k * (GameConfig.fontHeight + paramInt5) + i, paramInt2);

          paramGraphics.drawSubstring(paramString.toString(), k * paramInt1, paramInt1, paramInt3 + 1, paramInt4 + k * (GameConfig.fontHeight + paramInt5) + i, paramInt2);

          paramGraphics.drawSubstring(paramString.toString(), k * paramInt1, paramInt1, paramInt3, paramInt4 - 1 + k * (GameConfig.fontHeight + paramInt5) + i, paramInt2);

          paramGraphics.drawSubstring(paramString.toString(), k * paramInt1, paramInt1, paramInt3, paramInt4 + 1 + k * (GameConfig.fontHeight + paramInt5) + i, paramInt2);
        }

        paramGraphics.setColor(paramInt10);
        paramGraphics.drawSubstring(paramString.toString(), k * paramInt1, paramInt1, paramInt3, paramInt4 + k * (GameConfig.fontHeight + paramInt5) + i, paramInt2);
        continue;
      }

      if (paramBoolean)
      {
        paramGraphics.setColor(paramInt11);
        paramGraphics.drawSubstring(paramString.toString(), k * paramInt1, paramString.length() - k * paramInt1, paramInt3 - 1, paramInt4 + k * (GameConfig.fontHeight + paramInt5) + i, paramInt2);

        paramGraphics.drawSubstring(paramString.toString(), k * paramInt1, paramString.length() - k * paramInt1, paramInt3 + 1, paramInt4 + k * (GameConfig.fontHeight + paramInt5) + i, paramInt2);

        paramGraphics.drawSubstring(paramString.toString(), k * paramInt1, paramString.length() - k * paramInt1, paramInt3, paramInt4 - 1 + k * (GameConfig.fontHeight + paramInt5) + i, paramInt2);

        paramGraphics.drawSubstring(paramString.toString(), k * paramInt1, paramString.length() - k * paramInt1, paramInt3, paramInt4 + 1 + k * (GameConfig.fontHeight + paramInt5) + i, paramInt2);
      }

      paramGraphics.setColor(paramInt10);
      paramGraphics.drawSubstring(paramString.toString(), k * paramInt1, paramString.length() - k * paramInt1, paramInt3, paramInt4 + k * (GameConfig.fontHeight + paramInt5) + i, paramInt2);
    }

    return paramString.length() / paramInt1 + j;
  }

  public static int drawMultilineText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, boolean paramBoolean, int paramInt7) {
    return drawMultilineTextInArea(paramGraphics, paramString, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, paramInt6, paramBoolean, paramInt7);
  }

  /**
   * Wraps by pixel width instead of character count: a line is flushed once its width reaches
   * paramInt1 * GameConfig.charWidth, and '$' flushes early. The check comes after appending, so a
   * line can exceed the limit by part of one character. Returns the number of lines flushed; an
   * empty string returns 0.
   */
  public static int drawMultilineTextInArea(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9, int paramInt10, boolean paramBoolean, int paramInt11)
  {
    int i = 0;
    int j = 0;
    int k = 0;

    // With paramInt1 of 5 and a charWidth of 12, the limit is 60 px, so five 12-px characters fill
    // a line.
    int n = paramInt1 * GameConfig.charWidth;

    int m = font.stringWidth(paramString) / n + 1;

    int i1 = 0;

    StringBuffer localStringBuffer = new StringBuffer();

    paramGraphics.setClip(paramInt6, paramInt7, paramInt8, paramInt9);

    while (k < paramString.length())
    {
      char c = paramString.charAt(k++);

      // '$' forces a line break
      if (c == '$')
      {
        // A line is drawn only if its band overlaps the area vertically. It is still counted and
        // still advances y, so lines outside the area keep later lines in place.
        if ((paramInt4 + j + GameConfig.fontHeight > paramInt7) && (paramInt4 + j < paramInt7 + paramInt9))
        {
          if (paramBoolean)
          {
            paramGraphics.setColor(paramInt11);
            paramGraphics.drawString(localStringBuffer.toString(), paramInt3 - 1, paramInt4 + j, paramInt2);

            paramGraphics.drawString(localStringBuffer.toString(), paramInt3 + 1, paramInt4 + j, paramInt2);

            paramGraphics.drawString(localStringBuffer.toString(), paramInt3, paramInt4 - 1 + j, paramInt2);

            paramGraphics.drawString(localStringBuffer.toString(), paramInt3, paramInt4 + 1 + j, paramInt2);
          }

          paramGraphics.setColor(paramInt10);
          paramGraphics.drawString(localStringBuffer.toString(), paramInt3, paramInt4 + j, paramInt2);
        }

        localStringBuffer.delete(0, localStringBuffer.length());
        i = 0;
        j += GameConfig.fontHeight + paramInt5;
        i1++;
        m++;
      }
      else
      {
        i += font.charWidth(c);
        localStringBuffer.append(c);
        if (i >= n)
        {
          if ((paramInt4 + j + GameConfig.fontHeight > paramInt7) && (paramInt4 + j < paramInt7 + paramInt9))
          {
            if (paramBoolean)
            {
              paramGraphics.setColor(paramInt11);
              paramGraphics.drawString(localStringBuffer.toString(), paramInt3 - 1, paramInt4 + j, paramInt2);

              paramGraphics.drawString(localStringBuffer.toString(), paramInt3 + 1, paramInt4 + j, paramInt2);

              paramGraphics.drawString(localStringBuffer.toString(), paramInt3, paramInt4 - 1 + j, paramInt2);

              paramGraphics.drawString(localStringBuffer.toString(), paramInt3, paramInt4 + 1 + j, paramInt2);
            }

            paramGraphics.setColor(paramInt10);
            paramGraphics.drawString(localStringBuffer.toString(), paramInt3, paramInt4 + j, paramInt2);
          }

          localStringBuffer.delete(0, localStringBuffer.length());
          i = 0;
          j += GameConfig.fontHeight + paramInt5;
          i1++;
        }
        else if (k == paramString.length())
        {
          // Reached on the last character when it did not fill the line, so the remainder is drawn
          // as the final line.
          if ((paramInt4 + j + GameConfig.fontHeight > paramInt7) && (paramInt4 + j < paramInt7 + paramInt9))
          {
            if (paramBoolean)
            {
              paramGraphics.setColor(paramInt11);
              paramGraphics.drawString(localStringBuffer.toString(), paramInt3 - 1, paramInt4 + j, paramInt2);

              paramGraphics.drawString(localStringBuffer.toString(), paramInt3 + 1, paramInt4 + j, paramInt2);

              paramGraphics.drawString(localStringBuffer.toString(), paramInt3, paramInt4 - 1 + j, paramInt2);

              paramGraphics.drawString(localStringBuffer.toString(), paramInt3, paramInt4 + 1 + j, paramInt2);
            }

            paramGraphics.setColor(paramInt10);
            paramGraphics.drawString(localStringBuffer.toString(), paramInt3, paramInt4 + j, paramInt2);
          }

          localStringBuffer.delete(0, localStringBuffer.length());
          i1++;
        }
      }

    }

    return i1;
  }

  /**
   * Draws a bar of size paramInt5 by paramInt6 filled with paramInt8, then the share paramInt1 /
   * paramInt2 in paramInt7: upward from the bottom when paramBoolean, else from the left. Value 30
   * of 120 on a 40-px vertical bar fills 10 px starting 30 px down. A 1-px line runs under the
   * bar. A paramInt2 of zero throws ArithmeticException.
   */
  public static void drawProgressBar(Graphics paramGraphics, boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    paramGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    paramGraphics.setColor(paramInt8);
    paramGraphics.fillRect(paramInt3, paramInt4, paramInt5, paramInt6);

    paramGraphics.setColor(paramInt7);
    if (paramBoolean)
    {
      paramGraphics.fillRect(paramInt3, paramInt4 + (paramInt6 - paramInt1 * paramInt6 / paramInt2), paramInt5, paramInt1 * paramInt6 / paramInt2);
    }
    else
    {
      paramGraphics.fillRect(paramInt3, paramInt4, paramInt1 * paramInt5 / paramInt2, paramInt6);
    }
    paramGraphics.setColor(6519184);
    paramGraphics.fillRect(paramInt3, paramInt4 + paramInt6, paramInt5, 1);
  }

  /**
   * Writes the one-field settings record into the SystemTimeWheel store, creating the store if
   * missing. The first save adds a record, which gets ID 1 in a fresh store; later saves overwrite
   * record 1. Errors are printed and swallowed.
   */
  public static void saveSystemInfo()
  {
    RecordStore localRecordStore = null;
    ByteArrayOutputStream localByteArrayOutputStream = null;
    DataOutputStream localDataOutputStream = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("SystemTimeWheel", true);
      localByteArrayOutputStream = new ByteArrayOutputStream();
      localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);

      localDataOutputStream.writeBoolean(true);

      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();

      if (localRecordStore.getNumRecords() == 0)
      {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      } else {
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
    }
    catch (RecordStoreNotOpenException localRecordStoreNotOpenException)
    {
      System.out.println(localRecordStoreNotOpenException);
    }
    catch (RecordStoreException localRecordStoreException)
    {
      System.out.println(localRecordStoreException);
    }
    catch (IOException localIOException)
    {
      System.out.println(localIOException);
    }
    finally
    {
      // Each close has its own try, so one failure does not skip closing the store.
      if (localDataOutputStream != null) try { localDataOutputStream.close(); } catch (IOException localIOException2) {
      }
      if (localByteArrayOutputStream != null) try { localByteArrayOutputStream.close(); } catch (IOException localIOException3) {
      }
      if (localRecordStore != null)
        try {
          localRecordStore.closeRecordStore();
        } catch (RecordStoreException localRecordStoreException1) {
        }
    }
  }

  /**
   * Opens the settings store without creating it, so on first run the open throws a
   * RecordStoreException subclass, which is printed and ignored.
   */
  public static void loadSystemInfo()
  {
    RecordStore localRecordStore = null;
    ByteArrayInputStream localByteArrayInputStream = null;
    DataInputStream localDataInputStream = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("SystemTimeWheel", false);
      byte[] arrayOfByte = localRecordStore.getRecord(1);

      localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      localDataInputStream = new DataInputStream(localByteArrayInputStream);
      localDataInputStream.readBoolean();
    }
    catch (IOException localIOException)
    {
      System.out.println(localIOException);
    }
    catch (RecordStoreException localRecordStoreException)
    {
      System.out.println(localRecordStoreException);
    }
    finally
    {
      if (localDataInputStream != null) try { localDataInputStream.close(); } catch (IOException localIOException2) {
      }
      if (localByteArrayInputStream != null) try { localByteArrayInputStream.close(); } catch (IOException localIOException3) {
      }
      if (localRecordStore != null)
        try {
          localRecordStore.closeRecordStore();
        }
        catch (RecordStoreException localRecordStoreException1)
        {
        }
    }
  }

  /**
   * Writes a whole game into a store named GameTimeWheel plus the slot number, one store per slot.
   * Field order: save flag, stage id, trial level, first unit's grid x and y, per-unit summaries,
   * full unit states, money, tutorial and mute flags, progress bits, then each bag slot.
   * loadGameSlot and loadSlotSummary read in this order, so a change must be made in all three.
   */
  public static void saveGameSlot(byte paramByte)
  {
    RecordStore localRecordStore = null;
    ByteArrayOutputStream localByteArrayOutputStream = null;
    DataOutputStream localDataOutputStream = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("GameTimeWheel" + paramByte, true);
      localByteArrayOutputStream = new ByteArrayOutputStream();
      localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);

      localDataOutputStream.writeByte(saveFlag);
      localDataOutputStream.writeByte(Camera.stageId);
      localDataOutputStream.writeByte(MapScreen.trialLevel);

      localDataOutputStream.writeInt(units[0].gridX);
      localDataOutputStream.writeInt(units[0].gridY);

      // Per-unit level, weapon tier and active flag come first so loadSlotSummary can read them
      // for the slot list without parsing the full unit state that follows.
      for (int i = 0; i < units.length; i++)
      {
        localDataOutputStream.writeByte(units[i].level);
        localDataOutputStream.writeByte(units[i].actions[1].tier);
        localDataOutputStream.writeBoolean(units[i].active);
      }

      for (int i = 0; i < units.length; i++)
      {
        units[i].writeState(localDataOutputStream);
      }

      localDataOutputStream.writeInt(money);
      localDataOutputStream.writeBoolean(tutorialDone);
      localDataOutputStream.writeBoolean(soundMuted);
      // Stored as the raw 64-bit value and rebuilt with new BitFlags64 on load.
      localDataOutputStream.writeLong(progressFlags.getBits());

      for (int i = 0; i < slots.length; i++)
      {
        slots[i].writeTo(localDataOutputStream);
      }

      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();

      // An empty store gets its first record; otherwise record 1 is replaced whole.
      if (localRecordStore.getNumRecords() == 0)
      {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      } else {
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
    }
    catch (RecordStoreNotOpenException localRecordStoreNotOpenException)
    {
      System.out.println(localRecordStoreNotOpenException);
    }
    catch (RecordStoreException localRecordStoreException)
    {
      System.out.println(localRecordStoreException);
    }
    catch (IOException localIOException)
    {
      System.out.println(localIOException);
    }
    finally
    {
      if (localDataOutputStream != null) try { localDataOutputStream.close(); } catch (IOException localIOException2) {
      }
      if (localByteArrayOutputStream != null) try { localByteArrayOutputStream.close(); } catch (IOException localIOException3) {
      }
      if (localRecordStore != null)
        try {
          localRecordStore.closeRecordStore();
        } catch (RecordStoreException localRecordStoreException1) {
        }
    }
  }

  /**
   * Reads the record written by saveGameSlot back into the statics in the same order. units and
   * slots must already be allocated; each unit reads its own state and each bag slot is replaced
   * by a new Equipment. A record that ends early throws an IOException midway, which is printed,
   * leaving earlier fields already overwritten.
   */
  public static void loadGameSlot(byte paramByte)
  {
    RecordStore localRecordStore = null;
    ByteArrayInputStream localByteArrayInputStream = null;
    DataInputStream localDataInputStream = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("GameTimeWheel" + paramByte, false);
      byte[] arrayOfByte = localRecordStore.getRecord(1);

      localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      localDataInputStream = new DataInputStream(localByteArrayInputStream);

      saveFlag = localDataInputStream.readByte();
      Camera.stageId = localDataInputStream.readByte();
      MapScreen.trialLevel = localDataInputStream.readByte();

      savedGridX = localDataInputStream.readInt();
      savedGridY = localDataInputStream.readInt();

      // Skips the per-unit summaries. This loop runs playerCount times while saving writes
      // units.length entries, so the two must match for the fields after it to line up.
      for (int i = 0; i < playerCount; i++)
      {
        localDataInputStream.readByte();
        localDataInputStream.readByte();
        localDataInputStream.readBoolean();
      }

      for (int i = 0; i < units.length; i++)
      {
        units[i].readState(localDataInputStream);
      }

      money = localDataInputStream.readInt();
      tutorialDone = localDataInputStream.readBoolean();
      soundMuted = localDataInputStream.readBoolean();
      progressFlags = new BitFlags64(localDataInputStream.readLong());

      for (int i = 0; i < slots.length; i++)
      {
        slots[i] = new Equipment(localDataInputStream);
      }
    }
    catch (IOException localIOException)
    {
      System.out.println(localIOException);
    }
    catch (RecordStoreException localRecordStoreException)
    {
      System.out.println(localRecordStoreException);
    }
    finally
    {
      if (localDataInputStream != null) try { localDataInputStream.close(); } catch (IOException localIOException2) {
      }
      if (localByteArrayInputStream != null) try { localByteArrayInputStream.close(); } catch (IOException localIOException3) {
      }
      if (localRecordStore != null)
        try {
          localRecordStore.closeRecordStore();
        }
        catch (RecordStoreException localRecordStoreException1)
        {
        }
    }
  }

  /**
   * Fills MenuScreen.slotSummaries[paramByte] from the head of a slot record without touching game
   * state. Column 0 gets the stage id; columns 1-3, 4-6 and 7-9 get level, actions[1] tier and
   * active (1 or 0) for units 0, 1 and 2.
   */
  public static void loadSlotSummary(byte paramByte)
  {
    RecordStore localRecordStore = null;
    ByteArrayInputStream localByteArrayInputStream = null;
    DataInputStream localDataInputStream = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("GameTimeWheel" + paramByte, false);
      byte[] arrayOfByte = localRecordStore.getRecord(1);

      localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      localDataInputStream = new DataInputStream(localByteArrayInputStream);

      // Skips the save flag here, and after the stage id skips the trial level and the two grid
      // ints, matching saveGameSlot's layout.
      localDataInputStream.readByte();

      MenuScreen.slotSummaries[paramByte][0] = localDataInputStream.readByte();
      localDataInputStream.readByte();
      localDataInputStream.readInt();
      localDataInputStream.readInt();

      // Only the first three units are summarised, so slotSummaries rows need at least 10 columns.
      for (int i = 0; i < 3; i++)
      {
        // Relies on the record holding at least three unit summaries; with fewer, these reads run
        // into the full unit state.
        MenuScreen.slotSummaries[paramByte][(1 + i * 3)] = localDataInputStream.readByte();
        MenuScreen.slotSummaries[paramByte][(1 + i * 3 + 1)] = localDataInputStream.readByte();
        MenuScreen.slotSummaries[paramByte][(1 + i * 3 + 2)] = (byte)(localDataInputStream.readBoolean() ? 1 : 0);
      }
    }
    catch (IOException localIOException)
    {
      System.out.println(localIOException);
    }
    catch (RecordStoreException localRecordStoreException)
    {
      System.out.println(localRecordStoreException);
    }
    finally
    {
      if (localDataInputStream != null) try { localDataInputStream.close(); } catch (IOException localIOException2) {
      }
      if (localByteArrayInputStream != null) try { localByteArrayInputStream.close(); } catch (IOException localIOException3) {
      }
      if (localRecordStore != null)
        try {
          localRecordStore.closeRecordStore();
        }
        catch (RecordStoreException localRecordStoreException1)
        {
        }
    }
  }
}
