/**
 * Global static settings for audio toggles and screen, camera and content sizes; loading the class
 * reads glyph width and line height from the main canvas font.
 */
public class GameConfig {
   public static boolean musicEnabled = true;
   public static boolean sfxEnabled = true;

   public static int screenWidth;
   public static int screenHeight;
   public static int charWidth;
   public static int fontHeight;
   public static int cameraX;
   public static int cameraY;
   public static int contentWidth;
   public static int contentHeight;

   static {
      charWidth = MainCanvas.font.charWidth('\u4e2d');
      fontHeight = MainCanvas.font.getHeight();
   }
}
