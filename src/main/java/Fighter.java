/*
 * Base for the party members, tying saved progression, equipment-derived stats, overworld movement
 * and battle drawing to one roster slot. Stats come from base values plus the effects and socket
 * bonuses of the three equipped items, and readState rebuilds all derived values after loading. On
 * the map, the key handlers set the facing, then updateMovement runs each frame: it picks a
 * target, regenerates energy once a second, and steps half a tile at a time, panning the shared
 * Camera for Player2. Followers chase slot 1 of the movement trail kept by the first unit in
 * MainCanvas.units. Battle drawing and update need loadBattleAssets first, and release undoes it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for the player party members. Holds stats, equipment,
 * map movement state and the drawing of map sprites, battle sprites
 * and status panels.
 */
public abstract class Fighter extends Actor {
    /** Whether this character is deployed in the current battle */
    public boolean active;

    /** Map-screen tactical sprite */
    public SpriteAnimation tacticAnim;

    /**
     * Map sprite sheet, chosen by the weapon slot tier (actions[1].tier - 1); it is replaced by
     * reloadTacticImage and freed by releaseMapAssets.
     */
    public SpriteImage tacticImage;

    /** Roster slot, indexes playerNames */
    public byte playerIndex;

    /** Pixel position on the map */
    public int posX;

    /**
     * Pixel centre of the tile row, gridY * 16 + 8 when placed by setPosition.
     */
    public int posY;

    /** Target pixel destination during movement */
    public int targetX;

    /**
     * For PlayerUnit followers this is overwritten each frame from the leader's trail slot 1.
     */
    public int targetY;

    /** Tile grid coordinates */
    public byte gridX;

    /**
     * Recomputed from posY / 16 at the start of every step.
     */
    public byte gridY;

    /** Movement trail: [10 slots][x, y] */
    public byte[][] trail;

    /** Facing direction: 1=up, 2=down, 3=left, 4=right, 5-8=idle facing up, down, left, right */
    public byte facing;

    /** Player entity names (used for asset file paths) */
    public static final String[] playerNames = new String[]{"Rick", "Muna", "nvying"};

    /** Pixels per movement step */
    private static int moveStep;

    /**
     * Saved and restored as a short, between the base stats and the skill levels.
     */
    public short statPoints;

    /**
     * Saved and restored as one byte, after all 20 skill levels.
     */
    public byte skillPoints;

    /**
     * Both are set by recalcDerivedStats and copied into maxHp and maxEnergy; maxChargeCalc is
     * recomputed only for roles 0 and 1, so other roles keep its previous value.
     */
    public short maxHpCalc, maxChargeCalc;

    /**
     * Loaded only when the weapon tier is above 1; its image becomes the sheet handed to bodyAnim.
     */
    public SpriteImage battleImage;

    /** Equipped items */
    public Equipment[] actions;

    /** Last movement direction for idle animation selection */
    private byte lastDir;

    /**
     * One level per skill; all 20 are written and read as single bytes, in index order.
     */
    public byte[] skillLevels = new byte[20];

    /** Sprite frame assignments for battle animations (per-player) */
    public byte[] battleFrameIds;

    /** Sprite frame sequence definitions (per-player) */
    public byte[][] battleFrameSets;

    /** Elapsed time since the last charge tick (ms) */
    private long idleTime;

    /** Last recorded timestamp for charge tick */
    private long lastTickTime;

    /** Movement animation phase counter */
    private byte moveTimer;

    /** Per-slot portrait dimensions used by the info panel */
    private static final byte[][] portraitSizes = new byte[][]{{22, 30}, {17, 24}, {17, 34}};

    /**
     * Reads its configuration from playerInfo keys built as "player" + slot + suffix; for example,
     * slot 1 reads its name from "player1.name".
     */
    public Fighter(byte slot, byte[] frameIds, byte[][] frameSets) {
        this.playerIndex = slot;
        this.name = MainCanvas.playerInfo.getString(new StringBuffer("player").append(slot).append(".name").toString());

        // actionIds and eye are filled only while still null.
        if (actionIds == null) {
            actionIds = MainCanvas.playerInfo.getIntArray(new StringBuffer("player").append(slot).append(".hitFrame").toString());
        }

        if (eye == null) {
            eye = MainCanvas.playerInfo.getIntArray(new StringBuffer("player").append(slot).append(".eye").toString());
        }

        // Three equipment slots. Slot 0's tier feeds the battle animation and arrow image, and
        // slot 1's tier picks the weapon sprite sheets.
        this.actions = new Equipment[3];
        this.battleFrameIds = frameIds;
        this.battleFrameSets = frameSets;
        this.size = (byte) MainCanvas.playerInfo.getInt(new StringBuffer("player").append(slot).append(".size").toString());

        // A negative configured size is clamped to 0.
        if (this.size < 0) {
            this.size = 0;
        }
    }

