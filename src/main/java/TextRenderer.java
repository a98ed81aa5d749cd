/*
 * Draws character text into a clipped area, wrapping lines by pixel width and at '\n' or '$', with
 * an optional one-pixel outline; drawText is a shortcut with a large box and no outline. Lines are
 * always drawn at x, and lines outside the vertical clip are measured but not drawn.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
  private static Random random = new Random();

  public static int drawWrapped(Graphics g, char[] text, Font font, int lineHeight, int start, int width, int x, int y, int lineSpacing, int clipX, int clipY, int clipWidth, int clipHeight, int color, boolean multiline, boolean outline, int outlineColor)
  {
    // lineHeight is kept here only for the rounding below: with height 12, spacing 2 and
    // clipHeight 50, a non-multiline area clips to 50/14*14 = 42 pixels, three whole lines.
    int currentLineWidth = lineHeight;
    g.setFont(font);

    if (!multiline) {
      clipHeight = clipHeight / (currentLineWidth + lineSpacing) * (currentLineWidth + lineSpacing);
    }

    g.setClip(clipX, clipY, clipWidth, clipHeight);

    int drawX = x;
    int drawY = y;

    int startIndex = start;
    int endIndex = start;
    while (endIndex >= 0 && endIndex < text.length)
    {
      currentLineWidth = font.charWidth(text[endIndex]);

      // A line breaks when the next character would exceed width (a character wider than width
      // still takes a line of its own), or at '\n' or '$', which start a new line and are skipped.
      if ((drawX + currentLineWidth - x > width && endIndex > startIndex) || (endIndex < 0) || (endIndex >= text.length) || (text[endIndex] == '\n') || (text[endIndex] == '$'))
      {
        int paramLen;
        if (text[endIndex] == '\n')
        {
          // The span stops before the newline, which is skipped below.
          paramLen = endIndex - startIndex;
        }
        else
        {
          paramLen = endIndex - startIndex;
        }

        // Lines outside the clip still move drawY down, so passing y above clipY skips the first
        // lines.
        if ((drawY >= clipY) && (drawY < clipY + clipHeight))
        {
          if (outline)
          {
            // The outline is four copies one pixel left, up, right and down, drawn before the text
            // in color.
            g.setColor(outlineColor);

            g.drawChars(text, startIndex, paramLen, x - 1, drawY, 0);
            g.drawChars(text, startIndex, paramLen, x, drawY - 1, 0);
            g.drawChars(text, startIndex, paramLen, x + 1, drawY, 0);
            g.drawChars(text, startIndex, paramLen, x, drawY + 1, 0);
          }

          g.setColor(color);

          g.drawChars(text, startIndex, paramLen, x, drawY, 0);
        }

        drawX = x;
        drawY += lineHeight + lineSpacing;

        // A '\n' or '$' is consumed, but a width break keeps the character for the next line.
        if ((text[endIndex] == '\n') || (text[endIndex] == '$'))
        {
          endIndex++;
        }
        startIndex = endIndex;
      }
      else
      {
        drawX += currentLineWidth;
        endIndex++;
      }if (((endIndex == text.length) || (endIndex == -1)) && (drawY >= clipY) && (drawY < clipY + clipHeight))
      {
        if (outline)
        {
          g.setColor(outlineColor);

          g.drawChars(text, startIndex, endIndex - startIndex, x - 1, drawY, 0);
          g.drawChars(text, startIndex, endIndex - startIndex, x, drawY - 1, 0);
          g.drawChars(text, startIndex, endIndex - startIndex, x + 1, drawY, 0);
          g.drawChars(text, startIndex, endIndex - startIndex, x, drawY + 1, 0);
        }
        g.setColor(color);

        g.drawChars(text, startIndex, endIndex - startIndex, x, drawY, 0);
      }

    }

    // The count of characters walked from start, normally text.length - start.
    return endIndex - start;
  }

  public static int drawText(Graphics g, String text, Font font, int lineHeight, int x, int y, int color)
  {
    return drawWrapped(g, text.toCharArray(), font, lineHeight, 0, 1024, x, y, 0, 0, 0, 1024, 1024, color, true, false, 0);
  }
}
