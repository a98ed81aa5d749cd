import javax.microedition.lcdui.Graphics;

/**
 * The map engine: the current map (read from "/map<id>.info"), its view and its exits. Map -1, the
 * prologue, has no tiles. unload keeps the map id and the monster table, which a battle reads later.
 */
public class Camera {
  public static byte stageId = -1;
  public static int tileSet;
  public static Tile[] tiles;
  public static int cameraX, cameraY;
  public static int viewWidth, viewHeight, viewRight, viewBottom;
  public static int mapWidth, mapHeight;
  // Number of tile rows; MapScreen draws units and NPCs row by row.
  public static int rowCount;
  public static int[][] startPositions;
  public static int[][] neighborPositions;
  public static byte exitMap;
  public static String hintText, mapName;
  public static int encounterRate;
  public static byte[][] encounterRates = new byte[31][];
  public static byte[][] monsterTable = new byte[31][];
  public static Object pendingEvent;

  private static ActionSlot[][] grid;
  private static int[][] gates;
  private static String[] gateHints;
  private static final String[] DIRS = {"up", "down", "left", "right"};

  /**
   * Every map field is reset before the prologue check, so map -1 leaves grid null: isPassable is
   * then always false and update returns at once.
   */
  public static void loadMap(int mapId, int layers) {
    stageId = (byte) mapId;
    exitMap = 0;
    mapName = MainCanvas.tacticInfo.getString("map" + mapId + ".name");
    grid = null;
    neighborPositions = null;
    mapWidth = mapHeight = rowCount = encounterRate = 0;
    if (mapId == -1)
      return;

    PropertyFile map = new PropertyFile("/map" + mapId + ".info");
    int w = map.getInt("w");
    int h = map.getInt("h");
    // Cells are 16 pixels square, so mapWidth and mapHeight are in pixels: a map of w 20 is 320
    // wide.
    mapWidth = w * 16;
    mapHeight = h * 16;
    rowCount = h;
    tileSet = map.getInt("set");

    int count = 0;
    // Cells are read as cell0, cell1, … up to the first missing key, so a gap in the numbering
    // ends the list.
    while (map.getString("cell" + count) != null)
      count++;
    ActionSlot[] cells = new ActionSlot[count];
    int maxTile = 0;
    for (int k = 0; k < count; k++) {
      short[] c = map.getShortArray("cell" + k);
      cells[k] = new ActionSlot(c[0], c[1], c[2], c[3], c[4], c[5]);
      // Entries 1 to 4 of a cell are tile numbers; tiles gets room for the largest of them.
      for (int i = 1; i < 5; i++)
        if (c[i] > maxTile)
          maxTile = c[i];
    }
    tiles = new Tile[maxTile + 1];
    // tiles is allocated before any cell's loadItems runs.
    for (int k = 0; k < count; k++)
      cells[k].loadItems();

    grid = new ActionSlot[h][w];
    for (int y = 0; y < h; y++) {
      String row = map.getString("row" + y);
      // A map with no rowY key for a row uses the shared "row" key for it.
      if (row == null)
        row = map.getString("row");
      for (int x = 0; x < w; x++)
        grid[y][x] = cells[row.charAt(x) - '0'];
    }

    // start and exit are flat x,y lists turned into pairs.
    startPositions = pairs(map.getIntArray("start"));
    if (map.getString("exit") != null)
      neighborPositions = pairs(map.getIntArray("exit"));

    count = 0;
    while (map.getString("gate" + count) != null)
      count++;
    gates = new int[count][];
    gateHints = new String[count];
    for (int k = 0; k < count; k++) {
      gates[k] = map.getIntArray("gate" + k);
      gateHints[k] = map.getString("gate" + k + ".hint");
    }

    encounterRate = map.getInt("rate");
    // Kept per map id in arrays of 31, so ids run 0 to 30; map -1 has already returned.
    encounterRates[mapId] = new byte[] {(byte) encounterRate};
    monsterTable[mapId] = map.getByteArray("monsters");
  }

