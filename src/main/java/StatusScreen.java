/*
 * Runs the in-game status menu: six tabs for party stats, equipment, bag items, talent skills, the
 * quest text and a system menu, all kept in static cursor and state bytes. open stores three
 * return arguments, loads the shared icons and reads the quest text and party names. After that,
 * tick handles input and paint draws each frame, while update advances the unit tactic animations
 * and the quest marker animation. mainState picks both the paint and the tick branch, and each tab
 * has its own sub-state byte. paint recomputes visibleRows, which the bag and equipment list key
 * handlers then read, so a paint must run before list navigation.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so only one status screen exists at a time and its cursors keep their
 * values between openings.
 */
public class StatusScreen
{
	public StatusScreen self = this;
	private static SpriteImage statusIcon;
	/**
	 * Index of the current tab, 0 to 5. updateTabs wraps it at both ends, and paint and tick both
	 * switch on it.
	 */
	private static byte mainState;
	private static byte partyState;
	private static byte equipState;
	/**
	 * itemState is the bag page's sub-state, set through setState. charCursor and resetCursor
	 * drive the reset flow, and fusionState, menuCursor, itemCursor and itemScroll drive the
	 * equipment reseter flow.
	 */
	private static byte itemState, resetState, charCursor, resetCursor, fusionState, itemCursor, itemScroll, menuCursor;
	/**
	 * skillSlotIndex is a talent cell 0 to 19 (column index / 4, row index % 4). partyIndex and
	 * skillCharIndex pick unit 0 or 1, and inParaCursor wraps over 0 to 4.
	 */
	private static byte skillState, screenMode, townCursor, partyIndex, inParaCursor, skillCharIndex, skillSlotIndex;
	/**
	 * itemListIndex is an absolute index into MainCanvas.slots. itemListScroll is the row the
	 * cursor occupies inside the visible window, so the first drawn slot is itemListIndex -
	 * itemListScroll.
	 */
	private static byte equipCharIndex, equipSlotIndex, systemCursor, itemListIndex, itemListScroll, detailCursor, swapCursor;
	/**
	 * Counts update calls so the unit tactic animations advance only on every second call.
	 */
	private static byte refreshTicks;
	/**
	 * Shared by two overlays: the item menu (three entries, one per option) and the target list
	 * (one entry per unit). setState rebuilds it when entering item state 1 or 2, so it always
	 * matches the overlay on screen.
	 */
	private static boolean[] enabledFlags;
	/**
	 * visibleRows is written by paint and read by the list key handlers. The three return
	 * arguments are handed back to LoadingScreen.start2 when the screen is left.
	 */
	private static int visibleRows, returnArg1, returnArg2, returnArg3;
	private static SpriteImage[] talentIcons;
	private static SpriteImage talentFrame;
	private static SpriteImage skillLevelIcons;
	/**
	 * When true, each equipment row gets a label line above it, and the row spacing in
	 * drawEquipPage grows by one font height to make room.
	 */
	private static boolean showLabels = true;
	/**
	 * Both are filled by setState(4) when the town list opens; only the first town is marked
	 * enabled.
	 */
	private static int townCount;
	private static boolean[] townEnabled;
	public static String statusText;
	public static String[] partyNames;
	public static final String[] resetOptions = { "属性点重置", "技能点重置" };
	public static final String[] equipOptions = { "天赋重掷", "打孔(最多2)", "扣取宝石" };
	/**
	 * Result of Equipment.filterItems for the chosen reseter option. updateFusionSelect replaces
	 * entries in place with the returned equipment.
	 */
	public static Equipment[] equipList;

	/**
	 * Sets screenMode to 0 but leaves mainState and the other cursors alone, so the menu reopens
	 * on the last tab used. Images are loaded only while their field is null, so repeated opens
	 * reuse them. talentIcons starts as an empty three-slot array, and drawTalentCell loads each
	 * entry on first use.
	 */
	public static void open(int returnArg1, int returnArg2, int returnArg3)
	{
		StatusScreen.returnArg1 = returnArg1;
		StatusScreen.returnArg2 = returnArg2;
		StatusScreen.returnArg3 = returnArg3;
		LoadingScreen.requestRepaint();
		if (statusIcon == null)
		{
			statusIcon = SpriteImage.load("/statusIcon.png");
		}
		if (talentIcons == null)
		{
			talentIcons = new SpriteImage[3];
		}
		if (talentFrame == null)
		{
			talentFrame = SpriteImage.load("/talentN.png");
		}
		LoadingScreen.requestRepaint();
		// The quest text is read from the story info under a key built from the current save
		// flag, so each save slot shows its own quest step.
		statusText = MainCanvas.storyInfo.getString(new StringBuffer().append("step").append(MainCanvas.saveFlag).append(".quest").toString());
		// Only the first two units get names here; drawTargetList copies one name per unit from
		// this array.
		partyNames = new String[] { MainCanvas.units[0].name, MainCanvas.units[1].name };
		screenMode = 0;
	}

	/**
	 * The talent icon array is dropped after the release, so open must run again before the skill
	 * tab is drawn, or drawTalentCell indexes a null array.
	 */
	public static void releaseImages()
	{
		// Each icon is passed to SpriteImage.release and the returned value is stored back before
		// the array itself is dropped.
		if (talentIcons != null)
		{
			for (int i = 0; i < talentIcons.length; i++)
			{
				if (talentIcons[i] != null)
				{
					talentIcons[i] = SpriteImage.release(talentIcons[i]);
				}
			}
			talentIcons = null;
		}
		talentFrame = SpriteImage.release(talentFrame);
		statusIcon = SpriteImage.release(statusIcon);
		// Releases the map assets of units 0 and 1.
		for (int i = 0; i < 2; i++)
		{
			MainCanvas.units[i].releaseMapAssets();
		}
	}

	/**
	 * Clears the screen, draws the current tab, then draws the right soft key last so it sits on
	 * top of every tab.
	 */
	public static void paint(Graphics g)
	{
		MainCanvas.fillBackground(g, GameConfig.screenWidth, GameConfig.screenHeight);
		// y starts at cameraY, so the cameraY terms in visibleRows cancel out. For example,
		// contentHeight 300, fontHeight 14 and detailHeight 60 give (300 - 28 - 14 - 60) / 20 = 9
		// rows.
		int y = GameConfig.cameraY;
		// Rows of the item list that fit between the header and the detail panel, each row one font
		// height plus 6 px; the value is recomputed every paint and read by the key handlers.
		visibleRows = (GameConfig.contentHeight - (y + 28 + GameConfig.fontHeight - GameConfig.cameraY) - Equipment.detailHeight) / (GameConfig.fontHeight + 6);
		switch (mainState)
		{
			case 0:
				drawPartyPage(g, y);
				break;
			case 1:
				drawEquipPage(g, y);
				break;
			case 2:
				drawItemPage(g, y);
				break;
			case 3:
				drawSkillPage(g, y);
				break;
			case 4:
				drawQuestPage(g, y);
				break;
			case 5:
				drawSystemPage(g, y);
				break;
		}
		MainCanvas.drawRightSoftKey(g);
	}

	/**
	 * Draws six tab slots, each contentWidth / 6 wide. For example, with contentWidth 240, slotW
	 * is 40; tab 3 starts at cameraX + 120 and its icon strip is shifted up by 33 px, so only its
	 * own icon shows through the 11 px clip. The clip set here stays in effect after return;
	 * drawItemPage resets it before drawing the coin. The selection frame goes on slot mainState,
	 * and currentState and highlight only affect how the frame looks.
	 */
	private static void drawSlotBar(Graphics g, int y, int currentState, int highlight)
	{
		int slotW = GameConfig.contentWidth / 6;
		int slotH = 13;
		for (int i = 0; i <= 5; i++)
		{
			MainCanvas.drawGradientPanel(g, GameConfig.cameraX + i * slotW, y, slotW - 3, slotH, true);
			g.setClip(0, y + 1, GameConfig.screenWidth, 11);
			// the icon strip holds one 11 px high icon per tab
			g.drawImage(statusIcon.image, GameConfig.cameraX + slotW / 2 - 9 + i * slotW, y + slotH / 2 - 5 - i * 11, 0);
		}
		MainCanvas.drawSelectionFrame(g, GameConfig.cameraX + mainState * slotW, y, slotW - 3, slotH, currentState, highlight, true, false);
	}

