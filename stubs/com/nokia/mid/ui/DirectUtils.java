// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: it draws a whole image
// flipped or rotated through MIDP's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
            anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
      }
    };
  }

  /** Nokia manipulation (mirror 8192 plus a counter-clockwise rotation) to the MIDP transform. */
  static int transform(int manipulation) {
    switch (manipulation) {
      case 8372: return Sprite.TRANS_MIRROR_ROT180;
      case 8192: return Sprite.TRANS_MIRROR;
      case 180: return Sprite.TRANS_ROT180;
      case 8462: return Sprite.TRANS_MIRROR_ROT270;
      case 270: return Sprite.TRANS_ROT90;
      case 90: return Sprite.TRANS_ROT270;
      case 8282: return Sprite.TRANS_MIRROR_ROT90;
      // Other manipulations, such as a vertical flip (16384), draw unturned here, while Nokia
      // applies them.
      default: return Sprite.TRANS_NONE;
    }
  }
}
