/*
 * Runs the overworld map screen through static state shared with MainCanvas, Camera, LoadingScreen
 * and TalkScene. enterMap starts the map's music, loads its tiles, NPCs, quest marker and start
 * tile, and may open a story talk for the current save flag. Each frame, update advances
 * animations, encounter steps, the nearby-NPC bubble and the name banner, and render draws tiles,
 * then units and NPCs row by row, then labels and overlays. phase chooses between free movement
 * and TalkScene for input, update and render. enterMap has to run before update or render, because
 * goldAnim, gateIconAnim and npcs are first created there.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The overworld map exploration screen.
 */
public class MapScreen {

    public MapScreen self = this;

    // ---- Sub-phase constants ----
    static final byte MAP_IDLE = 0;
    static final byte MAP_TALK = 1;
    /**
     * Either MAP_IDLE or MAP_TALK. handleInput, update and render each switch on it, and startTalk
     * is what sets MAP_TALK.
     */
    public static byte phase;

    // ---- Map / player state ----
    public static byte mapId;
    /**
     * Last grid tile seen for units[0]; countSteps counts a step each time the unit's grid
     * position differs from it.
     */
    private static byte lastTileX;
    private static byte lastTileY;
    private static byte stepCounter;
    /**
     * Number of steps before an encounter starts, drawn anew from randomInRange(21, 29) on each
     * map entry.
     */
    private static byte stepThreshold;
    /**
     * Assigned on entry only when the current scene is neither 5 nor 6, so those scenes keep the
     * previous values.
     */
    public static int tileX;
    public static int tileY;

    // ---- 4-direction name labels ----
    private static SpriteImage dirArrowImage;
    private static String[] directionNames = new String[4]; // up, down, left, right

    // ---- NPCs ----
    public static Npc[] npcs;

    // ---- Quest marker ----
    public static SpriteAnimation questPosAnim;
    public static SpriteImage questPosImage;
    /**
     * Pixel centre of the quest target map's entry tile: tile * 16 + 8.
     */
    public static int enterX;
    public static int enterY;

    // ---- BGM ----
    public static MusicPlayer2 bgmPlayer;

    // ---- Talk bubble ----
    public static SpriteAnimation talkBubbleAnim;
    public static SpriteImage talkBubbleImage;
    /**
     * Nearest interactive NPC that is within reach, or null; it is kept until the bubble's closing
     * animation finishes.
     */
    public static Npc nearbyNpc;

    // ---- Gold animation ----
    public static SpriteAnimation goldAnim;

    // ---- Camera viewport ----
    public static int viewHeight;
    /**
     * Top margin that centres viewHeight vertically on the screen.
     */
    public static int viewOffsetY;

    // ---- Map level / trial level ----
    public static byte mapLevel;
    public static byte trialLevel;

    // ---- Exit gate ----
    public static SpriteAnimation gateIconAnim;
    // ---- Map name banner ----
    public static short bannerY;
    public static short bannerWidth;

    /**
     * Enters a map at one of its numbered start positions.
     */
    public static void enterMapDefault(byte newMapId, byte startIndex) {
        // Passing -1 as the tile X makes enterMap treat startIndex as an index into
        // Camera.startPositions.
        enterMap(newMapId, (byte) -1, startIndex);
    }

