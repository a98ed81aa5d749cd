/*
 * Runs the socketing screen as a state machine. State 0 lists items matching filter bit 4 and
 * state 1 items matching bit 0. State 2 picks one of two socket slots, state 3 plays an animation
 * while a bar fills, and state 4 shows the result. open resets the cursors and builds both lists,
 * and must run before paint, handleInput or tickSocketing. tickSocketing drives state 3 and, at
 * its end, copies the stone's socket data into the chosen slot. Leaving from state 0 or 4 starts a
 * transition to scene 7 with the saved owner arguments.
 */
import javax.microedition.lcdui.Graphics;

public class SocketingScreen {
	public static byte state;
	/**
	 * Arguments from open, handed back unchanged to LoadingScreen when leaving; ownerId is cast to
	 * a byte there.
	 */
	private static int ownerId;
	private static int ownerSlot;
	private static int ownerExtra;
	/**
	 * Rows that fit in the list, recomputed by every paintList; the input handlers use the last
	 * painted value.
	 */
	private static int visibleRows;
	/**
	 * cursor and scrollOffset are the stone list's selected index and its row on screen; subCursor
	 * and scrollTop are the same for the equipment list.
	 */
	private static int scrollOffset;
	private static int cursor;
	private static int scrollTop;
	private static int subCursor;
	/**
	 * Socket choice in state 2, either 0 or 1; the stone goes into sockets[subIndex + 1].
	 */
	private static int subIndex;
	private static Equipment[] stoneList;
	private static Equipment[] equipList;
	public static SpriteAnimation animation;
	public static SpriteImage frame;

	/**
	 * Ticks the socketing lasts, set by beginSocketing to 15 plus 15 per equipment tier;
	 * socketProgress counts up to it.
	 */
	public static int maxSockets;
	public static int socketProgress;

	public static void open(int id, int slot, int extra) {
		ownerId = id;
		ownerSlot = slot;
		ownerExtra = extra;
		state = 0;
		subCursor = 0;
		scrollTop = 0;
		subIndex = 0;
		cursor = 0;
		scrollOffset = 0;

		BitFlags16 stoneFilter = new BitFlags16();
		stoneFilter.setBit(4, 1);
		stoneList = Equipment.filterItems(stoneFilter);

		BitFlags16 equipFilter = new BitFlags16();
		equipFilter.setBit(0, 1);
		equipList = Equipment.filterItems(equipFilter);

		animation = new SpriteAnimation("/socketing.ani");
		frame = SpriteImage.load("/socketing.png");
	}

	public static void beginSocketing(int max) {
		maxSockets = max;
		socketProgress = 0;
		state = 3;
		animation.setAnimation(0);
	}

	public static void paint(Graphics graphics) {
		MainCanvas.fillBackground(graphics, GameConfig.screenWidth,
				GameConfig.screenHeight);
		int panelY = paintTitle(graphics, GameConfig.cameraY);

		switch (state) {
		case 0:
			paintList(graphics, panelY, stoneList, cursor, scrollOffset,
					state, 0);
			break;
		case 1:
			paintList(graphics, panelY, equipList, subCursor, scrollTop, state,
					1);
			break;
		case 2:
			paintSocketChoice(graphics);
			break;
		case 3:
			paintItemPreview(graphics, equipList[subCursor]);
			break;
		case 4:
			paintDetail(graphics);
			break;
		}

		MainCanvas.drawRightSoftKey(graphics);
	}

	private static void paintDetail(Graphics graphics) {
		int boxW = 23 + GameConfig.charWidth * 6 + 6;
		int boxH = GameConfig.fontHeight * 5 + 6;
		int boxX = GameConfig.screenWidth / 2 - boxW / 2;
		int boxY = GameConfig.screenHeight / 2 - boxH / 2;
		MainCanvas.drawFlatPanel(graphics, boxX, boxY, boxW, boxH);
		ItemRenderer
				.draw(graphics, equipList[subCursor], boxX, boxY, boxW, "", false, 0, true);
		MainCanvas.drawLeftSoftKey(graphics);
	}

