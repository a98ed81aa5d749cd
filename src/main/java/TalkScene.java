/*
 * Drives map dialogue through static state. setTalkId loads a talk by id from temp info, places
 * units for that scene and recentres the camera. parseTalk reads one line at a time and prefixes
 * it with the speaker's name. Each frame, update eases the scroll offset toward its target and
 * render draws the bar, text and scene effects. advance uses up confirm presses and either moves
 * to the next line or, after the last one, applies the talk's outcome by id: save flag, skill
 * unlocks, and which loading screen or map state follows. It then resets every npc.
 */
import javax.microedition.lcdui.Graphics;

public class TalkScene {
   public static byte talkId;

   /**
    * Total lines in the current talk, read from the key with ".sum"; lineIndex counts from 1 up to
    * this.
    */
   private static int lineCount;
   private static int lineIndex;
   private static String text;
   /**
    * Derived in loadTalk from screen width and glyph width; it sets both the text wrap and the
    * press count.
    */
   private static int charsPerLine;
   /**
    * Confirm presses left before the line ends: one per wrapped row plus one.
    */
   private static int pressesLeft;
   /**
    * Pixel offset the text should scroll to; each confirm press adds one font height.
    */
   private static int scrollTarget;
   /**
    * Pixel offset actually drawn; update moves it toward scrollTarget.
    */
   private static int scrollOffset;
   /**
    * Cycles from 5 down to 0 only while the scroll is at rest.
    */
   private static int blinkCounter;
   private static String talkKey;
   /**
    * Set by advance when it moves to the next line, so the same call reparses it at the end.
    */
   private static boolean reloadPending;
   private static byte charSum;
   private static byte charIndex;

   /**
    * Leaves 2 pixels on each side. Computed at class load, so GameConfig.screenWidth must already
    * be set by then.
    */
   private static final int barWidth = GameConfig.screenWidth - 4;
   private static final int barHeight;

   public static final String[][] headTable;

   /**
    * Set when a parsed line has a second element, which is then held in secondValue.
    */
   private static boolean hasSecondValue;
   private static byte secondValue;

   private static byte mode = 0;
   private static byte level = 1;
   public static SpriteAnimation fireAni;
   public static Tile fireImage;
   /**
    * Radius of the circle drawn for talk 13; update grows it and wraps it.
    */
   private static int radius;

   /**
    * Stores the id, builds the key "talk.<id>" and loads the first line before it positions units.
    */
   public static void setTalkId(byte id) {
      talkId = id;
      talkKey = "talk." + id;
      loadTalk(talkKey);
      // Most scene ids place unit 0, and usually unit 1, with three byte arguments to setPosition;
      // talk 13 loads the fire animation and image instead.
      switch(id) {
      case 5:
         MainCanvas.units[0].setPosition((byte)12, (byte)20, (byte)6);
         break;
      case 6:
         MainCanvas.units[0].setPosition((byte)11, (byte)16, (byte)8);
         MainCanvas.units[1].setPosition((byte)12, (byte)16, (byte)7);
         break;
      case 8:
         MainCanvas.units[0].setPosition((byte)10, (byte)10, (byte)7);
         MainCanvas.units[1].setPosition((byte)9, (byte)11, (byte)7);
         break;
      case 13:
         fireAni = new SpriteAnimation("/fire.ani");
         fireImage = new Tile("/fire.png");
         break;
      case 14:
         MainCanvas.units[0].setPosition((byte)27, (byte)3, (byte)8);
         MainCanvas.units[1].setPosition((byte)28, (byte)3, (byte)7);
         break;
      case 16:
         MainCanvas.units[0].setPosition((byte)7, (byte)9, (byte)5);
         MainCanvas.units[1].setPosition((byte)8, (byte)9, (byte)5);
         break;
      case 17:
         MainCanvas.units[0].setPosition((byte)18, (byte)28, (byte)7);
         MainCanvas.units[1].setPosition((byte)19, (byte)27, (byte)7);
         break;
      case 19:
         MainCanvas.units[0].setPosition((byte)10, (byte)11, (byte)5);
         MainCanvas.units[1].setPosition((byte)11, (byte)11, (byte)5);
         break;
      case 20:
         MainCanvas.units[0].setPosition((byte)10, (byte)11, (byte)8);
         MainCanvas.units[1].setPosition((byte)11, (byte)11, (byte)7);
         break;
      case 21:
         MainCanvas.units[0].setPosition((byte)4, (byte)25, (byte)8);
         MainCanvas.units[1].setPosition((byte)5, (byte)25, (byte)7);
         break;
      case 22:
         MainCanvas.units[0].setPosition((byte)2, (byte)3, (byte)8);
         MainCanvas.units[1].setPosition((byte)3, (byte)3, (byte)7);
         break;
      case 24:
         MainCanvas.units[0].setPosition((byte)13, (byte)16, (byte)5);
         MainCanvas.units[1].setPosition((byte)14, (byte)16, (byte)5);
         break;
      case 25:
         MainCanvas.units[0].setPosition((byte)7, (byte)12, (byte)6);
         MainCanvas.units[1].setPosition((byte)8, (byte)13, (byte)5);
         break;
      case 28:
         MainCanvas.units[0].setPosition((byte)8, (byte)10, (byte)5);
         MainCanvas.units[1].setPosition((byte)10, (byte)10, (byte)5);
      }

      // Only when a stage is loaded is the view centred on unit 0. For example, unit x 300 on a
      // 240 wide screen gives a left edge of 180.
      if (Camera.stageId != -1) {
         Camera.setView(MainCanvas.units[0].posX - GameConfig.screenWidth / 2, MainCanvas.units[0].posY - MapScreen.viewHeight / 2, GameConfig.screenWidth, MapScreen.viewHeight);
      }

   }