	/**
	 * screenMode 0 shows the tab bar and the system menu, 1 shows help, 2 shows options and 3
	 * shows a full-screen quit confirmation. The tab bar is drawn only in mode 0.
	 */
	private static void drawSystemPage(Graphics g, int y)
	{
		switch (screenMode)
		{
			case 0:
				drawSlotBar(g, y, screenMode, 0);
				y += 20;
				drawSystemMenu(g, y);
				break;
			case 1:
				MenuScreen.drawHelp(g);
				break;
			case 2:
				MenuScreen.drawOptions(g);
				break;
			case 3:
				MainCanvas.fillBackground(g, GameConfig.screenWidth, GameConfig.screenHeight);
				MainCanvas.drawDialog(g, "确认放弃?");
				MainCanvas.drawLeftSoftKey(g);
				MainCanvas.drawRightSoftKey(g);
				break;
		}
	}

	/**
	 * The tab bar frame uses screenMode as its state, the same byte the system page uses.
	 */
	private static void drawQuestPage(Graphics g, int y)
	{
		drawSlotBar(g, y, screenMode, 0);
		y += 20;
		MainCanvas.drawFramedPanel(g, GameConfig.cameraX, y, GameConfig.contentWidth, GameConfig.contentHeight - y);
		MainCanvas.drawText(g, MainCanvas.systemInfo.getString("status.quest"), 99, 17, GameConfig.cameraX + GameConfig.contentWidth / 2, y, 0, 3221528, false, 0);
		y += GameConfig.fontHeight + 1;
		// Width in characters for wrapping the quest text. For example, contentWidth 240 and
		// charWidth 12 give 238 / 12 - 1 = 18.
		int charsPerLine = (GameConfig.contentWidth - 2) / GameConfig.charWidth - 1;
		// statusText is null when the story info has no quest entry for the current save flag, and
		// then the panel shows only the heading.
		if (statusText != null)
		{
			MainCanvas.drawMultilineText(g, statusText, charsPerLine, 0, GameConfig.cameraX + 1, y, 0, 3221528, false, 0);
		}
	}

	/**
	 * The button count comes from status.systemSum and the labels from status.system0,
	 * status.system1 and so on. The block is centred in the space below y. For example, y 20,
	 * contentHeight 300, rowH 20 and 4 items give panelY = 20 + (300 - 20 - 80) / 2 = 120.
	 */
	private static void drawSystemMenu(Graphics g, int y)
	{
		int itemCount = MainCanvas.systemInfo.getInt("status.systemSum");
		int itemW = GameConfig.charWidth * 7;
		int rowH = GameConfig.fontHeight + 6;
		int panelY = y + (GameConfig.contentHeight - y - rowH * itemCount) / 2;
		for (int i = 0; i < itemCount; i++)
		{
			String label = null;
			switch (i)
			{
				case 0:
					label = "System";
					break;
				default:
					label = "";
					break;
			}
			MainCanvas.drawRaisedButton(g, GameConfig.screenWidth / 2 - itemW / 2, panelY + i * rowH, itemW, GameConfig.fontHeight);
			String text = MainCanvas.systemInfo.getString(new StringBuffer().append("status.system").append(i).toString());
			MainCanvas.drawText(g, text, 99, 17, GameConfig.screenWidth / 2, panelY + i * rowH + 1, 0, 3221528, false, 0);
		}
		// The frame follows systemCursor, which updateSystemMenu keeps within 0 to
		// status.systemSum - 1.
		MainCanvas.drawSelectionFrame(g, GameConfig.screenWidth / 2 - itemW / 2, panelY + systemCursor * rowH, itemW, GameConfig.fontHeight, screenMode, 0, false, true);
	}

	/**
	 * Left column: two character boxes, each half of the height above the detail panel. Right
	 * side: three equipment rows with equal gaps, four gaps for three rows, and the detail panel
	 * of the highlighted slot below them. This page only displays equipment; changes happen
	 * through the bag page.
	 */
	private static void drawEquipPage(Graphics g, int y)
	{
		drawSlotBar(g, y, equipState, 0);
		y += 20;
		int h = (GameConfig.contentHeight - (y - GameConfig.cameraY) - Equipment.detailHeight) / 2;
		int x = GameConfig.cameraX;
		for (int slot = 0; slot < 2; slot++)
		{
			MainCanvas.drawGradientPanel(g, x, y + slot * h, GameConfig.charWidth + 1, h - 5, false);
			if (MainCanvas.units[slot].active)
			{
				MainCanvas.drawText(g, MainCanvas.units[slot].name, 1, 0, x + 1, y + slot * h + h / 2 - GameConfig.fontHeight, 0, 3221528, false, 0);
			}
		}
		MainCanvas.drawSelectionFrame(g, x, y + equipCharIndex * h, GameConfig.charWidth + 1, h - 5, equipState, 0, false, true);
		x += GameConfig.charWidth + 2;
		int panelH = GameConfig.contentHeight - (y - GameConfig.cameraY) - Equipment.detailHeight;
		int rowH = GameConfig.fontHeight + 6;
		if (showLabels)
		{
			rowH += GameConfig.fontHeight;
		}
		// For example, panelH 200, fontHeight 14 and labels shown give rowH 34, so gap = (200 -
		// 102) / 4 = 24.
		int gap = (panelH - rowH * 3) / 4;
		int cy = y + gap;
		for (int i = 0; i < 3; i++)
		{
			drawEquipRow(g, i, x, cy, GameConfig.contentWidth - (x - GameConfig.cameraX));
			cy += rowH + gap;
		}
		// After the loop, cy sits one gap below the last row; the 2 px offset separates the detail
		// panel from it.
		cy += 2;
		MainCanvas.drawFlatPanel(g, GameConfig.cameraX, cy, GameConfig.contentWidth, Equipment.detailHeight);
		// Inactive characters get an empty detail panel; the frame and boxes are still drawn.
		if (MainCanvas.units[equipCharIndex].active)
		{
			MainCanvas.units[equipCharIndex].actions[equipSlotIndex].drawDetails(g, GameConfig.cameraX, cy, GameConfig.contentWidth, GameConfig.fontHeight * 3, false, 0);
		}
	}

	/**
	 * Rows have a fixed width of 18 + 7 * charWidth and are centred in the given width. The label
	 * text comes from the status.equip array at slotIndex. Only the row matching equipSlotIndex
	 * gets a selection frame. The item is drawn 1 px inside the button.
	 */
	private static void drawEquipRow(Graphics g, int slotIndex, int x, int y, int width)
	{
		int rowW = 2 + 10 + GameConfig.charWidth * 7 + 6;
		x += (width - rowW) / 2;
		if (showLabels)
		{
			MainCanvas.drawText(g, MainCanvas.systemInfo.getStringArray("status.equip")[slotIndex], 99, 0, x, y, 0, 16777215, false, 0);
			y += GameConfig.fontHeight;
		}
		MainCanvas.drawRaisedButton(g, x, y, rowW, GameConfig.fontHeight);
		if (equipSlotIndex == slotIndex)
		{
			MainCanvas.drawSelectionFrame(g, x, y, rowW, GameConfig.fontHeight, equipState, 1, false, true);
		}
		y++;
		x++;
		if (MainCanvas.units[equipCharIndex].active)
		{
			MainCanvas.units[equipCharIndex].actions[slotIndex].drawListItem(g, x, y, 0, true, 0, true);
		}
	}