    /**
     * Recompute derived stats from the base stats plus the effects
     * and socket bonuses of all equipped items.
     */
    public void recalcStats() {
        // Accumulates one bonus per stat index, starting at zero, from all three equipment slots.
        int[] statDeltas = new int[stats.length];
        int idx;
        int eIdx;

        // Every slot is dereferenced without a check, so all three actions entries must be set
        // before this runs.
        for (idx = 0; idx < actions.length; idx++) {
            for (eIdx = 0; eIdx < 2; eIdx++) {
                int effType;

                // Kind 2 items look up their effect type per tier; for example, tier 3 reads
                // kindName + "2.eff0Type", while other kinds share one key per kind. A negative
                // type means the effect does not apply.
                if (actions[idx].kind == 2) {
                    effType = MainCanvas.itemInfo.getInt(
                            new StringBuffer().append(Equipment.kindNames[actions[idx].kind])
                                    .append(actions[idx].tier - 1).append(".eff").append(eIdx).append("Type").toString());
                } else {
                    effType = MainCanvas.itemInfo.getInt(
                            new StringBuffer().append(Equipment.kindNames[actions[idx].kind])
                                    .append(".eff").append(eIdx).append("Type").toString());
                }

                if (effType > -1) {
                    statDeltas[effType] += actions[idx].baseEffects[eIdx][0];
                }
            }

            // Each socket is a pair [stat index + 1, amount], with 0 meaning empty; for example,
            // {3, 5} adds 5 to statDeltas[2].
            for (eIdx = 0; eIdx < 3; eIdx++) {
                if (actions[idx].sockets[eIdx][0] > 0) {
                    statDeltas[actions[idx].sockets[eIdx][0] - 1] += actions[idx].sockets[eIdx][1];
                }
            }
        }

        // The subclass may modify the deltas or return a different array, which is then used in
        // place of the original.
        statDeltas = adjustStats(statDeltas);

        // Final stats are displayStats plus the deltas, truncated to short.
        for (idx = 0; idx < stats.length; idx++) {
            stats[idx] = (short) (displayStats[idx] + statDeltas[idx]);
        }
    }

    /** Role-specific stat adjustment hook */
    public abstract int[] adjustStats(int[] deltas);

    public abstract int applySkillBonuses();

    /**
     * Place unit on map grid at the given tile coordinates.
     * Initializes pixel positions, facing, and trail tracking.
     */
    public void setPosition(byte x, byte y, byte dir) {
        // Tile coordinates become the tile's centre pixel; for example, tile (3, 5) gives (56,
        // 88). The target equals the position, so no movement starts.
        this.gridX = x;
        this.gridY = y;
        this.posX = x * 16 + 8;
        this.posY = y * 16 + 8;
        this.targetX = this.posX;
        this.targetY = this.posY;
        this.facing = dir;

        // Only roster slot 0 keeps a trail. Slot 0 holds the current tile, and slots 1 and 2 are
        // set to -1 so followers stay put until the leader moves; slots 3 to 9 start at 0.
        if (this.playerIndex == 0) {
            this.trail = new byte[10][2];
            this.trail[0][0] = x;
            this.trail[0][1] = y;
            this.trail[1][0] = -1;
            this.trail[1][1] = -1;
            this.trail[2][0] = -1;
            this.trail[2][1] = -1;
        }

        // A new map animation is created on every placement, positioned in screen coordinates by
        // subtracting the camera.
        this.tacticAnim = new SpriteAnimation(new StringBuffer().append(playerNames[this.playerIndex]).append("Tactic.ani").toString());
        this.tacticAnim.setPosition(this.posX - Camera.cameraX, this.posY - Camera.cameraY);
    }