	public static void paintItemPreview(Graphics graphics, Equipment item) {
		int boxW = 72;
		int boxH = 54;
		int boxX = GameConfig.screenWidth / 2 - boxW / 2;
		int boxY = GameConfig.screenHeight / 2 - boxH / 2;
		MainCanvas.drawFlatPanel(graphics, boxX, boxY, boxW, boxH);
		animation.drawAt(graphics, frame.image, boxX + 44, boxY + 35);
		graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		graphics.setColor(3221528);
		graphics.fillRect(boxX, boxY + boxH - 5, boxW, 4);
		graphics.setColor(16246726);
		// Bar width is progress out of maxSockets of the inner width: at 15 of 30 it is 15 * 70 /
		// 30 = 35 pixels.
		graphics.fillRect(boxX + 1, boxY + boxH - 4, socketProgress
				* (boxW - 2) / maxSockets, 2);

		if (item != null) {
			// The name panel sits 8 pixels below the 54 pixel box. When the name needs more than
			// 72 pixels, the panel widens and is centred again.
			int textY = boxY + 54 + 8;
			int textW = 12 + MainCanvas.font.stringWidth(item.getDisplayName()) + 6;
			if (textW > boxW) {
				boxW = textW;
				boxX = GameConfig.screenWidth / 2 - boxW / 2;
			}
			MainCanvas.drawFlatPanel(graphics, boxX, textY, boxW, GameConfig.fontHeight + 2);
			item.drawListItem(graphics, boxX, textY + 2, boxW, true, 0, false);
		}
	}

	private static void paintSocketChoice(Graphics graphics) {
		int boxW = 23 + GameConfig.charWidth * 6 + 6;
		int boxH = GameConfig.fontHeight * 10 + 6;
		int boxX = GameConfig.screenWidth / 2 - boxW / 2;
		int boxY = GameConfig.screenHeight / 2 - boxH / 2;
		MainCanvas.drawFlatPanel(graphics, boxX, boxY, boxW, boxH);
		int listY = boxY;

		if (stoneList[cursor] != null) {
			String title = MainCanvas.systemInfo
					.getString("socket.selectedStone");
			// The equipment block is stacked below the stone block using the height
			// ItemRenderer.draw returns, followed by a one pixel gap, a separator line and two
			// more pixels.
			listY += ItemRenderer.draw(graphics, stoneList[cursor], boxX,
					listY, boxW, title, false, 0, true);
			listY++;
			MainCanvas.drawColoredLine(graphics, boxX, listY, boxX + boxW - 1,
					listY);
			listY += 2;

			if (equipList[subCursor] != null) {
				String title2 = MainCanvas.systemInfo
						.getString("socket.selectedEquip");
				ItemRenderer.draw(graphics, equipList[subCursor], boxX, listY,
						boxW, title2, true, subIndex, true);
			}
		}
	}

