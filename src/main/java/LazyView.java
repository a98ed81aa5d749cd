/*
 * Wraps a Widget that is built only on first use. The constructor loads the sprite sheet and sets
 * mode 2, so ensureLoaded builds the view from resourceName and the sheet's image; mode 1 copies
 * defaultView instead. With eager true the view is built at once, otherwise by the first
 * delegating call.
 */
import javax.microedition.lcdui.Graphics;

public class LazyView
{
  private Widget view;
  private String resourceName;
  private SpriteSheet source;
  private Widget defaultView;
  private int mode;

  public LazyView(String resourceName, String sheetPath, boolean eager)
  {
    this.source = SpriteSheet.load(sheetPath, eager);
    this.resourceName = resourceName;
    this.mode = 2;
    if (eager)
      ensureLoaded();
  }

  private void ensureLoaded() {
    // Built once; later calls reuse it.
    if (this.view == null)
      switch (this.mode) {
      case 1:
        this.view = new Widget(this.defaultView);
        break;
      case 2:
        this.view = new Widget(this.resourceName, this.source.getImage());
      }
  }

  /**
   * Every delegating method goes through here, so even tick builds the view if it was never
   * shown.
   */
  public Widget getView()
  {
    ensureLoaded();
    return this.view;
  }

  public void paint(Graphics g, int x, int y) {
    getView().paint(g, x, y);
  }

  public void tick() {
    getView().tick();
  }

  public void setActive(boolean active) {
    getView().setActive(active);
  }

  public int getFrameNo() {
    return getView().getFrameNo();
  }

  public int getFrameCount() {
    return getView().getFrameCount();
  }
}
