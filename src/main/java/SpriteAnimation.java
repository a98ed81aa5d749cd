/*
 * Plays frame animations described by AniData: animFrames[anim][frame] holds a duration and a
 * frame id, each frame is drawn as partCounts parts placed by partOffsets and cut from frames
 * rectangles, and update steps time forward once per call. Transformed parts go through Nokia
 * DirectGraphics, and an optional second image can cover chosen parts.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation
{
  public AniData data;
  /**
   * -1 means nothing is playing: draw, drawAt and update do nothing until an animation is set, and
   * update sets it back to -1 after the last frame.
   */
  public byte animIndex = -1;
  public byte totalTime;
  public byte animId;
  public byte frameNo;
  public byte elapsed;
  public byte partIndex;
  public byte frameTimeLeft;
  public short posX;
  public short posY;
  private static DirectGraphics directGraphics;
  public Image image;
  public byte[] skipPartIds;
  public byte[][] maskPartIds;
  public byte layer;

  public SpriteAnimation(String aniPath) {
    this.data = AniData.get(aniPath);
  }

  public SpriteAnimation(String aniPath, Image maskImage, byte[] skipIds, byte[][] maskIds, byte layerId) {
    this.data = AniData.get(aniPath);
    this.image = maskImage;
    this.skipPartIds = skipIds;
    this.maskPartIds = maskIds;
    // Stored one lower, so layerId 0 gives -1, which hides parts listed in maskPartIds, while 1 or
    // more shows them.
    this.layer = ((byte)(layerId - 1));
  }

  /**
   * Frees the data's image and drops its AniData cache entry; the null return lets callers clear
   * their field as anim = release(anim).
   */
  public static SpriteAnimation release(SpriteAnimation anim)
  {
    if (anim != null) {
      if (anim.data.image != null) {
        anim.data.image = SpriteImage.release(anim.data.image);
      }
      AniData.cache.remove(anim.data.path);
    }
    return null;
  }

  public void setPosition(int x, int y) {
    this.posX = ((short)x);
    this.posY = ((short)y);
  }

  public void setAnimation(int animId)
  {
    this.animIndex = ((byte)animId);
    this.animId = ((byte)animId);
    this.frameNo = 0;
    // Starting at duration - 1 makes the first frame last as many updates as its duration: for 3,
    // update sees 2, 1, then 0 and moves on, the same count later frames get.
    this.frameTimeLeft = ((byte)(this.data.animFrames[this.animId][this.frameNo][0] - 1));
    this.elapsed = 0;
    this.totalTime = 0;
    for (int i = 0; i < this.data.animFrames[this.animId].length; i++)
      this.totalTime = ((byte)(this.totalTime + this.data.animFrames[this.animId][i][0]));
  }

  public void setAnimationAt(int animId, int x, int y)
  {
    this.animId = ((byte)animId);
    this.posX = ((short)x);
    this.posY = ((short)y);
    this.animIndex = ((byte)animId);
    this.frameNo = 0;
    this.frameTimeLeft = ((byte)(this.data.animFrames[this.animId][this.frameNo][0] - 1));
    this.elapsed = 0;
    this.totalTime = 0;
    for (int i = 0; i < this.data.animFrames[this.animId].length; i++)
      this.totalTime = ((byte)(this.totalTime + this.data.animFrames[this.animId][i][0]));
  }

  public void draw(Graphics g, Image img)
  {
    if (this.animIndex != -1) {
      this.partIndex = this.data.animFrames[this.animId][this.frameNo][1];
      drawFrame(g, img, this.partIndex);
    }
  }

  public void drawAt(Graphics g, Image img, int x, int y) {
    if (this.animIndex != -1) {
      setPosition(x, y);
      this.partIndex = this.data.animFrames[this.animId][this.frameNo][1];
      drawFrame(g, img, this.partIndex);
    }
  }

  public void drawFrame(Graphics g, Image img, int frameId)
  {
    // Parts are drawn in order, so later parts cover earlier ones.
    for (int i = 0; i < this.data.partCounts[frameId]; i++)
      drawPart(g, img, frameId, i);
  }

  public void drawPart(Graphics g, Image img, int frameId, int partId)
  {
    // Part source index and transform come from partModules while the screen offset comes from
    // partOffsets.
    int partIdx = this.data.partModules[frameId][partId][0];
    int x = this.posX + this.data.partOffsets[frameId][partId][0];
    int y = this.posY + this.data.partOffsets[frameId][partId][1];

    // Each frames row is the source rectangle: x, y, width, height on the sheet.
    int sx = this.data.frames[partIdx][0];
    int sy = this.data.frames[partIdx][1];
    int sw = this.data.frames[partIdx][2];
    int sh = this.data.frames[partIdx][3];

    boolean visible = true;
    if (this.maskPartIds != null)
    {
      // Only the first value of each maskPartIds row is compared; a match hides the part while
      // layer is negative.
      for (int i = 0; i < this.maskPartIds.length; i++) {
        if (partIdx != this.maskPartIds[i][0]) continue;
        if (this.layer >= 0) {
          break;
        }
        visible = false;
        break;
      }

    }

    if ((this.maskPartIds == null) || (visible))
    {
      int trans = this.data.partModules[frameId][partId][1];

      // The clip limits drawing to the part's size, so the sheet drawn at x - sx, y - sy shows
      // only its rectangle.
      g.setClip(x, y, sw, sh);
      if (this.data.image != null)
        drawFlipped(g, this.data.image.image, trans, sx, sy, sw, sh, x, y);
      else {
        drawFlipped(g, img, trans, sx, sy, sw, sh, x, y);
      }
      // Parts listed in skipPartIds get the extra image drawn on top with the same rectangle and
      // transform; skipPartIds must be set whenever image is.
      if (this.image != null)
        for (int i = 0; i < this.skipPartIds.length; i++) {
          if (partIdx != this.skipPartIds[i]) continue;
          drawFlipped(g, this.image, trans, sx, sy, sw, sh, x, y);
  
          break;
        }
    }
  }

  public static void drawFlipped(Graphics g, Image img, int trans, int sx, int sy, int sw, int sh, int x, int y)
  {
    if (trans == 0) {
      g.drawImage(img, x - sx, y - sy, 0);
    } else {
      drawRotated(g, img, sx, sy, sw, sh, trans, x, y, 0);
    }
  }

  public static void drawRotated(Graphics g, Image img, int x, int y, int w, int h, int transFlag, int destX, int destY, int destFlag)
  {
    directGraphics = DirectUtils.getDirectGraphics(g);

    int x2 = destX;
    int y2 = destY;
    int mode = 0;

    int w2 = w;
    int h2 = h;
    // For the other transforms the source offset is taken from the far edge of the sheet on a
    // flipped axis, such as width - w - x, and cases 4 to 7 swap the clip width and height; sheet
    // width 100, x 10, w 20 gives an offset of 70.
    switch (transFlag) {
    case 0:
      mode = 0;
      x2 -= x;
      y2 -= y;
      break;
    case 1:
      mode = 8372;
      x2 -= x;
      y2 -= img.getHeight() - h - y;
      break;
    case 2:
      mode = 8192;
      x2 -= img.getWidth() - w - x;
      y2 -= y;
      break;
    case 3:
      mode = 180;
      x2 -= img.getWidth() - w - x;
      y2 -= img.getHeight() - h - y;
      break;
    case 4:
      mode = 8462;
      x2 -= y;
      y2 -= x;
      w2 = h;
      h2 = w;
      break;
    case 5:
      mode = 270;
      x2 -= img.getHeight() - h - y;
      y2 -= x;
      w2 = h;
      h2 = w;
      break;
    case 6:
      mode = 90;
      x2 -= y;
      y2 -= img.getWidth() - w - x;
      w2 = h;
      h2 = w;
      break;
    case 7:
      mode = 8282;
      x2 -= img.getHeight() - h - y;
      y2 -= img.getWidth() - w - x;
      w2 = h;
      h2 = w;
      break;
    default:
      break;
    }
    g.setClip(destX, destY, w2, h2);
    directGraphics.drawImage(img, x2, y2, destFlag, mode);
  }

  public void update()
  {
    if (this.animIndex != -1)
    {
      // When the current frame's time is used up the next frame starts; past animLengths[animId]
      // frames the animation stops, though the counters below still move once.
      if (this.frameTimeLeft < 1) {
        this.frameNo = ((byte)(this.frameNo + 1));
        if (this.frameNo < this.data.animLengths[this.animId])
          this.frameTimeLeft = this.data.animFrames[this.animId][this.frameNo][0];
        else {
          this.animIndex = -1;
        }
      }

      this.frameTimeLeft = ((byte)(this.frameTimeLeft - 1));
      this.elapsed = ((byte)(this.elapsed + 1));
    }
  }
}
