/*
 * Loads an image resource and rebuilds it as an RGB image with alpha: loadImage reads every pixel
 * with getRGB, passes each through convertColor, and creates the result from the converted array.
 * convertColor turns darkness into transparency, so dark pixels fade out while keeping their hue.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
  public static Image loadImage(String resourcePath)
  {
    // A leading slash makes the name absolute for createImage.
    if (!resourcePath.startsWith("/"))
    {
      resourcePath = new StringBuffer().append("/").append(resourcePath).toString();
    }
    int width = 0;
    int height = 0;
    int[] rgbData = null;
    try
    {
      Image src = Image.createImage(resourcePath);
      width = src.getWidth();
      height = src.getHeight();
      rgbData = new int[width * height];
      src.getRGB(rgbData, 0, width, 0, 0, width, height);
      for (int i = 0; i < width * height; i++)
      {
        rgbData[i] = convertColor(rgbData[i]);
      }
    }
    catch (IOException err)
    {
      err.printStackTrace();
    }

    return Image.createRGBImage(rgbData, width, height, true);
  }

  private static int convertColor(int color) {
    int r = 0;
    int g = 0;
    int b = 0;
    int a = 0;

    // Opaque white passes through unchanged.
    if (color == -1)
    {
      return color;
    }
    b = 255 & color;
    g = color & 0xFF00;
    g >>= 8;
    r = color & 0xFF0000;
    r >>= 16;

    // This one colour becomes fully transparent, with its channels kept.
    if (color == -12952981) {
      a = 0;
    } else {
      int brightness = 0;
      if (r > brightness) {
        brightness = r;
      }
      if (g > brightness) {
        brightness = g;
      }
      if (b > brightness) {
        brightness = b;
      }

      // Brightness is the largest channel as a percent; for 0xFF804020 it is 128*100/255 = 50, so
      // r, g, b become 256, 128, 64 (r clamped to 255) and alpha 127.
      brightness = brightness * 100 / 255;
      if (brightness > 0)
      {
        r = r * 100 / brightness;
        g = g * 100 / brightness;
        b = b * 100 / brightness;
      }

      a = 255 * brightness / 100;

      if (b > 255) {
        b = 255;
      }
      if (g > 255) {
        g = 255;
      }
      if (r > 255) {
        r = 255;
      }

      if (a > 255)
        a = 255;
    }
    int fixedColor = a << 24 | r << 16 | g << 8 | b;

    return fixedColor;
  }
}