    /** Release the map sprite resources */
    public void releaseMapAssets() {
        // Each resource is released only if present, and the field takes the value that release
        // returns.
        if (this.tacticAnim != null) {
            this.tacticAnim = SpriteAnimation.release(this.tacticAnim);
        }

        if (this.tacticImage != null) {
            this.tacticImage = SpriteImage.release(this.tacticImage);
        }
    }

    /** Load battle-specific assets: combat sheet and battle animation */
    public void loadBattleAssets() {
        // The base class takes the attack mode before any battle sprites are loaded.
        super.init(this.getAttackMode());

        // An already loaded base sheet is kept across battles.
        if (this.baseImage == null) {
            this.baseImage = SpriteImage.load(new StringBuffer().append(playerNames[this.playerIndex]).append("Battle0.png").toString());
        }

        // Tier 1 uses only Battle0; tier 3, for example, also loads "Battle2.png".
        int weaponTier = this.actions[1].tier - 1;

        if (weaponTier > 0) {
            this.battleImage = SpriteImage.load(new StringBuffer().append(playerNames[this.playerIndex]).append("Battle").append(weaponTier).append(".png").toString());
        }

        // Each increment plus repaint advances the loading screen, three times over the course of
        // this method.
        ++MainCanvas.frameIndex;
        LoadingScreen.requestRepaint();
        byte equipTier = this.actions[0].tier;
        ++MainCanvas.frameIndex;
        LoadingScreen.requestRepaint();
        Image sheet = null;

        if (this.battleImage != null) {
            sheet = this.battleImage.image;
        }

        // The sheet is null when no tiered battle image was loaded.
        this.bodyAnim = new SpriteAnimation(new StringBuffer().append(playerNames[this.playerIndex]).append("Battle.ani").toString(), sheet,
                this.battleFrameIds, this.battleFrameSets, equipTier);
        // The battle position and the home position both come from the arena slot table row for
        // this roster index.
        this.x = BattleScreen.slotPositions[this.playerIndex][0];
        this.y = BattleScreen.slotPositions[this.playerIndex][1];
        this.homeX = BattleScreen.slotPositions[this.playerIndex][0];
        this.homeY = BattleScreen.slotPositions[this.playerIndex][1];

        // Inactive members get no starting animation.
        if (this.active) {
            this.bodyAnim.setAnimationAt(0, this.x, this.y);
        }

        ++MainCanvas.frameIndex;
        LoadingScreen.requestRepaint();
    }

    /** Release battle assets and cached combat pointers */
    @Override
    public void release() {
        // The base class releases first; then the tiered battle sheet is freed.
        super.release();

        if (this.battleImage != null) {
            this.battleImage = SpriteImage.release(this.battleImage);
        }

        // Clears the pending skill so that a later battle does not start with a stale one.
        this.skill = null;
    }

    public abstract byte getAttackMode();

    public abstract int resetToLevelOne();

    /**
     * Max HP is 4 × baseStats[2] + 4 × level; for example, 10 and level 5 give 60. Roles 0 and 1
     * get 10 × baseStats[3] charge, so 8 gives 80.
     */
    public void recalcDerivedStats() {
        this.maxHpCalc = (short) (this.baseStats[2] * 4 + this.level * 4);

        switch (this.role) {
            case 0:
            case 1:
                this.maxChargeCalc = (short) (this.baseStats[3] * 10);
                break;
            default:
                break;
        }

        // Only the maxima change here; current hp and energy are not clamped.
        this.maxHp = this.maxHpCalc;
        this.maxEnergy = this.maxChargeCalc;
    }

    /** Serialize progression state to save stream */
    public void writeState(DataOutputStream stream) throws IOException {
        // The field order here must match readState exactly: role, level, active flag, exp as an
        // int, hp and energy as shorts, each base stat, stat points, 20 skill bytes, skill points,
        // then the three items.
        stream.writeByte(this.role);
        stream.writeByte(this.level);
        stream.writeBoolean(this.active);
        stream.writeInt(this.exp);
        stream.writeShort(this.hp);
        stream.writeShort(this.energy);

        for (int idx = 0; idx < this.baseStats.length; idx++) {
            stream.writeShort(this.baseStats[idx]);
        }

        stream.writeShort(this.statPoints);

        for (int idx = 0; idx < this.skillLevels.length; idx++) {
            stream.writeByte(this.skillLevels[idx]);
        }

        stream.writeByte(this.skillPoints);

        for (int idx = 0; idx < this.actions.length; idx++) {
            this.actions[idx].writeTo(stream);
        }
    }