	/**
	 * Header band: coin, money, and a right-aligned "position/bagSize" counter. Below it,
	 * visibleRows list rows starting at slot itemListIndex - itemListScroll, a frame on row
	 * itemListScroll, and the detail of the selected slot. The overlay for itemState 1 to 6 is
	 * drawn last so it covers the page.
	 */
	private static void drawItemPage(Graphics g, int y)
	{
		drawSlotBar(g, y, itemState, 0);
		y += 20;
		MainCanvas.drawGradientPanel(g, GameConfig.cameraX, y, GameConfig.contentWidth, GameConfig.fontHeight, true);
		// drawSlotBar leaves a narrow clip, so the full screen is restored before the coin image
		// is drawn.
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.drawImage(MainCanvas.coinImage.image, GameConfig.cameraX + 1, y + GameConfig.fontHeight / 2, 6);
		MainCanvas.drawText(g, new StringBuffer().append("").append(MainCanvas.money).toString(), 99, 0, GameConfig.cameraX + 1 + 13, y, 0, 3221528, false, 0);
		MainCanvas.drawText(g, new StringBuffer().append(itemListIndex + 1).append("/").append(MainCanvas.bagSize).toString(), 99, 24, GameConfig.cameraX + GameConfig.contentWidth - 1, y, 0, 3221528, false, 0);
		y += GameConfig.fontHeight + 5;
		// A 9 px column at the right edge runs the height of the list, beside rows drawn 14 px
		// narrower than the content.
		MainCanvas.drawFramedPanel(g, GameConfig.cameraX + (GameConfig.contentWidth - 9), y, 9, visibleRows * (GameConfig.fontHeight + 6) - 6);
		byte row = 0;
		for (; row < visibleRows; row++)
		{
			MainCanvas.drawRaisedButton(g, GameConfig.cameraX, y + row * (GameConfig.fontHeight + 6), GameConfig.contentWidth - 14, GameConfig.fontHeight);
			// For example, itemListIndex 12 and itemListScroll 3 make row 0 show slot 9. Rows past
			// the end of slots keep their empty button.
			if (row + (itemListIndex - itemListScroll) >= MainCanvas.slots.length)
			{
				continue;
			}
			if (MainCanvas.slots[row + (itemListIndex - itemListScroll)] != null)
			{
				MainCanvas.slots[row + (itemListIndex - itemListScroll)].drawListItem(g, GameConfig.cameraX + 1, y + row * (GameConfig.fontHeight + 6), GameConfig.contentWidth - 17, true, 2, false);
			}
		}
		MainCanvas.drawSelectionFrame(g, GameConfig.cameraX, y + itemListScroll * (GameConfig.fontHeight + 6), GameConfig.contentWidth - 14, GameConfig.fontHeight, itemState, 0, false, true);
		y += visibleRows * (GameConfig.fontHeight + 6) + 1;
		MainCanvas.drawFlatPanel(g, GameConfig.cameraX, y, GameConfig.contentWidth, GameConfig.contentHeight - (y - GameConfig.cameraY));
		y++;
		// Any non-null slot gets a detail panel, including slots that were replaced with a new
		// Equipment after discarding or using up an item.
		if (MainCanvas.slots[itemListIndex] != null)
		{
			MainCanvas.slots[itemListIndex].drawDetails(g, GameConfig.cameraX + 1, y, GameConfig.contentWidth, GameConfig.contentHeight - (y - GameConfig.cameraY), false, 0);
		}
		switch (itemState)
		{
			case 1:
				drawItemDetail(g);
				break;
			case 2:
				drawTargetList(g);
				break;
			case 3:
				drawAbandonConfirm(g);
				break;
			case 4:
				drawTownList(g);
				break;
			case 5:
				drawResetOptions(g);
				break;
			case 6:
				drawEquipOptions(g);
				break;
		}
	}

	/**
	 * resetState 0 picks a character from partyNames, 1 picks attribute or skill reset, and 2
	 * shows the finished dialog. The state byte is passed as the focus state for the highlighted
	 * entry.
	 */
	private static void drawResetOptions(Graphics g)
	{
		switch (resetState)
		{
			case 0:
				drawMenuList(g, partyNames, new boolean[] { true, true }, charCursor, resetState, 0);
				break;
			case 1:
				drawMenuList(g, resetOptions, new boolean[] { true, true }, resetCursor, resetState, 1);
				break;
			case 2:
				MainCanvas.drawDialog(g, "重置完成!");
				break;
		}
	}

	/**
	 * fusionState 0 is the three-option menu. 1 is a full-screen equipment list with a prompt
	 * chosen by menuCursor. 2 is the finished dialog, and 3 is the bag-full dialog set when stone
	 * extraction finds no free slot.
	 */
	private static void drawEquipOptions(Graphics g)
	{
		switch (fusionState)
		{
			case 0:
				drawMenuList(g, equipOptions, new boolean[] { true, true, true }, menuCursor, fusionState, 0);
				break;
			case 1:
			{
				MainCanvas.drawGradientPanel(g, 4, 4, GameConfig.screenWidth - 8, GameConfig.screenHeight - 8, false);
				MainCanvas.drawGradientPanel(g, 8, 8, GameConfig.screenWidth - 16, GameConfig.fontHeight, true);
				String prompt;
				switch (menuCursor)
				{
					case 0:
						prompt = "请选择要重掷天赋的装备";
						break;
					case 1:
						prompt = "请选择要打孔的装备";
						break;
					default:
						prompt = "请选择要扣取宝石的装备";
						break;
				}
				MainCanvas.drawText(g, prompt, 99, 0, 10, 9, 0, 0, false, 0);
				// The list starts just below the prompt bar: its top (8) plus its height plus 6
				// px.
				SocketingScreen.paintList(g, 8 + GameConfig.fontHeight + 6, equipList, itemCursor, itemScroll, fusionState, 1);
				break;
			}
			case 2:
				MainCanvas.drawDialog(g, "处理完成!");
				break;
			case 3:
				MainCanvas.drawDialog(g, "物品已满");
				break;
		}
	}

	/**
	 * townCount is set by setState(4) to the full length of status.towns, so the copy takes every
	 * town name.
	 */
	private static void drawTownList(Graphics g)
	{
		String[] townNames = MainCanvas.systemInfo.getStringArray("status.towns");
		String[] activeNames = new String[townCount];
		System.arraycopy(townNames, 0, activeNames, 0, townCount);
		drawMenuList(g, activeNames, townEnabled, townCursor, itemState, 4);
	}

	/**
	 * A small box five characters wide, centred on screen, showing the status.abandonConfirm text.
	 * updateDiscard accepts key 0 or key 2 to confirm and key 1 to cancel.
	 */
	private static void drawAbandonConfirm(Graphics g)
	{
		int w = GameConfig.charWidth * 5;
		int h = GameConfig.fontHeight;
		int x = GameConfig.screenWidth / 2 - w / 2;
		int y = GameConfig.screenHeight / 2 - h / 2;
		MainCanvas.drawInsetPanel(g, x, y, w, h);
		MainCanvas.drawText(g, MainCanvas.systemInfo.getString("status.abandonConfirm"), 99, 0, x, y, 0, 12582912, false, 0);
		MainCanvas.drawLeftSoftKey(g);
	}

	/**
	 * Draws a centred vertical menu. enabled must have at least items.length entries and selected
	 * must be a valid index, or the array reads throw. maxWidth is the widest entry plus 4; for
	 * example, a widest entry of 60 on a 240 px screen gives maxWidth 64, x = 88 and a panel from
	 * 84 that is 72 wide. Non-selected entries use one of two colour values based on their enabled
	 * flag. The selected entry is drawn last through drawLabel so its frame style and focus state
	 * apply.
	 */
	public static void drawMenuList(Graphics g, String[] items, boolean[] enabled, int selected, int focusState, int frameStyle)
	{
		int maxWidth = 0;
		for (int i = 0; i < items.length; i++)
		{
			int w = MainCanvas.font.stringWidth(items[i]) + 4;
			if (w > maxWidth)
			{
				maxWidth = w;
			}
		}
		int totalH = GameConfig.fontHeight * items.length;
		int x = GameConfig.screenWidth / 2 - maxWidth / 2;
		int y = GameConfig.screenHeight / 2 - totalH / 2;
		MainCanvas.drawFlatPanel(g, x - 4, y - 4, maxWidth + 8, totalH + 8);
		for (int i = 0; i < items.length; i++)
		{
			if (i == selected)
			{
				continue;
			}
			int color = enabled[i] ? 3221528 : 12582912;
			int textW = MainCanvas.font.stringWidth(items[i]);
			MainCanvas.drawText(g, items[i], 99, 0, x + maxWidth / 2 - textW / 2, y + i * GameConfig.fontHeight, 0, color, false, 0);
		}
		int textW = MainCanvas.font.stringWidth(items[selected]);
		MainCanvas.drawLabel(g, items[selected], x + maxWidth / 2 - textW / 2, y + selected * GameConfig.fontHeight, focusState, frameStyle, enabled[selected], false, true);
	}

	/**
	 * One label per unit, taken from partyNames. Kind 5 appends hp/maxHp and kind 6 appends
	 * energy/maxEnergy, for example "name 35/120". Other kinds show only names. enabledFlags and
	 * swapCursor come from setState(2).
	 */
	private static void drawTargetList(Graphics g)
	{
		String[] labels = new String[MainCanvas.units.length];
		for (byte i = 0; i < labels.length; i++)
		{
			labels[i] = partyNames[i];
		}
		switch (MainCanvas.slots[itemListIndex].kind)
		{
			case 5:
				for (int i = 0; i < labels.length; i++)
				{
					labels[i] = new StringBuffer().append(labels[i]).append(" ").append(MainCanvas.units[i].hp).append("/").append(MainCanvas.units[i].maxHp).toString();
				}
				break;
			case 6:
				for (int i = 0; i < labels.length; i++)
				{
					labels[i] = new StringBuffer().append(labels[i]).append(" ").append(MainCanvas.units[i].energy).append("/").append(MainCanvas.units[i].maxEnergy).toString();
				}
				break;
		}
		drawMenuList(g, labels, enabledFlags, swapCursor, itemState, 2);
	}