   private static void loadTalk(String key) {
      // Six pixels of margin and one spare column. For example, a 240 wide screen with 16 pixel
      // glyphs gives 234 / 16 - 1 = 13 characters.
      charsPerLine = (GameConfig.screenWidth - 6) / GameConfig.charWidth - 1;
      lineCount = MainCanvas.tempInfo.getInt(key + ".sum");
      lineIndex = 1;
      // Must run before parseTalk, because parseTalk reads lineIndex, which is reset to 1 here.
      charSum = (byte)MainCanvas.tempInfo.getInt(key + ".charSum");
      clearState();
      parseTalk(key);
   }

   private static void clearState() {
   }

   private static void parseTalk(String key) {
      LoadingScreen.idle();
      // Each line is a string array under "<key>.<lineIndex>": element 0 is the text with a
      // leading speaker digit, and an optional element 1 is parsed as a byte.
      String[] parts = MainCanvas.tempInfo.getStringArray(key + "." + lineIndex);
      LoadingScreen.idle();
      text = parts[0];
      LoadingScreen.idle();
      // the first character of a line is the index of the speaking character
      charIndex = Byte.parseByte("" + text.charAt(0));
      LoadingScreen.idle();
      // The speaker's display name comes from "<key>.char<N>Name", using the digit read just
      // above.
      String speakerName = MainCanvas.tempInfo.getString(key + ".char" + charIndex + "Name");
      LoadingScreen.idle();
      if (parts.length > 1) {
         hasSecondValue = true;
         secondValue = Byte.parseByte(parts[1]);
      }

      LoadingScreen.idle();
      // For one particular speaker name, line indices 2 to 6 map to steps 0 to 4 and indices 8 to
      // 11 map to steps 5 to 8.
      if (speakerName.equals("\u6559\u5b66")) {
         byte tutorialStep = -1;
         switch(lineIndex) {
         case 2:
            tutorialStep = 0;
            break;
         case 3:
            tutorialStep = 1;
            break;
         case 4:
            tutorialStep = 2;
            break;
         case 5:
            tutorialStep = 3;
            break;
         case 6:
            tutorialStep = 4;
            break;
         case 8:
            tutorialStep = 5;
            break;
         case 9:
            tutorialStep = 6;
            break;
         case 10:
            tutorialStep = 7;
            break;
         case 11:
            tutorialStep = 8;
         }
      }

      LoadingScreen.idle();
      // The speaker digit is dropped and the name in brackets goes in front, so this wrap and
      // press count include the name.
      text = "[" + speakerName + "]" + text.substring(1);
      // For example, a 30 character line with 13 per row needs 30 / 13 + 1 = 3 presses.
      pressesLeft = text.length() / charsPerLine + 1;
      // Both offsets start at 0, so a new line appears unscrolled.
      scrollTarget = 0;
      scrollOffset = 0;
      LoadingScreen.idle();
   }

