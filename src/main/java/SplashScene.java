/*
 * Runs the startup splash as a singleton panel in three phases: phase 0 shows the title for 12
 * ticks, phase 1 adds a sound prompt and waits for a key, and phase 2 plays an animation and then
 * starts loading. loadAssets must run before paint or tick, since both read the sprite sheets and
 * animation it creates. release frees those assets and stops music through onExit. Choosing sound
 * on calls onEnter again so the MIDI player starts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScene extends BasePanel {
   /**
    * Created lazily on the first getInstance call and reused after that.
    */
   private static SplashScene instance;

   /**
    * Indices follow the load order in loadAssets: 0 and 1 are drawn by paintTitle, 2 is drawn by
    * paintSplash, and 3 only feeds the title row width.
    */
   private SpriteSheet[] sprites;
   private int timer;
   private int centerX;
   /**
    * 0 is the title, 1 is the title with the sound prompt, 2 is the animation; tick and
    * handleSoundChoice advance it.
    */
   private byte phase;
   private SpriteSheet soundLineImage;
   private SpriteSheet soundIconImage;
   private LazyView splashAni;

   private SplashScene() {
   }

   public static SplashScene getInstance() {
      if (instance == null) {
         instance = new SplashScene();
      }

      return instance;
   }

   public void loadAssets(Vector resources) {
      sprites = new SpriteSheet[4];
      soundLineImage = SpriteSheet.load("/soundLine.png", false);
      soundIconImage = SpriteSheet.load("/soundIcon.png", false);
      sprites[0] = SpriteSheet.load("/splashLogo0.png", false);
      sprites[1] = SpriteSheet.load("/splashBBX.png", false);
      sprites[2] = SpriteSheet.load("/splashBG.png", false);
      sprites[3] = SpriteSheet.load("/splashStar.png", false);
      splashAni = new LazyView("/splashAni.sprite", "/splashAni.png", false);
      // Stays inactive until the player answers the sound prompt.
      splashAni.setActive(false);
      // For example, a 240 pixel screen and a 200 pixel background give 340.
      centerX = GameConfig.screenWidth + sprites[2].getImage().getWidth() / 2;
      timer = 0;
   }

   public void onEnter() {
      // The player is built once and kept, but it only plays when sound is enabled.
      if (music == null) {
         music = new MusicPlayer("/sound.mid", "audio/midi", true, false);
      }

      if (MainCanvas.soundEnabled) {
         music.play();
      }

      super.onEnter();
   }

   public void onExit() {
      // Closing it and setting it to null makes the next onEnter build a new player.
      if (music != null) {
         music.close();
         music = null;
      }

      super.onExit();
   }

   public void release() {
      soundLineImage = SpriteSheet.free(soundLineImage);
      soundIconImage = SpriteSheet.free(soundIconImage);

      for(int index = 0; index < sprites.length; ++index) {
         if (sprites[index] != null) {
            sprites[index] = SpriteSheet.free(sprites[index]);
         }
      }

      sprites = null;
      Widget.releaseAll();
      splashAni = null;
      timer = 0;
      // Ends with onExit so the music stops along with the freed images.
      this.onExit();
   }

   public void paint(Graphics g) {
      // Each frame clears the whole screen to black before the current phase draws.
      g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      switch(phase) {
      case 0:
         paintTitle(g);
         break;
      case 1:
         paintTitle(g);
         paintSoundPrompt(g);
         break;
      case 2:
         paintSplash(g);
         break;
      default:
         break;
      }
   }

   /**
    * Builds the layout from the bottom up: the icon halves go in both bottom corners, then the
    * line image sits 3 pixels above the icon (anchor 33 is horizontal centre and bottom), then the
    * prompt text sits 5 pixels higher, centred by its measured width.
    */
   private void paintSoundPrompt(Graphics g) {
      int y = GameConfig.screenHeight - 1;
      paintLeftImage(g, soundIconImage.getImage());
      paintRightImage(g, soundIconImage.getImage());
      y -= soundIconImage.getImage().getHeight() + 3;
      g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      g.drawImage(soundLineImage.getImage(), GameConfig.screenWidth / 2, y, 33);
      y -= 5;
      int textX = GameConfig.screenWidth / 2 - MainCanvas.font.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u6548") / 2;
      TextRenderer.drawWrapped(g, "\u662f\u5426\u5f00\u542f\u97f3\u6548".toCharArray(), MainCanvas.font, GameConfig.fontHeight, 0, 512, textX, y - GameConfig.fontHeight, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 16777215, true, false, 0);
   }

   // draws the left half of the image in the bottom-left corner
   public void paintLeftImage(Graphics g, Image image) {
      int halfWidth = image.getWidth() / 2;
      int height = image.getHeight();
      g.setClip(1, GameConfig.screenHeight - 1 - height, halfWidth, height);
      g.drawImage(image, 1, GameConfig.screenHeight - 1 - height, 0);
   }

   // draws the right half of the image in the bottom-right corner
   public void paintRightImage(Graphics g, Image image) {
      int halfWidth = image.getWidth() / 2;
      int height = image.getHeight();
      g.setClip(GameConfig.screenWidth - 1 - halfWidth, GameConfig.screenHeight - 1 - height, halfWidth, height);
      // The image is drawn one full width left of the edge but clipped to its right half. For
      // example, with a 240 screen and a 40 wide image it is drawn from x 199, and the clip covers
      // x 219 to 238.
      g.drawImage(image, GameConfig.screenWidth - 1 - halfWidth * 2, GameConfig.screenHeight - 1 - height, 0);
   }

   private void paintTitle(Graphics g) {
      int top = 76;
      // Anchor 17 centres the logo horizontally with its top at y 76; the next image goes 8 pixels
      // below the logo.
      g.drawImage(sprites[0].getImage(), GameConfig.screenWidth / 2, top, 17);
      int y = top + (sprites[0].getImage().getHeight() + 8);
      // Row width is the second image width, plus 4, plus five half-widths of the star image, plus
      // 8.
      int rowWidth = sprites[1].getImage().getWidth() + 4 + sprites[3].getImage().getWidth() / 2 * 5 + 8;
      int rowX = (GameConfig.screenWidth - rowWidth) / 2;
      g.drawImage(sprites[1].getImage(), GameConfig.screenWidth / 2 - sprites[1].getImage().getWidth() / 2, y, 0);
      int starX = rowX + (sprites[1].getImage().getWidth() + 4);
      y += 6;
   }

   private void paintSplash(Graphics g) {
      g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      g.drawImage(sprites[2].getImage(), GameConfig.screenWidth / 2, 76, 17);
      splashAni.paint(g, GameConfig.screenWidth / 2, 180);
   }

   public void tick() {
      ++timer;
      // After 12 ticks on the title, the sound prompt appears and the timer restarts.
      if (phase == 0 && timer >= 12) {
         phase = 1;
         timer = 0;
      }

      // Ticked in every phase, but the animation is only activated when phase 2 begins.
      splashAni.tick();
      // Splash phase ends and loading starts once the animation's frame number reaches its
      // frame count minus one.
      if (phase == 2 && splashAni.getFrameNo() >= splashAni.getFrameCount() - 1) {
         LoadingScreen.start4(0, (byte)-1, 2, (byte)-1);
      }

   }

   public void handleInput(BitFlags64 keys) {
      switch(phase) {
      case 1:
         handleSoundChoice(keys);
      default:
      }
   }

   /**
    * Key 0 turns sound on and calls onEnter so music starts, and key 1 turns it off. Either one
    * moves to phase 2 and activates the animation. With neither key pressed, the prompt stays.
    */
   private void handleSoundChoice(BitFlags64 keys) {
      boolean chosen = false;
      if (keys.isPressed(0)) {
         MainCanvas.soundEnabled = true;
         this.onEnter();
         chosen = true;
      } else if (keys.isPressed(1)) {
         MainCanvas.soundEnabled = false;
         chosen = true;
      }

      if (chosen) {
         phase = 2;
         timer = 0;
         splashAni.setActive(true);
      }

   }
}