	/**
	 * The option labels come from status.itemDetail; updateItemDetailState acts on positions 0, 1
	 * and 2 and reads the same array for its wrap length.
	 */
	private static void drawItemDetail(Graphics g)
	{
		drawMenuList(g, MainCanvas.systemInfo.getStringArray("status.itemDetail"), enabledFlags, detailCursor, itemState, 1);
	}

	/**
	 * Top to bottom: the skill point line, the talent grid, then a fixed reserve (18 + 78 + 2 + 48
	 * px) before a detail panel for the selected cell that fills the rest. The two character boxes
	 * on the left share the height above that panel; h subtracts the panel height and 4 px and
	 * splits the rest in two.
	 */
	private static void drawSkillPage(Graphics g, int y)
	{
		drawSlotBar(g, y, skillState, 0);
		y += 20;
		int charBoxY = y;
		int x = GameConfig.cameraX + (GameConfig.charWidth + 2);
		x++;
		y++;
		if (MainCanvas.units[skillCharIndex].active)
		{
			MainCanvas.drawText(g, new StringBuffer().append(MainCanvas.systemInfo.getString("status.skillPoint")).append(" ").append(MainCanvas.units[skillCharIndex].skillPoints).toString(), 99, 0, x + 1, y, 0, 16777215, false, 0);
		}
		int gridY = y + GameConfig.fontHeight;
		gridY += 18;
		if (MainCanvas.units[skillCharIndex].active)
		{
			// Five columns 19 px apart make a grid about 96 px wide, so subtracting 48 centres it
			// in the space right of the character boxes.
			drawTalentGrid(g, x + (GameConfig.contentWidth - (x - GameConfig.cameraX)) / 2 - 48, gridY);
		}
		gridY += 78;
		gridY += 2;
		gridY += 48;
		int panelH = GameConfig.contentHeight - gridY;
		MainCanvas.drawFlatPanel(g, GameConfig.cameraX, gridY, GameConfig.contentWidth, panelH);
		if (MainCanvas.units[skillCharIndex].active)
		{
			drawSkillText(g, skillCharIndex, skillSlotIndex, GameConfig.cameraX + 1, gridY, GameConfig.cameraX + GameConfig.contentWidth - 2, true);
		}
		int h = (GameConfig.contentHeight - charBoxY - panelH - 4) / 2;
		x = GameConfig.cameraX;
		for (int slot = 0; slot < 2; slot++)
		{
			MainCanvas.drawGradientPanel(g, x, charBoxY + slot * h, GameConfig.charWidth + 1, h - 4, false);
			if (MainCanvas.units[slot].active)
			{
				MainCanvas.drawText(g, MainCanvas.units[slot].name, 1, 0, x + 1, charBoxY + slot * h + h / 2 - GameConfig.fontHeight, 0, 3221528, false, 0);
			}
		}
		MainCanvas.drawSelectionFrame(g, x, charBoxY + skillCharIndex * h, GameConfig.charWidth + 1, h - 4, skillState, 0, false, true);
	}

	/**
	 * Looks up text under the key for the unit's class prefix plus skillIndex. The optional name
	 * line comes first, then the description with its effect tokens filled in. drawMultilineText
	 * returns a line count, which moves y past the description. The effect numbers are computed by
	 * replaceEffect from the skill page's own selection fields.
	 */
	public static void drawSkillText(Graphics g, int charIndex, int skillIndex, int x, int y, int width, boolean showName)
	{
		String key = new StringBuffer().append(Skill.prefixes[MainCanvas.units[charIndex].playerIndex]).append(skillIndex).toString();
		String text = null;
		if (showName)
		{
			text = MainCanvas.skillInfo.getString(new StringBuffer().append(key).append(".name").toString());
		}
		String desc = getSkillText(key);
		if (text != null)
		{
			MainCanvas.drawMultilineText(g, text, width / GameConfig.charWidth, 0, x, y, 0, 37888, false, 0);
			y += GameConfig.fontHeight;
		}
		if (desc != null)
		{
			y += GameConfig.fontHeight * MainCanvas.drawMultilineText(g, desc, width / GameConfig.charWidth - 1, 0, x, y, 0, 3221528, false, 0);
			// Four skills per column, so skillIndex 13 is column 3 and needs level 15.
			int column = skillIndex / 4;
			// skills of a locked column that were never learned show the level they need
			if (MainCanvas.units[charIndex].level < column * 5 && MainCanvas.units[charIndex].skillLevels[skillIndex] == 0)
			{
				String[] lbl = MainCanvas.systemInfo.getStringArray("status.skillNeed");
				MainCanvas.drawMultilineText(g, new StringBuffer().append(lbl[0]).append(MainCanvas.units[charIndex].name).append(lbl[1]).append(column * 5).toString(), width / GameConfig.charWidth, 0, x, y, 0, 13172736, false, 0);
			}
		}
	}

	/**
	 * Returns null when the skill has no .info entry. Otherwise eff0 and then eff1 are each filled
	 * in once.
	 */
	private static String getSkillText(String prefix)
	{
		String desc = MainCanvas.skillInfo.getString(new StringBuffer().append(prefix).append(".info").toString());
		if (desc != null)
		{
			desc = replaceEffect(prefix, replaceEffect(prefix, desc, "eff0"), "eff1");
		}
		return desc;
	}

	// Replaces the first occurrence of the token with base + perLevel * current skill level.
	private static String replaceEffect(String prefix, String text, String token)
	{
		int idx = text.indexOf(token);
		if (idx != -1)
		{
			String before = text.substring(0, idx);
			// The pair is read from "<prefix>.<token>". For example, vals {10, 5} at skill level 3
			// give 25, so "Deals eff0 damage" becomes "Deals 25 damage". Only the first occurrence
			// of the token is replaced.
			int[] vals = MainCanvas.skillInfo.getIntArray(new StringBuffer().append(prefix).append(".").append(token).toString());
			int result = vals[0] + vals[1] * MainCanvas.units[skillCharIndex].skillLevels[skillSlotIndex];
			String after = text.substring(idx + token.length(), text.length());
			text = new StringBuffer().append(before).append(result).append(after).toString();
		}
		return text;
	}

	// Talent grid: 5 columns of 4 cells, 19 px apart.
	private static void drawTalentGrid(Graphics g, int x, int y)
	{
		for (int i = 0; i < 20; i++)
		{
			// Cell i sits in column i / 4 and row i % 4; for example, cell 13 is column 3, row 1,
			// drawn at x + 60, y + 21.
			drawTalentCell(g, i, x + 3 + 19 * (i / 4), y + 2 + 19 * (i % 4));
		}
		// The cell frame appears only while the grid has focus.
		if (skillState == 1)
		{
			MainCanvas.drawSelectionFrame(g, x + 3 + 19 * (skillSlotIndex / 4), y + 2 + 19 * (skillSlotIndex % 4), 14, 14, skillState, 1, true, true);
		}
	}

	/**
	 * Cells with no .info entry are skipped entirely, so gaps in a class's tree draw nothing. The
	 * talent strip for the current character loads on first use into talentIcons, which open must
	 * have created. The strip holds one 14 px icon per cell, so it is shifted up by index * 14
	 * under a 14x14 clip. Unlearned cells draw talentFrame instead.
	 */
	private static void drawTalentCell(Graphics g, int index, int x, int y)
	{
		String infoKey = new StringBuffer().append(Skill.prefixes[MainCanvas.units[skillCharIndex].playerIndex]).append(index).append(".info").toString();
		if (MainCanvas.skillInfo.getString(infoKey) == null)
		{
			return;
		}
		MainCanvas.drawRaisedButton(g, x, y, 14, 14);
		if (StatusScreen.talentIcons[skillCharIndex] == null)
		{
			StatusScreen.talentIcons[skillCharIndex] = SpriteImage.load(new StringBuffer().append("talent").append(skillCharIndex).append(".png").toString());
		}
		g.setClip(x, y, 14, 14);
		if (MainCanvas.units[skillCharIndex].skillLevels[index] == 0)
		{
			g.drawImage(talentFrame.image, x, y, 0);
		}
		else
		{
			g.drawImage(StatusScreen.talentIcons[skillCharIndex].image, x, y - index * 14, 0);
		}
		int column = index / 4;
		// each column unlocks 5 character levels after the previous one
		if (MainCanvas.units[skillCharIndex].level >= column * 5)
		{
			if (skillLevelIcons == null)
			{
				skillLevelIcons = SpriteImage.load("/numSkillLevel.png");
			}
			byte val = MainCanvas.units[skillCharIndex].skillLevels[index];
			int max = MainCanvas.skillInfo.getInt(new StringBuffer().append(Skill.prefixes[MainCanvas.units[skillCharIndex].playerIndex]).append(index).append(".cap").toString());
			// getInt returns -1 when the skill has no .cap entry; the cap then defaults to 10, the
			// same default updateSkillSlot uses.
			if (max == -1)
			{
				max = 10;
			}
			// flag becomes 1 at or above the cap and is passed to drawImageNumber to mark a maxed
			// skill.
			int flag = 0;
			if (val >= max)
			{
				flag = 1;
			}
			MainCanvas.drawImageNumber(g, skillLevelIcons.image, true, val, 24, x + 12, y + 9, 2, flag, false, null);
		}
	}