    /**
     * Enters newMapId. entryTileX == -1 means entryTileY is an index into Camera.startPositions;
     * any other value makes the pair an explicit tile.
     */
    public static void enterMap(byte newMapId, byte entryTileX, byte entryTileY) {
        mapId = newMapId;
        phase = MAP_IDLE;
        LoadingScreen.requestRepaint();
        // Must follow the assignment of mapId, since updateTrialLevel compares the new mapId with
        // LoadingScreen.sceneParam.
        updateTrialLevel();

        // Start BGM
        if (MainCanvas.soundEnabled) {
            // Map 0 gets the strategy music, map 1 the town music, and every other map the tactic
            // music.
            switch (newMapId) {
                case 0:
                    bgmPlayer = new MusicPlayer2("/strategyBGM.mid", "audio/midi", true, true);
                    break;
                case 1:
                    bgmPlayer = new MusicPlayer2("/townBGM.mid", "audio/midi", true, true);
                    break;
                default:
                    bgmPlayer = new MusicPlayer2("/tacticBGM.mid", "audio/midi", true, true);
                    break;
            }
            bgmPlayer.play();
        }

        // In scene 6 the whole load is skipped and the previous map state stays in place; unload
        // likewise keeps it when the next scene is 6.
        if (LoadingScreen.currentScene != 6) {
            Camera.loadMap(newMapId, 4);

            // Map level
            mapLevel = (byte) MainCanvas.tacticInfo.getInt("map" + newMapId + ".level");

            // Quest marker
            if (Camera.stageId == 0) {
                questPosAnim = new SpriteAnimation("questPos.ani");
                questPosImage = SpriteImage.load("questPos.png");

                // -1 means the current step has no target map, and enterX/enterY then keep their
                // earlier values. An entry of [3, 5] gives enterX 56 and enterY 88.
                int questMap = MainCanvas.tacticInfo.getInt("step" + MainCanvas.saveFlag);
                if (questMap != -1) {
                    enterX = MainCanvas.tacticInfo.getIntArray("map" + questMap + ".enter")[0] * 16 + 8;
                    enterY = MainCanvas.tacticInfo.getIntArray("map" + questMap + ".enter")[1] * 16 + 8;
                }
            }

            loadNpcs();

            // Player position
            byte px, py;
            if (entryTileX == -1) {
                // When entryTileX is -1, entryTileY indexes Camera.startPositions; otherwise it is
                // the entry tile Y.
                px = (byte) Camera.startPositions[entryTileY][0];
                py = (byte) Camera.startPositions[entryTileY][1];
            } else {
                // Here the third argument is read as a tile Y, not a start index, so both bytes form
                // the explicit tile position.
                px = entryTileX;
                py = entryTileY;
            }
            // Scenes 5 and 6 keep tileX/tileY, but the step tracker and all units still move to
            // px/py.
            if (LoadingScreen.currentScene != 5 && LoadingScreen.currentScene != 6) {
                tileX = px;
                tileY = py;
            }
            lastTileX = px;
            lastTileY = py;
            stepCounter = 0;
            // stepCounter is reset here, so each map starts a fresh encounter count.
            stepThreshold = (byte) MainCanvas.randomInRange(21, 29);

            for (int i = 0; i < MainCanvas.units.length; i++) {
                MainCanvas.units[i].setPosition(px, py, (byte) 6);
            }

            // Camera viewport calculation
            int viewW = (GameConfig.screenWidth / 16) * 16;
            // Both sizes are rounded down to whole tiles. On a 240x320 screen with a
            // 200-pixel-tall map, viewHeight becomes 192 and viewOffsetY becomes (320 - 192) / 2 =
            // 64.
            viewHeight = (GameConfig.screenHeight / 16) * 16;
            if (Camera.mapHeight < viewHeight) {
                viewHeight = Camera.mapHeight;
                viewHeight = (viewHeight / 16) * 16;
            }
            viewOffsetY = (GameConfig.screenHeight - viewHeight) / 2;

            if (Camera.stageId != -1) {
                // Centres the view on the lead unit, which was just placed above.
                Camera.setView(
                        MainCanvas.units[0].posX - viewW / 2,
                        MainCanvas.units[0].posY - viewHeight / 2,
                        viewW, viewHeight);
            }

            // Story info
            MainCanvas.tempInfo = new PropertyFile("/story" + Camera.stageId + ".info");

            // Story progression
            switch (MainCanvas.saveFlag) {
                // Cases that change saveFlag do so before playStepTalk, so the talk looked up is
                // that of the new step. Case 2, for example, resets both units, activates the
                // second one and moves to step 3 before talking.
                case 2:
                    MainCanvas.units[0].resetToLevelOne();
                    MainCanvas.units[1].resetToLevelOne();
                    MainCanvas.units[1].active = true;
                    MainCanvas.saveFlag = 3;
                    playStepTalk();
                    break;
                case 5:
                    if (LoadingScreen.currentScene == 5 && Camera.stageId == 2) {
                        playStepTalk();
                    } else if (newMapId == 3) {
                        MainCanvas.saveFlag = 6;
                        playStepTalk();
                    }
                    break;
                case 6:
                    if (newMapId == 3) {
                        playStepTalk();
                    }
                    break;
                case 7:
                    if (newMapId == 4) {
                        playStepTalk();
                    }
                    break;
                case 8:
                    if (newMapId == 5) {
                        playStepTalk();
                    }
                    break;
                case 11:
                    if (newMapId == 3) {
                        playStepTalk();
                    }
                    break;
                case 10:
                    playStepTalk();
                    break;
                case 1:
                case 4:
                    playStepTalk();
                    break;
                case 12:
                    if (newMapId == 8) {
                        playStepTalk();
                    }
                    break;
                case 16:
                    if (newMapId == 11) {
                        playStepTalk();
                    }
                    break;
                case 17:
                    if (newMapId == 20) {
                        playStepTalk();
                    }
                    break;
                case 29:
                    if (newMapId == 30) {
                        playStepTalk();
                    }
                    break;
                case 22:
                    if (newMapId == 25) {
                        playStepTalk();
                    }
                    break;
                case 23:
                    if (newMapId == 27) {
                        playStepTalk();
                    }
                    break;
                case 13:
                    playStepTalk();
                    break;
                case 19:
                    playStepTalk();
                    break;
                case 21:
                    playStepTalk();
                    break;
                case 26:
                    playStepTalk();
                    break;
                case 28:
                    playStepTalk();
                    break;
                case 31:
                case 32:
                    if (newMapId == 30) {
                        MainCanvas.saveFlag = 32;
                        playStepTalk();
                    }
                    break;
                default:
                    // Flags not listed here open no talk and leave the screen in free movement.
                    phase = MAP_IDLE;
                    break;
            }

            // Load direction labels
            loadDirectionNames();
            // Direction labels read trialLevel and mapId, so they are rebuilt after both are set
            // for the new map.
            resetBanner();

            // Gold animation
            if (goldAnim == null) {
                // Created once and kept across maps; updateGold uses it without a null check.
                goldAnim = new SpriteAnimation("/gold.ani");
            }

            LoadingScreen.requestRepaint();

            // Skill info
            if (MainCanvas.skillInfo == null) {
                MainCanvas.skillInfo = new PropertyFile("/skill.info");
            }
            if (gateIconAnim == null) {
                gateIconAnim = new SpriteAnimation("iconGate.ani");
            }

            // On scene 7 entries with a valid stage, the game is saved to the active slot.
            if (LoadingScreen.currentScene == 7 && Camera.stageId != -1) {
                MainCanvas.saveGameSlot(MainCanvas.activeSlot);
            }
        }

        LoadingScreen.requestRepaint();
    }

