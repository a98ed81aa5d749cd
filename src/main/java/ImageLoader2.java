/*
 * Loads an image resource and rebuilds it as an RGB image with alpha, where pixel2ARGB turns each
 * pixel's brightest channel into its opacity.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageLoader2 {
    public static Image loadImage(String pathname) {
        Image image = null;
        
        // Image.createImage resolves resource names from the jar root, so a leading slash is added
        // when one is missing.
        if(!pathname.startsWith("/")) pathname="/" + pathname; 
        int w = 0;
        int h = 0;
        int[] rgb=null;
        try {
            image = Image.createImage(pathname);
            w = image.getWidth();
            h = image.getHeight();
            rgb = new int[w * h];
            // With scanlength w, the array is filled row by row, so index y * w + x holds pixel
            // (x, y).
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < w * h; i++) {
                rgb[i] = ImageLoader2.pixel2ARGB(rgb[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        image = Image.createRGBImage(rgb, w, h, true);
        return image;
    }
    
    private static int pixel2ARGB(int color) {
        // The mask leaves the value unchanged, so only opaque white (0xFFFFFFFF) is returned as it
        // is.
        if ((color & 0xffffffff) != 0xffffffff) {
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            int maxColorValue = 0;
            r = (color & 0x00FF0000) >> 16;
            g = (color & 0x0000FF00) >> 8;
            b = (color & 0x000000FF);
            // This one opaque colour gets alpha 0 and keeps its RGB bits.
            if (color == 0xFF3a5a6b) {
                a = 0;
            } else {
                if (r > maxColorValue) {
                    maxColorValue = r;
                }
                if (g > maxColorValue) {
                    maxColorValue = g;
                }
                if (b > maxColorValue) {
                    maxColorValue = b;
                }
                // Alpha is the brightest channel as a percentage, and each channel is divided by
                // it. For 0xFF804020, max 128 gives 50, r becomes 256 and is clamped to 255, g
                // 128, b 64, and alpha 127, so the result is 0x7FFF8040. Black gives 0 and skips
                // the division.
                a = maxColorValue * 100 / 255;
                if (a > 0) {
                    r = r * 100 / a;
                    g = g * 100 / a;
                    b = b * 100 / a;
                }
                a = 255 * a / 100;
                if (b > 255) {
                    b = 255;
                }
                if (g > 255) {
                    g = 255;
                }
                if (r > 255) {
                    r = 255;
                }
                if (a > 255) {
                    a = 255;
                }
            }
            color = a << 24 | r << 16 | g << 8 | b;
        }
        return color;
    }

    
    
}