    /** Deserialize progression state from save stream */
    public void readState(DataInputStream stream) throws IOException {
        // Reads fields in the order writeState writes them; baseStats must already have the length
        // it had when the data was saved.
        this.role = stream.readByte();
        this.level = stream.readByte();
        this.active = stream.readBoolean();
        this.exp = stream.readInt();
        this.hp = stream.readShort();
        this.energy = stream.readShort();

        for (int idx = 0; idx < this.baseStats.length; idx++) {
            this.baseStats[idx] = stream.readShort();
        }

        this.statPoints = stream.readShort();

        for (int idx = 0; idx < this.skillLevels.length; idx++) {
            this.skillLevels[idx] = stream.readByte();
        }

        this.skillPoints = stream.readByte();

        // Each entry is always replaced by a freshly read Equipment, whether the array existed or
        // not.
        if (this.actions == null) {
            this.actions = new Equipment[3];
        }

        for (int idx = 0; idx < this.actions.length; idx++) {
            this.actions[idx] = new Equipment(stream);
        }

        // Maxima come first, then the base stat computation, then the equipment bonuses (which
        // need the items just read), and skill bonuses last.
        this.recalcDerivedStats();
        this.computeStats();
        this.recalcStats();
        this.applySkillBonuses();
    }

    /** Render map-screen animation sprite */
    public void drawTactic(Graphics g) {
        if (this.active) {
            try {
                // Drawing is skipped for PlayerUnit only while MapScreen.phase is 1 and
                // TalkScene.talkId is 5.
                if (!(this instanceof PlayerUnit) || MapScreen.phase != 1 || TalkScene.talkId != 5) {
                    int weaponTier = this.actions[1].tier - 1;

                    // The weapon-tier sheet is loaded again on every draw call.
                    this.tacticImage = SpriteImage.load(new StringBuffer().append(playerNames[this.playerIndex])
                            .append("Tactic").append(weaponTier).append(".png").toString());

                    if (this.tacticAnim == null) {
                        this.tacticAnim = new SpriteAnimation(new StringBuffer().append(playerNames[this.playerIndex]).append("Tactic.ani").toString());
                    }

                    // Screen position is the map position minus the camera, shifted down by the
                    // map view offset.
                    this.tacticAnim.drawAt(g, this.tacticImage.image,
                            this.posX - Camera.cameraX, this.posY - Camera.cameraY + MapScreen.viewOffsetY);
                }
            } catch (Exception exception) {
                // Any failure is printed and swallowed, so the rest of the frame still draws.
                exception.printStackTrace();
            }
        }
    }

    /**
     * Used when the weapon tier changes; the old sheet is released before the new tier's sheet is
     * loaded.
     */
    public void reloadTacticImage() {
        int weaponTier = this.actions[1].tier - 1;

        if (this.tacticImage != null) {
            this.tacticImage = SpriteImage.release(this.tacticImage);
        }

        this.tacticImage = SpriteImage.load(new StringBuffer().append(playerNames[this.playerIndex])
                .append("Tactic").append(weaponTier).append(".png").toString());
    }

    /** Render unit sprite on combat arena at battle position */
    public void draw(Graphics g) {
        // The unit is hidden when inactive, dead, or (for Player2) during a skill effect or move
        // whose animParams[3] parses to 2.
        boolean visible = true;

        if (!this.active) {
            visible = false;
        }

        if (this instanceof Player2 && (BattleScreen.state == BattleScreen.STATE_SKILL_EFFECT || BattleScreen.state == BattleScreen.STATE_SKILL_MOVE)
                && BattleScreen.currentSkill != null
                && Integer.parseInt(BattleScreen.currentSkill.animParams[3]) == 2) {
            visible = false;
        }

        if (this.turnState == Actor.DEAD) {
            visible = false;
        }

        if (visible) {
            if (this.baseImage == null) {
                this.baseImage = SpriteImage.load(new StringBuffer().append(
                        playerNames[this.playerIndex]).append("Battle0.png").toString());
            }

            // The base sheet is reloaded lazily if a release cleared it.
            this.bodyAnim.drawAt(g, this.baseImage.image, this.x, this.y);

            // The cast overlay draws only while the arena's casting sheet is loaded.
            if (BattleScreen.castingImage != null) {
                this.castAnim.drawAt(g, BattleScreen.castingImage.image, this.x, this.y);
            }

            // Null buff slots are skipped.
            for (int idx = 0; idx < this.buffs.length; ++idx) {
                if (this.buffs[idx] != null) {
                    this.buffs[idx].paint(g);
                }
            }
        }

        // The tomb layer is drawn even when the unit itself is hidden or inactive.
        this.actionAnim.drawAt(g, null, this.x, this.y);
    }