    private static void playStepTalk() {
        // The talk id comes from storyInfo under "step<saveFlag>.talk" and is narrowed to a byte.
        startTalk((byte) MainCanvas.storyInfo.getInt("step" + MainCanvas.saveFlag + ".talk"));
    }

    /**
     * Only in scene 7: coming from sceneParam 16 into map 17 sets trialLevel to the lead unit's
     * level. Any move whose sceneParam and mapId both fall in 17-19 adds one, so 17 to 18 or 18 to
     * 18 both raise it.
     */
    private static void updateTrialLevel() {
        if (LoadingScreen.currentScene == 7) {
            if (LoadingScreen.sceneParam == 16 && mapId == 17) {
                trialLevel = MainCanvas.units[0].level;
            }

            // Moving from one of maps 17-19 to another raises the trial level
            boolean from = false;
            boolean to = false;
            switch (LoadingScreen.sceneParam) {
                case 17:
                case 18:
                case 19:
                    from = true;
                    break;
            }
            switch (mapId) {
                case 17:
                case 18:
                case 19:
                    to = true;
                    break;
            }
            if (from && to) {
                trialLevel++;
            }
        }
    }

    private static void resetBanner() {
        bannerWidth = 0;
        // Starts with zero width at a quarter of the screen height. On a 320-pixel screen that is
        // y 80.
        bannerY = (short) (GameConfig.screenHeight / 4);
    }