	/**
	 * Each unit gets half of the height below the tab bar for its info panel. The detail overlay
	 * appears while partyState is 1; otherwise a hint is drawn at the bottom-left.
	 */
	private static void drawPartyPage(Graphics g, int y)
	{
		drawSlotBar(g, y, partyState, 0);
		y += 20;
		int h = (GameConfig.contentHeight - (y - GameConfig.cameraY)) / 2;
		for (int slot = 0; slot < 2; slot++)
		{
			MainCanvas.drawFlatPanel(g, GameConfig.cameraX, y + slot * h, GameConfig.contentWidth, h - 7);
			MainCanvas.units[slot].drawInfoPanel(g, GameConfig.cameraX + 1, y + slot * h + 1, GameConfig.contentWidth - 2, h - 3);
		}
		MainCanvas.drawSelectionFrame(g, GameConfig.cameraX, y + partyIndex * h, GameConfig.contentWidth, h - 7, partyState, 0, false, true);
		if (partyState == 1)
		{
			drawPlayerDetail(g);
		}
		else
		{
			MainCanvas.drawText(g, "点确认键进入", 99, 36, 1, GameConfig.screenHeight - 3, 0, 16777215, false, 0);
		}
	}

	/**
	 * The box is 10 characters plus 4 wide and 13 lines plus 4 tall. When that is taller than the
	 * screen it is clamped and fewer stat rows fit. For example, screenHeight 160 and fontHeight
	 * 14 give h = 186, clamped to 160, so statRows = 156 / 14 - 3 = 8. The frame is drawn before
	 * the active check, so an inactive unit shows an empty box.
	 */
	private static void drawPlayerDetail(Graphics g)
	{
		int w = GameConfig.charWidth * 10 + 4;
		int h = GameConfig.fontHeight * 13 + 4;
		int statRows = 10;
		if (h > GameConfig.screenHeight)
		{
			h = GameConfig.screenHeight;
			statRows = (h - 4) / GameConfig.fontHeight - 3;
		}
		if (statRows > 10)
		{
			statRows = 10;
		}
		int x = GameConfig.screenWidth / 2 - w / 2;
		int y = GameConfig.screenHeight / 2 - h / 2;
		MainCanvas.drawFramedPanel(g, x - 1, y, w + 2, h);
		Fighter unit = MainCanvas.units[partyIndex];
		if (!unit.active)
		{
			return;
		}
		int ox = x;
		int oy = y;
		// The arrows around the name mark that keys 5 and 6 switch characters in
		// updatePartyDetail.
		MainCanvas.drawText(g, "<", 99, 0, x, oy, 0, 3221528, false, 0);
		MainCanvas.drawText(g, unit.name, 99, 17, x + w / 2, oy, 0, 3221528, false, 0);
		MainCanvas.drawText(g, ">", 99, 24, x + w - 1, oy, 0, 3221528, false, 0);
		oy += GameConfig.fontHeight;
		oy += 2;
		MainCanvas.drawText(g, new StringBuffer().append(MainCanvas.systemInfo.getString("status.life")).append(" ").append(unit.hp).append("/").append(unit.maxHp).toString(), 99, 0, ox, oy, 0, 3221528, false, 0);
		oy += GameConfig.fontHeight;
		MainCanvas.drawText(g, new StringBuffer().append(MainCanvas.systemInfo.getStringArray("status.magic")[unit.playerIndex]).append(" ").append(unit.energy).append("/").append(unit.maxEnergy).toString(), 99, 0, ox, oy, 0, 3221528, false, 0);
		oy += GameConfig.fontHeight;
		MainCanvas.drawColoredLine(g, x, oy, x + w - 1, oy);
		oy += 2;
		String[] outNames = MainCanvas.systemInfo.getStringArray("status.outPara");
		for (int i = 0; i < statRows; i++)
		{
			String text = new StringBuffer().append(outNames[i]).append(" ").append(unit.displayStats[i]).toString();
			MainCanvas.drawText(g, text, 99, 0, ox, oy + i * GameConfig.fontHeight, 0, 3221528, false, 0);
			int textW = MainCanvas.font.stringWidth(text);
			// Shows the bonus over the displayed value. For example, stats 50 and displayStats 42
			// give "+8".
			MainCanvas.drawText(g, new StringBuffer().append("+").append(unit.stats[i] - unit.displayStats[i]).toString(), 99, 0, ox + textW, oy + i * GameConfig.fontHeight, 0, 37888, false, 0);
		}
		int splitX = ox + GameConfig.charWidth * 7;
		MainCanvas.drawColoredLine(g, splitX, oy, splitX, oy + GameConfig.fontHeight * statRows);
		splitX += 2;
		String[] inNames = MainCanvas.systemInfo.getStringArray("status.inPara");
		// Right column: base stats with the inParaCursor entry highlighted. updatePartyDetail
		// wraps that cursor over 0 to 4, so five entries are expected.
		for (int i = 0; i < inNames.length; i++)
		{
			String text = new StringBuffer().append(inNames[i]).append(" ").append(unit.baseStats[i]).toString();
			if (i == inParaCursor)
			{
				MainCanvas.drawLabel(g, text, splitX + 1, oy + 1 + i * GameConfig.fontHeight, partyState, 1, true, false, true);
			}
			else
			{
				MainCanvas.drawText(g, text, 99, 0, splitX + 1, oy + 1 + i * GameConfig.fontHeight, 0, 3221528, false, 0);
			}
		}
		// The divider under the base stats sits five rows down, matching the five entries above.
		oy += GameConfig.fontHeight * 5 + 1;
		MainCanvas.drawColoredLine(g, splitX, oy, x + w - 1, oy);
		oy += 2;
		MainCanvas.drawText(g, new StringBuffer().append(MainCanvas.systemInfo.getString("status.point")).append(" ").append(unit.statPoints).toString(), 99, 0, splitX, oy, 0, 3221528, false, 0);
	}

	/**
	 * The unit tactic animations advance on every second call and the quest marker on every call.
	 * Each is forced back to animation 1 whenever it has switched away from it.
	 */
	public static void update()
	{
		refreshTicks++;
		if (refreshTicks >= 2)
		{
			for (int i = 0; i < MainCanvas.units.length; i++)
			{
				if (MainCanvas.units[i].tacticAnim != null)
				{
					MainCanvas.units[i].tacticAnim.update();
					if (MainCanvas.units[i].tacticAnim.animIndex != 1)
					{
						MainCanvas.units[i].tacticAnim.setAnimation(1);
					}
				}
			}
			refreshTicks = 0;
		}
		if (MapScreen.questPosAnim != null)
		{
			MapScreen.questPosAnim.update();
			if (MapScreen.questPosAnim.animIndex != 1)
			{
				MapScreen.questPosAnim.setAnimation(1);
			}
		}
	}

	/**
	 * Input dispatcher for the current tab. The handlers below read MainCanvas.pressedKeys: key 1
	 * backs out, key 2 confirms, keys 3 and 4 move within a list, and keys 5 and 6 change tab or
	 * move across columns.
	 */
	public static void tick()
	{
		switch (mainState)
		{
			case 0:
				updatePartyState();
				break;
			case 1:
				updateEquipPage();
				break;
			case 2:
				updateItemPage();
				break;
			case 3:
				updateSkillState();
				break;
			case 4:
				updateQuestPage();
				break;
			case 5:
				updateSystemPage();
				break;
		}
	}

	private static void updatePartyState()
	{
		switch (partyState)
		{
			case 0:
				updatePartySelect();
				break;
			case 1:
				updatePartyDetail();
				break;
		}
	}

	/**
	 * Sub-state 0 is character choice, where tab keys work; sub-state 1 is the talent grid, where
	 * they move columns instead.
	 */
	private static void updateSkillState()
	{
		switch (skillState)
		{
			case 0:
				updateSkillFocus();
				break;
			case 1:
				updateSkillSlot();
				break;
		}
	}