    /** Draw portrait head icon in UI panels */
    public void drawIcon(Graphics g, int x, int y) {
        // The head strip holds 12-pixel icons side by side; clipping to 12×12 and shifting left by
        // playerIndex × 12 shows one icon, so index 2 draws the strip at x - 24.
        if (this.active) {
            if (BattleScreen.background == null) {
                BattleScreen.background = SpriteImage.load("/battleHead.png");
            }

            g.setClip(x, y, 12, 12);
            g.drawImage(BattleScreen.background.image, x - this.playerIndex * 12, y, 0);
        }
    }

    /** Render health and charge bar gauges with numeric readouts */
    public void drawStatusBars(Graphics g, int x, int y, int width, int height) {
        if (this.active) {
            // Centres the bars in the given width; for example, width 80 with barWidth 60 gives an
            // offset of 10, and a too-narrow width clamps the offset to 0.
            int offset = (width - BattleScreen.barWidth) / 2;

            if (offset < 0) {
                offset = 0;
            }

            int left = x + offset;

            MainCanvas.drawText(g, this.name, 99, 0, left, y, 0, 3221528, false, 0);
            // Layout from the top: name, then the 2-pixel HP bar one font height lower, then the
            // HP fraction 4 down, then the energy bar 6 further, then its fraction 4 below that.
            y += GameConfig.fontHeight;
            MainCanvas.drawProgressBar(g, false, this.hp, this.maxHp,
                    left, y, BattleScreen.barWidth, 2, 51456, 24832);
            y += 4;
            MainCanvas.drawFraction(g, this.hp, this.maxHp, 24,
                    left + BattleScreen.barWidth + 1, y, 0);
            y += 6;
            MainCanvas.drawProgressBar(g, false, this.energy, this.maxEnergy,
                    left, y, BattleScreen.barWidth, 2,
                    barColors[this.playerIndex][0], barColors[this.playerIndex][1]);
            y += 4;
            MainCanvas.drawFraction(g, this.energy, this.maxEnergy, 24,
                    left + BattleScreen.barWidth + 1, y, 0);
        }
    }