	public static void paintList(Graphics graphics, int y, Equipment[] items,
			int selected, int scroll, int mode, int flag) {

		// Rows that fit below y after reserving three font lines plus 2 pixels for details, with
		// each row a font line plus 6 pixels. For example, a 200 pixel content area, y 20 below
		// its top and fontHeight 12 give (200 - 20 - 38) / 18 = 7 rows.
		visibleRows = (GameConfig.contentHeight - (y - GameConfig.cameraY) - (GameConfig.fontHeight * 3 + 2))
				/ (GameConfig.fontHeight + 6);

		MainCanvas.drawFramedPanel(graphics, GameConfig.cameraX + (GameConfig.contentWidth - 9), y, 9, visibleRows * (GameConfig.fontHeight + 6) - 6);

		for (byte row = 0; row < visibleRows; row++) {
			MainCanvas.drawRaisedButton(graphics, GameConfig.cameraX, y + row * (GameConfig.fontHeight + 6), GameConfig.contentWidth - 14, GameConfig.fontHeight);
		}

		if (items.length > 0) {
			for (byte row = 0; row < visibleRows; row++) {
				// selected - scroll is the index of the top visible row, so screen row r shows
				// item top + r. Entries past the end, null entries or entries with level 0 are
				// skipped.
				if (row + (selected - scroll) < items.length
						&& items[row + (selected - scroll)] != null
						&& items[row + (selected - scroll)].level > 0) {
					boolean highlight = false;
					// In mode 1, only equipment of kind 4 or less with an open hole is
					// highlighted, but outside screen state 9 every drawn entry is.
					if (mode == 0) {
						highlight = true;
					}
					if (mode == 1
							&& items[row + (selected - scroll)].kind <= 4
							&& items[row + (selected - scroll)].countOpenHoles() > 0) {
						highlight = true;
					}
					if (MainCanvas.screenState != 9) {
						highlight = true;
					}

					boolean equipped = false;

					// An item counts as equipped when it is the same object as one of an active
					// unit's actions.
					for (int u = 0; u < MainCanvas.units.length; u++) {
						if (MainCanvas.units[u].active) {
							for (int action = 0; action < MainCanvas.units[u].actions.length; action++) {
								if (items[row + (selected - scroll)] == MainCanvas.units[u].actions[action]) {
									equipped = true;
									break;
								}
							}
						}
					}

					items[row + (selected - scroll)].drawListItem(graphics, GameConfig.cameraX + 1, y + row * (GameConfig.fontHeight + 6),
							GameConfig.contentWidth - 15, highlight, 2, equipped);
				}
			}
		} else {
			MainCanvas.drawText(graphics, "没有合适的物品", 99, 0,
					GameConfig.cameraX + 4, y + 1, 0, 0, false, 0);
		}

		// scroll is the selected row's position on screen, so the frame sits on the selected
		// entry.
		MainCanvas.drawSelectionFrame(graphics, GameConfig.cameraX, y + scroll
				* (GameConfig.fontHeight + 6), GameConfig.contentWidth - 14, GameConfig.fontHeight, mode, flag, false, true);
		int detailY = y + (visibleRows * (GameConfig.fontHeight + 6) + 1);
		MainCanvas.drawFlatPanel(graphics, GameConfig.cameraX, detailY, GameConfig.contentWidth,
				GameConfig.contentHeight - (detailY - GameConfig.cameraY));
		detailY++;

		if (items.length > 0 && items[selected] != null) {
			items[selected].drawDetails(graphics, GameConfig.cameraX + 1, detailY,
					GameConfig.contentWidth, GameConfig.contentHeight - (detailY - GameConfig.cameraY), false, 0);
		}
	}

	private static int paintTitle(Graphics graphics, int y) {
		MainCanvas.drawGradientPanel(graphics, GameConfig.cameraX, y, GameConfig.contentWidth, GameConfig.fontHeight, true);
		String title = null;
		switch (state) {
		case 0:
			title = MainCanvas.systemInfo.getString("socket.titleStone");
			break;
		case 1:
			title = MainCanvas.systemInfo.getString("socket.titleEquip");
			break;
		case 2:
			title = MainCanvas.systemInfo.getString("socket.titleHole");
			break;
		case 3:
			title = MainCanvas.systemInfo.getString("socket.titleSocketing");
			break;
		case 4:
			title = MainCanvas.systemInfo.getString("socket.titleSuccess");
			break;
		}
		MainCanvas.drawText(graphics, title, 99, 0, GameConfig.cameraX + 1, y, 0, 3221528, false, 0);
		// Returns the y below the title bar, one font line plus 6 pixels down, where the panel
		// content starts.
		return y + GameConfig.fontHeight + 6;
	}

	public static void handleInput() {

		switch (state) {
			case 0:
				handleStoneInput();
				break;
			case 1:
				handleEquipInput();
				break;
			case 2:
				handleSocketInput();
				break;
			case 4:
				handleResultInput();
				break;

		}

	}

	private static void handleResultInput() {
		// Any of keys 0, 1 or 2 on the result leaves for scene 7.
		if (MainCanvas.pressedKeys.isPressed(2) || MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(1)) {
			LoadingScreen.start2(9, (byte) -1, 7, (byte) ownerId, ownerSlot, ownerExtra);
		}
	}

	private static void handleSocketInput() {
		if (MainCanvas.pressedKeys.isPressed(3) || MainCanvas.pressedKeys.isPressed(5)) {
			// The two slots wrap: moving back from 0 gives 1, and moving forward from 1 gives 0.
			subIndex--;
			if (subIndex < 0) {
				subIndex = 1;
			}
		} else if (MainCanvas.pressedKeys.isPressed(4)
				|| MainCanvas.pressedKeys.isPressed(6)) {
			subIndex++;
			if (subIndex > 1) {
				subIndex = 0;
			}
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			// Only a slot below the count of open holes can be chosen, so with one open hole only
			// slot 0 works. A tier 1 item gives 15 + 15 = 30 ticks.
			if (subIndex < equipList[subCursor].countOpenHoles()) {
				beginSocketing(15 + equipList[subCursor].tier * 15);
			}
		} else {

			if (MainCanvas.pressedKeys.isPressed(1)) {
				state = 1;
			}
		}
	}