	private static void updateSkillFocus()
	{
		// Tab keys are handled first and use separate key codes from the else-if chain below, so
		// both can act on the same frame.
		updateTabs();
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			skillCharIndex--;
			if (skillCharIndex < 0)
			{
				skillCharIndex = 1;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			skillCharIndex++;
			if (skillCharIndex > 1)
			{
				skillCharIndex = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(2) && MainCanvas.units[skillCharIndex].active)
		{
			skillState = 1;
		}
	}

	/**
	 * Keys 3 and 4 wrap within the four cells of a column; for example, cell 8 (column 2, row 0)
	 * moves up to 11. Keys 5 and 6 wrap across the five columns; for example, cell 2 moves to 18,
	 * and cell 17 moves to 1. Key 2 raises the level when the cell has an .info entry, its column
	 * is unlocked, the level is below the cap and a skill point is left.
	 */
	private static void updateSkillSlot()
	{
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			if (skillSlotIndex % 4 == 0)
			{
				skillSlotIndex += 3;
			}
			else
			{
				skillSlotIndex--;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			if (skillSlotIndex % 4 == 3)
			{
				skillSlotIndex -= 3;
			}
			else
			{
				skillSlotIndex++;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(5))
		{
			if (skillSlotIndex < 4)
			{
				skillSlotIndex += 16;
			}
			else
			{
				skillSlotIndex -= 4;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(6))
		{
			if (skillSlotIndex > 15)
			{
				skillSlotIndex -= 16;
			}
			else
			{
				skillSlotIndex += 4;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(2))
		{
			String prefix = Skill.prefixes[MainCanvas.units[skillCharIndex].playerIndex];
			String key = new StringBuffer().append(prefix).append(skillSlotIndex).append(".info").toString();
			if (MainCanvas.skillInfo.getString(key) == null)
			{
				return;
			}
			int column = skillSlotIndex / 4;
			byte val = MainCanvas.units[skillCharIndex].skillLevels[skillSlotIndex];
			key = new StringBuffer().append(prefix).append(skillSlotIndex).append(".cap").toString();
			int max = MainCanvas.skillInfo.getInt(key);
			if (max == -1)
			{
				max = 10;
			}
			if (MainCanvas.units[skillCharIndex].level >= column * 5 && val < max && MainCanvas.units[skillCharIndex].skillPoints > 0)
			{
				MainCanvas.units[skillCharIndex].skillLevels[skillSlotIndex]++;
				MainCanvas.units[skillCharIndex].skillPoints--;
			}
			// computeStats, recalcDerivedStats, recalcStats and applySkillBonuses run in the same
			// order after every stat change in this file. They run even when no point was spent.
			MainCanvas.units[skillCharIndex].computeStats();
			MainCanvas.units[skillCharIndex].recalcDerivedStats();
			MainCanvas.units[skillCharIndex].recalcStats();
			MainCanvas.units[skillCharIndex].applySkillBonuses();
		}
		else if (MainCanvas.pressedKeys.isPressed(1))
		{
			skillState = 0;
		}
	}

	/**
	 * Keys 3 and 4 move the base stat cursor over 0 to 4, and keys 5 and 6 switch between the two
	 * units. Key 2 spends one stat point on the highlighted base stat, only for an active unit
	 * that has points, and then rebuilds its stats.
	 */
	private static void updatePartyDetail()
	{
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			inParaCursor--;
			if (inParaCursor < 0)
			{
				inParaCursor = 4;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			inParaCursor++;
			if (inParaCursor > 4)
			{
				inParaCursor = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(5))
		{
			partyIndex--;
			if (partyIndex < 0)
			{
				partyIndex = 1;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(6))
		{
			partyIndex++;
			if (partyIndex > 1)
			{
				partyIndex = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(2))
		{
			if (MainCanvas.units[partyIndex].active && MainCanvas.units[partyIndex].statPoints > 0)
			{
				MainCanvas.units[partyIndex].baseStats[inParaCursor]++;
				MainCanvas.units[partyIndex].statPoints--;
				MainCanvas.units[partyIndex].computeStats();
				MainCanvas.units[partyIndex].recalcDerivedStats();
				MainCanvas.units[partyIndex].recalcStats();
				MainCanvas.units[partyIndex].applySkillBonuses();
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(1))
		{
			partyState = 0;
		}
	}

	/**
	 * Only an active unit can be opened into the detail overlay.
	 */
	private static void updatePartySelect()
	{
		updateTabs();
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			partyIndex--;
			if (partyIndex < 0)
			{
				partyIndex = 1;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			partyIndex++;
			if (partyIndex > 1)
			{
				partyIndex = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(2) && MainCanvas.units[partyIndex].active)
		{
			partyState = 1;
		}
	}

	/**
	 * Sub-state 0 picks a character and 1 moves over that character's three equipment slots; no
	 * key here changes equipment.
	 */
	private static void updateEquipPage()
	{
		switch (equipState)
		{
			case 0:
				updateEquipCharSelect();
				break;
			case 1:
				updateEquipSlot();
				break;
		}
	}

	private static void updateEquipCharSelect()
	{
		updateTabs();
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			equipCharIndex--;
			if (equipCharIndex < 0)
			{
				equipCharIndex = 1;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			equipCharIndex++;
			if (equipCharIndex > 1)
			{
				equipCharIndex = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(2) && MainCanvas.units[equipCharIndex].active)
		{
			equipState = 1;
		}
	}

	/**
	 * The slot cursor wraps over 0 to 2, matching the three rows drawn.
	 */
	private static void updateEquipSlot()
	{
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			equipSlotIndex--;
			if (equipSlotIndex < 0)
			{
				equipSlotIndex = 2;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			equipSlotIndex++;
			if (equipSlotIndex > 2)
			{
				equipSlotIndex = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(1))
		{
			equipState = 0;
		}
	}

	/**
	 * itemState values follow the list in the comment above setState.
	 */
	private static void updateItemPage()
	{
		switch (itemState)
		{
			case 0:
				updateItemListState();
				break;
			case 1:
				updateItemDetailState();
				break;
			case 2:
				updateItemUseState();
				break;
			case 3:
				updateDiscard();
				break;
			case 4:
				updateTownList();
				break;
			case 5:
				updateResetState();
				break;
			case 6:
				updateFusion();
				break;
		}
	}

	/**
	 * The cursor wraps over townCount entries. Key 1 returns to the item menu through setState(1),
	 * which rebuilds its flags.
	 */
	private static void updateTownList()
	{
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			townCursor--;
			if (townCursor < 0)
			{
				townCursor = (byte) (townCount - 1);
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			townCursor++;
			if (townCursor > townCount - 1)
			{
				townCursor = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(1))
		{
			setState(1);
		}
		else if (MainCanvas.pressedKeys.isPressed(2))
		{
			int destMap = 0;
			int destPos = 0;
			// only the first town has a destination
			switch (townCursor)
			{
				case 0:
					destMap = 1;
					destPos = 1;
					break;
			}
			// A town without a destination ignores confirmation. Otherwise the bag page is reset
			// to the list before the loading screen takes over.
			if (destMap > 0)
			{
				itemState = 0;
				LoadingScreen.start3(7, (byte) 0, 7, (byte) destMap, (byte) destPos);
			}
		}
	}

	/**
	 * Key 1 cancels and key 0 or key 2 confirms. The slot is filled with a new Equipment rather
	 * than left null, so it stays non-null for the code that draws and reads slots.
	 */
	private static void updateDiscard()
	{
		if (MainCanvas.pressedKeys.isPressed(1))
		{
			itemState = 0;
		}
		else if (MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2))
		{
			MainCanvas.slots[itemListIndex] = null;
			MainCanvas.slots[itemListIndex] = new Equipment();
			itemState = 0;
		}
	}

	/**
	 * The scroll row only moves while it is inside 0 to visibleRows - 1, so the window shifts only
	 * when the cursor is at an edge. For example, with 5 rows, index 4 at row 4 moving down
	 * becomes index 5, still at row 4, so the window starts at slot 1. Wrapping places the cursor
	 * on the last slot in the last row, or on slot 0 in row 0.
	 */
	private static void updateItemListState()
	{
		updateTabs();
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			itemListIndex--;
			if (itemListScroll > 0)
			{
				itemListScroll--;
			}
			if (itemListIndex < 0)
			{
				itemListIndex = (byte) (MainCanvas.bagSize - 1);
				itemListScroll = (byte) (visibleRows - 1);
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			itemListIndex++;
			if (itemListScroll < visibleRows - 1)
			{
				itemListScroll++;
			}
			if (itemListIndex >= MainCanvas.bagSize)
			{
				itemListIndex = 0;
				itemListScroll = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(2) && MainCanvas.slots[itemListIndex] != null && MainCanvas.slots[itemListIndex].level > 0)
		{
			setState(1);
		}
	}

	private static void updateItemDetailState()
	{
		// The wrap length comes from the same status.itemDetail array the overlay draws.
		int maxOpt = MainCanvas.systemInfo.getStringArray("status.itemDetail").length;
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			detailCursor--;
			if (detailCursor < 0)
			{
				detailCursor = (byte) (maxOpt - 1);
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			detailCursor++;
			if (detailCursor > maxOpt - 1)
			{
				detailCursor = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(1))
		{
			itemState = 0;
		}
		else if (MainCanvas.pressedKeys.isPressed(2))
		{
			// Position 0 equips (target list), 1 uses the item, and 2 discards it; each works only
			// when setState(1) enabled it for this item's kind.
			switch (detailCursor)
			{
				case 0:
					if (enabledFlags[0])
					{
						setState(2);
					}
					break;
				case 1:
					// Kinds 8, 9 and 10 open the town list, the reset list and the equipment list
					// (item states 4, 5 and 6); the other usable kinds pick a character.
					if (enabledFlags[1])
					{
						// For example, kind 9 gives state 5, the reset list; kinds 5 to 7 fall
						// back to the target list.
						setState(MainCanvas.slots[itemListIndex].kind >= 8 ? MainCanvas.slots[itemListIndex].kind - 4 : 2);
					}
					break;
				case 2:
					if (enabledFlags[2])
					{
						setState(3);
					}
					break;
			}
		}
	}

	/**
	 * The target cursor wraps over two units. Key 2 works only for a target enabled by
	 * setState(2). What it does depends on detailCursor, the option chosen in the item menu.
	 */
	private static void updateItemUseState()
	{
		int maxOpt = 2;
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			swapCursor--;
			if (swapCursor < 0)
			{
				swapCursor = (byte) (maxOpt - 1);
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			swapCursor++;
			if (swapCursor > maxOpt - 1)
			{
				swapCursor = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(1))
		{
			setState(1);
		}
		else if (MainCanvas.pressedKeys.isPressed(2) && enabledFlags[swapCursor])
		{
			Equipment held = MainCanvas.slots[itemListIndex];
			switch (detailCursor)
			{
				case 0:
				{
					// Kinds 0 and 1 go to action slot 0, kind 2 to slot 2, and kinds 3 and 4 to
					// slot 1. The equipment that was in that slot moves into the bag slot, so
					// nothing is lost.
					switch (MainCanvas.slots[itemListIndex].kind)
					{
						case 0:
						case 1:
							MainCanvas.slots[itemListIndex] = MainCanvas.units[swapCursor].actions[0];
							MainCanvas.units[swapCursor].actions[0] = held;
							break;
						case 2:
							MainCanvas.slots[itemListIndex] = MainCanvas.units[swapCursor].actions[2];
							MainCanvas.units[swapCursor].actions[2] = held;
							break;
						case 3:
						case 4:
							MainCanvas.slots[itemListIndex] = MainCanvas.units[swapCursor].actions[1];
							MainCanvas.units[swapCursor].actions[1] = held;
							break;
					}
					MainCanvas.units[swapCursor].computeStats();
					MainCanvas.units[swapCursor].recalcDerivedStats();
					MainCanvas.units[swapCursor].recalcStats();
					MainCanvas.units[swapCursor].applySkillBonuses();
					// After a swap the unit's stats are rebuilt and its tactic image is reloaded,
					// then the page returns to the list.
					MainCanvas.units[swapCursor].reloadTacticImage();
					itemState = 0;
					break;
				}
				case 1:
					switch (MainCanvas.slots[itemListIndex].kind)
					{
						case 5:
							// Healing is clamped at the maximum; the amount comes from effectValue.
							MainCanvas.units[swapCursor].hp += held.effectValue;
							if (MainCanvas.units[swapCursor].hp > MainCanvas.units[swapCursor].maxHp)
							{
								MainCanvas.units[swapCursor].hp = MainCanvas.units[swapCursor].maxHp;
							}
							break;
						case 6:
							MainCanvas.units[swapCursor].energy += held.effectValue;
							if (MainCanvas.units[swapCursor].energy > MainCanvas.units[swapCursor].maxEnergy)
							{
								MainCanvas.units[swapCursor].energy = MainCanvas.units[swapCursor].maxEnergy;
							}
							break;
					}
					// An item with charges left keeps the target list open for another use. The
					// last charge empties the slot and returns to the list.
					held.charges--;
					if (held.charges <= 0)
					{
						setState(0);
						MainCanvas.slots[itemListIndex] = new Equipment();
					}
					break;
			}
		}
	}

	/**
	 * In the finished state, only key 2 is read, and it returns to the bag list.
	 */
	private static void updateResetState()
	{
		switch (resetState)
		{
			case 0:
				updateResetCharSelect();
				break;
			case 1:
				updateReset();
				break;
			case 2:
				if (MainCanvas.pressedKeys.isPressed(2))
				{
					setState(0);
				}
				break;
		}
	}

	/**
	 * After the finished or bag-full dialog, key 2 returns to the bag list.
	 */
	private static void updateFusion()
	{
		switch (fusionState)
		{
			case 0:
				updateFusionOptions();
				break;
			case 1:
				updateFusionSelect();
				break;
			case 2:
			case 3:
				if (MainCanvas.pressedKeys.isPressed(2))
				{
					setState(0);
				}
				break;
		}
	}

	/**
	 * Picks which of the two units the reset applies to; key 2 moves on to the reset choice.
	 */
	private static void updateResetCharSelect()
	{
		int maxOpt = 2;
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			charCursor--;
			if (charCursor < 0)
			{
				charCursor = (byte) (maxOpt - 1);
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			charCursor++;
			if (charCursor > maxOpt - 1)
			{
				charCursor = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(1))
		{
			setState(1);
		}
		else if (MainCanvas.pressedKeys.isPressed(2))
		{
			resetState = 1;
		}
	}

	/**
	 * Each option builds a BitFlags16 with one bit set (1 for talent reroll, 2 for opening a hole,
	 * 3 for stone extraction) and lists the matching equipment. Stone extraction first needs a
	 * free bag slot for the stone; without one the bag-full state is shown. On success the list
	 * cursor and scroll start at the top.
	 */
	private static void updateFusionOptions()
	{
		int maxOpt = 3;
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			menuCursor--;
			if (menuCursor < 0)
			{
				menuCursor = (byte) (maxOpt - 1);
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			menuCursor++;
			if (menuCursor > maxOpt - 1)
			{
				menuCursor = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(1))
		{
			setState(1);
		}
		else if (MainCanvas.pressedKeys.isPressed(2))
		{
			BitFlags16 mask = new BitFlags16();
			boolean fail = false;
			switch (menuCursor)
			{
				case 0:
				{
					mask = new BitFlags16();
					mask.setBit(1, 1);
					equipList = Equipment.filterItems(mask);
					break;
				}
				case 1:
				{
					mask = new BitFlags16();
					mask.setBit(2, 1);
					equipList = Equipment.filterItems(mask);
					break;
				}
				case 2:
					if (Equipment.countFreeSlots() > 0)
					{
						mask = new BitFlags16();
						mask.setBit(3, 1);
						equipList = Equipment.filterItems(mask);
					}
					else
					{
						fail = true;
					}
					break;
			}
			if (!fail)
			{
				fusionState = 1;
				StatusScreen.itemCursor = 0;
				itemScroll = 0;
			}
			else
			{
				fusionState = 3;
			}
		}
	}

	/**
	 * Moving up is guarded against an empty list. Moving down on an empty list sets the cursor to
	 * 1, which the length check returns to 0. The scroll clamp and wrap work as in
	 * updateItemListState, except that wrapping to the end puts the scroll on the last entry when
	 * the list is shorter than the window.
	 */
	private static void updateFusionSelect()
	{
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			if (equipList.length > 0)
			{
				itemCursor--;
				if (itemScroll > 0)
				{
					itemScroll--;
				}
				if (itemCursor < 0)
				{
					itemCursor = (byte) (equipList.length - 1);
					if (visibleRows < equipList.length)
					{
						itemScroll = (byte) (visibleRows - 1);
					}
					else
					{
						itemScroll = (byte) (equipList.length - 1);
					}
				}
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			itemCursor++;
			if (itemScroll < visibleRows - 1)
			{
				itemScroll++;
			}
			if (itemCursor >= equipList.length)
			{
				itemCursor = 0;
				itemScroll = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(0) || MainCanvas.pressedKeys.isPressed(2))
		{
			// The operation's result replaces the list entry. For extraction, the detached stone
			// goes into the free bag slot found first.
			if (equipList != null && itemCursor >= 0 && itemCursor < equipList.length && equipList[itemCursor] != null)
			{
				switch (menuCursor)
				{
					case 0:
						equipList[itemCursor] = Equipment.rerollTalent(equipList[itemCursor]);
						break;
					case 1:
						equipList[itemCursor] = Equipment.openHole(equipList[itemCursor]);
						break;
					case 2:
					{
						int slot = Equipment.findFreeSlot();
						if (slot > -1)
						{
							MainCanvas.slots[slot] = equipList[itemCursor].detachStone();
						}
						break;
					}
				}
				// itemListIndex still points at the reseter item that opened this flow, so that
				// item loses one charge and has its price recomputed. With no charges left its
				// slot is replaced by a new Equipment.
				MainCanvas.slots[itemListIndex].charges--;
				MainCanvas.slots[itemListIndex].computePrice(false);
				if (MainCanvas.slots[itemListIndex].charges <= 0)
				{
					MainCanvas.slots[itemListIndex] = new Equipment();
				}
				fusionState = 2;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(1))
		{
			fusionState = 0;
		}
	}

	/**
	 * Option 0 reloads the class's starting base stats from player<class>.inParaB and refunds 5
	 * points per level above 1; for example, level 10 gives 45 points. Option 1 clears all 20
	 * skill levels and grants level + 3 points, plus one more for a PlayerUnit; for example, level
	 * 10 gives 13 or 14. The reset item then loses a charge in the same way as in
	 * updateFusionSelect.
	 */
	private static void updateReset()
	{
		int maxOpt = 2;
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			resetCursor--;
			if (resetCursor < 0)
			{
				resetCursor = (byte) (maxOpt - 1);
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			resetCursor++;
			if (resetCursor > maxOpt - 1)
			{
				resetCursor = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(1))
		{
			setState(1);
		}
		else if (MainCanvas.pressedKeys.isPressed(2))
		{
			switch (resetCursor)
			{
				case 0:
				{
					byte classIdx = MainCanvas.units[charCursor].playerIndex;
					MainCanvas.units[charCursor].baseStats = MainCanvas.playerInfo.getShortArray(new StringBuffer().append("player").append(classIdx).append(".inParaB").toString());
					MainCanvas.units[charCursor].statPoints = (short) ((MainCanvas.units[charCursor].level - 1) * 5);
					break;
				}
				case 1:
					MainCanvas.units[charCursor].skillLevels = new byte[20];
					MainCanvas.units[charCursor].skillPoints = (byte) (MainCanvas.units[charCursor].level + 3);
					if (MainCanvas.units[charCursor] instanceof PlayerUnit)
					{
						MainCanvas.units[charCursor].skillPoints++;
					}
					break;
			}
			MainCanvas.slots[itemListIndex].charges--;
			MainCanvas.slots[itemListIndex].computePrice(false);
			if (MainCanvas.slots[itemListIndex].charges <= 0)
			{
				MainCanvas.slots[itemListIndex] = new Equipment();
			}
			resetState = 2;
		}
	}

	// 0: item list, 1: item menu, 2: target character, 3: discard confirmation, 4: town list,
	// 5: attribute/skill reset, 6: equipment reseter
	private static void setState(int code)
	{
		// Case 1 enables option 0 (equip) for kinds up to 4, option 1 (use) for all other kinds,
		// and option 2 (discard) always. Case 2 enables unit 0 for kinds 0 and 3, unit 1 for kinds
		// 1 and 4, and both for kinds 2, 5 and 6, then disables any inactive unit.
		switch (code)
		{
			case 0:
				itemState = 0;
				break;
			case 1:
				itemState = 1;
				detailCursor = 0;
				enabledFlags = new boolean[3];
				if (MainCanvas.slots[itemListIndex].kind <= 4)
				{
					enabledFlags[0] = true;
				}
				else
				{
					enabledFlags[1] = true;
				}
				enabledFlags[2] = true;
				break;
			case 2:
				itemState = 2;
				swapCursor = 0;
				enabledFlags = new boolean[MainCanvas.units.length];
				switch (MainCanvas.slots[itemListIndex].kind)
				{
					case 0:
					case 3:
						enabledFlags[0] = true;
						break;
					case 1:
					case 4:
						enabledFlags[1] = true;
						break;
					case 2:
					case 5:
					case 6:
						enabledFlags[0] = true;
						enabledFlags[1] = true;
						break;
				}
				for (int i = 0; i < MainCanvas.units.length; i++)
				{
					if (!MainCanvas.units[i].active)
					{
						enabledFlags[i] = false;
					}
				}
				break;
			case 3:
				itemState = 3;
				break;
			// Case 4 builds the town flags and then falls through, so cases 4, 5 and 6 all set
			// itemState to the code and reset both the reset and fusion sub-states to their first
			// step.
			case 4:
				townCount = MainCanvas.systemInfo.getStringArray("status.towns").length;
				townEnabled = new boolean[townCount];
				townEnabled[0] = true;
			case 5:
			case 6:
				itemState = (byte) code;
				resetState = 0;
				fusionState = 0;
				break;
		}
	}

	/**
	 * The mode values match drawSystemPage.
	 */
	private static void updateSystemPage()
	{
		switch (screenMode)
		{
			case 0:
				updateSystemMenu();
				break;
			case 1:
				updateHelp();
				break;
			case 2:
				updateOptions();
				break;
			case 3:
				updateQuitConfirm();
				break;
		}
	}

	/**
	 * The quest tab only displays text, so only tab switching and leaving apply.
	 */
	private static void updateQuestPage()
	{
		updateTabs();
	}

	/**
	 * Key 1 is checked first so it returns to the system menu before the help handler sees it.
	 */
	private static void updateHelp()
	{
		if (MainCanvas.pressedKeys.isPressed(1))
		{
			screenMode = 0;
			return;
		}
		MenuScreen.handleHelpInput(MainCanvas.pressedKeys);
	}

	/**
	 * The cursor wraps over status.systemSum entries. Entry 0 leaves the status screen the same
	 * way key 1 does in updateTabs, and entries 1 to 3 open help, options and the quit
	 * confirmation.
	 */
	private static void updateSystemMenu()
	{
		updateTabs();
		if (MainCanvas.pressedKeys.isPressed(3))
		{
			systemCursor--;
			if (systemCursor < 0)
			{
				systemCursor = (byte) (MainCanvas.systemInfo.getInt("status.systemSum") - 1);
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(4))
		{
			systemCursor++;
			if (systemCursor > (byte) (MainCanvas.systemInfo.getInt("status.systemSum") - 1))
			{
				systemCursor = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(2))
		{
			switch (systemCursor)
			{
				case 0:
					LoadingScreen.start2(6, (byte) -1, 7, (byte) returnArg1, returnArg2, returnArg3);
					break;
				case 1:
					screenMode = 1;
					break;
				case 2:
					screenMode = 2;
					break;
				case 3:
					screenMode = 3;
					break;
			}
		}
	}

	/**
	 * Key 1 cancels. Key 0 saves the system info and the active slot, unloads the map and unit
	 * assets, and loads scene 2. Each step has its own try block, so a failure in one still lets
	 * the later steps run, and exceptions are dropped without notice.
	 */
	private static void updateQuitConfirm()
	{
		if (MainCanvas.pressedKeys.isPressed(1))
		{
			screenMode = 0;
			return;
		}
		if (MainCanvas.pressedKeys.isPressed(0))
		{
			try
			{
				System.gc();
				MainCanvas.saveSystemInfo();
				MainCanvas.saveGameSlot(MainCanvas.activeSlot);
			}
			catch (Exception e)
			{
			}
			try
			{
				LoadingScreen.nextScene = 2;
				MapScreen.unload();
				// Three units are released here, unlike the two in releaseImages; units must hold
				// at least three entries.
				for (int i = 0; i < 3; i++)
				{
					MainCanvas.units[i].releaseMapAssets();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				LoadingScreen.start4(6, (byte) -1, 2, (byte) -1);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Key 1 is checked first so it returns to the system menu before the options handler sees it.
	 */
	private static void updateOptions()
	{
		if (MainCanvas.pressedKeys.isPressed(1))
		{
			screenMode = 0;
			return;
		}
		MenuScreen.handleOptionsInput(MainCanvas.pressedKeys);
	}

	/**
	 * Keys 5 and 6 wrap the tab over 0 to 5. Key 1 leaves through the loading screen with the
	 * arguments stored by open.
	 */
	private static void updateTabs()
	{
		if (MainCanvas.pressedKeys.isPressed(5))
		{
			mainState--;
			if (mainState < 0)
			{
				mainState = 5;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(6))
		{
			mainState++;
			if (mainState > 5)
			{
				mainState = 0;
			}
		}
		else if (MainCanvas.pressedKeys.isPressed(1))
		{
			LoadingScreen.start2(6, (byte) -1, 7, (byte) returnArg1, returnArg2, returnArg3);
		}
	}

}
