/*
 * Draws one 16-by-16 cell of a tileset image, mirrored on request. The tileset is read as ten
 * cells per row, with ids counting from 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tile {
   public short id;
   public SpriteImage image;

   public Tile(int tileId) {
      this.id = (short)tileId;
      this.image = SpriteImage.load(new StringBuffer().append("/tile").append(Camera.tileSet).append(".png").toString());
   }

   public Tile(String imagePath) {
      this.image = SpriteImage.load(imagePath);
   }

   public boolean drawTile(Graphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, boolean flipX, boolean flipY) {
      boolean missingImage = true;
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      if(this.image != null) {
         int transform;
         if(flipX && flipY) {
            transform = 3;
         } else if(flipX) {
            transform = 2;
         } else if(flipY) {
            transform = 1;
         } else {
            transform = 0;
         }

         graphics.setClip(x, y, 16, 16);
         // Id 23 is cell 22, at column 2 and row 2, so the source corner is (32, 32). The clip set
         // just before limits drawing to the cell and replaces the caller's clip.
         SpriteAnimation.drawFlipped(graphics, this.image.image, transform, (this.id - 1) % 10 * 16, (this.id - 1) / 10 * 16, 16, 16, x, y);
         missingImage = false;
      }

      // True means nothing was drawn because no image is loaded.
      return missingImage;
   }

   public Image getImage() {
      return this.image.image;
   }
}
