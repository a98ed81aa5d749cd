/*
 * MIDlet entry point. The constructor records the singleton and creates the main canvas. startApp
 * shows the canvas only if nothing is displayed yet, and pauseApp pauses the game when the canvas
 * is current. requestUrl asks the platform to open a URL and, if the call does not throw, sets the
 * flag that exitGame needs. Without that flag, exitGame does nothing; with it, it frees menu
 * resources and destroys the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {
   public static gameMIDlet instance;
   public static MainCanvas canvas;
   public static boolean platformRequested;
   public static Display display;
   public String homeUrl = "http://wap.example";
   public static TextBox urlBox = new TextBox("wap", "", 100, 131072);

   public gameMIDlet() {
      instance = this;
      platformRequested = false;
      canvas = new MainCanvas();
   }

   public void destroyApp(boolean unconditional) {
   }

   public void pauseApp() {
      display = Display.getDisplay(this);
      if (display.getCurrent() == canvas) {
         canvas.pauseGame();
      }

   }

   public void startApp() {
      display = Display.getDisplay(this);
      if (display.getCurrent() == null) {
         display.setCurrent(canvas);
      }

   }

   public static void exitGame() {
      if (platformRequested) {
         MenuScreen.freeResources();
         MainCanvas.instance = null;
         System.gc();
         instance.notifyDestroyed();
      }
   }

   public void requestUrl(String url) {
      try {
         System.gc();
         this.platformRequest(url);
         platformRequested = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