    public static void startTalk(byte talkIndex) {
        TalkScene.setTalkId(talkIndex);
        // TalkScene must have its id before phase changes, because render and update call
        // TalkScene as soon as phase is MAP_TALK.
        phase = MAP_TALK;
    }

    private static void loadDirectionNames() {
        // For each direction, the neighbour list is read under the key of Camera.stageId. A list
        // of two or more entries whose first entry is not -1 takes map 0's name. A single entry
        // other than -1 takes that map's name. A first entry of -1 leaves the slot null, and
        // renderDirLabels then skips it.
        directionNames = new String[4];
        String[] dirKeys = {"up", "down", "left", "right"};

        for (int d = 0; d < 4; d++) {
            int[] neighbor = MainCanvas.tacticInfo.getIntArray("map" + Camera.stageId + "." + dirKeys[d]);
            if (neighbor.length > 1 && neighbor[0] != -1) {
                directionNames[d] = MainCanvas.tacticInfo.getString("map0.name");
            } else if (neighbor[0] != -1) {
                directionNames[d] = MainCanvas.tacticInfo.getString("map" + neighbor[0] + ".name");

                switch (mapId) {
                    case 17:
                    case 18:
                    case 19:
                        // On maps 17-19, a neighbour with this name is shown with the level the
                        // next trial would have, trialLevel + 1.
                        if (directionNames[d].equals("试炼谷")) {
                            directionNames[d] = directionNames[d] + "(Lv." + (trialLevel + 1) + ")";
                        }
                        break;
                }
            }
        }
    }

    private static void loadNpcs() {
        // The NPC count is found by probing "npc<n>.name" until it returns null. The array is
        // built once and reused across maps, with every NPC reset on each entry.
        if (npcs == null) {
            int npcCount = 0;
            while (MainCanvas.tacticInfo.getString("npc" + npcCount + ".name") != null) {
                npcCount++;
            }
            npcs = new Npc[npcCount];
            for (int i = 0; i < npcs.length; i++) {
                npcs[i] = new Npc(i);
            }
        }

        for (int i = 0; i < npcs.length; i++) {
            npcs[i].reset();
            npcs[i].stateTimer = 0;
        }

        if (talkBubbleAnim == null) {
            talkBubbleAnim = new SpriteAnimation("talkBubble.ani");
        }
        if (talkBubbleImage == null) {
            talkBubbleImage = SpriteImage.load("talkBubble.png");
        }
    }

    /**
     * Music is stopped whenever sound is on. Everything else is released only when the next scene
     * is not 6, which matches enterMap skipping its load in scene 6.
     */
    public static void unload() {
        if (MainCanvas.soundEnabled && bgmPlayer != null) {
            bgmPlayer.close();
            bgmPlayer = null;
        }

        if (LoadingScreen.nextScene != 6) {
            Camera.unload();

            if (TalkScene.fireAni != null) {
                TalkScene.fireAni = SpriteAnimation.release(TalkScene.fireAni);
            }
            TalkScene.fireImage = null;

            if (npcs != null) {
                for (int i = 0; i < npcs.length; i++) {
                    if (npcs[i] != null) {
                        npcs[i].release();
                    }
                }
                // Dropping the array makes the next loadNpcs count and rebuild the NPCs.
                npcs = null;
            }

            if (questPosAnim != null) {
                questPosAnim = SpriteAnimation.release(questPosAnim);
            }
            if (questPosImage != null) {
                questPosImage = SpriteImage.release(questPosImage);
            }
            if (MainCanvas.tempInfo != null) {
                MainCanvas.tempInfo = null;
            }
        }
    }

