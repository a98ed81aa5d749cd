/*
 * Runs a scene transition as a three-state machine driven by paint and update. State 1 paints the
 * current scene under a black band that grows from the screen centre. State 2 shows a random tip
 * with a progress bar while the old scene is released and the next one entered. State 3 paints the
 * next scene while the band shrinks. A start method records the scene pair and parameters, sets
 * MainCanvas.screenState to 1 and calls init; when the band is gone, screenState becomes the next
 * scene and reset clears the rest.
 */
import javax.microedition.lcdui.Graphics;

public class LoadingScreen implements Runnable {
    public static int currentScene;

    public static int nextScene;
    /**
     * Height in pixels of the black band centred on the screen: it grows by fadeStep each update
     * in state 1 and shrinks in state 3.
     */
    private static int fadeOffset;
    private static byte fadeStep;

    /**
     * Bar fill in tenths, 0 to 10; requestRepaint adds one and finishLoad sets 10.
     */
    private static int progress = 0;

    private static boolean loadDone;
    public static int sceneParam;

    /**
     * Map arguments for scene 7: sceneParamB goes to both map entry methods, while sceneParamC is
     * set only by start3.
     */
    private static byte sceneParamB;
    private static byte sceneParamC;

    /**
     * Forwarded to the next scene's entry method; start3 sets both to -1, which makes scene 7 use
     * MapScreen.enterMapDefault.
     */
    public static byte argX;
    public static byte argY;

    private static String[] tips;
    private static int tipIndex;
    private static String tipText;
    private static long startTime;
    private static long elapsed;
    public static LoadingScreen instance;
    /**
     * 0 paints nothing, 1 fades out, 2 loads behind the tip, 3 fades in.
     */
    public static byte state;
    private static int delayCounter;
    public LoadingScreen() {
        instance = this;
    }

    public static void init() {
        instance = new LoadingScreen();
        state = 0;
        fadeOffset = 0;
        // A sixth of the screen height per tick, so the band covers the screen in about seven
        // updates: on a 320 pixel screen the step is 53, and the offset first passes 320 at 371,
        // after the seventh tick.
        fadeStep = (byte) (GameConfig.screenHeight / 6);
        progress = 0;
        loadDone = false;

        // The tip list is read once and kept across transitions.
        if (tips == null) {
            tips = MainCanvas.tacticInfo.getStringArray("tips");
        }

        tipIndex = MainCanvas.randomInRange(0, tips.length - 1);
        tipText = tips[tipIndex];
        startTime = System.currentTimeMillis();
    }

    public static void reset() {
        state = 0;
        sceneParam = 0;
        sceneParamB = 0;
        tipText = null;
    }

    public static void start2(int scene, byte param, int next, byte paramB, int x, int y) {
        // While a transition is running (screenState 1), new requests are ignored, so the first
        // caller wins.
        if (MainCanvas.screenState != 1) {
            // The casts keep only the low byte, so values outside -128 to 127 wrap.
            argX = (byte) x;
            argY = (byte) y;
            MainCanvas.screenState = 1;
            init();
            currentScene = scene;
            nextScene = next;
            sceneParam = param;
            sceneParamB = paramB;
            state = 1;
            delayCounter = 0;
        }
    }

    public static void start3(int scene, byte param, int next, byte paramB, byte paramC) {
        if (MainCanvas.screenState != 1) {
            sceneParamC = paramC;
            argX = -1;
            argY = -1;
            MainCanvas.screenState = 1;
            init();
            currentScene = scene;
            nextScene = next;
            sceneParam = param;
            sceneParamB = paramB;
            state = 1;
        }
    }

    public static void start4(int scene, byte param, int next, byte paramB) {
        if (MainCanvas.screenState != 1) {
            MainCanvas.screenState = 1;
            init();
            currentScene = scene;
            nextScene = next;
            sceneParam = param;
            sceneParamB = paramB;
            state = 1;
        }
    }

    public static void paint(Graphics graphics) {
        switch (state) {
            case 1:
                paintScene(currentScene, graphics);
                paintFade(graphics);
                break;
            case 2:
                paintTip(graphics);
                break;
            case 3:
                paintScene(nextScene, graphics);
                paintFade(graphics);
                break;
        }
    }

    private static void paintTip(Graphics graphics) {
        MainCanvas.fillBackground(graphics, GameConfig.screenWidth, GameConfig.screenHeight);

        // Next scene 3 only raises a platform request in enterScene, so no tip box is drawn for
        // it.
        if (nextScene != 3) {
            int boxW = GameConfig.charWidth * 8;
            // Allows one font line per seven characters, rounded up, plus 6 pixels for the bar.
            // For example, a 15 character tip gives (15 + 6) / 7 = 3 lines.
            int boxH = GameConfig.fontHeight * ((tipText.length() + 6) / 7) + 6;
            int boxX = GameConfig.screenWidth / 2 - boxW / 2;
            int boxY = GameConfig.screenHeight / 2 - boxH / 2;
            MainCanvas.drawFlatPanel(graphics, boxX, boxY, boxW, boxH);
            MainCanvas.drawMultilineText(graphics, tipText, 7, 0, boxX + 4, boxY + 1, 0, 3221528, false, 0);
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            graphics.setColor(3221528);
            graphics.fillRect(boxX, boxY + boxH - 5, boxW, 4);
            graphics.setColor(16246726);
            // Fill width is progress out of 10 of the inner width: at progress 4 in a 98 pixel box
            // it is 4 * 96 / 10 = 38 pixels.
            graphics.fillRect(boxX + 1, boxY + boxH - 4, progress * (boxW - 2) / 10, 2);
        }
    }

