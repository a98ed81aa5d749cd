import javax.microedition.lcdui.Graphics;

/**
 * One NPC of the game, read from the npc<i> keys of tactic.info: the map and tile it stands on,
 * and the story steps in which it is there (show) and can be talked to (act).
 */
public class Npc {
  public int id;
  public String name;
  public byte mapId;
  public int tileX;
  // The tile row; MapScreen draws the NPC with the units of the same row.
  public int tileY;
  public int distance;
  public boolean visible;
  public boolean interactive;
  public int stateTimer;
  private int face;
  private SpriteImage image;

  public Npc(int index) {
    id = index;
    name = MainCanvas.tacticInfo.getString("npc" + index + ".name");
    mapId = (byte) MainCanvas.tacticInfo.getInt("npc" + index + ".map");
    int[] tile = MainCanvas.tacticInfo.getIntArray("npc" + index + ".tile");
    tileX = tile[0];
    // The last entry is the row, so a one-value tile gives the same x and y.
    tileY = tile[tile.length - 1];
    face = Math.max(0, MainCanvas.tacticInfo.getInt("npc" + index + ".face"));
  }

  /** Re-reads whether the NPC is there and can be talked to at the current story step. */
  public void reset() {
    visible = inSteps("show");
    interactive = visible && inSteps("act");
    // The sheet is only loaded for an NPC on the map shown now.
    if (visible && mapId == Camera.stageId && image == null)
      image = SpriteImage.load("/npc.png");
  }

  // A missing from,to range means every step.
  private boolean inSteps(String key) {
    int[] steps = MainCanvas.tacticInfo.getIntArray("npc" + id + "." + key);
    // The range is inclusive: show "3,5" means visible for saveFlag 3, 4 and 5.
    return steps.length < 2 || MainCanvas.saveFlag >= steps[0] && MainCanvas.saveFlag <= steps[1];
  }

  public void update() {
    stateTimer++;
  }

  public void draw(Graphics g) {
    if (!visible || mapId != Camera.stageId || image == null || image.image == null)
      return;
    int x = tileX * 16 - Camera.cameraX;
    // The 24-pixel figure stands 8 pixels above its tile and bobs one pixel every four ticks.
    int y = tileY * 16 - 8 - Camera.cameraY + MapScreen.viewOffsetY - (stateTimer >> 2 & 1);
    g.setClip(x, y, 16, 24);
    // face picks a 16-pixel column of the sheet; negative values were clamped to 0.
    g.drawImage(image.image, x - face * 16, y, Graphics.TOP | Graphics.LEFT);
  }

  public void release() {
    image = SpriteImage.release(image);
  }
}