   /**
    * Talk 31 fills the screen with a solid colour first, and talk 13 draws a growing circle with
    * the fire animation at screen centre. Then the bar and text are drawn on top.
    */
   public static void render(Graphics g) {
      if (talkId == 31) {
         g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         g.setColor(2497033);
         g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      }

      if (talkId == 13) {
         g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         g.setColor(255);
         g.drawArc(GameConfig.screenWidth / 2 - radius, GameConfig.screenHeight / 2 - radius, radius * 2, radius * 2, 0, 360);
         if (fireAni != null && fireImage != null) {
            fireAni.drawAt(g, fireImage.getImage(), GameConfig.screenWidth / 2, GameConfig.screenHeight / 2);
         }
      }

      // Puts the bar 2 pixels above the bottom and two font rows tall.
      MainCanvas.drawFlatPanel(g, 2, GameConfig.screenHeight - 2 - barHeight, barWidth, barHeight);
      int textHeight = GameConfig.fontHeight * 2;
      if (text != null) {
         // One y argument is raised by scrollOffset while the later area rectangle stays fixed at
         // the bottom, so scrolling moves text up through a two-row window.
         MainCanvas.drawMultilineTextInArea(g, text, charsPerLine, 0, 3, GameConfig.screenHeight - 1 - textHeight - scrollOffset, 0, 3, GameConfig.screenHeight - 1 - textHeight, GameConfig.screenWidth - 6, textHeight, 3221528, false, 0);
      }

      if (hasSecondValue) {
      }

      if (talkId == 31) {
         ;
      }

   }

   /**
    * Moves halfway toward the target each frame, at least 1 pixel. For example, from 0 to a target
    * of 32 it goes 16, 24, 28, 30, 31, 32.
    */
   public static void update() {
      if (scrollOffset < scrollTarget) {
         int step = (scrollTarget - scrollOffset) / 2;
         if (step < 1) {
            step = 1;
         }

         scrollOffset += step;
      } else if (scrollOffset > scrollTarget) {
         int step = (scrollOffset - scrollTarget) / 2;
         if (step < 1) {
            step = 1;
         }

         scrollOffset -= step;
      } else {
         // Counts down only once the scroll has settled, wrapping from below 0 back to 5.
         --blinkCounter;
         if (blinkCounter < 0) {
            blinkCounter = 5;
         }
      }

      // Relies on fireAni having been loaded by setTalkId for this id. An animIndex of -1 restarts
      // the animation at screen centre.
      if (talkId == 13) {
         fireAni.update();
         if (fireAni.animIndex == -1) {
            fireAni.setAnimationAt(0, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2);
         }

         // The circle grows 10 pixels per frame and restarts at 0 once it passes the screen
         // height.
         radius += 10;
         if (radius > GameConfig.screenHeight) {
            radius = 0;
         }
      }

   }