  /**
   * {3,4,7,8} becomes {{3,4},{7,8}}; an odd last value is dropped.
   */
  private static int[][] pairs(int[] values) {
    int[][] p = new int[values.length / 2][];
    for (int i = 0; i < p.length; i++)
      p[i] = new int[] {values[i * 2], values[i * 2 + 1]};
    return p;
  }

  /** Frees the cells and tiles; stageId, monsterTable and encounterRates stay for the battle. */
  public static void unload() {
    grid = null;
    tiles = null;
    gates = null;
    exitMap = 0;
  }

  /** The gate under the player, and the move to a neighbour map when he stands on its exit. */
  public static void update() {
    exitMap = 0;
    if (grid == null)
      return;
    Fighter p = MainCanvas.units[0];
    // Every gate is checked, so the last gate on the player's tile sets exitMap and the hint.
    for (int k = 0; k < gates.length; k++) {
      if (gates[k][0] == p.gridX && gates[k][1] == p.gridY) {
        exitMap = (byte) gates[k][2];
        hintText = gateHints[k];
      }
    }
    if (neighborPositions == null || MapScreen.phase != MapScreen.MAP_IDLE)
      return;
    // Pair d of the exit list is the exit of direction DIRS[d], so the list needs four pairs.
    for (int d = 0; d < 4; d++) {
      if (neighborPositions[d][0] == p.gridX && neighborPositions[d][1] == p.gridY) {
        int[] n = MainCanvas.tacticInfo.getIntArray("map" + stageId + "." + DIRS[d]);
        // Two values are passed on as a position; one value is a map id, where -1 means no
        // neighbour.
        if (n.length > 1)
          LoadingScreen.start2(7, stageId, 7, (byte) 0, n[0], n[1]);
        else if (n[0] != -1)
          // Arrive at the opposite side: leaving up enters at the down side (0<->1, 2<->3).
          LoadingScreen.start3(7, stageId, 7, (byte) n[0], (byte) (d ^ 1));
      }
    }
  }

  public static void setView(int x, int y, int w, int h) {
    viewWidth = w;
    viewHeight = h;
    // min is applied before max, so a map narrower than the view gives 0. With mapWidth 320, w 176
    // and x 200, cameraX is 144.
    cameraX = Math.max(0, Math.min(x, mapWidth - w));
    cameraY = Math.max(0, Math.min(y, mapHeight - h));
    viewRight = cameraX + w;
    viewBottom = cameraY + h;
  }

  public static boolean isPassable(int px, int py) {
    if (grid == null || px < 0 || py < 0 || px >= mapWidth || py >= mapHeight)
      return false;
    // Only slot id 0 can be walked on.
    return grid[py / 16][px / 16].getSlotId() == 0;
  }

  public static void drawLayer(Graphics g, int offX, int offY) {
    drawTiles(g, 0, cameraX, cameraY, viewWidth, viewHeight, offX, offY);
  }

  /** Draws the cells of the map rectangle (srcX, srcY, w, h) with its corner at (dstX, dstY). */
  public static void drawTiles(Graphics g, int layer, int srcX, int srcY, int w, int h, int dstX, int dstY) {
    if (layer != 0)
      return;
    // The last column is clamped to the map: srcX 150 and w 40 give (150 + 39) / 16 = 11.
    int x1 = Math.min((srcX + w - 1) / 16, mapWidth / 16 - 1);
    int y1 = Math.min((srcY + h - 1) / 16, rowCount - 1);
    for (int y = Math.max(0, srcY / 16); y <= y1; y++)
      for (int x = Math.max(0, srcX / 16); x <= x1; x++)
        grid[y][x].draw(g, 0, 0, x * 16 - srcX + dstX, y * 16 - srcY + dstY, dstX, dstY, w, h);
  }
}