    /** Render larger info panel with portrait, bars, level and experience */
    public void drawInfoPanel(Graphics g, int x, int y, int width, int height) {
        if (this.active) {
            // The map sheet and animation are created on demand, because the panel can be shown
            // while map assets are released.
            if (this.tacticImage == null) {
                int weaponTier = this.actions[1].tier - 1;

                this.tacticImage = SpriteImage.load(new StringBuffer().append(
                                playerNames[this.playerIndex]).append("Tactic").append(weaponTier).append(".png").toString());
            }

            if (this.tacticAnim == null) {
                this.tacticAnim = new SpriteAnimation(new StringBuffer().append(playerNames[this.playerIndex]).append("Tactic.ani").toString());
            }

            int left = x + 20;
            // For example, with height 40, slot 0's portrait height 30 gives (40 - 30) / 2 + 30 =
            // 35, so the portrait is drawn at y + 35.
            int portraitY = (height - portraitSizes[this.playerIndex][1]) / 2 + portraitSizes[this.playerIndex][1];

            if (portraitY < 0) {
                portraitY = 0;
            }

            this.tacticAnim.drawAt(g, this.tacticImage.image, left, y + portraitY);
            left += 25;
            // Every slot uses slot 2's portrait height for the bars; a panel shorter than that
            // gets height - 1, so height 30 gives 29 and top (30 - 29) / 2 = 0.
            int barHeight = portraitSizes[2][1];

            if (barHeight > height) {
                barHeight = height - 1;
            }

            int top = (height - barHeight) / 2;

            if (top < 0) {
                top = 0;
            }

            MainCanvas.drawProgressBar(g, true, this.hp, this.maxHp,
                    left, y + top, 2, barHeight, 51456, 24832);
            left += 4;
            MainCanvas.drawProgressBar(g, true, this.energy, this.maxEnergy,
                    left, y + top, 2, barHeight,
                    barColors[this.playerIndex][0], barColors[this.playerIndex][1]);
            // Text starts 20 pixels right of the second bar.
            left += 20;

            StringBuffer text = new StringBuffer(MainCanvas.systemInfo.getString("status.level"));
            text.append(this.level);
            text.append(" ");
            text.append(MainCanvas.playerInfo.getStringArray(new StringBuffer("player").append(this.playerIndex).append(".title").toString())[0]);
            MainCanvas.drawText(g, text.toString(), 99, 0, left, y + top, 0, 3221528, false, 0);
            top += GameConfig.fontHeight + 2;

            text = new StringBuffer(MainCanvas.systemInfo.getString("status.exp"));
            text.append(this.exp);
            text.append("/");
            // The shown requirement is level × expPlus; for example, level 4 with expPlus 100
            // prints exp/400.
            text.append(this.level * MainCanvas.playerInfo.getInt("expPlus"));
            MainCanvas.drawText(g, text.toString(), 99, 0, left, y + top, 0, 3221528, false, 0);
        }
    }

    /** Set the walking direction from the direction keys held down */
    public void handleDirectionPressed() {
        // Keys 3 to 6 map to facings 1 to 4, and later checks win when several are held, so keys 3
        // and 6 together give facing 4.
        if (MainCanvas.pressedKeys.isPressed(3)) {
            this.facing = 1;
        }

        if (MainCanvas.pressedKeys.isPressed(4)) {
            this.facing = 2;
        }

        if (MainCanvas.pressedKeys.isPressed(5)) {
            this.facing = 3;
        }

        if (MainCanvas.pressedKeys.isPressed(6)) {
            this.facing = 4;
        }
    }

    /** Switch to the matching idle direction when a direction key is released */
    public void handleDirectionReleased() {
        // Only the first released key, in order 3, 4, 5, 6, is considered, and it switches to idle
        // (walk facing + 4) only if the unit is walking that way.
        if (MainCanvas.releasedKeys.isPressed(3)) {
            if (this.facing == 1) {
                this.facing = 5;
            }
        } else if (MainCanvas.releasedKeys.isPressed(4)) {
            if (this.facing == 2) {
                this.facing = 6;
            }
        } else if (MainCanvas.releasedKeys.isPressed(5)) {
            if (this.facing == 3) {
                this.facing = 7;
            }
        } else if (MainCanvas.releasedKeys.isPressed(6) && this.facing == 4) {
            this.facing = 8;
        }
    }

    /**
     * Advance overworld movement interpolation and charge accumulation.
     * Charge increases once per second while on the map.
     */
    public void updateMovement() {
        if (this.tacticAnim == null) {
            this.tacticAnim = new SpriteAnimation(
                    new StringBuffer().append(playerNames[this.playerIndex]).append("Tactic.ani").toString());
        }

        // PlayerUnit followers head for the leader's trail slot 1, its previous tile, once both
        // coordinates are non-negative; the -1 marker from setPosition keeps them in place.
        if (this instanceof PlayerUnit && MainCanvas.units[0].trail[1][0] >= 0
                && MainCanvas.units[0].trail[1][1] >= 0) {
            this.targetX = MainCanvas.units[0].trail[1][0] * 16 + 8;
            this.targetY = MainCanvas.units[0].trail[1][1] * 16 + 8;
        }

        // The first call only starts the clock.
        if (this.lastTickTime == 0L) {
            this.lastTickTime = System.currentTimeMillis();
        }

        this.idleTime = System.currentTimeMillis() - this.lastTickTime;

        // Each tick adds baseStats[4] / 10 + 1, so 25 gives +3, capped at maxEnergy. Only one tick
        // happens per call, and the clock restarts at the current time, so time beyond the second
        // is not carried over.
        if (this.idleTime >= 1000L) {
            this.energy += this.baseStats[4] / 10 + 1;

            if (this.energy > this.maxEnergy) {
                this.energy = this.maxEnergy;
            }

            this.idleTime -= 1000L;
            this.lastTickTime = System.currentTimeMillis();
        }

        this.updateFacingFromMove();
        // Facing is updated every frame, but position only changes while screenState is 7.
        if (MainCanvas.screenState == 7) this.stepTowardTarget();

        // A finished map animation (index -1) is restarted at animation 0.
        if (this.tacticAnim.animIndex == -1) {
            this.tacticAnim.setAnimationAt(0, this.posX - Camera.cameraX, this.posY - Camera.cameraY);
        }
    }

