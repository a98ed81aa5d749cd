/*
 * Models one inventory item in eleven kinds: gear (kinds 0-4) with rolled effects, a talent and up
 * to two holes; stackable consumables (5-6); stones (7); and a few plain kinds. Every constructor
 * except the stream one goes through init, which runs the setup for the kind from
 * MainCanvas.itemInfo tables and then computePrice. writeTo and readFrom store kind and level plus
 * fields for that kind, and readFrom recomputes tier and price. Static helpers scan
 * MainCanvas.slots and MainCanvas.units for free slots or filtered item lists. drawItem and
 * drawDetails render rows and detail cards using icons cached lazily in static fields shared by
 * all instances.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Equipment {

    /**
     * Index into kindNames and the prefix of every itemInfo key; most branches split on kind <= 4
     * (gear), 5-6, 7 and the rest.
     */
    public byte kind;

    /**
     * Loaded on first use by drawItem and shared by every instance.
     */
    public static SpriteImage itemIcon;
    public static SpriteImage equippingIcon;

    /**
     * Indexed by kind; joined with tier - 1 to build itemInfo keys, e.g. kind 0, tier 2 gives
     * "sword1.name".
     */
    public static final String[] kindNames = {
            "sword",
            "stick",
            "accessory",
            "armor",
            "cloth",
            "hp",
            "mp",
            "stone",
            "home",
            "plReseter",
            "eqReseter"
    };

    /**
     * Indexed by a grade from rollTier or stoneTier (0-4); index 5 colours the talent prefix in
     * drawItem.
     */
    public static final int[] colors = {
            0x5A4830,
            0xA022,
            0x1A1EB3,
            0xB218C0,
            0xBA7600,
            0xDA1B1B
    };

    /**
     * For gear and consumables this equals (level - 1) / 5 + 1, so levels 1-5 give 1 and levels
     * 6-10 give 2; for a stone it holds the stone id.
     */
    public byte tier;
    public byte level;
    /**
     * Each row is {value, grade}. initRandomEffects rolls only rows 0 and 1, and row 2 stays zero
     * but is still saved, loaded and folded into the price.
     */
    public short[][] baseEffects;
    // row 0: talent; rows 1-2: holes (-1 none, 0 empty, >0 stone id)
    public short[][] sockets;

    /**
     * Indexed by kind * 5 + tier - 1 and filled lazily by drawDetails; stoneIcons is indexed by
     * stone id - 1.
     */
    public static SpriteImage[] statusIcons;
    public static SpriteImage[] stoneIcons;

    /**
     * Recomputed by computePrice after every change; drawItem shows half of it outside buying
     * mode.
     */
    public int price;

    public byte charges; // stack count of hp, mp and resetter items
    public int effectValue;

    public static short detailHeight;

    /**
     * Allocates zeroed arrays so that detachStone can fill socket row 1 before pricing the new
     * stone.
     */
    public Equipment() {
        baseEffects = new short[3][2];
        sockets = new short[3][3];
    }

    /**
     * The arrays are assigned, not cloned, so this copy and other share baseEffects and sockets,
     * and a socket change on one shows on both.
     */
    public Equipment(Equipment other) {
        kind = other.kind;
        level = other.level;
        tier = other.tier;
        baseEffects = other.baseEffects;
        sockets = other.sockets;
        price = other.price;
        charges = other.charges;
        effectValue = other.effectValue;
    }

    /**
     * Counts rows 1-2 whose id is not -1, so both empty (0) and filled (>0) holes count; the
     * result is 0-2. filterItems drops items where this is already 2.
     */
    public int countOpenHoles() {
        int count = 0;
        for (int i = 1; i < sockets.length; ++i) {
            if (sockets[i][0] > -1) {
                ++count;
            }
        }
        return count;
    }

    /**
     * initRandomEffects closes row 2 before row 1, so row 1 is opened first to keep that order;
     * otherwise row 2 is set to 0 whatever it held.
     */
    public static Equipment openHole(Equipment eq) {
        if (eq.sockets[1][0] == -1) {
            eq.sockets[1][0] = 0;
        } else {
            eq.sockets[2][0] = 0;
        }
        return eq;
    }

    public boolean hasStone() {
        return sockets[1][0] > 0 ||  sockets[2][0] > 0;
    }

    /**
     * Only gear carries a talent; 0 means none, and filterItems treats values <= 0 as having no
     * talent.
     */
    public byte getTalentId() {
        byte retVal = 0;
        if (kind <= 4) {
            retVal = (byte)sockets[0][0];
        }
        return retVal;
    }

    /**
     * Takes a stone out of a random filled hole when both are filled, else out of the filled one.
     * With neither filled, r stays 1 and the new stone gets id 0, so callers filter with hasStone
     * first.
     */
    public Equipment detachStone() {
        int r = 1;
        if (sockets[1][0] > 0 && sockets[2][0] > 0) {
            r = MainCanvas.randomInRange(1, 2);
        } else if (sockets[1][0] > 0) {
            r = 1;
        } else if (sockets[2][0] > 0) {
            r = 2;
        }

        Equipment retVal = new Equipment();

        // The result is a stone (kind 7) whose tier is the stone id and whose level is the host's
        // level.
        retVal.kind = 7;
        retVal.tier = (byte)sockets[r][0];
        retVal.level = level;
        retVal.sockets[1][0] = sockets[r][0];
        retVal.sockets[1][1] = sockets[r][1];
        retVal.sockets[1][2] = sockets[r][2];
        // The whole row goes to 0, so the hole stays open but empty rather than closed (-1).
        sockets[r][0] = sockets[r][1] = sockets[r][2] = 0;

        retVal.computePrice(false);
        computePrice(false);

        return retVal;
    }

    /**
     * Returns the first index that is null or holds an item with level <= 0 (drawn and filtered as
     * empty), or -1 when every slot is taken.
     */
    public static int findFreeSlot() {
        int retVal = -1;

        for (int i = 0; i < MainCanvas.slots.length; ++i) {
            if (MainCanvas.slots[i] == null) {
                retVal = i;
                break;
            } else if (MainCanvas.slots[i].level <= 0) {
                retVal = i;
                break;
            }
        }
        return retVal;
    }

    /**
     * Uses the same emptiness rule as findFreeSlot, so a non-zero result means findFreeSlot will
     * not return -1.
     */
    public static int countFreeSlots() {
        int retVal = 0;
        for (int i = 0; i < MainCanvas.slots.length; ++i) {
            if (MainCanvas.slots[i] == null) {
                ++retVal;
            } else if (MainCanvas.slots[i].level <= 0) {
                ++retVal;
            }
        }
        return retVal;
    }

    public Equipment(byte kind, int level, boolean first) {
        // Tier is derived from level: level 7 gives (6 / 5) + 1 = 2.
        init(kind,  (byte) (((level - 1) / 5) + 1), level, first,false);
    }

    public Equipment(byte kind, int level, boolean first, boolean autoHole) {
        init(kind,  (byte) (((level - 1) / 5) + 1), level, first, autoHole);
    }


    /**
     * Draws ids 1-10 until one differs from the current talent, then scales its value by level
     * between the table's min and max. With min 10, max 60 and level 25 the value is 10 + 50 * 25
     * / 50 = 35, which stoneTier grades as 1.
     */
    public static Equipment rerollTalent(Equipment eq) {
        int newTalent = 0;
        do {
            newTalent = MainCanvas.randomInRange(1, 10);
        } while (newTalent == eq.sockets[0][0]);
        eq.sockets[0][0] = (short) newTalent;

        int[] values = MainCanvas.itemInfo.getIntArray("stone" + (newTalent - 1) + ".eff0");

        int range = values[1] - values[0];
        eq.sockets[0][1] = (short) (values[0] + (range * eq.level / 50));

        eq.sockets[0][2] = stoneTier(eq.sockets[0][1], values);

        return eq;
    }

    /**
     * Lets the caller set tier directly instead of deriving it from level.
     */
    public Equipment(byte kind, int tier, int level, boolean first) {
        init(kind, tier, level, first, false);
    }

    /**
     * Replaces both arrays first, so re-running init on an existing item discards its talent and
     * holes.
     */
    public void init(byte kind, int tier, int level, boolean first, boolean autoHole) {
        this.kind = kind;
        this.level = (byte) level;
        this.tier = (byte) tier;

        baseEffects = new short[3][2];
        sockets = new short[3][3];

        // Kinds 0-4 are gear with rolled effects, 5-6 are consumables carrying an effectValue, and
        // 7 is a stone. The other kinds keep zeroed arrays.
        if (kind <= 4) {
            initRandomEffects(level, first, autoHole);
        } else if (kind == 5 || kind == 6) {
            charges = 1;
            effectValue = MainCanvas.itemInfo.getInt(kindNames[kind] + (tier - 1) + ".eff0");
        } else if (kind == 7) {
            initFirstStone(tier, level);
        }
        // With autoHole set, computePrice doubles the base price and spreads it by plus or minus
        // 20 percent at random.
        computePrice(autoHole);
    }
    
    /**
     * Caps the stack at 10; there is no lower bound.
     */
    public void setCharges(int c) {
        if (c > 10) {
            c = 10;
        }
        charges = (byte)c;
    }

    /**
     * Prefixes the talent name from the "extra" string array (indexed by talent id - 1) only when
     * the talent value is non-zero, and appends "*count" for stackable kinds.
     */
    public String getDisplayName() {
        StringBuffer sb = new StringBuffer();

        if (kind <= 4 && sockets != null && sockets[0][1] != 0) {
            sb.append(MainCanvas.itemInfo.getStringArray("extra")[sockets[0][0] - 1]);
        }

        sb.append(MainCanvas.itemInfo.getString(kindNames[kind] + (tier - 1) + ".name"));
        switch (kind) {
            case 5:
            case 6:
            case 9:
            case 10:
                sb.append("*");
                sb.append(charges);
                break;
        }

        return sb.toString();
    }

    /**
     * Stores the stone id in row 1, the same place a socketed stone occupies, so new stones and
     * stones from detachStone share one layout, which writeTo and drawDetails read.
     */
    private void initFirstStone(int stoneId, int level) {
        charges = 0;
        baseEffects = new short[3][2];
        sockets = new short[3][3];

        sockets[1][0] = (short)stoneId;

        int[] values = MainCanvas.itemInfo.getIntArray("stone" + (stoneId - 1) + ".eff0");

        int range = values[1] - values[0];
        // Same level scaling as rerollTalent: at level 50 the value reaches the table max.
        sockets[1][1] = (short) (values[0] + (range * level / 50));

        sockets[1][2] = stoneTier(sockets[1][1], values);
    }

    public Equipment(DataInputStream dis) throws IOException {
        readFrom(dis);
    }

    /**
     * Gear starts at level * 10 and each baseEffects row adds grade tenths of the running price:
     * level 12 with grades 2, 1, 0 gives 120, then 144, then 158, then 158.
     */
    public void computePrice(boolean autoHole) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                price = level * 10;
                for (int i = 0; i < baseEffects.length; ++i) {
                    price += (price * baseEffects[i][1]) / 10;
                }
                break;
            }
            case 5: /* fall through */
            case 6:
                // For example level 6 with 3 charges costs 36.
                price = 2 * level * charges;
                break;
            case 9: /* fall through */
            case 10:
                price = 400 * charges;
                break;
            default:
                // Stones and every other kind are priced by level alone.
                price = level * 2;
                break;
        }

        if (autoHole) {
            price *= 2;
            // A base of 158 becomes 316, then a random price between 252 and 379.
            price = MainCanvas.randomInRange(price * 80 / 100, price * 120 / 100);
        }
    }

    /**
     * fixVal is the constructors' first flag: it makes effect values deterministic and never
     * grants a talent. Both arrays are rebuilt, so earlier contents are lost.
     */
    private void initRandomEffects(int level, boolean fixVal, boolean autoHole) {
        charges = 0;
        baseEffects = new short[3][2];
        sockets = new short[3][3];

        // A table with a single entry means the kind has no such effect, so the row stays zero;
        // otherwise entries 0 and 1 are min and max.
        short[] values = MainCanvas.itemInfo.getShortArray(kindNames[kind] + (tier - 1) + ".eff0");
        if (values.length > 1) {
            baseEffects[0][0] = rollValue(values, fixVal, autoHole);
            baseEffects[0][1] = rollTier(baseEffects[0][0], values);
        } else {
            baseEffects[0][0] = 0;
            baseEffects[0][1] = 0;
        }

        values = MainCanvas.itemInfo.getShortArray(kindNames[kind] + (tier - 1) + ".eff1");
        if (values.length == 1) {
            baseEffects[1][0] = 0;
            baseEffects[1][1] = 0;
        } else {
            baseEffects[1][0] = rollValue(values, fixVal, autoHole);
            baseEffects[1][1] = rollTier(baseEffects[1][0], values);
        }

        // autoHole items use a fixed 50 percent talent chance; others take the percentage from
        // "extraRate".
        int talentChance = 50;
        if (!autoHole) {
            talentChance = MainCanvas.itemInfo.getInt("extraRate");
        }

        if (!fixVal && MainCanvas.randomInRange(0, 99) < talentChance) {
            int talentId = MainCanvas.randomInRange(1, 10);
            sockets[0][0] = (short)talentId;
            int[] stoneValues = MainCanvas.itemInfo.getIntArray("stone" + (talentId - 1) + ".eff0");

            int range = stoneValues[1] - stoneValues[0];
            // The talent value scales with level the same way as a stone's value.
            sockets[0][1] = (short) (stoneValues[0] + (range * level / 50));

            sockets[0][2] = stoneTier(sockets[0][1], stoneValues);
        }

        int holeChance = 80;

        if (!autoHole) {
            holeChance = MainCanvas.itemInfo.getInt("holeRate");
        }

        // The hole roll splits three ways: below half the chance both holes stay open, below the
        // full chance row 2 is closed, and otherwise both are closed. With autoHole (80) that is
        // 40, 40 and 20 percent.
        int r = MainCanvas.randomInRange(0, 99);

        if (r < holeChance / 2) {
            // no hole
        } else if (r < holeChance) {
            sockets[2][0] = -1;
        } else {
            sockets[1][0] = -1;
            sockets[2][0] = -1;
        }
    }

    /**
     * List rows never use the unknown look.
     */
    public void drawListItem(Graphics g, int x, int y, int width, boolean active, int mode, boolean equipped) {
        drawItem(g, x, y, width, active, mode, equipped, false);
    }

    /**
     * Level 0 marks an empty slot and draws nothing. The icon sheet is a column of 11 px cells,
     * and clipping to 11x11 and moving the sheet up picks a row: kind for gear, 6 for stones, 5
     * for all else.
     */
    public void drawItem(Graphics g, int x, int y, int width, boolean active, int mode, boolean equipped, boolean unknown) {
        if (level == 0) {
            return;
        }

        int oldX = x;

        if (itemIcon == null) {
            itemIcon = SpriteImage.load("/itemIconS.png");
        }

        // Centres the 11 px icon on the text line.
        int iconY = y + GameConfig.fontHeight / 2 - 5;

        g.setClip(x, iconY, 11, 11);

        if (kind <= 4) {
            g.drawImage(itemIcon.image, x, iconY - kind * 11, Graphics.TOP | Graphics.LEFT);
        } else {
            if (kind == 7) {
                g.drawImage(itemIcon.image, x, iconY - 6 * 11, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(itemIcon.image, x, iconY - 5 * 11, Graphics.TOP | Graphics.LEFT);
            }
        }

        x += 12;

        boolean drawExtra = false;
        String extra = "";
        // The unknown look replaces the talent prefix with "??", adds "?" to the name, and hides
        // the hole marks and grade colour.
        if (unknown) {
            drawExtra = true;
            extra = "??";
        } else {

            if (kind <= 4 && sockets != null && sockets[0][1] != 0) {
                drawExtra = true;
                extra = MainCanvas.itemInfo.getStringArray("extra")[sockets[0][0] - 1];
            }
        }

        if (drawExtra) {
            // Inactive rows draw all text in the same grey.
            int fontColor = colors[5];
            if (!active) {
                fontColor = 0x92A4BC;
            }
            MainCanvas.drawText(g, extra, 99, 0, x, y, 0, fontColor, false, 0);
            x += MainCanvas.font.stringWidth(extra);
        }

        StringBuffer sb = new StringBuffer(MainCanvas.itemInfo.getString(kindNames[kind] + (tier - 1) + ".name"));

        if (unknown) {
            sb.append("?");
        }
        switch (kind) {
            case 5:
            case 6:
            case 9:
            case 10:
                sb.append("*");
                sb.append(charges);
                break;
        }


        // Gear takes the colour of its best effect grade, e.g. grades 1 and 3 give colors[3].
        int fontColor = 0x312818;
        if (kind <= 4) {
            int grade = 0;
            for (int i = 0; i < baseEffects.length; ++i) {
                if (baseEffects[i][1] > grade) {
                    grade = baseEffects[i][1];
                }
            }
            fontColor = colors[grade];
            if (unknown) {
                fontColor = 0x312818;
            }
        } else if (kind == 7) {
            // A stone is coloured by its own grade, kept in socket row 1.
            fontColor = colors[sockets[1][2]];
        }

        if (!active) {
            fontColor = 0x92A4BC;
        }

        MainCanvas.drawText(g, sb.toString(), 99, 0, x, y, 0, fontColor, false, 0);

        if (!unknown) {
            x += MainCanvas.font.stringWidth(sb.toString()) + 1;


            // Each open hole draws a 4x4 mark, stacked 5 px apart; a filled hole shifts the sheet
            // 4 px left to show the second cell.
            if (sockets != null && kind <= 4) {
                for (int i = 1; i < sockets.length; ++i) {
                    if (sockets[i][0] > -1) {
                        int iconX = 0;
                        if (sockets[i][0] > 0) {
                            iconX = -4;
                        }
                        if (holeSmallIcon == null) {
                            holeSmallIcon = SpriteImage.load("holeSmall.png");
                        }
                        g.setClip(x, y + 1 + (i - 1) * 5, 4, 4);
                        g.drawImage(holeSmallIcon.image, x + iconX, y + 1 + (i - 1) * 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            x += 5;

        }
        if (equipped) {
            if (equippingIcon == null) {
                equippingIcon = SpriteImage.load("/equipingIcon.png");
            }
            // Resets the clip left over from the icon and hole drawing so the marker is not cut
            // off.
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.drawImage(equippingIcon.image, x, y + GameConfig.fontHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }

        // Prices are right-aligned 12 px short of the row end, leaving room for the coin; oldX is
        // used because x has moved past the name.
        if (mode > 0) {
            fontColor = 0x9400;
            String st = "";
            if (mode == 1) {
                // In mode 1 (buying) the price turns red when MainCanvas.money is below it.
                // Any other positive mode shows half the price.
                if (MainCanvas.money < price) {
                    fontColor = 0xC00000;
                }
                st = "" + price;
            } else {
                st = "" + (price / 2);
            }
            MainCanvas.drawText(g, st, 99, Graphics.RIGHT | Graphics.TOP, oldX + width - 12, y, 0, fontColor, false, 0);

            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.drawImage(MainCanvas.coinImage.image, oldX + width, y + GameConfig.fontHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    /**
     * Lays out an icon column, an effect column and a socket column split by dividers. The spare
     * width is cut into sixths for spacing, and the card, three text lines tall but at least 37
     * px, is centred vertically.
     */
    public void drawDetails(Graphics g, int x, int y, int width, int height, boolean socketCursor, int socketIndex) {
        if (level == 0) {
            return;
        }

        int cardWidth = 23 + 6 * GameConfig.charWidth + 6;

        int h = GameConfig.fontHeight * 3;
        if (h < 37) {
            h = 37;
        }

        int spacing = (width - cardWidth) / 6;

        x += spacing;
        y += (height - h) / 2;

        if (statusIcons == null) {
            statusIcons = new SpriteImage[60];
        }

        if (stoneIcons == null) {
            stoneIcons = new SpriteImage[10];
        }

        if (talentIcons == null) {
            talentIcons = new SpriteImage[10];
        }

        if (talentAnimation == null) {
            talentAnimation = new SpriteAnimation("/talentBack.ani");
        }

        // For example kind 3, tier 2 gives 16 and loads "/statusIconEquip16.png"; stones switch to
        // their id - 1 below.
        int iconNumber = kind * 5 + tier - 1;

        if (kind != 7) {
            if (statusIcons[iconNumber] == null) {
                statusIcons[iconNumber] = SpriteImage.load("/statusIconEquip" + iconNumber + ".png");
            }
        } else {
            iconNumber = tier - 1;
            if (stoneIcons[iconNumber] == null) {
                stoneIcons[iconNumber] = SpriteImage.load("/stone" + iconNumber + ".png");
            }
        }

        // A talent background is drawn behind the item icon only when the talent value is
        // positive.
        if (sockets != null) {
            if (sockets[0][1] > 0) {
                int talentNumber = sockets[0][0] - 1;

                if (talentIcons[talentNumber] == null) {
                    talentIcons[talentNumber] = SpriteImage.load("talentBack" + talentNumber + ".png");
                }

                if (talentIcons[talentNumber].image != null) {
                    talentAnimation.setPosition(x + 1, y + 1);
                    talentAnimation.drawFrame(g, talentIcons[talentNumber].image, 0);
                }
            }
        }

        g.setClip(x + 1, y + 1, 21, 21);

        if (kind == 7) {
            if (stoneIcons[iconNumber].image != null) {
                g.drawImage(stoneIcons[iconNumber].image, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            if (statusIcons[iconNumber].image != null) {
                g.drawImage(statusIcons[iconNumber].image, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            }
        }

        // The hole strip is clipped to 23 px for two open holes, 10 px when only row 2 is closed,
        // and 0 when row 1 is closed, which relies on row 1 never being open while row 2 is
        // closed.
        if (kind <= 4) {
            if (sockets != null) {
                int newWidth = 23;

                if (sockets[1][0] == -1) {
                    newWidth = 0;
                } else if (sockets[2][0] == -1) {
                    newWidth = 10;
                }

                if (holeIcon == null) {
                    holeIcon = SpriteImage.load("hole.png");
                }
                g.setClip(x + 1, y + 24, newWidth, 13);
                g.drawImage(holeIcon.image, x + 1, y + 24, Graphics.LEFT | Graphics.TOP);

                // Stones are centred in 8x9 cells spaced 11 px apart, matching the strip.
                for (int i = 1; i < sockets.length; ++i) {
                    if (sockets[i][0] > 0) {
                        g.setClip(x + 2 + (i - 1) * 11, y + 25, 8, 9);
                        int stoneNumber = sockets[i][0] - 1;
                        if (stoneIcons[stoneNumber] == null) {
                            stoneIcons[stoneNumber] = SpriteImage.load("/stone" + stoneNumber + ".png");
                        }
                        g.drawImage(stoneIcons[stoneNumber].image, x + 2 + (i - 1) * 11 + 4, y + 25 + 5, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                // socketIndex 0 or 1 picks the first or second hole, 11 px apart.
                if (socketCursor) {
                    MainCanvas.drawSelectionFrame(g, x + 1 + socketIndex * 11, y + 24, 10, 11, 1, 1, true, false);
                }
            }
        }

        x += 24 + spacing;
        MainCanvas.drawColoredLine(g, x, y + 2, x, y + h - 5);

        x += 2 + spacing;

        String[] texts = new String[3];

        // Kind 2 shows one effect named per tier; other gear shows two effects named per kind, and
        // texts[2] stays null.
        if (kind <= 4) {
            if (kind == 2) {
                texts[0] = MainCanvas.itemInfo.getString(kindNames[2] + (tier - 1) + ".eff0Name") + baseEffects[0][0];
            } else {

                texts[0] = MainCanvas.itemInfo.getString(kindNames[kind] + ".eff0Name") + baseEffects[0][0];
                texts[1] = MainCanvas.itemInfo.getString(kindNames[kind] + ".eff1Name") + baseEffects[1][0];
            }

            int textY = 0;
            for (int i = 0; i < texts.length; ++i) {
                // A null name joins into a string starting with "null", so such lines are skipped
                // and the next line moves up.
                if (texts[i] != null && !texts[i].startsWith("null")) {
                    MainCanvas.drawText(g, texts[i], 99, 0, x, y + textY, 0, colors[baseEffects[i][1]], false, 0);
                    textY += GameConfig.fontHeight;
                }
            }

            x += GameConfig.charWidth * 3 + spacing;
            MainCanvas.drawColoredLine(g, x, y, x, y + h - 1);
            x += 2 + spacing;

            if (sockets != null) {
                texts = new String[3];
                if (socketCursor) {
                    MainCanvas.drawSelectionFrame(g, x + 1, y + GameConfig.fontHeight - 1 + socketIndex * GameConfig.fontHeight, GameConfig.charWidth * 3 - 1, GameConfig.fontHeight, 1, 1, false, true);
                }
                for (int i = 0; i < sockets.length; ++i) {
                    if (sockets[i][1] > 0) {
                        texts[i] = MainCanvas.itemInfo.getStringArray("extraName")[sockets[i][0] - 1] + sockets[i][1];
                        MainCanvas.drawText(g, texts[i], 99, 0, x + 2, y + i * GameConfig.fontHeight, 0, colors[sockets[i][2]], false, 0);
                    }
                }
            }
        } else if (kind == 7) {
            if (sockets != null && sockets[1][1] > 0) {
                MainCanvas.drawText(g, MainCanvas.itemInfo.getStringArray("extraName")[sockets[1][0] - 1] + sockets[1][1], 99, 0, x, y, 0, colors[sockets[1][2]], false, 0);
            }
        } else if (kind == 8) {
            MainCanvas.drawMultilineText(g, MainCanvas.itemInfo.getString(kindNames[kind] + ".info"), 7, 0, x, y, 0, 0x312818, false, 0);
        } else {

            // The remaining kinds fill the "eff0" marker of their info text from the tier's key,
            // e.g. "hp0.eff0".
            String str = MainCanvas.itemInfo.getString(kindNames[kind] + ".info");
            MainCanvas.drawMultilineText(g, fillPlaceholder(kindNames[kind] + (tier - 1), str, "eff0"), 7, 0, x, y, 0, 0x312818, false, 0);
        }
    }

    /**
     * Replaces only the first occurrence of placeholder with the integer stored under keyPrefix +
     * "." + placeholder; text without the marker comes back unchanged.
     */
    private static String fillPlaceholder(String keyPrefix, String value, String placeholder) {
        int pos = value.indexOf(placeholder);
        if (pos != -1) {
            String leftPart = value.substring(0, pos);
            int intVal = MainCanvas.itemInfo.getInt(keyPrefix + "." + placeholder);
            String rightPart = value.substring(pos + placeholder.length(), value.length());
            value = leftPart + intVal + rightPart;
        }
        return value;
    }

    /**
     * Grades a value by where it falls between values[0] and values[1]; higher tiers allow more
     * grades (tier 1 gives 0-1, tier 5 and up give 0-4). Tier 3 with 10..30 has cut-offs 20 and
     * 27, so 25 grades as 1.
     */
    private short rollTier(short value, short[] values) {
        int v1 = values[1] - values[0];

        switch (tier) {
            case 1:
                if (value <= values[0] + v1 * 80 / 100) {
                    return 0;
                }
                return 1;
            case 2:
                if (value <= values[0] + v1 * 70 / 100) {
                    return 0;
                }
                if (value <= values[0] + v1 * 90 / 100) {
                    return 1;
                }
                return 2;
            case 3:
                if (value <= values[0] + v1 * 50 / 100) {
                    return 0;
                }
                if (value <= values[0] + v1 * 85 / 100) {
                    return 1;
                }
                return 2;
            case 4:
                if (value <= values[0] + v1 * 20 / 100) {
                    return 0;
                }
                if (value <= values[0] + v1 * 70 / 100) {
                    return 1;
                }
                if (value <= values[0] + v1 * 95 / 100) {
                    return 2;
                }
                return 3;
            default:
                if (value <= values[0] + v1 * 10 / 100) {
                    return 0;
                }
                if (value <= values[0] + v1 * 50 / 100) {
                    return 1;
                }
                if (value <= values[0] + v1 * 80 / 100) {
                    return 2;
                }
                if (value <= values[0] + v1 * 95 / 100) {
                    return 3;
                }
                return 4;
        }
    }

    /**
     * Uses fixed cut-offs at 30, 55, 75 and 90 percent: with 10..60 they are 25, 37, 47 and 55, so
     * a value of 35 is grade 1.
     */
    private static short stoneTier(short value, int[] values) {
        int v1 = values[1] - values[0];

        if (value <= values[0] + v1 * 30 / 100) {
            return 0;
        }
        if (value <= values[0] + v1 * 55 / 100) {
            return 1;
        }
        if (value <= values[0] + v1 * 75 / 100) {
            return 2;
        }
        if (value <= values[0] + v1 * 90 / 100) {
            return 3;
        }
        return 4;
    }

    /**
     * The base stage is level % 5 + 1, so level 7 gives 3 and level 5 gives 1.
     */
    private short rollValue(short[] values, boolean first, boolean autoHole) {
        int baseStage = level % 5 + 1;
        int result;
        if (first) {
            // fixed value on a tenth-step scale, no randomness
            int step = (values[1] - values[0]) / 10;
            result = values[0] + (baseStage - 1) * step;
        } else {
            int stage;
            byte[] rates;
            // Cumulative percent cut-offs: below rates[0] moves down two stages, then down one,
            // same, up one, and otherwise up two, clamped to 1..5. autoHole gives odds
            // 5/15/30/30/20 instead of 10/20/40/20/10, favouring higher stages.
            if (autoHole) {
                rates = new byte[]{5, 20, 50, 80};
            } else {
                rates = new byte[]{10, 30, 70, 90};
            }
            int r = MainCanvas.randomInRange(0, 99);
            if (r < rates[0]) {
                stage = baseStage - 2;
                if (stage < 1) {
                    stage = 1;
                }
            } else if (r >= rates[0] && r < rates[1]) {
                stage = baseStage - 1;
                if (stage < 1) {
                    stage = 1;
                }
            } else if (r >= rates[1] && r < rates[2]) {
                stage = baseStage;
            } else if (r >= rates[2] && r < rates[3]) {
                stage = baseStage + 1;
                if (stage > 5) {
                    stage = 5;
                }
            } else {
                stage = baseStage + 2;
                if (stage > 5) {
                    stage = 5;
                }
            }

            // Picks within one fifth of the range: 10..30 at stage 3 gives width 4, start 18, so a
            // value in 18..22.
            int stageWidth = (values[1] - values[0]) / 5;
            int stageStart = values[0] + (stage - 1) * stageWidth;
            result = MainCanvas.randomInRange(stageStart, stageStart + stageWidth);
        }
        return (short) result;
    }

    /**
     * Layout: kind byte, level byte, then for gear 6 effect shorts and 9 socket shorts, for stacks
     * one charges byte, for stones a tier byte and socket row 1, and for the rest a tier byte.
     * Gear and stacks omit tier because readFrom derives it from level.
     */
    public void writeTo(DataOutputStream dos) throws IOException {
        dos.writeByte(kind);
        dos.writeByte(level);
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:

                for (int i = 0; i < baseEffects.length; ++i) {
                    for (int j = 0; j < baseEffects[i].length; ++j) {
                        dos.writeShort(baseEffects[i][j]);
                    }
                }

                for (int i = 0; i < sockets.length; ++i) {
                    for (int j = 0; j < sockets[i].length; ++j) {
                        dos.writeShort(sockets[i][j]);
                    }
                }
                break;
            case 5:
            case 6:
            case 9:
            case 10:
                dos.writeByte(charges);
                break;
            case 7:
                dos.writeByte(tier);
                for (int i = 0; i < sockets[1].length; ++i) {
                    dos.writeShort(sockets[1][i]);
                }
                break;
            default:
                dos.writeByte(tier);
        }
    }

    /**
     * Must read fields in the exact order writeTo writes them. Price is not stored but recomputed
     * without the autoHole markup, and consumables reload effectValue from itemInfo.
     */
    private void readFrom(DataInputStream dis) throws IOException {
        kind = dis.readByte();
        level = dis.readByte();

        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                baseEffects = new short[3][2];
                sockets = new short[3][3];
                for (int i = 0; i < baseEffects.length; ++i) {
                    for (int j = 0; j < baseEffects[i].length; ++j) {
                        baseEffects[i][j] = dis.readShort();
                    }
                }

                for (int i = 0; i < sockets.length; ++i) {
                    for (int j = 0; j < sockets[i].length; ++j) {
                        sockets[i][j] = dis.readShort();
                    }
                }

                tier = (byte) (((level - 1) / 5) + 1);
                break;
            }
            case 5:
            case 6: {
                tier = (byte) (((level - 1) / 5) + 1);
                baseEffects = new short[3][2];
                sockets = new short[3][3];
                charges = dis.readByte();
                effectValue = MainCanvas.itemInfo.getInt(kindNames[kind] + (tier - 1) + ".eff0");
                tier = (byte) (((level - 1) / 5) + 1);
                break;
            }
            case 7: {
                baseEffects = new short[3][2];
                sockets = new short[3][3];
                tier = dis.readByte();
                for (int i = 0; i < sockets[1].length; ++i) {
                    sockets[1][i] = dis.readShort();
                }
                break;
            }
            case 9: /* fall through */
            case 10: {
                tier = (byte) (((level - 1) / 5) + 1);
                baseEffects = new short[3][2];
                sockets = new short[3][3];
                charges = dis.readByte();
                break;
            }
            default:
                tier = dis.readByte();
                break;
        }

        computePrice(false);
    }

    /**
     * Bit 4 selects stones only and skips equipped items; bit 0 keeps gear only; bit 1 needs a
     * talent; bit 2 needs fewer than two holes; bit 3 needs a stone. Equipped items come before
     * inventory slots in the result.
     */
    public static Equipment[] filterItems(BitFlags16 filter) {
        Equipment[] itemList = new Equipment[99];
        byte foundCount = 0;

        if (!filter.getBit(4)) {
            for (int i = 0; i < MainCanvas.units.length; ++i) {
                if (MainCanvas.units[i].active) {
                    // Each active unit adds its three actions; these skip the level test and the
                    // bit 0 check applied to slots.
                    for (int j = 0; j < 3; ++j) {
                        boolean valid = true;
                        if (valid && filter.getBit(1)) {
                            if (MainCanvas.units[i].actions[j].getTalentId() <= 0) {
                                valid = false;
                            }
                        }
                        if (valid && filter.getBit(2)) {
                            if (MainCanvas.units[i].actions[j].countOpenHoles() >= 2) {
                                valid = false;
                            }
                        }
                        if (valid && filter.getBit(3)) {
                            if (!MainCanvas.units[i].actions[j].hasStone()) {
                                valid = false;
                            }
                        }

                        if (valid) {
                            itemList[foundCount] = MainCanvas.units[i].actions[j];
                            ++foundCount;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < MainCanvas.slots.length; ++i) {
            if (MainCanvas.slots[i] != null) {
                if (MainCanvas.slots[i].level > 0) {
                    boolean valid = true;
                    if (valid && filter.getBit(0)) {
                        if (MainCanvas.slots[i].kind > 4) {
                            valid = false;
                        }
                    }
                    if (valid && filter.getBit(4)) {
                        if (MainCanvas.slots[i].kind != 7) {
                            valid = false;
                        }
                    }
                    if (valid && filter.getBit(1)) {
                        if (MainCanvas.slots[i].getTalentId() <= 0) {
                            valid = false;
                        }
                    }
                    if (valid && filter.getBit(2)) {
                        if (MainCanvas.slots[i].countOpenHoles() >= 2) {
                            valid = false;
                        }
                    }

                    if (valid && filter.getBit(3)) {
                        if (MainCanvas.slots[i].kind > 4) {
                            valid = false;
                        } else if (!MainCanvas.slots[i].hasStone()) {
                            valid = false;
                        }
                    }

                    if (valid) {
                        itemList[foundCount] = MainCanvas.slots[i];
                        ++foundCount;
                    }
                }
            }
        }

        // Trims the 99-entry buffer to the number found.
        Equipment[] retVal = new Equipment[foundCount];
        System.arraycopy(itemList, 0, retVal, 0, foundCount);
        return retVal;
    }

    /**
     * Loaded lazily by drawItem and drawDetails and shared by every instance.
     */
    public static SpriteImage holeIcon;
    public static SpriteImage holeSmallIcon;

    public static SpriteImage[] talentIcons;
    public static SpriteAnimation talentAnimation;

}
