import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A PNG shared by every caller that loads the same path: load adds the leading slash and caches
 * by path, as AniData does, and returns a holder whose image stays null when the file is missing.
 */
public class SpriteImage
{
  public Image image;
  private String path;
  private static Hashtable cache = new Hashtable();

  public static SpriteImage load(String path)
  {
    // Makes "npc.png" and "/npc.png" share one cache entry.
    if (!path.startsWith("/")) {
      path = new StringBuffer().append("/").append(path).toString();
    }
    SpriteImage holder = (SpriteImage)cache.get(path);
    if (holder == null) {
      holder = new SpriteImage();
      holder.path = path;
      try {
        // Image.createImage throws when the file is missing; the holder then keeps a null image.
        holder.image = Image.createImage(path);
      } catch (Exception e) {
        System.out.println(new StringBuffer().append("loadImage error: ").append(path).toString());
      }
      // A failed load is cached too, so a missing file is not tried again until released.
      cache.put(path, holder);
    }
    return holder;
  }

  public static SpriteImage get(String path)
  {
    return load(path);
  }

  /**
   * A fresh holder kept out of the cache, its dark pixels made translucent (glowing skill effects).
   */
  public static SpriteImage loadUncached(String path)
  {
    // Not normalized or cached: each call makes its own holder and image.
    SpriteImage holder = new SpriteImage();
    holder.path = path;
    try {
      holder.image = ImageLoader.loadImage(path);
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("loadImage error: ").append(path).toString());
    }
    return holder;
  }

  /**
   * Drops the cache entry so the image can be collected once no holder draws it; the image itself
   * is kept, as other holders of the same path may still draw it. Always returns null.
   */
  public static SpriteImage release(SpriteImage holder)
  {
    if (holder != null) {
      // Removal is by path, so the next load of this path reads the file again.
      cache.remove(holder.path);
    }
    return null;
  }
}