	private static void handleStoneInput() {
		if (MainCanvas.pressedKeys.isPressed(3)) {
			if (stoneList.length > 0) {
				// Moving up shifts the screen row up unless it is already at the top. Wrapping
				// from the first entry goes to the last and puts its row at the bottom of the
				// view, or at the last entry when the whole list fits.
				cursor--;

				if (scrollOffset > 0) {
					scrollOffset--;
				}
				if (cursor < 0) {
					cursor = (byte) (stoneList.length - 1);
					if (visibleRows < stoneList.length) {
						scrollOffset = (byte) (visibleRows - 1);
					} else {
						scrollOffset = (byte) (stoneList.length - 1);
					}
				}
			}
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			cursor++;

			if (scrollOffset < visibleRows - 1) {
				scrollOffset++;
			}
			// Passing the last entry wraps to the first at the top of the view.
			if (cursor >= stoneList.length) {
				cursor = 0;
				scrollOffset = 0;
			}
		} else if (MainCanvas.pressedKeys.isPressed(0)
				|| MainCanvas.pressedKeys.isPressed(2)) {
			// Only a present stone with level above 0 can be picked.
			if (stoneList.length > 0 && stoneList[cursor] != null
					&& stoneList[cursor].level > 0) {
				state = 1;
			}
		} else {

			if (MainCanvas.pressedKeys.isPressed(1)) {
				LoadingScreen.start2(9, (byte) -1, 7, (byte) ownerId, ownerSlot, ownerExtra);
			}
		}
	}

	private static void handleEquipInput() {
		if (MainCanvas.pressedKeys.isPressed(3)) {
			subCursor--;

			if (scrollTop > 0) {
				scrollTop--;
			}

			if (subCursor < 0) {
				subCursor = (byte) (equipList.length - 1);
				if (visibleRows < equipList.length) {
					scrollTop = (byte) (visibleRows - 1);
				} else {
					scrollTop = (byte) (equipList.length - 1);
				}
			}
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			subCursor++;

			if (scrollTop < visibleRows - 1) {
				scrollTop++;
			}

			if (subCursor >= equipList.length) {
				subCursor = 0;
				scrollTop = 0;
			}
		} else if (MainCanvas.pressedKeys.isPressed(0)
				|| MainCanvas.pressedKeys.isPressed(2)) {
			// Same rule that highlights equipment in the list: present, level above 0, kind 4 or
			// less and at least one open hole.
			if (equipList[subCursor] != null && equipList[subCursor].level > 0
					&& equipList[subCursor].kind <= 4
					&& equipList[subCursor].countOpenHoles() > 0) {
				state = 2;
			}
		} else {

			if (MainCanvas.pressedKeys.isPressed(1)) {
				// Going back returns to the stone list with its cursor kept.
				state = 0;
			}
		}
	}

	public static void tickSocketing() {

		switch (state) {
		case 3:
			advance();
			if (socketProgress >= maxSockets) {
				// Rows 1 and 2 are the selectable slots for subIndex 0 and 1, and the stone's own
				// row 1 supplies all three values.
				int slot = subIndex + 1;
				equipList[subCursor].sockets[slot][0] = stoneList[cursor].sockets[1][0];
				equipList[subCursor].sockets[slot][1] = stoneList[cursor].sockets[1][1];
				equipList[subCursor].sockets[slot][2] = stoneList[cursor].sockets[1][2];

				// Level 0 marks the stone as used, and entries with level 0 are neither drawn nor
				// selectable.
				stoneList[cursor].level = 0;

				// Every unit recalculates its stats after the change, active or not.
				for (int unitIndex = 0; unitIndex < MainCanvas.units.length; unitIndex++)
					MainCanvas.units[unitIndex].recalcStats();

				state = 4;
			}
			break;
		}
	}

	public static void advance() {

		animation.update();
		// When animIndex becomes -1, the animation is set back to 0, so it keeps playing until the
		// progress count is reached.
		if (animation.animIndex == -1) {
			animation.setAnimation(0);
		}
		socketProgress++;
	}
}