    /**
     * Ids match MainCanvas.screenState; ids with no case, such as 1 and 3, paint nothing here.
     */
    private static void paintScene(int scene, Graphics graphics) {
        switch (scene) {
            case 0:
                SplashScene.getInstance().paint(graphics);
                break;
            case 2:
                MenuScreen.drawScreen(graphics);
                break;
            case 4:
                StoryRoll.paint(graphics);
                break;
            case 5:
                MainCanvas.gameScreen.paint(graphics);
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
                break;
        }
    }

    private static void paintFade(Graphics graphics) {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        if (fadeOffset > 0) {
            graphics.setColor(0);
            // Centred vertically: an offset of 100 covers from screenHeight / 2 - 50 down 100
            // pixels.
            graphics.fillRect(0, GameConfig.screenHeight / 2 - fadeOffset / 2, GameConfig.screenWidth, fadeOffset);
        }
    }

    public static void update() {
        switch (state) {
            case 1:
                updateScene(currentScene);
                fadeOffset += fadeStep;

                // Moves to state 2 only after the band exceeds the full height, so the tip screen
                // begins from full black.
                if (fadeOffset > GameConfig.screenHeight) {
                    state++;
                }
                break;
            case 2:
                // For every next scene except 3, enterScene ends with finishLoad, which sets
                // loadDone and moves state to 3 within this same update.
                if (!loadDone) {
                    startTime = System.currentTimeMillis();
                    // The thread only watches the clock while loading runs on this thread, and
                    // replaces the tip with a wait message after 5 seconds.
                    new Thread(instance).start();
                    // The old scene is released and collected before the next is entered, so the
                    // two scenes' resources are not held together.
                    releaseScene();
                    enterScene();
                }
                break;
            case 3:
                updateScene(nextScene);
                fadeOffset -= fadeStep;

                // At zero the canvas switches to the next scene and the transition fields are
                // cleared; fadeOffset is reset by the next init.
                if (fadeOffset <= 0) {
                    MainCanvas.screenState = nextScene;
                    reset();
                }
                break;
        }
    }

    private static void updateScene(int scene) {
        // Only the map scene keeps updating while the fades run.
        switch (scene) {
            case 7:
                MapScreen.update();
                break;
            default:
                break;
        }
    }

    private static void releaseScene() {
        switch (currentScene) {
            case 0:
                SplashScene.getInstance().release();
                break;
            case 2:
                MenuScreen.freeResources();
                break;
            case 4:
                StoryRoll.exit();
                break;
            case 5:
                MainCanvas.gameScreen.release();
                break;
            case 6:
                StatusScreen.releaseImages();
                break;
            case 7:
                MapScreen.unload();
                break;
            case 8:
                ItemRenderer.release();
                break;
        }
        System.gc();
    }

    private static void enterScene() {
        // Collecting again here frees what releaseScene dropped before the next scene allocates.
        System.gc();

        switch (nextScene) {
            case 2:
                MenuScreen.enterMode(currentScene);
                break;
            case 3:
                gameMIDlet.platformRequested = true;
                break;
            case 4:
                StoryRoll.enter(currentScene);
                break;
            case 5:
                MainCanvas.gameScreen.enter(argX, argY);
                break;
            case 6:
                StatusScreen.open(sceneParam, argX, argY);
                break;
            case 7:
                // -1, -1 is the marker set by start3.
                if (argX == -1 && argY == -1) {
                    MapScreen.enterMapDefault(sceneParamB, sceneParamC);
                } else {
                    MapScreen.enterMap(sceneParamB, argX, argY);
                }
                break;
            case 8:
                ItemRenderer.open(sceneParam, argX, argY);
                break;
            case 9:
                SocketingScreen.open(sceneParam, argX, argY);
                break;
        }

        // Scene 3 has no loading step, so finishLoad is skipped for it.
        if (nextScene != 3) {
            finishLoad();
        }

    }

    /**
     * Loaders call this between steps: each call adds a tenth to the bar and forces an immediate
     * repaint, and calls after the bar is full do nothing.
     */
    public static void requestRepaint() {
        if (progress < 10) {
            progress++;
            MainCanvas.instance.repaint();
            MainCanvas.instance.serviceRepaints();
        }
    }

    public static void idle() {
    }

    public static void finishLoad() {
        // Fills the bar and repaints. Setting loadDone ends the watch thread's loop, and state
        // moves from 2 to 3.
        progress = 10;
        MainCanvas.instance.repaint();
        MainCanvas.instance.serviceRepaints();
        loadDone = true;
        state++;
    }

    @Override
    public void run() {
        boolean timedOut = false;
        // Spins until finishLoad sets loadDone or more than 5 seconds have passed since startTime.
        // After a timeout it exits, leaving the new tip text in place.
        while (!loadDone && !timedOut) {
            if (!timedOut) {
                elapsed = System.currentTimeMillis() - startTime;
                if (elapsed > 5000L) {
                    timedOut = true;
                    tipText = "读取时间较长$请稍等,谢谢~";
                }
            }
        }
    }
}