    /** Update combat animation, transition to idle or attack frame as needed */
    @Override
    public void update() {
        if (this.active) {
            super.update();
            this.bodyAnim.update();

            // When a battle animation ends, the next one is chosen: 2 if a skill is pending or
            // this is the acting unit in STATE_EFFECT, 5 if turnState is positive, otherwise idle
            // 0.
            if (this.bodyAnim.animIndex == -1) {
                if (this.skill != null || BattleScreen.state == BattleScreen.STATE_EFFECT && this == BattleScreen.activeUnit) {
                    this.bodyAnim.setAnimationAt(2, this.x, this.y);
                } else if (this.turnState > 0) {
                    this.bodyAnim.setAnimationAt(5, this.x, this.y);
                } else {
                    this.bodyAnim.setAnimationAt(0, this.x, this.y);
                }
            }
        }
    }

    /** Update movement history trail when a new tile is entered */
    private void updateTrail() {
        // A change of target tile shifts entries down one slot from the end (8 into 9 … 0 into 1)
        // and stores the target tile in slot 0, so slot 1 becomes the tile just left. An entry
        // with a zero coordinate is not copied, and its destination keeps its old value.
        if (this.targetX / 16 != this.trail[0][0] || this.targetY / 16 != this.trail[0][1]) {
            for (int idx = this.trail.length - 2; idx >= 0; --idx) {
                if (this.trail[idx][0] != 0 && this.trail[idx][1] != 0) {
                    this.trail[idx + 1][0] = this.trail[idx][0];
                    this.trail[idx + 1][1] = this.trail[idx][1];
                }
            }

            this.trail[0][0] = (byte) (this.targetX / 16);
            this.trail[0][1] = (byte) (this.targetY / 16);
        }
    }

    /** Derive facing direction from movement delta for animation selection */
    private void updateFacingFromMove() {
        // Player2 and MapScreen.phase 1 are skipped. Horizontal movement takes priority over
        // vertical, and standing still picks idle lastDir + 4, or 5 if the unit has never moved.
        if (!(this instanceof Player2) && MapScreen.phase != 1) {
            if (this.targetX > this.posX) {
                this.facing = 4;
                this.lastDir = 4;
            } else if (this.targetX < this.posX) {
                this.facing = 3;
                this.lastDir = 3;
            } else if (this.targetY > this.posY) {
                this.facing = 2;
                this.lastDir = 2;
            } else if (this.targetY < this.posY) {
                this.facing = 1;
                this.lastDir = 1;
            } else if (this.lastDir == 0) {
                this.facing = 5;
            } else {
                this.facing = (byte) (this.lastDir + 4);
            }
        }
    }