    public static void render(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        // Draw background layer
        if (Camera.stageId != -1) {
            // Half the horizontal remainder after whole tiles. A 250-pixel screen gives 250 % 16 /
            // 2 = 5.
            int layerXOffset = GameConfig.screenWidth % 16 / 2;
            // With musicEnabled, Camera.drawLayer is used. Otherwise drawTiles draws layer 0, plus
            // layer 1 on stage 0, over an area 16 pixels larger on every side.
            if (GameConfig.musicEnabled) {
                Camera.drawLayer(g, layerXOffset, viewOffsetY);
            } else {
                Camera.drawTiles(g, 0,
                        Camera.cameraX - 16, Camera.cameraY - 16,
                        GameConfig.screenWidth + 32, GameConfig.screenHeight + 32, -16, -16);
                if (Camera.stageId == 0) {
                    Camera.drawTiles(g, 1,
                            Camera.cameraX - 16, Camera.cameraY - 16,
                            GameConfig.screenWidth + 32, GameConfig.screenHeight + 32, -16, -16);
                }
            }
        }

        // Talk 13 blanks the screen and hides the actors
        if (phase == MAP_TALK && TalkScene.talkId == 13) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }

        // Draw actors layer by layer
        if (Camera.stageId != -1 && !(phase == MAP_TALK && TalkScene.talkId == 13)) {
            // Drawing goes row by row, so sprites on lower rows overlap those above. Units are
            // drawn in reverse order, which puts units[0] last within its row.
            for (int layer = 0; layer < Camera.rowCount; layer++) {
                // Units on this layer
                for (int i = MainCanvas.units.length - 1; i >= 0; i--) {
                    if (MainCanvas.units[i].gridY == layer) {
                        MainCanvas.units[i].drawTactic(g);
                    }
                }
                // NPCs on this layer
                for (int i = 0; i < npcs.length; i++) {
                    // NPCs are culled by column: with cameraX 160 and viewWidth 240, the visible
                    // tiles are 10-25, and NPCs in columns 7 through 27 are drawn.
                    if (npcs[i].tileY == layer
                            && npcs[i].tileX + 3 >= Camera.cameraX / 16
                            && npcs[i].tileX - 2 <= (Camera.cameraX + Camera.viewWidth) / 16) {
                        npcs[i].draw(g);
                    }
                }
            }
        }

        // Draw quest marker
        renderQuestMarker(g);

        // Draw direction labels
        renderDirLabels(g);

        // Talk bubble above nearby NPC
        if (nearbyNpc != null) {
            // Converts the NPC's tile centre to screen coordinates.
            int bx = nearbyNpc.tileX * 16 + 8 - Camera.cameraX;
            // The bubble sits 30 pixels above the NPC's tile centre.
            int by = nearbyNpc.tileY * 16 + 8 - Camera.cameraY - 30 + viewOffsetY;
            talkBubbleAnim.drawAt(g, talkBubbleImage.image, bx, by);
        }

        switch (phase) {
            case MAP_IDLE:
                MainCanvas.drawMiddleSoftKey(g);
                renderGate(g);
                break;
            case MAP_TALK:
                TalkScene.render(g);
                break;
        }

