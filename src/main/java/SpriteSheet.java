import javax.microedition.lcdui.Image;

/**
 * An image handle that loads its PNG on the first getImage, or at once when eager, and keeps it.
 */
public class SpriteSheet
{
  private String path;
  private SpriteImage holder;

  public static SpriteSheet load(String path, boolean eager)
  {
    SpriteSheet sheet = new SpriteSheet();
    sheet.path = path;
    if (eager)
      sheet.getImage();
    return sheet;
  }

  public Image getImage()
  {
    // Loaded on first use; later calls return the same holder's image.
    if (this.holder == null)
      this.holder = SpriteImage.load(this.path);
    return this.holder.image;
  }

  public static SpriteSheet free(SpriteSheet sheet)
  {
    if (sheet != null)
      SpriteImage.release(sheet.holder);
    return null;
  }
}
