import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash animation: a .sprite resource in the .ani format, whose animation 0 plays once over
 * the sheet. tick() advances it one tick while active; getFrameNo() is the step shown and
 * getFrameCount() the number of steps, so the splash ends when the last step is reached.
 */
public class Widget
{
  private SpriteAnimation animation;
  private Image sheet;
  private boolean active;
  private static Vector widgets = new Vector();

  public Widget(Widget other)
  {
    // The copy parses the animation again from the same path and shares the sheet image.
    this(other.animation.data.path, other.sheet);
  }

  public Widget(String resourceName, Image sheet)
  {
    this.animation = new SpriteAnimation(resourceName);
    this.animation.setAnimation(0);
    this.sheet = sheet;
    // Every widget stays in the list until releaseAll.
    widgets.addElement(this);
  }

  public void paint(Graphics g, int x, int y)
  {
    this.animation.drawAt(g, this.sheet, x, y);
  }

  public void tick()
  {
    // An inactive widget keeps its current frame.
    if (this.active)
      this.animation.update();
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public int getFrameNo()
  {
    return this.animation.frameNo;
  }

  public int getFrameCount()
  {
    return this.animation.data.animLengths[0];
  }

  /**
   * Drops the parsed data of every widget made so far.
   */
  public static void releaseAll()
  {
    for (int i = 0; i < widgets.size(); i++)
      SpriteAnimation.release(((Widget)widgets.elementAt(i)).animation);
    // Later widgets start a new list.
    widgets.removeAllElements();
  }
}