    /**
     * Step toward target position on map. Handles directional sprite
     * animation and camera panning for the controlled unit.
     */
    private void stepTowardTarget() {
        this.gridX = (byte) (this.posX / 16);
        this.gridY = (byte) (this.posY / 16);
        // The threshold is 1 and the counter is reset inside the block, so the block runs on every
        // call.
        ++this.moveTimer;

        if (this.moveTimer >= 1) {
            this.tacticAnim.setPosition(this.posX - Camera.cameraX, this.posY - Camera.cameraY);
            this.tacticAnim.update();

            // Player2 picks a new step only after reaching its target; other units pass this test
            // every call but only update their animation, since the cases below move Player2
            // alone.
            if ((this.posX == this.targetX && this.posY == this.targetY || !(this instanceof Player2)) && this.facing >= 1) {
                if (this.tacticAnim.animIndex != this.facing - 1) {
                    this.tacticAnim.setAnimationAt(this.facing - 1, this.posX - Camera.cameraX, this.posY - Camera.cameraY);
                }

                // One tile per step; this shared static also sets the pixel speed below.
                moveStep = 16;

                switch (this.facing) {
                    case 1:
                        // The target extends one tile in the facing direction only if Camera
                        // reports the pixel there as passable; otherwise Player2 stays put.
                        if (this instanceof Player2
                                && Camera.isPassable(this.posX, this.posY - moveStep)) {
                            this.targetY = this.posY - moveStep;
                        }
                        break;
                    case 2:
                        if (this instanceof Player2
                                && Camera.isPassable(this.posX, this.posY + moveStep)) {
                            this.targetY = this.posY + moveStep;
                        }
                        break;
                    case 3:
                        if (this instanceof Player2
                                && Camera.isPassable(this.posX - moveStep, this.posY)) {
                            this.targetX = this.posX - moveStep;
                        }
                        break;
                    case 4:
                        if (this instanceof Player2
                                && Camera.isPassable(this.posX + moveStep, this.posY)) {
                            this.targetX = this.posX + moveStep;
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        if (this.tacticAnim.animIndex != this.facing - 1) {
                            this.tacticAnim.setAnimationAt(this.facing - 1,
                                    this.posX - Camera.cameraX, this.posY - Camera.cameraY);
                        }
                    default:
                        break;
                }
            }

            this.moveTimer = 0;
        }

        // Speed is half of moveStep, so 8 pixels per call and two calls per tile. Before any unit
        // has set moveStep it is 0 and nothing moves.
        byte speed = (byte) (moveStep / 2);

        if (this.posX < this.targetX) {
            this.posX += speed;

            // The camera follows Player2 to the right only while it has room before the map edge
            // and the unit is past half the screen; viewRight moves with cameraX.
            if (this instanceof Player2
                    && Camera.cameraX < Camera.mapWidth - GameConfig.screenWidth
                    && this.posX > GameConfig.screenWidth / 2) {
                Camera.cameraX += speed;
                Camera.viewRight += speed;
            }
        } else if (this.posX > this.targetX) {
            this.posX -= speed;

            if (this instanceof Player2 && Camera.cameraX > 0
                    && this.posX < Camera.mapWidth - GameConfig.screenWidth / 2) {
                Camera.cameraX -= speed;
                Camera.viewRight -= speed;
            }
        }

        if (this.posY < this.targetY) {
            this.posY += speed;

            // Vertical panning follows the same rule, using the view height and keeping viewBottom
            // in step with cameraY.
            if (this instanceof Player2
                    && Camera.cameraY < Camera.mapHeight - Camera.viewHeight
                    && this.posY > Camera.viewHeight / 2) {
                Camera.cameraY += speed;
                Camera.viewBottom += speed;
            }
        } else if (this.posY > this.targetY) {
            this.posY -= speed;

            if (this instanceof Player2 && Camera.cameraY > 0
                    && this.posY < Camera.mapHeight - Camera.viewHeight / 2) {
                Camera.cameraY -= speed;
                Camera.viewBottom -= speed;
            }
        }

        // The trail is created only by setPosition for roster slot 0, so the Player2 unit must
        // have been placed from that slot.
        if (this instanceof Player2) {
            this.updateTrail();
        }
    }

    public void initExtras() {
        // Reads "player<i>.throw" as [animation file, image file, step], with entry 2 parsed as
        // the step.
        String[] throwInfo = MainCanvas.playerInfo.getStringArray(
                new StringBuffer("player").append(this.playerIndex).append(".throw").toString());

        if (throwInfo.length > 1) {
            this.effectAnim = new SpriteAnimation(throwInfo[0]);

            // PlayerOne takes its projectile image from slot 0's tier instead of entry 1; for
            // example, tier 2 loads "arrow1.png".
            if (this instanceof PlayerOne) {
                int arrowTier = this.actions[0].tier - 1;

                this.effectImage = SpriteImage.load(new StringBuffer("arrow").append(arrowTier).append(".png").toString());
            } else {
                this.effectImage = SpriteImage.load(throwInfo[1]);
            }

            this.step = Integer.parseInt(throwInfo[2]);
        }
    }
}
