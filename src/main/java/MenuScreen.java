/*
 * Runs the main menu as a state machine keyed on menuState. enterMode loads images, music, slot
 * summaries and panel sizes. Each frame, update advances animations and the current state's timed
 * steps, handleInput passes the pressed keys to that state's handler, and drawScreen paints the
 * matching screen over the background. Handlers switch screens only by writing menuState,
 * createState, fadeStep or quitState, which the next update and draw read. The load and create
 * screens share selectedSlot and slotSummaries, and choosing a slot either reloads a save or
 * builds a new game before control passes to LoadingScreen.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    /**
     * Screen being shown, as the dispatch in drawScreen and handleInput uses it: 0 sound prompt, 1
     * title list, 2 options, 3 help, 4 about, 5 load slots, 6 create slots, 7 quit.
     */
    public static int menuState;
    /**
     * Sub-state of the create screen: 0 picks a slot, 1 shows the overwrite confirmation for an
     * occupied slot.
     */
    private static int createState;
    /**
     * Stage of the sound prompt animation, 0 to 6; step 3 is the only one where handleSoundInput
     * reacts to keys.
     */
    private static int fadeStep;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Prompt text colour, stepped by 0x444444 between black and white while the prompt fades in
     * and out.
     */
    private static int textColor;
    private static SpriteImage backgroundImage;
    private static int helpX;
    private static int helpY;
    private static int helpWidth;
    private static int helpHeight;
    /**
     * Y of the first help line; it starts at helpTextTop and input can only move it up from there
     * and back, never below that start.
     */
    private static int helpScrollY;
    private static int helpTextTop;
    /**
     * Y just past the last help line, recomputed on every drawHelp and read by handleHelpInput to
     * decide whether scrolling down is allowed.
     */
    private static int helpTextBottom;
    private static int helpPage;
    private static int helpPageCount;
    private static int aboutX;
    private static int aboutY;
    private static int aboutWidth;
    private static int aboutHeight;
    private static int aboutScrollY;
    private static int aboutTextTop;
    private static int aboutTextBottom;
    /**
     * Title list entry, kept from 1 to 7 by handleTitleInput; enterMode resets it to 1.
     */
    public static int titleSelection;
    private static byte quitState;
    private static SpriteImage[] quitImages;
    /**
     * Y that cursorY eases toward; handleTitleInput shifts it by fontHeight - 1 for each step of
     * titleSelection.
     */
    private static int cursorTargetY;
    private static int cursorY;
    /**
     * One text row of fontHeight - 2 above the bottom, less a 4 pixel margin; for example,
     * fontHeight 14 on a 320 high screen gives 320 - 4 - 12 = 304.
     */
    private static final int CURSOR_START_Y = GameConfig.screenHeight - 4 - 1 * (GameConfig.fontHeight - 2);
    private static final int BOX_LEFT = GameConfig.screenWidth / 2 - 49;
    private static final int BOX_TOP = GameConfig.screenHeight / 2 - 55;
    private static final int LABEL_LEFT = GameConfig.screenWidth / 2 - 15;
    private static final int LABEL_TOP = BOX_TOP + 8;
    /**
     * Row chosen on the load and create screens, wrapped to stay within 0 to 5 to match the six
     * save rows.
     */
    private static byte selectedSlot;
    /**
     * Choice in the overwrite box: 0 overwrites the slot, 1 cancels; it is clamped rather than
     * wrapped.
     */
    private static byte confirmSelection;
    private static byte optionSelection;
    private static byte optionCount;
    public static MusicPlayer menuMusic;
    /**
     * One summary per save row. Byte 0 is the map id, and bytes 1 to 3 and 4 to 6 hold level, face
     * frame and present flag for two units, so byte 1 doubles as the "slot has data" test.
     */
    public static byte[][] slotSummaries = new byte[6][10];
    private static SpriteImage[] faceImages = new SpriteImage[2];
    private static SpriteImage levelDigits;
    private static final Point2 ANCHOR = new Point2(120, 268);
    private static SpriteAnimation[] cursorAnimations;
    private static SpriteImage cursorImage;
    private static SpriteImage titleMenuImage;
    private static final short[][] ICON_POSITIONS = {{30, 94}, {123, 84}};

    /**
     * Every value of mode takes the same path: it opens the title list and, if sound is on, starts
     * looping menu music. The help and about panels get 8 pixel side margins and a total height of
     * screenHeight - 28, centred; a 240x320 screen gives a 224x292 panel at (8, 14).
     */
    public static void enterMode(int mode) {
        backgroundImage = SpriteImage.load("/menuBack.png");
        LoadingScreen.requestRepaint();
        cursorTargetY = CURSOR_START_Y;
        cursorY = CURSOR_START_Y;
        LoadingScreen.requestRepaint();
        switch (mode) {
            case 0:
                menuState = 1;
                if (MainCanvas.soundEnabled) {
                    menuMusic = new MusicPlayer("/menuBGM.mid", "audio/midi", true, true);
                    menuMusic.play();
                }
                break;
            default:
                menuState = 1;
                if (MainCanvas.soundEnabled) {
                    menuMusic = new MusicPlayer("/menuBGM.mid", "audio/midi", true, true);
                    menuMusic.play();
                }
        }

        // Fills slotSummaries for all six rows so the slot screens can be drawn without touching
        // storage again.
        for (byte slot = 0; slot < slotSummaries.length; slot++) {
            MainCanvas.loadSlotSummary(slot);
            LoadingScreen.requestRepaint();
        }

        fadeStep = 0;
        panelWidth = 0;
        panelHeight = 1;
        textColor = 0;
        titleSelection = 1;
        LoadingScreen.requestRepaint();
        helpWidth = GameConfig.screenWidth - 16;
        helpHeight = GameConfig.screenHeight - 16 - 12;
        helpX = GameConfig.screenWidth / 2 - helpWidth / 2;
        helpY = GameConfig.screenHeight / 2 - helpHeight / 2;
        helpTextTop = helpY + GameConfig.fontHeight + 2;
        // Scrolling starts with the first line just under the panel title.
        helpScrollY = helpTextTop;
        helpPageCount = MainCanvas.systemInfo.getInt("help.sum");
        // the page count from the resource is overridden
        helpPageCount = 2;
        optionCount = (byte) MainCanvas.systemInfo.getInt("menuRes.optionSum");
        aboutWidth = GameConfig.screenWidth - 16;
        aboutHeight = GameConfig.screenHeight - 16 - 12;
        aboutX = GameConfig.screenWidth / 2 - aboutWidth / 2;
        aboutY = GameConfig.screenHeight / 2 - aboutHeight / 2;
        aboutTextTop = aboutY + GameConfig.fontHeight + 2;
        aboutScrollY = aboutTextTop;
        LoadingScreen.requestRepaint();
        // The story properties are loaded once and kept across menu visits.
        if (MainCanvas.storyInfo == null) {
            MainCanvas.storyInfo = new PropertyFile("/story.info");
        }

        LoadingScreen.requestRepaint();
        cursorAnimations = new SpriteAnimation[2];

        for (byte index = 0; index < cursorAnimations.length; index++) {
            cursorAnimations[index] = new SpriteAnimation("/menuSelectCursor.ani");
        }

        // Picks one of the numbered cursor image variants at random each time the menu opens.
        cursorImage = SpriteImage.load("/menuSelectCursor" + MainCanvas.randomInRange(0, 4) + ".png");
        titleMenuImage = SpriteImage.load("menuOptions.png");
    }

    /**
     * Reads cursorAnimations.length, so it relies on enterMode having run first; release results
     * are stored back so the fields end up holding what release returns.
     */
    public static void freeResources() {
        backgroundImage = SpriteImage.release(backgroundImage);

        for (int index = 0; index < faceImages.length; index++) {
            faceImages[index] = SpriteImage.release(faceImages[index]);
        }

        levelDigits = SpriteImage.release(levelDigits);
        if (MainCanvas.soundEnabled) {
            // This closes the player whenever sound is enabled, so it relies on menuMusic having
            // been created whenever soundEnabled is true.
            menuMusic.close();
            menuMusic = null;
        }

        for (byte index = 0; index < cursorAnimations.length; index++) {
            cursorAnimations[index] = SpriteAnimation.release(cursorAnimations[index]);
        }

        cursorAnimations = null;
        cursorImage = SpriteImage.release(cursorImage);
        titleMenuImage = SpriteImage.release(titleMenuImage);
    }

    public static void drawScreen(Graphics graphics) {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Anchor 17 is TOP|HCENTER, so the background hangs from the middle of the top edge; every
        // screen below paints over it.
        graphics.drawImage(backgroundImage.image, GameConfig.screenWidth / 2, 0, 17);
        switch (menuState) {
            case 0:
                drawFade(graphics);
                break;
            case 1:
                drawTitleCursor(graphics);
                break;
            case 2:
                drawOptions(graphics);
                break;
            case 3:
                drawHelp(graphics);
                break;
            case 4:
                drawAbout(graphics);
                break;
            case 5:
                drawLoadMenu(graphics);
                break;
            case 6:
                drawCreateMenu(graphics);
                break;
            case 7:
                drawQuit(graphics);
        }

    }

    /**
     * The four images are loaded on the first draw and reused on later frames. State 0 shows the
     * centred prompt text in white with the first icon at both sides, state 1 shows the quit
     * picture centred (anchor 3, HCENTER|VCENTER) with the second icon. The line image is then
     * drawn in both states.
     */
    private static void drawQuit(Graphics graphics) {
        if (quitImages == null) {
            quitImages = new SpriteImage[4];
        }

        if (quitImages[0] == null) {
            quitImages[0] = SpriteImage.load("/quitIcon0.png");
        }

        if (quitImages[1] == null) {
            quitImages[1] = SpriteImage.load("/quitIcon.png");
        }

        if (quitImages[2] == null) {
            quitImages[2] = SpriteImage.load("/soundLine.png");
        }

        if (quitImages[3] == null) {
            quitImages[3] = SpriteImage.load("/quit.png");
        }

        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        switch (quitState) {
            case 0:
                String prompt = "确认退出";
                int textX = GameConfig.screenWidth / 2 - MainCanvas.font.stringWidth(prompt) / 2;
                TextRenderer.drawText(graphics, prompt, MainCanvas.font, GameConfig.fontHeight, textX, GameConfig.screenHeight / 2 - GameConfig.fontHeight / 2, 16777215);
                SplashScene.getInstance().paintLeftImage(graphics, quitImages[0].image);
                SplashScene.getInstance().paintRightImage(graphics, quitImages[0].image);
                break;
            case 1:
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.drawImage(quitImages[3].image, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3);
                SplashScene.getInstance().paintLeftImage(graphics, quitImages[1].image);
                SplashScene.getInstance().paintRightImage(graphics, quitImages[1].image);
        }

        // The line sits 4 pixels above the first icon's height from the bottom edge; anchor 33 is
        // BOTTOM|HCENTER, so lineY is its bottom.
        int lineY = GameConfig.screenHeight - 1 - quitImages[0].image.getHeight() - 3;
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(quitImages[2].image, GameConfig.screenWidth / 2, lineY, 33);
    }

    /**
     * Two-stage exit: in state 0, key 0 goes back to the title and key 1 moves to state 1. In
     * state 1, either key sets platformRequested, and key 0 first opens a web page through
     * requestUrl.
     */
    private static void handleQuitInput(BitFlags64 keys) {
        switch (quitState) {
            case 0:
                if (keys.isPressed(0)) {
                    menuState = 1;
                } else if (keys.isPressed(1)) {
                    quitState = 1;
                }
                break;
            case 1:
                if (keys.isPressed(1)) {
                    gameMIDlet.platformRequested = true;
                } else if (keys.isPressed(0)) {
                    gameMIDlet.instance.requestUrl("http://g.10086.cn/");
                    gameMIDlet.platformRequested = true;
                }
        }

    }

    /**
     * Draws one raised row per configured option, each fontHeight + 1 below the last, with the
     * resource label followed by the on or off text and ']'. Only option 0 reflects soundEnabled;
     * any other index keeps enabled true and shows the on text.
     */
    public static void drawOptions(Graphics graphics) {
        MainCanvas.fillBackground(graphics, GameConfig.screenWidth, GameConfig.screenHeight);
        int frameWidth = GameConfig.charWidth * 7;
        // The option list is centred vertically as if it held three rows of fontHeight + 2.
        int top = GameConfig.screenHeight / 2 - (GameConfig.fontHeight + 2) * 3 / 2;

        String label;
        for (int option = 0; option < optionCount; option++) {
            if (option == 0) {
                label = "Option";
            } else {
                label = "";
            }

            MainCanvas.drawRaisedButton(graphics, GameConfig.screenWidth / 2 - frameWidth / 2, top + option * (GameConfig.fontHeight + 1), frameWidth, GameConfig.fontHeight);
            boolean enabled = true;
            StringBuffer state = new StringBuffer();
            switch (option) {
                case 0:
                    enabled = MainCanvas.soundEnabled;
            }

            if (enabled) {
                state.append(MainCanvas.systemInfo.getString("MenuRes.on"));
            } else {
                state.append(MainCanvas.systemInfo.getString("MenuRes.off"));
            }

            state.append(']');
            MainCanvas.drawText(graphics, (new StringBuffer()).append(MainCanvas.systemInfo.getString("menuRes.option" + option)).append(state).toString(), 99, 0, GameConfig.screenWidth / 2 - frameWidth / 2 + 6, top + option * (GameConfig.fontHeight + 1) + 1, 0, 3221528, false, 0);
        }

        // The frame is placed from optionSelection, which no handler here changes, so it stays on
        // the first row.
        MainCanvas.drawSelectionFrame(graphics, GameConfig.screenWidth / 2 - frameWidth / 2, top + optionSelection * (GameConfig.fontHeight + 1), frameWidth, GameConfig.fontHeight, menuState, 2, false, true);
        MainCanvas.drawRightSoftKey(graphics);
    }

    /**
     * Besides painting, this sets helpTextBottom, which handleHelpInput needs before it can allow
     * scrolling down. The arrows at the title show only when there is an earlier or later page,
     * matching the bounds that handleHelpInput checks for keys 5 and 6.
     */
    public static void drawHelp(Graphics graphics) {
        MainCanvas.fillBackground(graphics, GameConfig.screenWidth, GameConfig.screenHeight);
        int panelTop = helpY;
        MainCanvas.drawTitledPanel(graphics, helpX, panelTop, helpWidth, helpHeight);
        MainCanvas.drawText(graphics, MainCanvas.systemInfo.getString("help.t" + (helpPage + 1)), 99, 17, helpX + helpWidth / 2, panelTop + 1, 0, 3221528, false, 0);
        if (helpPage > 0) {
            MainCanvas.drawBrownSelectTri(graphics, helpX + 3, panelTop + GameConfig.fontHeight / 2, 2);
        }

        if (helpPage < helpPageCount - 1) {
            MainCanvas.drawBrownSelectTri(graphics, helpX + helpWidth - 4, panelTop + GameConfig.fontHeight / 2, 3);
        }

        int bodyTop = panelTop + (GameConfig.fontHeight + 1);
        MainCanvas.drawVerticalArrow(graphics, helpX + helpWidth - 5, bodyTop + 2, helpHeight - GameConfig.fontHeight - 5);
        helpTextBottom = helpScrollY;
        String text = MainCanvas.systemInfo.getString("help.c" + (helpPage + 1));
        // The count returned by the multiline draw, plus one, times the line height fontHeight + 1
        // gives the text's extent; for example, 20 returned with fontHeight 12 gives 21 * 13 = 273
        // pixels below helpScrollY.
        helpTextBottom += (GameConfig.fontHeight + 1) * (1 + MainCanvas.drawMultilineTextInArea(graphics, text, helpWidth / GameConfig.charWidth - 1, 0, helpX + 1, helpTextBottom, 1, helpX, helpY + GameConfig.fontHeight + 2, helpWidth, helpHeight, 3221528, false, 0));
        MainCanvas.drawRightSoftKey(graphics);
    }

    /**
     * Same layout as drawHelp with one fixed page; the text is clipped to the area under the
     * title, from aboutY + fontHeight with height aboutHeight - fontHeight, and aboutTextBottom is
     * updated for handleAboutInput.
     */
    private static void drawAbout(Graphics graphics) {
        MainCanvas.fillBackground(graphics, GameConfig.screenWidth, GameConfig.screenHeight);
        int panelTop = aboutY;
        MainCanvas.drawTitledPanel(graphics, aboutX, panelTop, aboutWidth, aboutHeight);
        MainCanvas.drawText(graphics, MainCanvas.systemInfo.getString("about.t"), 99, 17, aboutX + aboutWidth / 2, panelTop + 1, 0, 3221528, false, 0);
        int bodyTop = panelTop + (GameConfig.fontHeight + 1);
        MainCanvas.drawVerticalArrow(graphics, aboutX + aboutWidth - 5, bodyTop + 2, aboutHeight - GameConfig.fontHeight - 5);
        aboutTextBottom = aboutScrollY;
        String text = MainCanvas.systemInfo.getString("about.1");
        text = MainCanvas.systemInfo.getString("about.1_g");
        aboutTextBottom += (GameConfig.fontHeight + 1) * (1 + MainCanvas.drawMultilineTextInArea(graphics, text, aboutWidth / GameConfig.charWidth - 1, 0, aboutX + 1, aboutTextBottom, 1, aboutX, aboutY + GameConfig.fontHeight, aboutWidth, aboutHeight - GameConfig.fontHeight, 3221528, false, 0));
        MainCanvas.drawRightSoftKey(graphics);
    }

    /**
     * Draws six 18 pixel rows spaced 23 apart and centred, so top is screenHeight / 2 - 69. Rows
     * with data show the map name at the left and up to two unit faces with levels at the right;
     * empty rows show a centred no-data text. Mode 5 or 6 only chooses the title string and is
     * passed on to the selection frame.
     */
    private static void drawSaveSlots(Graphics graphics, int mode) {
        MainCanvas.fillBackground(graphics, GameConfig.screenWidth, GameConfig.screenHeight);
        int rowWidth = GameConfig.charWidth * 5 + 2 + 24 + 2 * 24;
        int rowHeight = 23;
        int top = GameConfig.screenHeight / 2 - rowHeight * 6 / 2;
        String title = null;
        switch (mode) {
            case 5:
                title = "Load";
                break;
            case 6:
                title = "Create";
        }

        int textX;
        for (int row = 0; row < 6; row++) {
            String rowTitle;
            int anchor;
            if (row == 0) {
                rowTitle = title;
            } else {
                rowTitle = "";
            }

            MainCanvas.drawRaisedButton(graphics, GameConfig.screenWidth / 2 - rowWidth / 2, top + row * rowHeight, rowWidth, 18);
            String text;
            // Byte 1 is also the first unit's level, so a slot counts as saved when that level is
            // above zero.
            if (slotSummaries[row][1] > 0) {
                text = MainCanvas.tacticInfo.getString("map" + slotSummaries[row][0] + ".name");
                anchor = 20;
                textX = GameConfig.screenWidth / 2 - rowWidth / 2 + 2;
                int faceSpacing = 20;
                // Faces sit in the last 40 pixels of the row, the second one 20 pixels right of
                // the first.
                int faceX = GameConfig.screenWidth / 2 + rowWidth / 2 - faceSpacing * 2;

                for (int unit = 0; unit < 2; unit++) {
                    // each unit has three bytes: level, face frame, present flag
                    if (slotSummaries[row][1 + unit * 3 + 2] == 1) {
                        if (faceImages[unit] == null) {
                            faceImages[unit] = SpriteImage.load("dataFace" + unit + ".png");
                        }

                        byte face = slotSummaries[row][1 + unit * 3 + 1];
                        // The face sheet holds five frames side by side, so one frame is a fifth
                        // of its width.
                        int faceWidth = faceImages[unit].image.getWidth() / 5;
                        graphics.setClip(faceX - faceWidth / 2 + unit * faceSpacing, top + row * rowHeight, faceWidth, 18);
                        // The clip shows one frame while the sheet is shifted left by (face - 1)
                        // frames, so face is 1-based; face 3 with 24 pixel frames shifts it 48
                        // pixels. Anchor 36 is BOTTOM|LEFT, so the face's bottom lines up with the
                        // bottom of the 18 pixel row.
                        graphics.drawImage(faceImages[unit].image, faceX - faceWidth / 2 + unit * faceSpacing - (face - 1) * faceWidth, top + row * rowHeight + 18, 36);
                        if (levelDigits == null) {
                            levelDigits = SpriteImage.load("/numSkillLevel.png");
                        }

                        MainCanvas.drawImageNumber(graphics, levelDigits.image, true, slotSummaries[row][1 + unit * 3], 24, faceX + faceWidth / 2 + unit * faceSpacing - 3, top + row * rowHeight, 2, 0, false, null);
                    }
                }
            } else {
                text = MainCanvas.systemInfo.getString("menuRes.noData");
                anchor = 17;
                textX = GameConfig.screenWidth / 2;
            }

            MainCanvas.drawText(graphics, text, 99, anchor, textX, top + row * rowHeight, 0, 3221528, false, 0);
        }

        MainCanvas.drawSelectionFrame(graphics, GameConfig.screenWidth / 2 - rowWidth / 2, top + selectedSlot * rowHeight, rowWidth, 18, menuState, mode, false, true);
        MainCanvas.drawRightSoftKey(graphics);
    }

    private static void drawCreateMenu(Graphics graphics) {
        // The overwrite box is drawn on top of the slot list only while createState is 1.
        drawSaveSlots(graphics, 6);
        switch (createState) {
            case 1:
                drawReSaveConfirm(graphics);
        }

        MainCanvas.drawRightSoftKey(graphics);
    }

    private static void drawReSaveConfirm(Graphics graphics) {
        boolean[] enabled = new boolean[]{true, true};
        String[] items = new String[]{MainCanvas.systemInfo.getString("menuRes.reSave"), MainCanvas.systemInfo.getString("menuRes.cancel")};
        StatusScreen.drawMenuList(graphics, items, enabled, confirmSelection, createState, 1);
        MainCanvas.drawRightSoftKey(graphics);
    }

    private static void drawLoadMenu(Graphics graphics) {
        drawSaveSlots(graphics, 5);
        MainCanvas.drawRightSoftKey(graphics);
    }

    /**
     * Draws the black panel centred at its current size; the prompt text appears from step 2 to 4
     * in the current fade colour, and soft key labels only at step 3 while waiting for a choice.
     */
    private static void drawFade(Graphics graphics) {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(GameConfig.screenWidth / 2 - panelWidth / 2, GameConfig.screenHeight / 2 - panelHeight / 2, panelWidth, panelHeight);
        if (fadeStep >= 2 && fadeStep <= 4) {
            MainCanvas.drawText(graphics, MainCanvas.systemInfo.getString("MenuRes.soundTxt"), 20, 17, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - GameConfig.fontHeight / 2, 1, textColor, false, 0);
        }

        if (fadeStep == 3) {
            MainCanvas.drawLeftSoftKey(graphics);
            MainCanvas.drawRightSoftKey(graphics);
        }

    }

    /**
     * The title list image is seven equal bands stacked vertically; clipping to one band and
     * shifting the image up by (titleSelection - 1) bands shows only the chosen entry. For
     * example, selection 3 with 20 pixel bands draws the image 40 pixels higher. The two cursor
     * animations sit just outside the left and right edges.
     */
    private static void drawTitleCursor(Graphics graphics) {
        int width = titleMenuImage.image.getWidth();
        int itemHeight = titleMenuImage.image.getHeight() / 7;
        int left = GameConfig.screenWidth / 2 - width / 2;
        int top = GameConfig.screenHeight - 2 - itemHeight;
        graphics.setClip(left, top, width, itemHeight);
        graphics.drawImage(titleMenuImage.image, left, top - (titleSelection - 1) * itemHeight, 0);
        cursorAnimations[0].drawAt(graphics, cursorImage.image, left - 4, top + itemHeight / 2);
        cursorAnimations[1].drawAt(graphics, cursorImage.image, left + width + 3, top + itemHeight / 2);
    }

    /**
     * Moves half the remaining distance per tick, at least 1 pixel, so it never overshoots; from 0
     * to 10 it goes 5, 7, 8, 9, 10. Only one of the two branches can move it in a call, since the
     * first stops at or before the target.
     */
    private static void moveCursorToTarget() {
        int step;
        if (cursorY < cursorTargetY) {
            step = (cursorTargetY - cursorY) / 2;
            if (step < 1) {
                step = 1;
            }

            cursorY += step;
        }

        if (cursorY > cursorTargetY) {
            step = (cursorY - cursorTargetY) / 2;
            if (step < 1) {
                step = 1;
            }

            cursorY -= step;
        }

    }

    // the sound prompt panel opens, its text fades in, waits for a choice at step 3, then fades out and closes
    private static void updateFade() {
        switch (fadeStep) {
            case 0:
                growPanelWidth();
                break;
            case 1:
                growPanelHeight();
                break;
            case 2:
                fadeInColor();
                break;
            case 4:
                fadeOutColor();
                break;
            case 5:
                shrinkPanelHeight();
                break;
            case 6:
                shrinkPanelWidth();
        }

    }

    private static void growPanelWidth() {
        // Quarter-screen steps open the panel in four ticks when the width divides by 4; otherwise
        // a fifth tick is clamped to screenWidth. For example, 178 goes 44, 88, 132, 176, then
        // 220, clamped to 178.
        panelWidth += GameConfig.screenWidth / 4;
        if (panelWidth >= GameConfig.screenWidth) {
            panelWidth = GameConfig.screenWidth;
            fadeStep = 1;
        }

    }

    private static void growPanelHeight() {
        // The height grows in quarter steps of (fontHeight + 8); integer division can make the
        // last step overshoot, which the clamp below absorbs.
        panelHeight += (GameConfig.fontHeight + 8) / 4;
        if (panelHeight >= GameConfig.fontHeight + 8) {
            panelHeight = GameConfig.fontHeight + 8;
            fadeStep = 2;
        }
    }

    private static void fadeInColor() {
        // Adding 0x444444 gives 0x444444, 0x888888, 0xCCCCCC, then 0x1110110, which is clamped to
        // white, so the text reaches white on the fourth tick.
        textColor += 4473924;
        if (textColor >= 16777215) {
            textColor = 16777215;
            fadeStep = 3;
        }

    }

    private static void fadeOutColor() {
        // From white the steps are 0xBBBBBB, 0x777777, 0x333333, then a negative value clamped to
        // black on the fourth tick.
        textColor -= 4473924;
        if (textColor <= 0) {
            textColor = 0;
            fadeStep = 5;
        }
    }

    private static void shrinkPanelWidth() {
        panelWidth -= GameConfig.screenWidth / 4;
        if (panelWidth <= 0) {
            panelWidth = 0;
            // Once the panel is fully closed, the title list takes over.
            menuState = 1;
        }

    }

    private static void shrinkPanelHeight() {
        panelHeight -= (GameConfig.fontHeight + 8) / 4;
        // Stops at 1 rather than 0, the same height enterMode starts the panel at; with fontHeight
        // 12 the steps from 20 are 15, 10, 5, 0, clamped to 1.
        if (panelHeight <= 1) {
            panelHeight = 1;
            fadeStep = 6;
        }

    }

    /**
     * Both cursor animations tick every frame regardless of state; the first is then kept on
     * animation 0 and the second on animation 1. Only the prompt and title states have timed work
     * after that.
     */
    public static void update() {
        for (byte index = 0; index < cursorAnimations.length; index++) {
            cursorAnimations[index].update();
        }

        if (cursorAnimations[0].animIndex != 0) {
            cursorAnimations[0].setAnimation(0);
        }

        if (cursorAnimations[1].animIndex != 1) {
            cursorAnimations[1].setAnimation(1);
        }

        switch (menuState) {
            case 0:
                updateFade();
                break;
            case 1:
                moveCursorToTarget();
        }
    }

    /**
     * Each handler gets the shared MainCanvas.pressedKeys set; a state change made here is drawn
     * on the next drawScreen.
     */
    public static void handleInput() {
        switch (menuState) {
            case 0:
                handleSoundInput(MainCanvas.pressedKeys);
                break;
            case 1:
                handleTitleInput(MainCanvas.pressedKeys);
                break;
            case 2:
                handleOptionsInput(MainCanvas.pressedKeys);
                break;
            case 3:
                handleHelpInput(MainCanvas.pressedKeys);
                break;
            case 4:
                handleAboutInput(MainCanvas.pressedKeys);
                break;
            case 5:
                handleSlotInput(MainCanvas.pressedKeys);
                break;
            case 6:
                handleCreateInput(MainCanvas.pressedKeys);
                break;
            case 7:
                handleQuitInput(MainCanvas.pressedKeys);
        }

    }

    /**
     * Key 1 returns to the title; keys 2, 3 and 4 all flip sound, inside a lock on
     * MainCanvas.instance. Music is created when turning on only if MainCanvas.screenState is 2,
     * and is stopped and closed when turning off only if it is currently playing.
     */
    public static void handleOptionsInput(BitFlags64 keys) {
        if (keys.isPressed(1)) {
            menuState = 1;
        } else if (keys.isPressed(2) || keys.isPressed(3) || keys.isPressed(4)) {
            synchronized(MainCanvas.instance) {
                MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
                System.out.println("MainCanvas.ifVolOn=" + MainCanvas.soundEnabled);
                if (MainCanvas.soundEnabled) {
                    if (MainCanvas.screenState == 2) {
                        menuMusic = new MusicPlayer("/menuBGM.mid", "audio/midi", true, true);
                        menuMusic.play();
                    }
                } else if (menuMusic != null && menuMusic.playing) {
                    menuMusic.stop();
                    menuMusic.close();
                    menuMusic = null;
                }

            }
        }

    }

    /**
     * Key 3 scrolls the text down one line until it is back at its start; key 4 scrolls up only
     * while the text still extends more than 18 pixels past the panel bottom, as measured by the
     * last drawAbout.
     */
    private static void handleAboutInput(BitFlags64 keys) {
        if (keys.isPressed(3)) {
            if (aboutScrollY < aboutTextTop) {
                aboutScrollY += GameConfig.fontHeight + 1;
            }
        } else if (keys.isPressed(4)) {
            if (aboutTextBottom > aboutTextTop + aboutHeight - 18) {
                aboutScrollY -= GameConfig.fontHeight + 1;
            }
        } else if (keys.isPressed(1)) {
            menuState = 1;
        }

    }

    /**
     * Same scrolling rule as the about screen, plus keys 5 and 6 for the previous or next page
     * within 0 to helpPageCount - 1, each page starting back at the top.
     */
    public static void handleHelpInput(BitFlags64 keys) {
        if (keys.isPressed(3)) {
            if (helpScrollY < helpTextTop) {
                helpScrollY += GameConfig.fontHeight + 1;
            }
        } else if (keys.isPressed(4)) {
            if (helpTextBottom > helpTextTop + helpHeight - 18) {
                helpScrollY -= GameConfig.fontHeight + 1;
            }
        } else if (keys.isPressed(5)) {
            if (helpPage > 0) {
                --helpPage;
                helpScrollY = helpTextTop;
            }
        } else if (keys.isPressed(6)) {
            if (helpPage < helpPageCount - 1) {
                ++helpPage;
                helpScrollY = helpTextTop;
            }
        } else if (keys.isPressed(1)) {
            menuState = 1;
        }

    }

    /**
     * Each key is checked separately, so one call can both leave the screen and move or confirm.
     * Confirm works only on a slot whose byte 1 is above zero.
     */
    private static void handleSlotInput(BitFlags64 keys) {
        if (keys.isPressed(1)) {
            menuState = 1;
        }

        if (keys.isPressed(3)) {
            --selectedSlot;
            if (selectedSlot < 0) {
                selectedSlot = 5;
            }
        }

        if (keys.isPressed(4)) {
            ++selectedSlot;
            if (selectedSlot > 5) {
                selectedSlot = 0;
            }
        }

        if (keys.isPressed(2) && slotSummaries[selectedSlot][1] > 0) {
            MainCanvas.activeSlot = selectedSlot;
            reloadGame();
            // The stage and grid arguments are evaluated after reloadGame returns, so they carry
            // whatever loading the slot left in them.
            LoadingScreen.start2(2, (byte)-1, 7, Camera.stageId, MainCanvas.savedGridX, MainCanvas.savedGridY);
        }

    }

    private static void handleCreateInput(BitFlags64 keys) {
        switch (createState) {
            case 0:
                handleCreateSlotInput(keys);
                break;
            case 1:
                handleReSaveInput(keys);
        }

    }

    /**
     * Key 1 closes the box; keys 3 and 4 move between the two choices. Choosing 0 starts a new
     * game in the selected slot, replacing its data; choosing 1 returns to slot picking.
     */
    private static void handleReSaveInput(BitFlags64 keys) {
        if (keys.isPressed(1)) {
            createState = 0;
        }

        if (keys.isPressed(3) && confirmSelection > 0) {
            --confirmSelection;
        }

        if (keys.isPressed(4) && confirmSelection < 1) {
            ++confirmSelection;
        }

        if (keys.isPressed(2)) {
            switch (confirmSelection) {
                case 0:
                    MainCanvas.activeSlot = selectedSlot;
                    startNewGame();
                    LoadingScreen.start4(2, (byte)-1, 4, (byte)-1);
                    break;
                case 1:
                    createState = 0;
            }
        }

    }

    /**
     * An occupied slot (byte 1 not zero) opens the overwrite box; an empty one starts a new game
     * at once.
     */
    private static void handleCreateSlotInput(BitFlags64 keys) {
        if (keys.isPressed(1)) {
            menuState = 1;
        }

        if (keys.isPressed(3)) {
            --selectedSlot;
            if (selectedSlot < 0) {
                selectedSlot = 5;
            }
        }

        if (keys.isPressed(4)) {
            ++selectedSlot;
            if (selectedSlot > 5) {
                selectedSlot = 0;
            }
        }

        if (keys.isPressed(2)) {
            if (slotSummaries[selectedSlot][1] != 0) {
                createState = 1;
            } else {
                MainCanvas.activeSlot = selectedSlot;
                startNewGame();
                LoadingScreen.start4(2, (byte)-1, 4, (byte)-1);
            }
        }

    }

    /**
     * Builds a new party and bag in MainCanvas: money and saveFlag zeroed, fresh progress flags,
     * two units at level one, then fixed stats and starting items.
     */
    private static void startNewGame() {
        MainCanvas.money = 0;
        MainCanvas.saveFlag = 0;
        // Entries 0 and 1 are filled directly, so playerCount must be at least 2.
        MainCanvas.units = new Fighter[MainCanvas.playerCount];
        MainCanvas.units[0] = new Player2((byte)0);
        MainCanvas.units[1] = new PlayerUnit((byte)1);
        MainCanvas.progressFlags = new BitFlags64();

        int i;
        int j;
        // Runs over every entry of units, so each one must already be filled here.
        for(i = 0; i < MainCanvas.units.length; ++i) {
            MainCanvas.units[i].resetToLevelOne();
        }

        // Every slot gets a default Equipment first so none is null, then the starting items overwrite
        // the first slots.
        MainCanvas.slots = new Equipment[MainCanvas.bagSize];

        for(i = 0; i < MainCanvas.bagSize; ++i) {
            MainCanvas.slots[i] = new Equipment();
        }

        // The first two bag slots get fixed kinds 5 and 6 with 10 and 5 charges.
        MainCanvas.slots[0] = new Equipment((byte)5, 1, false);
        MainCanvas.slots[0].setCharges(10);
        MainCanvas.slots[1] = new Equipment((byte)6, 1, false);
        MainCanvas.slots[1].setCharges(5);

        int kind;
        // These values are set after resetToLevelOne, so they replace whatever the reset gave the
        // first two units.
        for(j = 0; j < 2; ++j) {
            MainCanvas.units[j].hp = 50;
            MainCanvas.units[j].statPoints = 250;
            MainCanvas.units[j].skillPoints = 50;
        }

        // Slots 2 to 17 are given random items, so bagSize must be at least 18.
        for(j = 2; j < 18; ++j) {
            kind = MainCanvas.randomInRange(0, 7);
            // Kind 7 uses the four-argument constructor, with an extra random value from 1 to 10;
            // other kinds use the three-argument form.
            if (kind == 7) {
                MainCanvas.slots[j] = new Equipment((byte)kind, MainCanvas.randomInRange(1, 10), MainCanvas.randomInRange(25, 25), false);
            } else {
                MainCanvas.slots[j] = new Equipment((byte)kind, MainCanvas.randomInRange(25, 25), false);
            }
        }

    }

    /**
     * Creates only the containers that are missing, so existing unit and bag objects are kept,
     * then loads the active slot into them.
     */
    public static void reloadGame() {
        if (MainCanvas.units == null) {
            MainCanvas.units = new Fighter[MainCanvas.playerCount];
        }

        if (MainCanvas.units[0] == null) {
            MainCanvas.units[0] = new Player2((byte)0);
        }

        if (MainCanvas.units[1] == null) {
            MainCanvas.units[1] = new PlayerUnit((byte)1);
        }

        if (MainCanvas.slots == null) {
            MainCanvas.slots = new Equipment[MainCanvas.bagSize];
        }

        MainCanvas.loadGameSlot(MainCanvas.activeSlot);
    }

    /**
     * Keys 3 and 4 move within 1 to 7 and shift the cursor target; key 2 opens the chosen entry: 1
     * create (with slot picking reset), 2 load, 3 help, 4 options, 5 about, 6 a web page through
     * requestUrl with the menu staying open, 7 quit.
     */
    private static void handleTitleInput(BitFlags64 keys) {
        if (keys.isPressed(3) && titleSelection > 1) {
            --titleSelection;
            // The cursor target moves opposite to the selection index: a smaller index moves the
            // target down by fontHeight - 1.
            cursorTargetY += GameConfig.fontHeight - 1;
        }

        if (keys.isPressed(4) && titleSelection < 7) {
            ++titleSelection;
            cursorTargetY -= GameConfig.fontHeight - 1;
        }

        if (keys.isPressed(2)) {
            switch (titleSelection) {
                case 1:
                    menuState = 6;
                    createState = 0;
                    break;
                case 2:
                    menuState = 5;
                    break;
                case 3:
                    menuState = 3;
                    break;
                case 4:
                    menuState = 2;
                    break;
                case 5:
                    menuState = 4;
                    break;
                case 6:
                    gameMIDlet.instance.requestUrl("http://g.10086.cn/");
                    break;
                case 7:
                    menuState = 7;
            }
        }

    }

    /**
     * Acts only at fadeStep 3, when the prompt is fully shown. Key 0 or 2 turns sound on and
     * starts the menu music, and key 1 turns it off; either way, step 4 starts the fade-out that
     * ends on the title list.
     */
    private static void handleSoundInput(BitFlags64 keys) {
        switch (fadeStep) {
            case 3:
                if (!keys.isPressed(0) && !keys.isPressed(2)) {
                    if (keys.isPressed(1)) {
                        MainCanvas.soundEnabled = false;
                        fadeStep = 4;
                    }
                } else {
                    MainCanvas.soundEnabled = true;
                    menuMusic = new MusicPlayer("/menuBGM.mid", "audio/midi", true, true);
                    menuMusic.play();
                    fadeStep = 4;
                }
            default:
        }
    }
}
