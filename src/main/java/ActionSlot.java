/*
 * Holds a slot id, four item ids and a Sprite built from a model id. loadItems creates a Tile in
 * Camera.tiles for each nonzero id, and draw then renders those tiles, so loadItems must run
 * before draw.
 */
import javax.microedition.lcdui.Graphics;

public class ActionSlot {
	public short slotId;
	public short[] itemIds;
	public Sprite model;

	public ActionSlot(short slotId, short item0, short item1, short item2,
			short item3, short modelId) {
		this.slotId = slotId;
		itemIds = new short[4];
		itemIds[0] = item0;
		itemIds[1] = item1;
		itemIds[2] = item2;
		itemIds[3] = item3;

		model = new Sprite(modelId);
	}

	public void loadItems() {
		for (int i = 0; i < 4; i++) {
			if (itemIds[i] != 0) {
				// An id of 0 marks an empty entry and gets no tile; the id itself is the index
				// into Camera.tiles.
				Camera.tiles[itemIds[i]] = new Tile(itemIds[i]);
			}
		}
	}

	public void draw(Graphics graphics, int unusedX, int unusedY, int x, int y,
			int clipX, int clipY, int clipW, int clipH) {
		for (int i = 0; i < 4; i++) {
			boolean hasTile = true;
			if (itemIds[i] == 0)
				hasTile = false;
			// Only an empty first entry clears the 16 by 16 cell to black; empty later entries
			// draw nothing.
			if (i == 0 && !hasTile) {
				graphics.setClip(clipX, clipY, clipW, clipH);
				graphics.setColor(0);
				graphics.fillRect(x, y, 16, 16);
			}
			if (hasTile
					&& Camera.tiles[itemIds[i]].drawTile(graphics, x, y, clipX,
							clipY, clipW, clipH, model.getPart(6),
							model.getPart(7)))
				model.setPosition(0, 0);
		}
	}

	public int getSlotId() {
		return slotId;
	}
}