   public static void advance() {
      // Keys 4 and 2 both count as confirm.
      if (MainCanvas.pressedKeys.isPressed(4) || MainCanvas.pressedKeys.isPressed(2)) {
         // Each confirm press scrolls the text up by one font row and uses up one of the presses
         // left.
         scrollTarget += GameConfig.fontHeight;
         --pressesLeft;
         // Once the presses are used up, a talk with lines left queues the next one. After the
         // last line, it runs the outcome for talkId.
         if (pressesLeft <= 0) {
            if (lineIndex < lineCount) {
               ++lineIndex;
               reloadPending = true;
            } else {
               // Most ids set a save flag and return the map to idle, and some also start a
               // loading screen. Id 32 sets progress bit 0 and then falls into the default
               // handling.
               switch(talkId) {
               case 0:
                  MainCanvas.saveFlag = 0;
                  LoadingScreen.start4(7, (byte)-1, 4, (byte)-1);
                  break;
               case 32:
                  MainCanvas.progressFlags.setBit(0, 1);
               case 1:
               case 2:
               case 3:
               case 4:
               default:
                  // Checks the nearby npc in order: a sell list whose first entry is not "-1",
                  // then a smith value of 1, then a battle array longer than 1 for the current
                  // save flag. The else-if chain sets at most one flag.
                  byte sells = 0;
                  byte smiths = 0;
                  byte battles = 0;
                  if (MapScreen.nearbyNpc != null) {
                     if (!MainCanvas.tacticInfo.getStringArray("npc" + MapScreen.nearbyNpc.id + ".sell")[0].equals("-1")) {
                        sells = 1;
                     } else if (MainCanvas.tacticInfo.getInt("npc" + MapScreen.nearbyNpc.id + ".smith") == 1) {
                        smiths = 1;
                     } else if (MainCanvas.tacticInfo.getIntArray("npc" + MapScreen.nearbyNpc.id + ".battle" + MainCanvas.saveFlag).length > 1) {
                        battles = 1;
                     }
                  }

                  // A battle loads with 5, a shop first hands the npc to ItemRenderer and loads
                  // with 8, a smith loads with 9, and otherwise the map just goes idle.
                  if (battles != 0) {
                     MapScreen.phase = MapScreen.MAP_IDLE;
                     LoadingScreen.start2(7, Camera.stageId, 5, (byte)-1, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  } else if (sells != 0) {
                     MapScreen.phase = MapScreen.MAP_IDLE;
                     ItemRenderer.setNpc(MapScreen.nearbyNpc);
                     LoadingScreen.start2(7, Camera.stageId, 8, (byte)-1, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  } else if (smiths != 0) {
                     MapScreen.phase = MapScreen.MAP_IDLE;
                     LoadingScreen.start2(7, Camera.stageId, 9, (byte)-1, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  } else {
                     MapScreen.phase = MapScreen.MAP_IDLE;
                  }
                  break;
               case 5:
                  MainCanvas.saveFlag = 4;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  LoadingScreen.start4(7, Camera.stageId, 7, (byte)1);
                  break;
               case 6:
                  MainCanvas.saveFlag = 5;
                  MapScreen.startTalk((byte)31);
                  break;
               case 7:
                  MainCanvas.saveFlag = 6;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 8:
                  MainCanvas.saveFlag = 7;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 9:
                  MainCanvas.saveFlag = 8;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 10:
                  MainCanvas.saveFlag = 9;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 11:
                  MainCanvas.saveFlag = 10;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  LoadingScreen.start2(7, Camera.stageId, 5, (byte)-1, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  break;
               case 12:
                  MainCanvas.saveFlag = 11;
                  // Talks 12, 16, 20 and 24 each unlock one skill slot, on unit 1 or unit 0, by
                  // setting its level to 1.
                  MainCanvas.units[1].skillLevels[17] = 1;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 13:
                  MainCanvas.saveFlag = 13;
                  LoadingScreen.start2(7, Camera.stageId, 7, Camera.stageId, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  break;
               case 14:
                  MainCanvas.saveFlag = 15;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 15:
                  MainCanvas.saveFlag = 16;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  LoadingScreen.start2(7, Camera.stageId, 5, (byte)-1, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  break;
               case 16:
                  MainCanvas.saveFlag = 17;
                  MainCanvas.units[0].skillLevels[14] = 1;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 17:
                  MainCanvas.saveFlag = 18;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 18:
                  MainCanvas.saveFlag = 19;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  LoadingScreen.start2(7, Camera.stageId, 5, (byte)-1, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  break;
               case 19:
                  MainCanvas.saveFlag = 21;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  LoadingScreen.start2(7, Camera.stageId, 7, Camera.stageId, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  break;
               case 20:
                  MainCanvas.saveFlag = 22;
                  MainCanvas.units[1].skillLevels[19] = 1;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 21:
                  MainCanvas.saveFlag = 23;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 22:
                  MainCanvas.saveFlag = 24;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 23:
                  MainCanvas.saveFlag = 25;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 24:
                  MainCanvas.saveFlag = 28;
                  MainCanvas.units[0].skillLevels[16] = 1;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  LoadingScreen.start2(7, Camera.stageId, 7, (byte)15, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  break;
               case 25:
                  MainCanvas.saveFlag = 29;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 26:
                  MainCanvas.saveFlag = 30;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 27:
                  MainCanvas.saveFlag = 31;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  LoadingScreen.start2(7, Camera.stageId, 5, (byte)-1, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  break;
               case 28:
                  MainCanvas.saveFlag = 32;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  LoadingScreen.start2(7, Camera.stageId, 4, (byte)-1, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  break;
               case 29:
                  MainCanvas.saveFlag = 12;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 30:
                  ((Player2)MainCanvas.units[0]).initAdvanced();
                  MainCanvas.units[1].active = false;
                  MainCanvas.saveFlag = 2;
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  BattleScreen.allowEnemyAct = true;
                  LoadingScreen.start2(7, Camera.stageId, 5, (byte)-1, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  break;
               case 31:
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  break;
               case 35:
                  MapScreen.phase = MapScreen.MAP_IDLE;
                  LoadingScreen.start2(7, Camera.stageId, 5, (byte)-1, MainCanvas.units[0].gridX, MainCanvas.units[0].gridY);
                  break;
               }

               // Runs after every final line, whatever the talk id.
               for(byte index = 0; index < MapScreen.npcs.length; ++index) {
                  MapScreen.npcs[index].reset();
               }
            }
         }

         // Parsing here, in the same press that moved lineIndex, shows the new line at once;
         // clearing the flag stops it from being parsed twice.
         if (reloadPending) {
            clearState();
            parseTalk(talkKey);
            reloadPending = false;
         }
      }

   }

   static {
      // The bar is two font rows tall, and headTable pairs two speaker names with their head
      // animation paths.
      barHeight = GameConfig.fontHeight * 2;
      headTable = new String[][]{{"\u745e\u514b", "/headRick.ani"}, {"\u6c90\u5a1c", "/headMuna.ani"}};
   }
}