        // Draw map name banner
        renderBanner(g);
    }

    private static void renderBanner(Graphics g) {
        if (Camera.stageId != -1 && !(phase == MAP_TALK && TalkScene.talkId == 13)) {
            // The map name is clipped to a box bannerWidth wide, centred on the screen; as
            // bannerWidth grows, more of the name shows.
            MainCanvas.drawTextInArea(g, Camera.mapName, 99, 33,
                    GameConfig.screenWidth / 2, bannerY - 1, 0,
                    GameConfig.screenWidth / 2 - bannerWidth / 2, 0,
                    bannerWidth, GameConfig.screenHeight,
                    0xFFFFFF, true, 0);
        }
    }

    private static void renderGate(Graphics g) {
        // Draw exit gate hint text
        if (mapId == 0 && Camera.exitMap != 0) {
            MainCanvas.drawGradientPanel(g,
                    2, GameConfig.screenHeight - 2 - GameConfig.fontHeight,
                    GameConfig.screenWidth - 4, GameConfig.fontHeight, false);
            gateIconAnim.drawAt(g, null, 3, GameConfig.screenHeight - 3);
            MainCanvas.drawText(g, Camera.hintText, 99, 36,
                    16, GameConfig.screenHeight - 3, 0, 3221528, false, 0);
        }
    }

    private static void renderQuestMarker(Graphics g) {
        if (Camera.stageId == 0) {
            // questPosAnim and questPosImage are loaded only when stageId is 0, which is the same
            // condition used here.
            questPosAnim.drawAt(g, questPosImage.image,
                    enterX - Camera.cameraX,
                    enterY - Camera.cameraY + viewOffsetY);
        }
    }

    /**
     * dirTri.png holds 7-pixel frames side by side. The 7x7 clip around (x, y) together with a
     * left shift of facing * 7 shows one frame; facing 2, for example, draws the image at x - 17.
     * renderDirLabels passes 0 up, 1 down, 2 left, 3 right.
     */
    public static void drawDirArrow(Graphics g, int x, int y, int facing) {
        g.setClip(x - 3, y - 3, 7, 7);
        if (dirArrowImage == null) {
            dirArrowImage = SpriteImage.load("/dirTri.png");
        }
        g.drawImage(dirArrowImage.image, x - 3 - facing * 7, y - 3, 0);
    }

    private static void renderDirLabels(Graphics g) {
        for (int d = 0; d < 4; d++) {
            if (directionNames[d] == null) continue;
            if (Camera.neighborPositions == null) continue;

            int strW = MainCanvas.font.stringWidth(directionNames[d]);
            // The exit's tile centre, in map pixels.
            int px = Camera.neighborPositions[d][0] * 16 + 8;
            int py = Camera.neighborPositions[d][1] * 16 + 8;
            int anchor = Graphics.HCENTER;
            boolean shouldDraw = true;

            switch (mapId) {
                default:
                    // Labels are only drawn for exits outside the camera view
                    if (px > Camera.cameraX && px < Camera.cameraX + Camera.viewWidth
                            && py > Camera.cameraY && py < Camera.cameraY + Camera.viewHeight) {
                        shouldDraw = false;
                    }
                    if (shouldDraw) {
                        int arrowDir = 0;
                        // Clamp label and arrow to the view edges
                        if (px < Camera.cameraX + 3) {
                            px = Camera.cameraX + 3;
                            anchor = Graphics.LEFT;
                            arrowDir = 2;
                        } else if (px > Camera.cameraX + Camera.viewWidth - 4 - strW / 2) {
                            px = Camera.cameraX + Camera.viewWidth - 4;
                            anchor = Graphics.RIGHT;
                            arrowDir = 3;
                        }

                        // Vertical clamping happens after horizontal clamping and overrides
                        // arrowDir, so a corner exit points up or down.
                        if (py < Camera.cameraY + 3) {
                            py = Camera.cameraY + 3;
                            anchor |= Graphics.TOP;
                            arrowDir = 0;
                        } else if (py > Camera.cameraY + Camera.viewHeight - 4) {
                            py = Camera.cameraY + Camera.viewHeight - 4;
                            anchor |= Graphics.BOTTOM;
                            arrowDir = 1;
                        } else {
                            // Inside the vertical range the text is bottom-anchored, so it sits
                            // above the point.
                            anchor |= Graphics.BOTTOM;
                        }

                        // Draw arrow
                        drawDirArrow(g, px - Camera.cameraX,
                                py - Camera.cameraY + viewOffsetY, arrowDir);

                        // Offset text from arrow
                        switch (arrowDir) {
                            // Moves the text away from the arrow by the arrow's size.
                            case 0: py += 4; break;
                            case 1: py -= 4; break;
                            case 2: px += 7; break;
                            case 3: py -= 7; break;
                        }

                        MainCanvas.drawText(g, directionNames[d],
                                99, anchor,
                                px - Camera.cameraX,
                                py - Camera.cameraY + viewOffsetY,
                                0, 37888, true, 0);
                    }
                    break;
            }
        }
    }

    /**
     * NPC proximity is computed before units[0] moves this frame, so the bubble follows the
     * previous frame's position.
     */
    public static void update() {
        updateGold();
        countSteps();
        Camera.update();
        updateNpcs();
        updateBanner();

        // Quest marker
        if (Camera.stageId == 0) {
            questPosAnim.update();
            // Any animation other than 0 is replaced by 0, so only animation 0 plays.
            if (questPosAnim.animIndex != 0) {
                questPosAnim.setAnimation(0);
            }
        }

        for (int i = 0; i < MainCanvas.units.length; i++) {
            MainCanvas.units[i].updateMovement();
        }

        switch (phase) {
            case MAP_TALK:
                TalkScene.update();
                break;
        }

        // Exit gate icon
        gateIconAnim.update();
        if (gateIconAnim.animIndex != 0) {
            gateIconAnim.setAnimation(0);
        }
    }

    private static void updateBanner() {
        if (MapScreen.mapId != -1) {
            // The banner's target width is twice the larger of the text width and 73.
            short texW = (short) MainCanvas.font.stringWidth(Camera.mapName);
            short minW = 73;
            if (texW > minW) minW = texW;

            // The width grows 6 per frame, then the banner rises 6 per frame until it reaches -16.
            // With 50-pixel text, the width needs 25 frames to pass 146; on a 320-pixel screen, y
            // then goes from 80 to -16 in 16 frames.
            if (bannerWidth < minW * 2) {
                bannerWidth += 6;
            } else if (bannerY > -16) {
                bannerY -= 6;
            }
        }
    }

    public static void updateGold() {
        goldAnim.update();
        if (goldAnim.animIndex != 0) {
            // As with the other animations, animation 0 is restarted whenever another is active,
            // positioned from the screen width and height.
            goldAnim.setAnimationAt(0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
    }

    private static void updateNpcs() {
        // The talk reach is 32 pixels; only an NPC strictly nearer than that can be chosen.
        int minDist = 32;
        int nearbyIndex = -1;

        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i] == null) continue;
            if (npcs[i].mapId != Camera.stageId) continue;

            // Distance is stored for every NPC on the current stage, including hidden ones,
            // measured from the NPC's tile centre to units[0]'s pixel position.
            npcs[i].distance = MainCanvas.octileDistance(
                    npcs[i].tileX * 16 + 8, npcs[i].tileY * 16 + 8,
                    MainCanvas.units[0].posX, MainCanvas.units[0].posY);
            if (!npcs[i].visible) continue;

            if (npcs[i].distance < minDist && npcs[i].interactive) {
                minDist = npcs[i].distance;
                nearbyIndex = i;
            }
        }

        if (talkBubbleAnim != null) {
            talkBubbleAnim.update();
        }

        // A new nearest NPC restarts the bubble at animation 0. If the same NPC stays nearest and
        // animIndex reads -1, animation 1 starts.
        if (nearbyIndex > -1) {
            boolean needsStart = false;
            if (nearbyNpc == null) {
                needsStart = true;
            } else if (nearbyNpc != npcs[nearbyIndex]) {
                needsStart = true;
            }

            if (needsStart) {
                nearbyNpc = npcs[nearbyIndex];
                talkBubbleAnim.setAnimation(0);
            } else if (talkBubbleAnim.animIndex == -1) {
                talkBubbleAnim.setAnimation(1);
            }
        } else if (nearbyNpc != null) {
            if (talkBubbleAnim.animIndex == 1) {
                talkBubbleAnim.setAnimation(2);
            } else if (talkBubbleAnim.animIndex == -1) {
                nearbyNpc = null;
            }
        }

        // Every NPC is updated, including those on other stages.
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i] != null) {
                npcs[i].update();
            }
        }
    }

    /**
     * Count steps, possibly trigger random encounter.
     */
    private static void countSteps() {
        // Encounters need a positive encounter rate and a positive first rate for the stage.
        if (Camera.encounterRate > 0
                && Camera.encounterRates[Camera.stageId][0] > 0) {
            // Counts one step each time units[0] enters a different grid tile, however many frames
            // it spends there.
            if (MainCanvas.units[0].gridX != lastTileX
                    || MainCanvas.units[0].gridY != lastTileY) {
                stepCounter++;
                lastTileX = MainCanvas.units[0].gridX;
                lastTileY = MainCanvas.units[0].gridY;
            }
            // The counter rises by one per step, so it reaches the threshold exactly. It then
            // resets and opens scene 7 with mode 5 at the unit's tile.
            if (stepCounter == stepThreshold) {
                stepCounter = 0;
                LoadingScreen.start2(7, Camera.stageId,
                        5, (byte) -1,
                        MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
            }
        }

        // Written on every call, even when encounters are off.
        MainCanvas.tickCount = Camera.encounterRate;
    }

    // Input handling
    public static void handleInput() {
        // In free movement, keys go to movement and interaction; during a talk, they advance
        // TalkScene.
        switch (phase) {
            case MAP_IDLE:
                handleInteract();
                break;
            case MAP_TALK:
                TalkScene.advance();
                break;
        }
    }

    public static void handleKeyRelease() {
        switch (phase) {
            case MAP_IDLE:
                handleAction();
                break;
        }
    }

    private static void handleInteract() {
        // Movement is handled before the action keys are checked.
        MainCanvas.units[0].handleDirectionPressed();

        // On a gate, key 0 or 2 loads the exit map with its "enterDir" as the entry argument,
        // which enterMap then reads as a start index.
        if (Camera.exitMap != 0) {
            if (MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2)) {
                // Enter gate
                LoadingScreen.start3(7, mapId, 7,
                        Camera.exitMap, (byte) MainCanvas.tacticInfo.getInt("map" + Camera.exitMap + ".enterDir"));
            }
        } else if (MainCanvas.pressedKeys.isPressed(0)) {
            // Scene 6 keeps the map loaded, since both enterMap and unload skip their work for it.
            LoadingScreen.start2(7, Camera.stageId,
                    6, (byte) -1,
                    MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
        } else if (MainCanvas.pressedKeys.isPressed(2)) {
            // Talk to NPC
            if (nearbyNpc != null) {
                // Lookup order: the per-flag "talk<flag>" key, then "talkFirst" for one named NPC
                // while progress flag 0 is unset, then "talk0". A two-entry talk0 such as [12, 5]
                // gives talk 12 only when saveFlag is 5 and no NPC-specific check vetoes it; a
                // single entry applies unconditionally.
                int talkId = MainCanvas.tacticInfo.getInt("npc" + nearbyNpc.id + ".talk" + MainCanvas.saveFlag);
                if (talkId == -1 && nearbyNpc.name.equals("卡布里卡") && !MainCanvas.progressFlags.isPressed(0)) {
                    talkId = MainCanvas.tacticInfo.getInt("npc" + nearbyNpc.id + ".talkFirst");
                }
                if (talkId == -1) {
                    int[] entry = MainCanvas.tacticInfo.getIntArray("npc" + nearbyNpc.id + ".talk0");
                    if (entry.length > 1) {
                        if (MainCanvas.saveFlag == entry[1]) {
                            boolean apply = true;
                            if (nearbyNpc.name.endsWith("白嫂")) {
                                if (MainCanvas.tutorialDone) {
                                    apply = false;
                                }
                            } else if (nearbyNpc.name.endsWith("贺老") && MainCanvas.soundMuted) {
                                apply = false;
                            }
                            if (apply) {
                                talkId = entry[0];
                            }
                        }
                    } else {
                        talkId = entry[0];
                    }
                }
                if (talkId != -1) {
                    // -1 at this point means the NPC has nothing to say, and no talk starts.
                    startTalk((byte) talkId);
                }
            }
        } else if (MainCanvas.pressedKeys.isPressed(1)) {
        }
    }

    private static void handleAction() {
        // Key release is passed to the lead unit, which handles its directional movement.
        MainCanvas.units[0].handleDirectionReleased();
    }
}
