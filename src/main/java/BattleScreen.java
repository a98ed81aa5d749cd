/*
 * Runs a turn-based battle as a state machine driven by the state byte. enter builds the enemies
 * and loads shared sprites and music, the start key then launches a thread that loads each party
 * unit's battle assets, and waitState opens the turn loop once that thread sets battleReady. Each
 * call to update advances animations, runs the handler for the current state, and then checks for
 * a win (every enemy at Actor.DEAD or beyond) or a defeat (every active party unit on body
 * animation 5). paint draws the same state and handleKey sends input to the menu handlers. Nearly
 * everything is shared through static fields such as activeUnit, targets, currentSkill and
 * selectedIndex, so menus, targeting and damage must run in the order the states impose, and
 * release frees the battle's resources and revives fallen party units at 1 hp.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements Runnable {
	/**
	 * Current state, one of the STATE_ constants; update, paint, drawHud and handleKey each switch
	 * on it, and setState runs the entry step for most values.
	 */
	public static byte state;
	/**
	 * Step of the caster cut-in run by updateCaster: 0 is idle, and 1 to 4 are the slide, hold,
	 * flash and wait steps.
	 */
	private static byte casterPhase;
	/**
	 * Only step 0 is handled by drawMessage and handleRootKey; endBattle resets it to 0.
	 */
	private static byte endPhase;
	/**
	 * Command row: 0 attack, 1 skill, 2 item, 3 escape. It also tells chooseTarget,
	 * chooseAllyTarget and moveCursor which command is being aimed.
	 */
	private static byte menuCursor;
	/**
	 * Index into enemies, or into MainCanvas.units when targetMode is 6 or 7; updateTargets always
	 * puts this entry in targets[0].
	 */
	public static byte selectedIndex;
	/**
	 * skillIndex points into skillIndices, and skillScroll is the row (0 to 2) holding the
	 * selection frame, so the visible list starts at skillIndex - skillScroll.
	 */
	private static byte skillIndex;
	private static byte skillScroll;
	/**
	 * itemIndex is a MainCanvas.slots index, and itemScroll is the frame's row in the visible
	 * window, which starts at itemIndex - itemScroll.
	 */
	private static byte itemIndex;
	private static byte itemScroll;
	/**
	 * Set by drawItemMenu on each paint; handleItemKey uses it to clamp and wrap itemScroll, so
	 * the item menu must have been painted before keys reach it.
	 */
	private static int visibleRows;
	/**
	 * Recomputed on every paint by drawBottomBar as fontHeight + 24.
	 */
	public static byte panelHeight;

	public static final int[][] slotPositions = new int[][] { { 205, 126 },
			{ 205, 216 } };
	public final static int[][] positionTable = new int[][] { { 30, 126 },
			{ 30, 216 }, { 80, 126 }, { 80, 216 } };
	public static byte barWidth = 37;

	/**
	 * Copied from Camera.stageId in enter. It selects the music, the enemy count, the loot level
	 * cap, whether escape is allowed, and the stage passed back to LoadingScreen on exit.
	 */
	private static byte battleId;

	public Monster[] enemies;

	public static SpriteImage background;

	public static SpriteImage skillCostIcon;

	/**
	 * Actor whose turn it is, chosen by pickActingUnit. Most state handlers act on it, and release
	 * clears it.
	 */
	public static Actor activeUnit;

	/**
	 * Up to four actors hit by the current action, with targets[0] always the selected one;
	 * updateTargets rebuilds it on each targeting key.
	 */
	public static Actor[] targets;

	static final byte STATE_BOOT = 0;
	static final byte STATE_TURN_PRE = 1;
	static final byte STATE_WIN = 2;
	static final byte STATE_DROP = 3;
	private static final byte STATE_STRIKE = 7;
	static final byte STATE_COMMAND = 8;
	static final byte STATE_SKILL_MENU = 9;
	static final byte STATE_ITEM = 10;
	public static final byte STATE_MOVE = 11;
	static final byte STATE_BATTLE = 12;
	static final byte STATE_SKILL_EFFECT = 13;
	static final byte STATE_TARGET = 14;
	static final byte STATE_ALLY = 15;
	static final byte STATE_SKILL_MOVE = 16;
	static final byte STATE_EFFECT = 17;
	static final byte STATE_APPLY = 18;
	private static final byte STATE_DYING = 19;
	static final byte STATE_BUFF = 20;
	private static final byte STATE_SHOT = 21;
	static final byte STATE_DEFEAT = 22;
	static final byte STATE_CASTER = 23;
	static final byte STATE_ESCAPE_FAILED = 24;

	/**
	 * Spot where a mode 0 unit stops beside its target, set by playAttackAnim and used by
	 * updateMove and updateAttack for the walk there and back.
	 */
	private static int attackX;
	private static int attackY;
	private static SpriteAnimation bloodAnim;
	private static SpriteImage bloodImage;

	/**
	 * Where the shared blood animation is drawn, set to 16 px above the last target that
	 * applyDamage hit.
	 */
	private static int effectX;
	private static int effectY;

	private static SpriteImage smallNumImage;
	private static SpriteImage bigNumImage;
	private static SpriteImage alertImage;

	/**
	 * Map position given to enter and handed back to LoadingScreen when the battle is left by
	 * escape or exitBattle.
	 */
	private static int screenX;
	private static int screenY;
	/**
	 * Width of ten characters, used for the skill menu panel.
	 */
	private static int statusWidth;

	/**
	 * Slot numbers of the skills the unit has learned and that have a name, filled by
	 * openSkillMenu; skillNames, skillCosts and skillTimes are parallel to it.
	 */
	private static byte[] skillIndices;

	private static String[] skillNames;

	private static short[] skillCosts;

	private static short[] skillTimes;

	/**
	 * Up to six effect animations for the current skill. In per-target placement, entry i follows
	 * targets[i]; in the other placements only entry 0 is set.
	 */
	private static SpriteAnimation[] skillAnims;

	private static SpriteImage skillEffectImage;

	/**
	 * Experience per party unit, indexed like MainCanvas.units. enter allocates three entries,
	 * startWin fills them and rollDrop adds them to the units.
	 */
	private static short[] expGains;

	/**
	 * Item rolled by rollDrop and shown by drawLoot. lootSlot is the bag slot it went to, or -1
	 * when no slot was free.
	 */
	private static Equipment lootItem;

	private static int lootSlot;

	public static Skill currentSkill;

	public static SpriteImage castingImage;

	public static SpriteAnimation cursorAnim;

	/**
	 * Toggled by key 0 in any state except STATE_DEFEAT; when set, drawOverlay draws each living
	 * enemy's link to its target.
	 */
	private static boolean showTargetLinks = false;

	/**
	 * Left edge of the 30 px highlight band in drawLink. It moves 6 px per update and wraps from
	 * past the screen width to -30.
	 */
	private static int scrollX = 0;

	private static Actor dyingActor;

	/**
	 * Six rows of five rising thresholds. applySkillEffect picks rows by target guard / 50,
	 * interpolates between two adjacent rows, and compares a 0-99 roll against the result.
	 */
	private final static byte[][] magicChances = new byte[][] {
			{ 0, 0, 0, 0, 100 }, { 0, 2, 13, 46, 100 },
			{ 1, 7, 31, 80, 100 }, { 1, 19, 67, 93, 100 },
			{ 11, 45, 85, 99, 100 }, { 25, 80, 96, 99, 100 } };

	/**
	 * Result code of the last applyDamage roll. updateAttack passes it to castStatusEffects as the
	 * condition that passives are matched against.
	 */
	private static byte lastHitType;
	/**
	 * Passed as effectParam when a skill rider or an item goes through castStatusEffects.
	 */
	private static byte lastParam;

	/**
	 * Recipients of the last castStatusEffects call; updateMultiTarget polls their buff animations
	 * before the turn moves on.
	 */
	public static Actor[] actors;

	public static MusicPlayer2 battleMusic;
	public static MusicPlayer2 battleWinMusic;

	/**
	 * Next slot in activeUnit.buffs for playNextBuff to examine; pickActingUnit resets it to 0 for
	 * each new turn.
	 */
	public static int pendingIndex;

	private static Buff activeBuff;

	/**
	 * Chooses the route after the cursor animation in updateSkillCursor: false checks for a caster
	 * cut-in, and true plays the shot animation through showShot.
	 */
	private static boolean inBattleFlag = false;

	private static SpriteAnimation shotAnim;

	private static SpriteImage shotImage;

	public static Thread battleThread;

	public static boolean battleReady;

	public static byte loadedUnits;

	public static String deathText;

	/**
	 * One animation per monster attack index, created on first use by playHitAnim. enter sizes the
	 * array at 3, and update and paint walk it on every frame.
	 */
	public static SpriteAnimation[] attackEffects;

	/**
	 * Row of Skill.table whose key matched currentSkill, found by updateSkillCursor. It picks the
	 * caster animation and the flash colour.
	 */
	private static byte skillType;

	private static SpriteAnimation casterAnim;

	private static short casterX;

	private static short casterY;

	/**
	 * Frame counter for the hold, flash and wait steps of the caster cut-in, reset to 0 at each
	 * change of step.
	 */
	private static byte casterTimer;

	/**
	 * When true, a party unit whose buffs are done attacks enemies[0] at once instead of opening
	 * the command menu; release clears it.
	 */
	public static boolean allowEnemyAct;

	/**
	 * Area shape read by updateTargets: 0-1 single enemy, 2 cross, 3 row, 4 column, 5 all enemies,
	 * 6 one party unit, 7 whole party.
	 */
	public static byte targetMode;

	/**
	 * Body of battleThread. battleReady is false while assets load, and waitState leaves
	 * STATE_BOOT once it turns true.
	 */
	public void run() {
		battleReady = false;
		loadUnitAssets();
		battleReady = true;
	}

	/**
	 * Must run before update or paint. It allocates targets, expGains and attackEffects, and it
	 * loads the blood, casting and cursor sprites that later states draw without null checks.
	 */
	public void enter(int x, int y) {
		loadedUnits = 0;
		battleId = Camera.stageId;

		screenX = x;
		screenY = y;

		// enemy.info stays loaded for the whole battle, and release drops it again.
		if (MainCanvas.enemyInfo == null) {
			MainCanvas.enemyInfo = new PropertyFile("/enemy.info");
		}
		statusWidth = GameConfig.charWidth * 10;

		// Music objects exist only with sound on; release and startWin test the same flag before
		// using them.
		if (MainCanvas.soundEnabled) {
			// Stages -1, 7, 11, 24, 29 and 30 get the boss track; buildEnemies gives the same ids
			// fixed enemy counts.
			switch (battleId) {
			case -1:
			case 7:
			case 11:
			case 24:
			case 29:
			case 30:
				battleMusic = new MusicPlayer2("/bossBGM.mid", "audio/midi",
						true, true);
				break;
			default:
				battleMusic = new MusicPlayer2("/battleBGM.mid", "audio/midi",
						true, true);
				break;
			}
			battleMusic.play();
			battleWinMusic = new MusicPlayer2("/battleWin.mid", "audio/midi",
					true, false);
		}

		bloodAnim = new SpriteAnimation("bloodSmall.ani");
		bloodImage = SpriteImage.load("/bloodSmall.png");
		castingImage = SpriteImage.load("/casting.png");
		cursorAnim = new SpriteAnimation("star.ani");

		// Frees each party unit's map assets and clears any pending camera event before battle
		// assets are loaded.
		resetBattleUnits();

		MainCanvas.tacticInfo = null;
		LoadingScreen.requestRepaint();

		MainCanvas.frameIndex = 0;
		// Cleared so waitState holds STATE_BOOT until loadUnitAssets has run on the new thread.
		battleReady = false;

		buildEnemies();
		LoadingScreen.requestRepaint();

		setState(STATE_BOOT);
		LoadingScreen.requestRepaint();

		// Allocated after setState(STATE_BOOT), which has no entry step, so nothing reads targets
		// before this line.
		targets = new Actor[4];
		expGains = new short[3];
		LoadingScreen.requestRepaint();

		deathText = MainCanvas.systemInfo.getString("battle.death");
		// Three slots, one per monster attack index, filled lazily by playHitAnim.
		attackEffects = new SpriteAnimation[3];
	}

	/**
	 * Undoes enter: sprites, music and enemies are released, the enemy data is dropped, and the
	 * map's tactic data is reloaded.
	 */
	public void release() {
		if (attackEffects != null) {
			for (byte i = 0; i < attackEffects.length; i++) {
				if (attackEffects[i] != null) {
					attackEffects[i] = SpriteAnimation
							.release(attackEffects[i]);
				}
			}
		}
		background = SpriteImage.release(background);
		bloodImage = SpriteImage.release(bloodImage);
		castingImage = SpriteImage.release(castingImage);
		bigNumImage = SpriteImage.release(bigNumImage);
		smallNumImage = SpriteImage.release(smallNumImage);
		// Music was created only with sound on, so it is closed under the same flag.
		if (MainCanvas.soundEnabled) {
			battleMusic.close();
			battleWinMusic.close();
			battleMusic = null;
			battleWinMusic = null;
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].release();
			enemies[i] = null;
		}
		enemies = null;
		lootItem = null;

		// Fallen party units leave the battle with 1 hp and turnState IDLE, so they are not still
		// marked dead on the map.
		for (int i = 0; i < MainCanvas.units.length; i++) {
			MainCanvas.units[i].release();
			if (MainCanvas.units[i].hp <= 0) {
				MainCanvas.units[i].hp = 1;
				MainCanvas.units[i].turnState = Actor.IDLE;
			}
		}
		activeUnit = null;
		if (MainCanvas.enemyInfo != null) {
			MainCanvas.enemyInfo = null;
		}
		// enter cleared tacticInfo, so it is loaded again here for the map screen.
		if (MainCanvas.tacticInfo == null) {
			MainCanvas.tacticInfo = new PropertyFile("/tactic.info");
		}
		if (skillAnims != null) {
			for (int i = 0; i < skillAnims.length; i++) {
				skillAnims[i] = SpriteAnimation.release(skillAnims[i]);
			}
		}
		if (skillEffectImage != null) {
			skillEffectImage = SpriteImage.release(skillEffectImage);
		}

		allowEnemyAct = false;
	}

	/**
	 * Stores the state first, then runs that state's entry step. States without a case (BOOT,
	 * BATTLE, APPLY, BUFF, SHOT, DEFEAT, ESCAPE_FAILED) only change the byte. Code that assigns
	 * state directly skips these steps; returning to STATE_COMMAND that way, for example, keeps
	 * menuCursor where it was.
	 */
	public void setState(byte newState) {
		state = newState;
		switch (state) {
		// The unit that just acted drops to gauge 0, so pickActingUnit, which needs 10000, will
		// not pick it again until it refills.
		case STATE_TURN_PRE:
			if (activeUnit != null) {
				activeUnit.gauge = 0;
			}
			break;
		case STATE_WIN:
			startWin();
			break;
		case STATE_DROP:
			rollDrop();
			break;
		case STATE_STRIKE:
			playHitAnim();
			break;
		case STATE_COMMAND:
			menuCursor = 0;
			break;
		case STATE_SKILL_MENU:
			openSkillMenu();
			break;
		case STATE_ITEM:
			resetCounters();
			break;
		case STATE_MOVE:
			playAttackAnim();
			break;
		case STATE_SKILL_EFFECT:
			loadSkillEffect();
			break;
		case STATE_TARGET:
			chooseTarget();
			break;
		case STATE_ALLY:
			chooseAllyTarget();
			break;
		case STATE_SKILL_MOVE:
			noop();
			break;
		case STATE_EFFECT:
			showUnitEffect();
			break;
		case STATE_DYING:
			startDying();
			break;
		case STATE_CASTER:
			startCasterEffect();
			break;
		}
	}

	/**
	 * The animation file comes from column 1 of the matched Skill.table row. Step 1 starts the
	 * slide from the top of the screen at its horizontal centre.
	 */
	private static void startCasterEffect() {
		casterAnim = new SpriteAnimation("caster" + Skill.table[skillType][1]
				+ ".ani");
		casterPhase = 1;
		casterX = (short) (GameConfig.screenWidth / 2);
		casterY = 0;
		casterTimer = 0;
	}

	private static void resetCounters() {
		itemIndex = 0;
		itemScroll = 0;
	}

	/**
	 * Entered by the confirm key on the win panel. Experience is added first, then an item may be
	 * rolled into the bag; with no drop the battle is left at once.
	 */
	private void rollDrop() {
		for (int i = 0; i < MainCanvas.units.length; i++) {
			short exp = expGains[i];
			MainCanvas.units[i].exp += exp;
			// At most one level is gained per battle, because the threshold level × expPlus is
			// tested once. Example: level 3 with expPlus 100 needs 300; exp 280 + 50 gives level 4
			// with 30 left, +5 stat points, +1 skill point, and full hp and energy.
			if (MainCanvas.units[i].exp >= MainCanvas.units[i].level
					* MainCanvas.playerInfo.getInt("expPlus")) {
				MainCanvas.units[i].exp -= MainCanvas.units[i].level
						* MainCanvas.playerInfo.getInt("expPlus");
				MainCanvas.units[i].level++;
				MainCanvas.units[i].statPoints += 5;
				MainCanvas.units[i].skillPoints++;
				MainCanvas.units[i].hp = MainCanvas.units[i].maxHp;
				MainCanvas.units[i].energy = MainCanvas.units[i].maxEnergy;
			}
		}

		// Percent chance of a drop: none on stage -1, certain on the listed stages, otherwise the
		// "drop" value times the enemy count (drop 10 with three enemies gives 30).
		int dropRate;
		switch (MapScreen.mapId) {
		case -1:
			dropRate = 0;
			break;
		case 7:
		case 11:
		case 17:
		case 18:
		case 19:
		case 24:
		case 29:
		case 30:
			dropRate = 100;
			break;
		default:
			dropRate = MainCanvas.playerInfo.getInt("drop") * enemies.length;
			break;
		}

		// With no drop, exitBattle starts the map load directly, so the loot panel never appears.
		if (MainCanvas.randomInRange(0, 99) < dropRate) {
			byte kind;
			int level;
			// A roll of 1 from randomInRange(1, 1000) gives kind 8 at level 1; every other roll
			// picks kind 0-7 at a level near the stage level.
			if (MainCanvas.randomInRange(1, 1000) == 1) {
				kind = 8;
				level = 1;
			} else {
				kind = (byte) MainCanvas.randomInRange(0, 7);
				byte levelCap;
				switch (battleId) {
				case 17:
				case 18:
				case 19:
					levelCap = MapScreen.trialLevel;
					break;
				default:
					levelCap = MapScreen.mapLevel;
					break;
				}
				// Level is within one of the cap, clamped to 1-25; a cap of 1 gives a range of
				// 0-2, and a 0 becomes 1.
				level = MainCanvas.randomInRange(levelCap - 1, levelCap + 1);
				if (level < 1) {
					level = 1;
				} else if (level > 25) {
					level = 25;
				}
			}

			lootSlot = -1;
			// Kinds 5 and 6 stack: they first look for a slot of the same kind and tier with fewer
			// than 10 charges. Tier is (level-1)/5+1, as Equipment sets it, so levels 1-5 are tier 1.
			if (kind == 5 || kind == 6) {
				for (int i = 0; i < MainCanvas.slots.length; i++) {
					if (MainCanvas.slots[i] != null
							&& (MainCanvas.slots[i]).kind == kind
							&& MainCanvas.slots[i].tier == (byte) ((level - 1) / 5 + 1)
							&& MainCanvas.slots[i].charges < 10) {
						lootSlot = i;
						break;
					}
				}
			}
			// Otherwise the first empty slot, or one with level 0, is used. lootSlot stays -1 when
			// the bag is full, and drawLoot shows the full text.
			if (lootSlot == -1) {
				for (int i = 0; i < MainCanvas.slots.length; i++) {
					if (MainCanvas.slots[i] == null) {
						lootSlot = i;
						break;
					} else if ((MainCanvas.slots[i]).level <= 0) {
						lootSlot = i;
						break;
					}
				}
			}

			// Kind 7 takes an extra random tier from 1 to 10; the other kinds take only kind and
			// level.
			if (kind == 7) {
				int tier = MainCanvas.randomInRange(1, 10);
				lootItem = new Equipment(kind, tier, level, false);
			} else {
				lootItem = new Equipment(kind, level, false);
			}

			// If the chosen slot holds a kind 5 or 6 stack, the drop adds one charge and reprices
			// that stack instead of replacing it, while lootItem is still what the panel shows.
			if (lootSlot != -1) {
				boolean merged = false;
				if (MainCanvas.slots[lootSlot] != null
						&& (MainCanvas.slots[lootSlot].kind == 5 || MainCanvas.slots[lootSlot].kind == 6)) {
					(MainCanvas.slots[lootSlot]).charges++;
					MainCanvas.slots[lootSlot].computePrice(false);
					merged = true;
				}
				if (!merged) {
					MainCanvas.slots[lootSlot] = lootItem;
				}
			}
		} else {
			exitBattle();
		}
	}

	/**
	 * Reads the shot config of the acting unit: "player<n>.shot" for fighters, "e<name>.shot" for
	 * monsters, where monster ids start at 1. The first entry is the animation and the second the
	 * image.
	 */
	private void showShot() {
		String[] config;
		if (activeUnit instanceof Fighter) {
			config = MainCanvas.playerInfo.getStringArray("player"
					+ ((Fighter) activeUnit).playerIndex + ".shot");
		} else {
			config = MainCanvas.enemyInfo.getStringArray("e"
					+ Monster.MONSTER_NAMES[((Monster) activeUnit).monsterId - 1]
					+ ".shot");
		}
		// With fewer than two entries there is no shot animation, so the skill effect starts at
		// once.
		if (config.length > 1) {
			shotAnim = new SpriteAnimation(config[0]);
			shotImage = SpriteImage.load(config[1]);
			shotAnim.setAnimationAt(0, GameConfig.screenWidth / 2,
					GameConfig.screenHeight / 2);
			// Assigned directly because STATE_SHOT has no entry step in setState; updateShot moves
			// to STATE_SKILL_EFFECT when the animation ends.
			state = STATE_SHOT;
		} else {
			setState(STATE_SKILL_EFFECT);
		}
	}

	/**
	 * Swaps to the win music and gives every surviving party unit 10 exp per enemy level. Example:
	 * two level 4 enemies give 80 each. Dead units get nothing.
	 */
	private void startWin() {
		if (MainCanvas.soundEnabled) {
			battleMusic.close();
			battleWinMusic.play();
		}
		for (int i = 0; i < MainCanvas.units.length; i++) {
			if (MainCanvas.units[i].hp > 0) {
				for (int j = 0; j < enemies.length; j++) {
					// expGains is freshly zeroed by enter, so += adds to 0 for this battle.
					expGains[i] += enemies[j].level * 10;
				}
			}
		}
	}

	/**
	 * Starts the death animation. turnState 1 means dying, and updateDying moves it to 2. The gauge
	 * is pulled below 10000 so the unit is not picked to act.
	 */
	private static void startDying() {
		dyingActor.bodyAnim.setAnimation(4);
		dyingActor.actionAnim.setAnimation(0);
		dyingActor.turnState = 1;
		if (dyingActor.gauge >= 10000) {
			dyingActor.gauge = 9990;
		}
		// Drops any queued skill, so a dying unit cannot go through STATE_EFFECT.
		dyingActor.skill = null;
	}

	/**
	 * Collects the actors who receive a status effect after an action and casts it on them.
	 * effectIndex picks the source: STATE_BATTLE is triggered passives after a basic hit,
	 * STATE_SKILL_EFFECT is the current skill's rider, and STATE_ALLY is an item. At most 6 actors
	 * are collected.
	 */
	private void castStatusEffects(byte effectIndex, byte effectParam) {
		boolean hitSomeone = false;
		byte hitType = 0;
		actors = new Actor[6];
		int actorCount = 0;
		int rate = 0;
		int value = 0;
		int duration = 0;
		switch (effectIndex) {
		case STATE_BATTLE: {
			// passive skills of the party that may trigger on this hit result
			Hashtable weightedEffects = new Hashtable();

			// Hashtable keys run 0..n-1 so the choices can be read back in insertion order below.
			int choiceCount = 0;
			for (int slotIdx = 0; slotIdx < MainCanvas.units.length; slotIdx++) {
				for (int learnIdx = 0; learnIdx < (MainCanvas.units[slotIdx]).skillLevels.length; learnIdx++) {
					if (!(MainCanvas.units[slotIdx]).active
							|| (MainCanvas.units[slotIdx]).skillLevels[learnIdx] <= 0) {
						continue;
					}
					Skill ls = new Skill(MainCanvas.units[slotIdx],
							(byte) slotIdx, learnIdx,
							(MainCanvas.units[slotIdx]).skillLevels[learnIdx]);
					// A passive needs a source flag in conditions[0] and at least one trigger code
					// after it; conditions[0] of 0 means its owner is acting, and 1 means its
					// owner is the main target.
					if (ls.conditions.length <= 1) {
						continue;
					}
					boolean sourceOk;
					if ((ls.conditions[0] == 0 && activeUnit == MainCanvas.units[slotIdx])
							|| (ls.conditions[0] == 1 && targets[0] == MainCanvas.units[slotIdx])) {
						sourceOk = true;
					} else {
						sourceOk = false;
					}
					if (!sourceOk) {
						continue;
					}
					boolean conditionMet = false;
					// The remaining conditions list the hit results that trigger the passive,
					// compared with effectParam (lastHitType after a basic hit).
					for (int condIdx = 1; condIdx < ls.conditions.length; condIdx++) {
						if (effectParam == ls.conditions[condIdx]) {
							conditionMet = true;
							break;
						}
					}
					if (!conditionMet) {
						continue;
					}
					// The constructor takes effectType, then weight: buffParams[0] is the effect
					// type and buffParams[2], resolved through parseEffectValue, is the weight.
					SkillChoice sc = new SkillChoice(this, ls, Integer
							.parseInt(ls.buffParams[0]), parseEffectValue(ls,
							ls.buffParams[2]));
					weightedEffects.put(new Integer(choiceCount), sc);
					choiceCount++;
				}
			}
			// Weighted roll over the candidates, plus a last slot for "nothing" that fills the
			// total up to 100. Example: weights 20 and 30 give slots 20, 30, 50; rolls up to 20
			// pick the first, 21-50 the second, the rest nothing. When the weights reach 100 the
			// extra slot is 0, so one always triggers.
			int[] probabilities = new int[weightedEffects.size() + 1];
			int[] effects = new int[weightedEffects.size()];
			Skill[] triggeredSkills = new Skill[weightedEffects.size()];
			int sum = 0;
			for (int si = 0; si < weightedEffects.size(); si++) {
				SkillChoice choice = (SkillChoice) weightedEffects
						.get(new Integer(si));
				probabilities[si] = choice.weight;
				effects[si] = choice.effectType;
				triggeredSkills[si] = choice.skill;
				sum += probabilities[si];
			}
			if (sum < 100) {
				probabilities[probabilities.length - 1] = 100 - sum;
				sum = 100;
			}
			// With no candidates the only slot is the 100 for nothing, so no passive fires.
			int random = MainCanvas.randomInRange(1, sum);
			int selected = 0;
			int accum = 0;
			for (int k = 0; k < probabilities.length; k++) {
				accum += probabilities[k];
				if (random <= accum) {
					selected = k;
					break;
				}
			}
			// The index one past the candidates is the nothing slot.
			if (selected == weightedEffects.size()) {
				hitSomeone = false;
			} else {
				hitSomeone = true;
				hitType = (byte) effects[selected];
				// buffParams[1] of 0 puts the effect on the acting unit, and anything else puts it
				// on the main target.
				if (parseEffectValue(triggeredSkills[selected],
						triggeredSkills[selected].buffParams[1]) == 0) {
					actors[actorCount++] = activeUnit;
				} else {
					actors[actorCount++] = targets[0];
				}
				// buffParams[3] is the duration, and the optional buffParams[4] is the value, left
				// at 0 when it is missing.
				duration = parseEffectValue(triggeredSkills[selected],
						triggeredSkills[selected].buffParams[3]);
				if (triggeredSkills[selected].buffParams.length > 4) {
					value = parseEffectValue(triggeredSkills[selected],
							triggeredSkills[selected].buffParams[4]);
				}
			}
			break;
		}
		case STATE_SKILL_EFFECT:
			// The rate comes from buffParams[2] and is resolved like parseEffectValue.
			// updateSkillEffect only calls this when buffParams has more than one entry, so this
			// branch always runs.
			if (currentSkill.buffParams.length > 1) {
				String key = currentSkill.buffParams[2];
				if (key.equals("eff0")) {
					rate = currentSkill.eff0;
				} else if (key.equals("eff1")) {
					rate = currentSkill.eff1;
				} else {
					rate = Integer.parseInt(key);
				}
			}
			// buffParams[1] of "0" rolls once against the caster. Otherwise every target rolls
			// separately against rate.
			if (currentSkill.buffParams[1].equals("0")) {
				if (MainCanvas.randomInRange(0, 99) < rate) {
					hitSomeone = true;
					actors[actorCount++] = activeUnit;
				}
			} else {
				for (int i = 0; i < targets.length; i++) {
					if (targets[i] != null
							&& MainCanvas.randomInRange(0, 99) < rate) {
						hitSomeone = true;
						actors[actorCount++] = targets[i];
					}
				}
			}
			if (hitSomeone) {
				hitType = Byte.parseByte(currentSkill.buffParams[0]);
				duration = parseEffectValue(currentSkill,
						currentSkill.buffParams[3]);
				if (currentSkill.buffParams.length > 4) {
					value = parseEffectValue(currentSkill,
							currentSkill.buffParams[4]);
				}
			}
			break;
		// Items always land on the chosen party unit with duration 0: kind 5 gives effect 10 and
		// kind 6 gives effect 9, with the item's effectValue as power.
		case STATE_ALLY:
			hitSomeone = true;
			actors[0] = MainCanvas.units[selectedIndex];
			switch (MainCanvas.slots[itemIndex].kind) {
			case 5:
				hitType = 10;
				break;
			case 6:
				hitType = 9;
				break;
			}
			value = (MainCanvas.slots[itemIndex]).effectValue;
			duration = 0;
			break;
		}
		// Nothing triggered, so the turn ends.
		if (!hitSomeone) {
			setState(STATE_TURN_PRE);
			return;
		}
		boolean castedNew = false;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				castedNew = actors[i].addBuff(hitType, activeUnit, value,
						duration);
			}
		}
		// Only the last actor's addBuff result decides between STATE_APPLY and the next turn.
		if (castedNew) {
			// Assigned directly because STATE_APPLY has no entry step; updateMultiTarget waits for
			// the buff animations of actors.
			state = STATE_APPLY;
		} else {
			setState(STATE_TURN_PRE);
		}
	}

	/**
	 * "eff0" and "eff1" return the skill's level-scaled eff0 or eff1; any other text is read as a
	 * literal integer, and Integer.parseInt throws NumberFormatException on text that is not a
	 * number.
	 */
	private static int parseEffectValue(Skill skill, String key) {
		int rate;
		if (key.equals("eff0")) {
			rate = skill.eff0;
		} else if (key.equals("eff1")) {
			rate = skill.eff1;
		} else {
			rate = Integer.parseInt(key);
		}
		return rate;
	}

	/**
	 * Plays the cursor animation 30 px above the acting unit; updateSkillCursor waits for it to
	 * finish before the skill proceeds.
	 */
	private static void showUnitEffect() {
		cursorAnim.setAnimationAt(0, activeUnit.x, activeUnit.y - 30);
	}

	private static void noop() {
	}

	/**
	 * Entry step of STATE_STRIKE, run once the unit has reached its target. In mode 0, PlayerOne
	 * plays body animation 6 and other actors play 1; monsters also start their attack effect on
	 * the target. In mode 1, the effect animation switches to step 1.
	 */
	private static void playHitAnim() {
		switch (activeUnit.mode) {
		case 0:
			if (activeUnit instanceof PlayerOne) {
				activeUnit.bodyAnim.setAnimationAt(6, activeUnit.x,
						activeUnit.y);
				break;
			}
			activeUnit.bodyAnim.setAnimationAt(1, activeUnit.x, activeUnit.y);
			if (activeUnit instanceof Monster) {
				byte attack = ((Monster) activeUnit).attack;
				if (attackEffects[attack] == null) {
					attackEffects[attack] = new SpriteAnimation("atk" + attack
							+ ".ani");
				}
				// Centres the effect on the target using half of its eye offset, shifted 8 px
				// left.
				attackEffects[attack].setAnimationAt(0, targets[0].x
						+ targets[0].eye[0] / 2 - 8, targets[0].y
						+ targets[0].eye[1] / 2);
			}
			break;
		case 1:
			activeUnit.bodyAnim.setAnimationAt(1, activeUnit.x, activeUnit.y);
			activeUnit.effectAnim.setAnimationAt(1, activeUnit.effectX,
					activeUnit.effectY);
			break;
		}
	}

	/**
	 * Entry step of STATE_MOVE. In mode 0 it picks the spot beside the target that the unit walks
	 * to: fighters stop 30 px right of it, and monsters stop 40 px left (60 for monster 4).
	 */
	private static void playAttackAnim() {
		attackX = targets[0].x;
		attackY = targets[0].y;
		switch (activeUnit.mode) {
		case 0:
			if (activeUnit instanceof Fighter) {
				attackX += 30;
			} else {
				switch (((Monster) activeUnit).monsterId) {
				case 4:
					attackX -= 60;
					break;
				default:
					attackX -= 40;
					break;
				}
			}
			break;
		// In mode 1 the unit stays put and its effect animation starts at the unit's x and eye
		// height. originX and originY keep that start so stepTowards can size the flight to the
		// target.
		case 1:
			attackY -= 20;
			activeUnit.bodyAnim.setAnimationAt(1, activeUnit.x, activeUnit.y);
			activeUnit.originX = activeUnit.effectX = activeUnit.x;
			(activeUnit).originY = activeUnit.effectY = (activeUnit.y + activeUnit.eye[1]);
			activeUnit.effectAnim.setAnimationAt(0, activeUnit.effectX,
					activeUnit.effectY);
			break;
		}
	}

	/**
	 * Entry step of STATE_ALLY. The cursor starts on party slot 0; skills read their area from
	 * "<prefix><index>.range", and items use mode 6, a single party unit.
	 */
	private void chooseAllyTarget() {
		selectedIndex = 0;
		switch (menuCursor) {
		case 1:
			byte index = skillIndices[skillIndex];
			String prefix = Skill.prefixes[((Fighter) activeUnit).playerIndex]
					+ index;
			// The range key is built like openSkillMenu's, so skillIndex must still point at the
			// chosen skill.
			targetMode = (byte) MainCanvas.skillInfo.getInt(prefix + ".range");
			break;
		case 2:
			// Item use targets a single party unit.
			targetMode = 6;
			break;
		}
		updateTargets();
	}

	/**
	 * Entry step of STATE_TARGET. It sets the area for the command, then places the cursor from
	 * the unit's remembered cursorIndex.
	 */
	private void chooseTarget() {
		// Basic attacks use mode 0 for units[0] and mode 1 for everyone else; updateTargets treats
		// both as one enemy, while handleTargetKey limits the cursor only in mode 0.
		if (menuCursor == 0) {
			if (activeUnit == MainCanvas.units[0]) {
				targetMode = 0;
			} else {
				targetMode = 1;
			}
		} else if (menuCursor == 1) {
			byte index = skillIndices[skillIndex];
			String prefix = Skill.prefixes[((Fighter) activeUnit).playerIndex]
					+ index;
			targetMode = (byte) MainCanvas.skillInfo.getInt(prefix + ".range");
		}
		// cursorIndex -1 means this unit has not aimed yet: units[0] starts on the last enemy and
		// any other unit on enemy 0.
		if (activeUnit.cursorIndex == -1) {
			if (activeUnit == MainCanvas.units[0]) {
				selectedIndex = (byte) (enemies.length - 1);
				activeUnit.cursorIndex = selectedIndex;
			} else {
				selectedIndex = 0;
				(activeUnit).cursorIndex = selectedIndex;
			}
		} else {
			// A remembered target that has died moves the cursor to the first living enemy, and
			// that index is remembered instead.
			if ((activeUnit).cursorIndex >= 0
					&& (activeUnit).cursorIndex < enemies.length
					&& enemies[(activeUnit).cursorIndex].hp <= 0) {
				for (byte i = 0; i < enemies.length; i++) {
					if (enemies[i].hp > 0) {
						(activeUnit).cursorIndex = i;
						selectedIndex = i;
						updateTargets();
						return;
					}
				}
			} else {
				selectedIndex = (activeUnit).cursorIndex;
				// A remembered index past the current enemy count is clamped to the last enemy.
				if (selectedIndex >= enemies.length) {
					selectedIndex = (byte) (enemies.length - 1);
				}
			}
		}
		updateTargets();
	}

	/**
	 * Walks activeUnit's buffs from pendingIndex, stopping at the first live buff of type 1 or 7
	 * to play it (STATE_BUFF). It recurses to skip the others. When the list is done, the unit
	 * gets its command.
	 */
	private void playNextBuff() {
		if (pendingIndex < activeUnit.buffs.length) {
			boolean expired = false;
			if (activeUnit.buffs[pendingIndex] != null
					&& activeUnit.buffs[pendingIndex].alive) {
				switch (activeUnit.buffs[pendingIndex].type) {
				case 1:
				case 7:
					expired = true;
					break;
				}
			}
			// pendingIndex moves past the played buff before state changes, so updateBuffs resumes
			// at the next slot.
			if (expired) {
				state = STATE_BUFF;
				activeBuff = activeUnit.buffs[pendingIndex];
				activeBuff.initVisual();
				activeBuff.applyEffect();
				pendingIndex++;
			} else {
				pendingIndex++;
				playNextBuff();
			}
		} else if (activeUnit instanceof Fighter) {
			if (allowEnemyAct) {
				targets[0] = enemies[0];
				setState(STATE_MOVE);
			} else {
				// Assigned directly, so menuCursor keeps the last command instead of being reset
				// by setState.
				state = STATE_COMMAND;
			}
		} else {
			((Monster) activeUnit).startAttack();
		}
	}

	private static void endBattle() {
		state = STATE_DEFEAT;
		endPhase = 0;
	}

	/**
	 * Rebuilds targets from targetMode and selectedIndex, with targets[0] always the selection.
	 * Enemies are laid out in two columns of two (see positionTable), so ±1 means the vertical
	 * neighbour and ±2 the other column.
	 */
	public void updateTargets() {
		// A fresh four-entry array each time; entries not filled stay null, and later loops skip
		// nulls.
		targets = new Actor[4];
		int targetIndex = 0;
		switch (targetMode) {
		case 0:
		case 1:
			targets[targetIndex] = enemies[selectedIndex];
			break;
		// Cross shape. The checks "!= 1" and "!= 2" stop ±1 from jumping between columns (index 2
		// to 1, or 1 to 2). Example with four enemies and selection 0: targets are 0, 1 and 2.
		case 2:
			targets[targetIndex] = enemies[selectedIndex];
			targetIndex++;
			if (selectedIndex - 1 >= 0 && selectedIndex - 1 < enemies.length
					&& selectedIndex - 1 != 1) {
				targets[targetIndex] = enemies[selectedIndex - 1];
				targetIndex++;
			}
			if (selectedIndex + 1 >= 0 && selectedIndex + 1 < enemies.length
					&& selectedIndex + 1 != 2) {
				targets[targetIndex] = enemies[selectedIndex + 1];
				targetIndex++;
			}
			if (selectedIndex - 2 >= 0 && selectedIndex - 2 < enemies.length) {
				targets[targetIndex] = enemies[selectedIndex - 2];
				targetIndex++;
			}
			if (selectedIndex + 2 >= 0 && selectedIndex + 2 < enemies.length) {
				targets[targetIndex] = enemies[selectedIndex + 2];
				targetIndex++;
			}
			break;
		// Row shape: the selection plus the enemy at ±2, which is in the other column.
		case 3:
			targets[targetIndex] = enemies[selectedIndex];
			targetIndex++;
			if (selectedIndex - 2 >= 0 && selectedIndex - 2 < enemies.length) {
				targets[targetIndex] = enemies[selectedIndex - 2];
				targetIndex++;
			}
			if (selectedIndex + 2 >= 0 && selectedIndex + 2 < enemies.length) {
				targets[targetIndex] = enemies[selectedIndex + 2];
				targetIndex++;
			}
			break;
		// Column shape: the selection plus its vertical neighbour in the same column.
		case 4:
			targets[targetIndex] = enemies[selectedIndex];
			targetIndex++;
			if (selectedIndex - 1 >= 0 && selectedIndex - 1 < enemies.length
					&& selectedIndex - 1 != 1) {
				targets[targetIndex] = enemies[selectedIndex - 1];
				targetIndex++;
			}
			if (selectedIndex + 1 >= 0 && selectedIndex + 1 < enemies.length
					&& selectedIndex + 1 != 2) {
				targets[targetIndex] = enemies[selectedIndex + 1];
				targetIndex++;
			}
			break;
		// All enemies, with the selection first; with four enemies this fills every slot.
		case 5:
			targets[targetIndex] = enemies[selectedIndex];
			targetIndex++;
			for (int i = 0; i < enemies.length; i++) {
				if (i != selectedIndex) {
					targets[targetIndex] = enemies[i];
					targetIndex++;
				}
			}
			break;
		case 6:
			targets[targetIndex] = MainCanvas.units[selectedIndex];
			break;
		// Whole party: the selection first, then every other active unit.
		case 7:
			targets[targetIndex] = MainCanvas.units[selectedIndex];
			targetIndex++;
			for (int i = 0; i < MainCanvas.units.length; i++) {
				if (i != selectedIndex && MainCanvas.units[i].active) {
					targets[targetIndex] = MainCanvas.units[i];
					targetIndex++;
				}
			}
			break;
		}
	}

	/**
	 * Entry step of STATE_SKILL_MENU. It gathers the learned skills that have a name, then caches
	 * each one's name, energy cost and time for the menu.
	 */
	private static void openSkillMenu() {
		skillIndex = 0;
		skillScroll = 0;
		int count = 0;
		// A scratch buffer of 20, so at most 20 skill slots can be listed.
		byte[] tempIndices = new byte[20];
		int tmpStart = 0;
		for (byte i = 0; i < ((Fighter) activeUnit).skillLevels.length; i++) {
			String prefix = Skill.prefixes[((Fighter) activeUnit).playerIndex]
					+ i;
			if (MainCanvas.skillInfo.getString(prefix + ".name") != null
					&& ((Fighter) activeUnit).skillLevels[i] > 0) {
				count++;
				tempIndices[tmpStart] = i;
				tmpStart++;
			}
		}
		skillIndices = new byte[count];
		System.arraycopy(tempIndices, 0, skillIndices, 0,
				skillIndices.length);
		skillNames = new String[skillIndices.length];
		skillCosts = new short[skillIndices.length];
		skillTimes = new short[skillIndices.length];
		for (int i = 0; i < skillIndices.length; i++) {
			String prefix = Skill.prefixes[((Fighter) activeUnit).playerIndex]
					+ skillIndices[i];
			skillNames[i] = MainCanvas.skillInfo.getString(prefix + ".name");
			int[] base = MainCanvas.skillInfo.getIntArray(prefix + ".cost");
			// Cost grows linearly with level: cost is base[0] + base[1] × the skill's level.
			skillCosts[i] = (short) (base[0] + base[1]
					* ((Fighter) activeUnit).skillLevels[skillIndices[i]]);
			int time = MainCanvas.skillInfo.getInt(prefix + ".time");
			// For PlayerUnit actors, each level of skill slot 11 cuts the time by 5 %. Example:
			// time 40 at level 2 gives 40 - 40 × 2 × 5 / 100 = 36.
			if (activeUnit instanceof PlayerUnit) {
				time -= time * ((Fighter) activeUnit).skillLevels[11] * 5
						/ 100;
			}
			if (time == -1) {
				time = 0;
			}
			skillTimes[i] = (short) time;
		}
	}

	/**
	 * Entry step of STATE_SKILL_EFFECT. It releases the previous skill's sprites, loads this
	 * skill's image and animations, places them, and charges the caster's energy.
	 */
	private static void loadSkillEffect() {
		if (skillAnims != null) {
			for (byte i = 0; i < skillAnims.length; i++) {
				if (skillAnims[i] != null) {
					skillAnims[i] = SpriteAnimation.release(skillAnims[i]);
				}
			}
			skillAnims = null;
		}
		skillAnims = new SpriteAnimation[6];
		if (skillEffectImage != null) {
			skillEffectImage = SpriteImage.release(skillEffectImage);
		}
		// Keys magic17 and magic12 load their image with loadUncached; every other skill goes
		// through SpriteImage.load.
		if (!currentSkill.key.equals("magic17")
				&& !currentSkill.key.equals("magic12")) {
			skillEffectImage = SpriteImage.load("/"
					+ currentSkill.animParams[0] + ".png");
		} else {
			skillEffectImage = SpriteImage.loadUncached("/"
					+ currentSkill.animParams[0] + ".png");
		}
		// animParams[1] is the animation index each effect plays (speed); animParams[2] picks the
		// placement.
		int speed = Integer.parseInt(currentSkill.animParams[1]);
		// Placement 0 puts one animation on the caster, 1 puts one on each living target, and 2
		// puts one at the average position of the targets. Example: targets at x 30 and 80 give x
		// 55.
		switch (Integer.parseInt(currentSkill.animParams[2])) {
		case 0:
			skillAnims[0] = new SpriteAnimation("/"
					+ currentSkill.animParams[0] + ".ani");
			skillAnims[0].setPosition(activeUnit.x, activeUnit.y);
			break;
		case 1:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i] != null && targets[i].hp > 0) {
					skillAnims[i] = new SpriteAnimation("/"
							+ currentSkill.animParams[0] + ".ani");
					skillAnims[i].setPosition(targets[i].x, targets[i].y);
				}
			}
			break;
		// Averages over every non-null target, so count must not be 0, which holds while
		// targets[0] is set.
		case 2:
			int sx = 0;
			int sy = 0;
			int count = 0;
			for (int i = 0; i < targets.length; i++) {
				if (targets[i] != null) {
					sx += targets[i].x;
					sy += targets[i].y;
					count++;
				}
			}
			final int ax = sx / count;
			final int ay = sy / count;
			skillAnims[0] = new SpriteAnimation("/"
					+ currentSkill.animParams[0] + ".ani");
			skillAnims[0].setPosition(ax, ay);
			break;
		}
		for (int i = 0; i < skillAnims.length; i++) {
			if (skillAnims[i] != null) {
				skillAnims[i].setAnimation(speed);
			}
		}
		// Energy is charged here, when the effect starts, not when the skill is chosen.
		activeUnit.energy -= currentSkill.cost;
		activeUnit.bodyAnim.setAnimation(2);
	}

	/**
	 * Stages -1, 7, 11 and 29 have one enemy, 24 has two, 30 has three, and any other stage draws
	 * 2 to 4.
	 */
	private void buildEnemies() {
		switch (battleId) {
		case -1:
		case 7:
		case 11:
		case 29:
			enemies = new Monster[1];
			break;
		case 24:
			enemies = new Monster[2];
			break;
		case 30:
			enemies = new Monster[3];
			break;
		default:
			enemies = new Monster[MainCanvas.randomInRange(2, 4)];
			break;
		}

		// Every enemy in a battle shares one monster id, and each Monster also gets its index i.
		byte monsterId = Monster.randomMonsterFor(battleId);
		for (byte i = 0; i < enemies.length; i++) {
			enemies[i] = new Monster(battleId, monsterId, i);
		}
	}

	/**
	 * Runs on battleThread after the start key. battleReady flips once every unit has started, and
	 * waitState polls it. loadedUnits drives the 3-step loading bar in drawStart.
	 */
	private static void loadUnitAssets() {
		for (byte i = 0; i < MainCanvas.units.length; i++) {
			MainCanvas.units[i].loadBattleAssets();
			loadedUnits++;
		}
	}

	/**
	 * Releases each party unit's map assets and clears Camera.pendingEvent before battle assets
	 * are loaded.
	 */
	private static void resetBattleUnits() {
		Camera.pendingEvent = null;
		for (int i = 0; i < MainCanvas.units.length; i++) {
			MainCanvas.units[i].releaseMapAssets();
		}
	}

	/**
	 * Each damageQueue row is {value, age, type}, and value 0 marks a free row. Each drawn entry
	 * rises 2 px per age and is cleared after ten draws. Types 1, 2, 5 and 9 draw text, types 3
	 * and 6 use the big digits, and other types use the small ones.
	 */
	private static void drawDamageNumbers(Graphics g, Actor actor) {

		if (BattleScreen.bigNumImage == null) {
			BattleScreen.bigNumImage = SpriteImage.load("/numDamageBig.png");
		}
		if (BattleScreen.smallNumImage == null) {
			BattleScreen.smallNumImage = SpriteImage
					.load("/numDamageSmall.png");
		}

		// Walks ages from high to low: an entry drawn at age i becomes i + 1, so counting upwards
		// would meet and draw it a second time in the same pass.
		for (int i = actor.damageQueue.length - 1; i >= 0; i--) {
			for (int j = 0; j < actor.damageQueue.length; j++) {
				if ((actor.damageQueue[j][0] == 0)
						|| (actor.damageQueue[j][1] != i)) {
					continue;
				}
				// Type 1 shows the dodge text, type 2 the parry text with the value, and 5 and 9
				// fixed labels; any other type draws digits.
				switch (actor.damageQueue[j][2]) {
				case 1:
					MainCanvas.drawText(g, MainCanvas.systemInfo
							.getString("battle.dodge"),
							99, 33, actor.x, actor.y - 20
									- actor.damageQueue[j][1] * 2 + j * 8, 0,
							0xff0000, true, 0);
					break;
				case 2:
					MainCanvas.drawText(g, MainCanvas.systemInfo
							.getString("battle.parry")
							+ "-" + actor.damageQueue[j][0],
							99, 33, actor.x, actor.y - 20
									- actor.damageQueue[j][1] * 2 + j * 8, 0,
							0xff0000, true, 0);
					break;
				case 5:
					MainCanvas.drawText(g, "抵抗", 99, 33, actor.x,
							actor.y - 20 - actor.damageQueue[j][1] * 2 + j * 8,
							0, 0xff0000, true, 0);
					break;
				case 9:
					MainCanvas.drawText(g, "盾", 99, 33, actor.x,
							actor.y - 20 - actor.damageQueue[j][1] * 2 + j * 8,
							0, 0xff0000, true, 0);
					break;
				default:
					if (BattleScreen.alertImage == null) {
						BattleScreen.alertImage = SpriteImage
								.load("tanHao.png");
					}
					Image nums;
					boolean bold;
					// Types 3 and 6 come from crits (applyDamage result 3 and critical skill
					// hits), so they get the big bold digits.
					if ((actor.damageQueue[j][2]) != 3
							&& (actor.damageQueue[j][2]) != 6) {
						nums = BattleScreen.smallNumImage.image;
						bold = false;
					} else {
						nums = BattleScreen.bigNumImage.image;
						bold = true;
					}
					int val = actor.damageQueue[j][0];
					int alert = 0;
					// A negative value, from a healing skill, is drawn by its magnitude with the
					// alert image flag set.
					if (val < 0) {
						alert = 1;
						val = -val;
					}
					MainCanvas.drawImageNumber(g, nums, true, val, 33, actor.x,
							actor.y - 20 - actor.damageQueue[j][1] * 2 + j
									* nums.getHeight() / 2, 2, alert, bold,
							BattleScreen.alertImage.image);
					break;
				}
				// The age advances once per drawn frame; after ten draws the row is freed for
				// addDamageLog.
				actor.damageQueue[j][1]++;
				if (actor.damageQueue[j][1] < 10) {
					continue;
				}
				actor.damageQueue[j][0] = 0;
				actor.damageQueue[j][1] = 0;
			}
		}
	}

	/**
	 * True once every float text on the actor has finished; update handlers wait for it before
	 * moving the turn on.
	 */
	private static boolean allDone(Actor target) {
		boolean ok = true;
		for (int i = 0; i < target.damageQueue.length; i++) {
			if (target.damageQueue[i][0] != 0
					|| target.damageQueue[i][1] != 0) {
				ok = false;
				break;
			}
		}
		return ok;
	}

	/**
	 * Rolls one basic hit on target, applies it, and logs the result. hitCount splits the damage
	 * across the frames of a multi-hit strike.
	 */
	private static void applyDamage(Actor target, byte hitCount) {
		int[] hitChances = new int[3];
		int totalChance = 0;

		// Weighted roll with three slots and a remainder: the dodge slot is target stat 6 minus
		// attacker stat 6 (at least 1), the parry slot is target stat 9, the crit slot is attacker
		// stat 7 plus its type-3 buffs, and anything left up to 100 is a plain hit (result 4).
		hitChances[0] = target.stats[6] - activeUnit.stats[6];
		if (hitChances[0] < 1) {
			hitChances[0] = 1;
		}
		totalChance += hitChances[0];
		hitChances[1] = target.stats[9];
		totalChance += hitChances[1];
		hitChances[2] = activeUnit.stats[7];

		for (int i = 0; i < activeUnit.buffs.length; i++) {
			if (activeUnit.buffs[i] != null && activeUnit.buffs[i].alive
					&& activeUnit.buffs[i].type == 3) {
				hitChances[2] += activeUnit.buffs[i].power;
				activeUnit.buffs[i].applyEffect();
			}
		}
		totalChance += hitChances[2];
		// The total is raised to 100 so small stats leave room for a plain hit. Example: 5, 10, 15
		// give a total of 100; rolls up to 5 dodge, 6-15 parry, 16-30 crit, and 31-100 hit
		// plainly.
		if (totalChance < 100) {
			totalChance = 100;
		}
		final int roll = MainCanvas.randomInRange(1, totalChance);
		byte hitResult = 0;
		int rollThreshold = 0;
		for (int i = 0; i < hitChances.length; i++) {
			rollThreshold += hitChances[i];
			if (roll <= rollThreshold) {
				hitResult = (byte) (i + 1);
				break;
			}
		}
		// A roll past all three slots is a plain hit.
		if (hitResult == 0) {
			hitResult = 4;
		}
		int dmg = 1;
		switch (hitResult) {
		case 1:
			target.dodge();
			break;
		case 2:
		case 3:
		case 4:
			boolean special = false;
			// A live type-2 buff on the target absorbs the hit: it plays, the result becomes 9,
			// and no damage is dealt (dmg stays 1 for the log only).
			for (int i = 0; i < (target).buffs.length; i++) {
				if ((target).buffs[i] != null
						&& (target).buffs[i].alive
						&& ((target).buffs[i]).type == 2) {
					special = true;
					(target).buffs[i].applyEffect();
					(target).buffs[i].initVisual();
					hitResult = 9;
					break;
				}
			}
			if (!special) {
				// A hit knocks 500 off the target's gauge, floored at 0, delaying its next turn.
				target.gauge -= 500;
				if (target.gauge < 0) {
					target.gauge = 0;
				}
				target.bodyAnim.setAnimationAt(3, target.x, target.y);
				// Defence cuts damage by stat1 × 75 / (attacker level + 9) / 100 percent, capped
				// at 99. Example: stat1 40 vs level 11 gives 1 %; stat0 500 then gives base 49,
				// spread ±6, so 43-55 before dividing by hitCount.
				int defencePercent = target.stats[1] * 75
						/ (activeUnit.level + 9) / 100;
				if (defencePercent > 99) {
					defencePercent = 99;
				}
				int base = activeUnit.stats[0] * (100 - defencePercent) / 100
						/ 10;
				int offset = base / 8;
				if (offset < 1) {
					offset = 1;
				}
				// Integer division by hitCount can give 0; a parry then halves it, and a crit
				// doubles it.
				dmg = MainCanvas.randomInRange(base - offset, base + offset)
						/ hitCount;
				effectX = target.x;
				effectY = target.y - 16;
				int animIndex;
				if (target instanceof Fighter) {
					animIndex = 1;
				} else {
					animIndex = 0;
				}
				SpriteAnimation anim;
				if (hitResult == 3) {
					dmg *= 2;
					anim = BattleScreen.bloodAnim;
				} else {
					if (hitResult == 2) {
						dmg /= 2;
					}
					anim = BattleScreen.bloodAnim;
				}
				// Damage is raised to at least 1 before the type-6 buff multiplier, so a hit
				// always removes some hp.
				if (dmg == 0) {
					dmg = 1;
				}
				boolean powered = false;
				int power = 0;
				for (int i = 0; i < target.buffs.length; i++) {
					if (target.buffs[i] != null && target.buffs[i].alive
							&& target.buffs[i].type == 6) {
						powered = true;
						power = target.buffs[i].power;
						break;
					}
				}
				// A live type-6 buff on the target raises damage by its power percent; only the
				// first such buff counts.
				if (powered) {
					dmg = dmg * (100 + power) / 100;
				}
				anim.setAnimationAt(animIndex, effectX, effectY);
				target.hp -= dmg;
				if (target.hp < 0) {
					target.hp = 0;
				}
				if (dmg > 0 && target instanceof Monster) {
					((Monster) target).receiveDamage(dmg, activeUnit);
				}
				// Reflection applies when a monster hits Player2. Skill slot 18 is read as
				// the thorns skill, its eff0 is the proc chance, and half the damage (at least 1)
				// goes back to the attacker.
				if (target instanceof Player2 && activeUnit instanceof Monster) {
					Skill thorns = new Skill(target, (byte) 0, 18,
							((Fighter) target).skillLevels[18]);
					if (thorns.rank > 0
							&& MainCanvas.randomInRange(0, 99) < thorns.eff0) {
						int reflect = dmg * 50 / 100;
						if (reflect < 1) {
							reflect = 1;
						}
						activeUnit.hp -= reflect;
						if (activeUnit.hp < 0) {
							activeUnit.hp = 0;
						}
						addDamageLog(activeUnit, reflect, hitResult);
					}
				}
			}
			break;
		}
		// Even a dodge logs an entry (dmg stays 1, type 1) so the float text shows. The last
		// result is kept for triggered passives in castStatusEffects.
		addDamageLog(target, dmg, hitResult);
		lastHitType = hitResult;
	}

	/**
	 * Writes into the first free row (value 0). With every row busy the entry is dropped, and a
	 * value of 0 would read as free, so callers log at least 1.
	 */
	public static void addDamageLog(Actor target, int dmg, byte type) {
		for (int i = 0; i < target.damageQueue.length; i++) {
			if (target.damageQueue[i][0] != 0) {
				continue;
			}
			target.damageQueue[i][0] = (short) dmg;
			target.damageQueue[i][1] = 0;
			target.damageQueue[i][2] = (short) type;
			break;
		}
	}

	/**
	 * Applies one damage frame of currentSkill to one target. Dead targets and skills with fewer
	 * than two effect params are skipped. count is the number of hit frames, so the frames
	 * together deal the whole amount.
	 */
	private static void applySkillEffect(Actor target, int count) {
		if (target.hp <= 0 || currentSkill.effectParams.length <= 1) {
			return;
		}
		int effectValue = 0;
		// effectParams[0] gives a signed percent: "eff0"/"eff1" damage, and "-eff0"/"-eff1" give a
		// negative amount that heals. Any other text leaves 0, so the target resists.
		if (currentSkill.effectParams[0].equals("eff0")) {
			effectValue = currentSkill.eff0;
		} else if (currentSkill.effectParams[0].equals("eff1")) {
			effectValue = currentSkill.eff1;
		} else if (currentSkill.effectParams[0].equals("-eff0")) {
			effectValue = -currentSkill.eff0;
		} else if (currentSkill.effectParams[0].equals("-eff1")) {
			effectValue = -currentSkill.eff1;
		}
		int baseStat = 0;
		boolean critical = false;
		// P_ATK reuses applyDamage's defence formula; a roll under attacker stat 7 doubles it.
		if (currentSkill.effectParams[1].equals("P_ATK")) {
			int defencePercent = target.stats[1] * 75
					/ (activeUnit.level + 9) / 100;
			baseStat = activeUnit.stats[0] * (100 - defencePercent) / 100
					/ 10;
			if (MainCanvas.randomInRange(0, 99) < activeUnit.stats[7]) {
				critical = true;
				baseStat *= 2;
			} else {
				critical = false;
			}
		} else if (currentSkill.effectParams[1].equals("M_ATK")) {
			int chance;
			// A level gap of more than 9 fixes the result: a much stronger caster removes nothing,
			// and a much weaker one loses everything.
			if (activeUnit.level > target.level + 9) {
				chance = 0;
			} else if (activeUnit.level < target.level - 9) {
				chance = 100;
			} else {
				short guard = target.stats[4];
				// Guard of 250 or more uses the last row alone: both indices are clamped to 5.
				int chanceIndexLeft = guard / 50;
				int chanceIndexRight = guard / 50 + 1;
				if (chanceIndexRight > 5) {
					chanceIndexRight = 5;
					chanceIndexLeft = 5;
				}
				byte[] chances = new byte[5];
				for (int i = 0; i < 5; i++) {
					// Linear interpolation between two magicChances rows by guard. Example: guard
					// 75 uses rows 1 and 2 with offset 25, which gives thresholds 0, 4, 22, 63,
					// 100.
					int tchance = (guard - chanceIndexLeft * 50)
							* (magicChances[chanceIndexRight][i] - magicChances[chanceIndexLeft][i])
							/ 50;
					chances[i] = (byte) (magicChances[chanceIndexLeft][i] + tchance);
				}
				// The roll is compared with the thresholds in order, and the first one reached
				// cuts damage by 100, 75, 50, 25 or 0 percent.
				int value = MainCanvas.randomInRange(0, 99);
				if (value <= chances[0]) {
					chance = 100;
				} else if (value <= chances[1]) {
					chance = 75;
				} else if (value <= chances[2]) {
					chance = 50;
				} else if (value <= chances[3]) {
					chance = 25;
				} else {
					chance = 0;
				}
			}
			// chance is the percent removed from the attacker's stat 2. A roll under attacker stat
			// 8 doubles the result, as for the hp-based kinds below.
			baseStat = activeUnit.stats[2] * (100 - chance) / 100;
			if (MainCanvas.randomInRange(0, 99) < activeUnit.stats[8]) {
				critical = true;
				baseStat *= 2;
			} else {
				critical = false;
			}
		} else if (currentSkill.effectParams[1].equals("ALL_LIFE")) {
			baseStat = target.maxHp;
			if (MainCanvas.randomInRange(0, 99) < activeUnit.stats[8]) {
				critical = true;
				baseStat *= 2;
			} else {
				critical = false;
			}
		} else if (currentSkill.effectParams[1].equals("LEFT_LIFE")) {
			baseStat = target.hp;
			if (MainCanvas.randomInRange(0, 99) < activeUnit.stats[8]) {
				critical = true;
				baseStat *= 2;
			} else {
				critical = false;
			}
		}
		// Example: eff0 150 on a base of 60 over 3 hit frames gives 150 × 60 / 100 / 3 = 30 per
		// frame. Healing can raise hp only up to maxHp.
		int amount = effectValue * baseStat / 100 / count;
		target.hp -= amount;
		if (target.hp < 0) {
			target.hp = 0;
		} else if (target.hp > target.maxHp) {
			target.hp = target.maxHp;
		}
		if (amount > 0 && target instanceof Monster) {
			((Monster) target).receiveDamage(amount, activeUnit);
		}
		// An amount of 0 shows the resist label (type 5) with value 1 so the log row is not read
		// as free; crits log type 6 and other hits type 7.
		if (amount == 0) {
			addDamageLog(target, 1, (byte) 5);
		} else if (critical) {
			target.bodyAnim.setAnimationAt(3, target.x, target.y);
			addDamageLog(target, amount, (byte) 6);
		} else {
			target.bodyAnim.setAnimationAt(3, target.x, target.y);
			addDamageLog(target, amount, (byte) 7);
		}
	}

	/**
	 * Draws back to front: background, target markers and links, enemies, party, the moving unit
	 * on top, effects, float numbers, and the HUD last.
	 */
	public void paint(Graphics g) {
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0x312818);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		// Skill effect, cursor, buff, shot and caster states black out the whole screen behind the
		// effects.
		switch (state) {
		case STATE_SKILL_EFFECT:
		case STATE_SKILL_MOVE:
		case STATE_EFFECT:
		case STATE_APPLY:
		case STATE_SHOT:
		case STATE_CASTER:
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			break;
		}
		drawOverlay(g);

		boolean showUnits = true;
		if (state == STATE_BOOT) {
			showUnits = false;
		}

		if (showUnits) {
			if (enemies != null) {
				// Enemies 0 and 2 are drawn before 1 and 3. In mode 0 the active enemy is skipped
				// here and drawn after everyone else.
				byte[] index = new byte[] { 0, 2, 1, 3 };
				for (int i = 0; i < index.length; i++) {
					if (enemies.length > index[i]) {
						if ((activeUnit) == null
								|| (activeUnit).mode != 0
								|| activeUnit != enemies[(index[i])]) {
							enemies[(index[i])].draw(g);
						}
					}
				}
			}
			// A mode 0 active unit is left out of its list so the draw after the loops puts it on
			// top, drawn once.
			for (int i = 0; i < MainCanvas.units.length; i++) {
				boolean isActive = false;
				if ((activeUnit) != null && (activeUnit).mode == 0
						&& activeUnit == MainCanvas.units[i]) {
					isActive = true;
				}
				if (!isActive && MainCanvas.units[i].active) {
					MainCanvas.units[i].draw(g);
				}
			}
			// The unit that walks to its target is drawn last, over every other actor.
			if (activeUnit != null && (activeUnit).mode == 0) {
				activeUnit.draw(g);
			}
		}

		for (byte i = 0; i < attackEffects.length; i++) {
			if (attackEffects[i] != null) {
				attackEffects[i].draw(g, null);
			}
		}

		if (activeUnit != null && activeUnit.effectAnim != null
				&& activeUnit.effectImage != null) {
			activeUnit.effectAnim.drawAt(g, activeUnit.effectImage.image,
					activeUnit.effectX, activeUnit.effectY);
		}

		if (BattleScreen.bloodAnim != null && BattleScreen.bloodImage != null) {
			BattleScreen.bloodAnim.drawAt(g, BattleScreen.bloodImage.image,
					BattleScreen.effectX, BattleScreen.effectY);
		}

		if (skillAnims != null) {
			for (int i = 0; i < skillAnims.length; i++) {
				if (skillAnims[i] != null && currentSkill != null
						&& skillEffectImage != null) {
					skillAnims[i].draw(g, skillEffectImage.image);
				}
			}
		}

		// In caster step 3 the whole screen is filled with the skill's colour from Skill.colors;
		// in the other steps the cut-in animation is drawn at casterX, casterY.
		if (casterAnim != null) {
			if (casterPhase == 3) {
				g.setClip(0, 0, GameConfig.screenWidth,
						GameConfig.screenHeight);
				g.setColor(Skill.colors[skillType]);
				g.fillRect(0, 0, GameConfig.screenWidth,
						GameConfig.screenHeight);
			} else {
				casterAnim.drawAt(g, null, casterX, casterY);
			}
		}

		if (showUnits) {
			try {
				for (int i = 0; i < MainCanvas.units.length; i++) {
					if (MainCanvas.units[i].active) {
						drawDamageNumbers(g, MainCanvas.units[i]);
					}
				}
				for (int i = 0; i < enemies.length; i++) {
					drawDamageNumbers(g, enemies[i]);
				}
			} catch (Exception e) {
			}
		}

		drawHud(g);
		switch (state) {
		case STATE_ESCAPE_FAILED:
			drawResult(g);
			break;
		}
	}

	/**
	 * Escape-failed panel: two centred lines, one in each colour. handleMenuOk closes it and
	 * passes the turn.
	 */
	private void drawResult(Graphics g) {
		int height = GameConfig.fontHeight * 2 + 2;
		int top = GameConfig.screenHeight / 2 - height / 2;
		int width = GameConfig.charWidth * 8 + 4;
		MainCanvas.drawTitledPanel(g, GameConfig.screenWidth / 2 - width / 2,
				top, width, height);
		int py = top;
		MainCanvas.drawText(g, "逃跑失败", 99, 17,
				GameConfig.screenWidth / 2, py, 0, 0x312818, false, 0);
		MainCanvas.drawText(g, "被绊住了", 99, 17,
				GameConfig.screenWidth / 2, py + GameConfig.fontHeight, 0,
				0x9400, false, 0);
		py += GameConfig.fontHeight;
		py += 2;
	}

	/**
	 * Links are hidden on the start panel and during the caster and skill effect screens; the
	 * target rings show only while aiming.
	 */
	private void drawOverlay(Graphics g) {
		if (showTargetLinks && state != STATE_BOOT && state != STATE_CASTER
				&& state != STATE_SKILL_EFFECT) {
			drawLinks(g);
		}
		switch (state) {
		case STATE_TARGET:
		case STATE_ALLY:
			drawTargetRings(g);
			break;
		}
	}

	private void drawLinks(Graphics g) {
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].hp > 0) {
					drawLink(g, enemies[i], enemies[i].target);
				}
			}
		}
	}

	/**
	 * Draws the link twice: a dark red pass, then a bright red pass clipped to the 30 px band at
	 * scrollX, so a highlight sweeps across as tickCounters moves the band.
	 */
	private static void drawLink(Graphics g, Actor attacker, Actor target) {
		int w = 22;
		int h = 9;
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0x640000);
		g.drawArc(attacker.x - w / 2, attacker.y - h / 2, w, h, 0, 360);
		g.drawArc(target.x - w / 2, target.y - h / 2, w, h, 0, 360);
		g.drawLine(attacker.x, attacker.y, target.x, target.y);
		// moving highlight band over the link
		g.setClip(scrollX, 0, 30, GameConfig.screenHeight);
		g.setColor(0xff0000);
		g.drawArc(attacker.x - w / 2, attacker.y - h / 2, w, h, 0, 360);
		g.drawArc(target.x - w / 2, target.y - h / 2, w, h, 0, 360);
		g.drawLine(attacker.x, attacker.y, target.x, target.y);
	}

	/**
	 * Both bars and the status bar are always drawn; the state then adds its panel on top.
	 */
	private void drawHud(Graphics g) {
		drawTopBar(g);
		drawBottomBar(g);
		MainCanvas.drawStatusBar(g);
		switch (state) {
		case STATE_BOOT:
			drawStart(g);
			break;
		case STATE_WIN:
			drawWin(g);
			break;
		case STATE_DROP:
			drawLoot(g);
			break;
		case STATE_COMMAND:
			drawActorPanel(g, activeUnit);
			break;
		case STATE_SKILL_MENU:
			drawSkillMenu(g);
			break;
		case STATE_ITEM:
			drawItemMenu(g);
			break;
		case STATE_MOVE:
			drawItemPlaceholder(g);
			break;
		case STATE_TARGET:
		case STATE_ALLY:
			drawActorStatus(g);
			break;
		case STATE_SHOT:
			drawShot(g);
			break;
		case STATE_DEFEAT:
			drawMessage(g);
			break;
		}
	}

	private static void drawMessage(Graphics g) {
		switch (endPhase) {
		case 0:
			int w = GameConfig.screenWidth - 32;
			// Panel height allows the estimated line count (text length / chars per line) plus two
			// spare rows.
			int h = GameConfig.fontHeight
					* (deathText.length() / (w / GameConfig.charWidth) + 2);
			int x = GameConfig.screenWidth / 2 - w / 2;
			int y = GameConfig.screenHeight / 2 - h / 2;
			MainCanvas.drawFlatPanel(g, x - 2, y - 2,
					w + 4, h + 4);
			MainCanvas.drawMultilineText(g, deathText, w / GameConfig.charWidth, 0, x, y,
					0, 0x312818, false, 0);
			MainCanvas.drawLeftSoftKey(g);
			MainCanvas.drawRightSoftKey(g);
			break;
		}
	}

	/**
	 * Bag list with a detail box. visibleRows is computed here from the space left in the 160 px
	 * panel, and handleItemKey depends on that value.
	 */
	private static void drawItemMenu(Graphics g) {
		int w = GameConfig.charWidth * 11;
		int h = 160;
		int x = GameConfig.screenWidth / 2 - w / 2;
		int y = GameConfig.screenHeight / 2 - h / 2;
		MainCanvas.drawGradientPanel(g, x - 2, y - 2,
				w + 4, h + 4, false);
		int py = y;
		MainCanvas.drawRaisedButton(g, x, py, w,
				GameConfig.fontHeight);
		MainCanvas.drawText(g, new StringBuffer().append(itemIndex + 1).append("/")
				.append(MainCanvas.bagSize).toString(), 99, 24,
				x + w - 1, py, 0, 0x312818, false, 0);
		py += GameConfig.fontHeight + 6;
		// Example with fontHeight 16: (160 - 22 - 50) / 22 = 4 rows.
		visibleRows = (160 - (py - y) - (GameConfig.fontHeight * 3 + 2))
				/ (GameConfig.fontHeight + 6);
		MainCanvas.drawFramedPanel(g, x + (w - 9), py, 9,
				visibleRows * (GameConfig.fontHeight + 6) - 6);
		for (byte i = 0; i < visibleRows; i++) {
			MainCanvas.drawRaisedButton(g, x, py + i
					* (GameConfig.fontHeight + 6), w - 14,
					GameConfig.fontHeight);
			// Row i shows slot i + (itemIndex - itemScroll), the window that keeps the selection
			// on row itemScroll; kinds 5 and 6 are drawn as usable.
			if (MainCanvas.slots[i
					+ (itemIndex - itemScroll)] != null) {
				boolean canUseInBattle = false;
				switch ((MainCanvas.slots[i
						+ (itemIndex - itemScroll)]).kind) {
				case 5:
				case 6:
					canUseInBattle = true;
					break;
				}
				(MainCanvas.slots[i
						+ (itemIndex - itemScroll)]).drawListItem(g, x + 1,
						py + i * (GameConfig.fontHeight + 6), 0, canUseInBattle,
						0, false);
			}
		}
		MainCanvas.drawSelectionFrame(g, x, py + itemScroll
				* (GameConfig.fontHeight + 6), w - 14,
				GameConfig.fontHeight, state, STATE_ITEM, false, true);
		py += visibleRows * (GameConfig.fontHeight + 6) + 1;
		MainCanvas.drawFlatPanel(g, x, py, w, h
				- (py - y));
		py += 1;
		if (MainCanvas.slots[itemIndex] != null) {
			(MainCanvas.slots[itemIndex]).drawDetails(g, x + 1,
					py, w, h - (py - y), false, 0);
		}
	}

	/**
	 * Black 64 × 32 box at the screen centre, where showShot placed the shot animation.
	 */
	private static void drawShot(Graphics g) {
		if (shotAnim != null) {
			MainCanvas.drawInsetPanel(g, GameConfig.screenWidth / 2 - 64 / 2,
					GameConfig.screenHeight / 2 - 32 / 2, 64, 32);

			g.setColor(0x000000);
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.fillRect(GameConfig.screenWidth / 2 - 64 / 2,
					GameConfig.screenHeight / 2 - 32 / 2, 64, 32);

			shotAnim.draw(g, shotImage.image);
		}
	}

	/**
	 * Shows the rolled item, or the bag-full text when rollDrop found no slot.
	 */
	private static void drawLoot(Graphics g) {
		if (lootItem != null) {
			int height = GameConfig.fontHeight * 2 + 2;
			int top = GameConfig.screenHeight / 2 - height / 2;
			int width = GameConfig.charWidth * 10 + 4;
			int left = GameConfig.screenWidth / 2 - width / 2;
			MainCanvas.drawTitledPanel(g, left, top, width, height);
			int py = top;
			MainCanvas.drawText(g, MainCanvas.systemInfo
					.getString("battle.loot"), 99, 17, GameConfig.screenWidth / 2,
					py, 0, 0x9400, false, 0);
			py += GameConfig.fontHeight * 1;
			py += 2;
			// lootSlot of -1 means the bag had no room, so the item was not stored.
			if (lootSlot > -1) {
				lootItem.drawListItem(g, left + 1, py, width - 2,
						true, 2, false);
			} else {
				MainCanvas.drawText(g, MainCanvas.systemInfo
						.getString("battle.itemFull"),
						99, 0, left + 1, py, 0, 0x312818, false, 0);
			}
		}
	}

	/**
	 * Lists each active unit's exp gain, with a level-up note. The row position follows the unit
	 * index, so an inactive unit leaves a gap.
	 */
	private static void drawWin(Graphics g) {
		int height = GameConfig.fontHeight * 5 + 2;
		int top = GameConfig.screenHeight / 2 - height / 2;
		int width = GameConfig.charWidth * 10 + 4;
		int left = GameConfig.screenWidth / 2 - width / 2;
		MainCanvas.drawTitledPanel(g, left, top, width, height);
		int py = top;
		MainCanvas.drawText(g, new StringBuffer(MainCanvas
				.systemInfo.getString("battle.win")).toString(), 99, 17,
				GameConfig.screenWidth / 2, py, 0, 0x9400, false, 0);
		py += GameConfig.fontHeight * 1;
		py += 2;
		boolean levelUp = false;
		for (int i = 0; i < MainCanvas.units.length; i++) {
			if (MainCanvas.units[i].active) {
				StringBuffer text = null;
				text = new StringBuffer(MainCanvas.units[i].name + " +"
						+ expGains[i] + "经验");
				// Same test rollDrop applies after adding exp, so the note matches the level-up
				// that confirming will grant.
				if (!levelUp
						&& MainCanvas.units[i].exp + expGains[i] >= MainCanvas.units[i].level
								* MainCanvas.playerInfo
										.getInt("expPlus")) {
					text.append(" ");
					text.append(MainCanvas.systemInfo.getString("battle.update"));
				}
				MainCanvas.drawText(g, text.toString(), 99, 0, left + 1,
						py + i * GameConfig.fontHeight, 0, 0x312818, false, 0);
			}
		}
	}

	/**
	 * Skill list with three visible rows and a detail box. The frame sits on row skillScroll, and
	 * row i shows skill i + (skillIndex - skillScroll).
	 */
	private static void drawSkillMenu(Graphics g) {
		int h = (GameConfig.fontHeight + 6) * 4
				+ GameConfig.fontHeight * 4 + 4;
		int x = GameConfig.screenWidth / 2 - statusWidth / 2;
		int y = GameConfig.screenHeight / 2 - h / 2;
		MainCanvas.drawGradientPanel(g, x - 2, y - 2,
				statusWidth + 4, h + 4, false);
		MainCanvas.drawRaisedButton(g, x, y, statusWidth,
				GameConfig.fontHeight);
		MainCanvas.drawText(g, new StringBuffer().append(skillIndex + 1).append("/")
				.append(skillIndices.length).toString(), 99,
				24, x + statusWidth - 1, y, 0, 0x312818, false, 0);
		int py = y + (GameConfig.fontHeight + 6);
		MainCanvas.drawFramedPanel(g, x + (statusWidth - 9), py,
				9, 3 * (GameConfig.fontHeight + 6) - 6);
		// Rows past the number of skills stay empty.
		for (byte i = 0; i < 3; i++) {
			MainCanvas.drawRaisedButton(g, x, py + i
					* (GameConfig.fontHeight + 6), statusWidth - 14,
					GameConfig.fontHeight);
			if (skillIndices.length > i) {
				drawSkillLine(
						g,
						i + (skillIndex - skillScroll),
						x + 1,
						py
								+ i
								* (GameConfig.fontHeight + 6));
			}
		}
		MainCanvas.drawSelectionFrame(g, x, py
				+ skillScroll * (GameConfig.fontHeight + 6),
				statusWidth - 14, GameConfig.fontHeight, state,
				STATE_SKILL_MENU, false, true);
		py += 3 * (GameConfig.fontHeight + 6) + 1;
		MainCanvas.drawFlatPanel(g, x, py, statusWidth,
				GameConfig.fontHeight * 4 + 2);
		py += 1;
		if (skillIndices.length > 0) {
			StatusScreen.drawSkillText(g, ((Fighter) activeUnit).playerIndex,
					skillIndices[skillIndex], x + 1, py,
					statusWidth - 4, false);
		}
		MainCanvas.drawRightSoftKey(g);
	}

	/**
	 * Draws the name, then an icon with the energy cost (red when energy is short), then an icon
	 * with the time.
	 */
	private static void drawSkillLine(Graphics g, int index, int x, int y) {
		MainCanvas.drawText(g, skillNames[index], 99, 0, x, y, 0, 0x312818,
				false, 0);
		int skillX = x + GameConfig.charWidth * 7 / 2;
		if (skillCostIcon == null) {
			skillCostIcon = SpriteImage.load("/skillCost.png");
		}
		// skillCostIcon is a strip of 7 px cells clipped to one: the cost icon uses cell
		// playerIndex, and the time icon the cell at offset 21.
		g.setClip(skillX, y + GameConfig.fontHeight / 2 - 3, 7, 7);
		g
				.drawImage(skillCostIcon.image, skillX
						- ((Fighter) activeUnit).playerIndex * 7, y
						+ GameConfig.fontHeight / 2 - 3, 0);
		skillX += 9;
		short cost = skillCosts[index];
		int color;
		// Cost turns red when the unit cannot pay; handleSkillKey refuses the skill in the same
		// case.
		if ((activeUnit).energy >= cost) {
			color = 0x312818;
		} else {
			color = 0xc00000;
		}
		MainCanvas.drawText(g, new StringBuffer().append("").append(cost).toString(), 99,
				0, skillX, y, 0, color, false, 0);
		skillX += GameConfig.charWidth * 3 / 2;
		g.setClip(skillX, y + GameConfig.fontHeight / 2 - 3, 7, 7);
		g
				.drawImage(skillCostIcon.image, skillX - 21, y
						+ GameConfig.fontHeight / 2 - 3, 0);
		skillX += 8;
		short time = skillTimes[index];
		MainCanvas.drawText(g, new StringBuffer().append("").append(time).toString(), 99,
				0, skillX, y, 0, 0x312818, false, 0);
	}

	private static void drawItemPlaceholder(Graphics g) {
	}

	/**
	 * Info box for the main target: name and level, hp and energy bars, then one row per live
	 * buff.
	 */
	private static void drawActorStatus(Graphics g) {
		int rows = 0;
		for (int i = 0; i < targets[0].buffs.length; i++) {
			if (targets[0].buffs[i] != null
					&& targets[0].buffs[i].alive) {
				rows++;
			}
		}
		int y = 23;
		int width = MainCanvas.font.stringWidth(targets[0].name)
				+ 3 * GameConfig.charWidth;
		int height = GameConfig.fontHeight + 8 + rows * GameConfig.fontHeight;
		int x = GameConfig.screenWidth / 2 - width / 2;
		MainCanvas.drawFlatPanel(g, x, y, width, height);
		int py = y;
		MainCanvas.drawText(g, new StringBuffer().append(targets[0].name).append("[")
				.append(targets[0].level).append("]").toString(), 99, 0, x, py, 0,
				0x312818, false, 0);
		py += GameConfig.fontHeight;
		MainCanvas.drawProgressBar(g, false, targets[0].hp,
				targets[0].maxHp, x, py, width, 2, 0xc900, 0x6100);
		py += 4;
		MainCanvas.drawProgressBar(g, false, targets[0].energy,
				targets[0].maxEnergy, x, py, width, 2, Actor.barColors[0][0],
				Actor.barColors[0][1]);
		py += 4;
		for (int i = 0; i < targets[0].buffs.length; i++) {
			if (targets[0].buffs[i] != null
					&& targets[0].buffs[i].alive) {
				targets[0].buffs[i].drawInfo(g, x, py, width);
				py += GameConfig.fontHeight;
			}
		}
	}

	/**
	 * Each target gets a yellow ring between two black ones; targets[0] gets a smaller second ring
	 * inside.
	 */
	private static void drawTargetRings(Graphics g) {
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] != null) {
				g.setColor(0);
				g.drawArc(targets[i].x - 22, targets[i].y - 11, 44, 22, 0, 360);
				g.drawArc(targets[i].x - 20, targets[i].y - 9, 40, 18, 0, 360);
				g.setColor(0xffff00);
				g.drawArc(targets[i].x - 21, targets[i].y - 10, 42, 20, 0, 360);
				// the main target gets an extra inner ring
				if (i == 0) {
					g.setColor(0);
					g.drawArc(targets[i].x - 16, targets[i].y - 7, 32, 14, 0, 360);
					g.drawArc(targets[i].x - 14, targets[i].y - 5, 28, 10, 0, 360);
					g.setColor(0xffff00);
					g.drawArc(targets[i].x - 15, targets[i].y - 6, 30, 12, 0, 360);
				}
			}
		}
	}

	/**
	 * Start panel with a loading bar filled by loadedUnits / 3, so three loaded units fill it.
	 */
	private static void drawStart(Graphics g) {
		String text = MainCanvas.systemInfo.getString("battle.start");
		int width = MainCanvas.font.stringWidth(text);
		int height = GameConfig.fontHeight + 6;
		int x = GameConfig.screenWidth / 2 - width / 2;
		int y = GameConfig.screenHeight / 2 - height / 2;
		MainCanvas.drawFlatPanel(g, x, y, width, height);
		MainCanvas.drawText(g, text, 99, 0, x, y, 0, 0x312818, false, 0);
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0x312818);
		g.fillRect(x, y + height - 5, width, 4);
		g.setColor(0xbfcfe8);
		// loadedUnits is raised by battleThread while this reads it each frame.
		g.fillRect(x + 1, y + height - 4, (loadedUnits * (width - 2)) / 3, 2);
	}

	/**
	 * Turn bar: each actor's icon sits at gauge / 10000 of the bar width, enemies along the lower
	 * half and party units on the top edge.
	 */
	private void drawTopBar(Graphics g) {
		int x = 2;
		int y = 2;
		int w = GameConfig.screenWidth - 4;
		int h = 19;
		MainCanvas.drawFlatPanel(g, x, y, w, h);
		MainCanvas.drawColoredLine(g, x, y + h / 2, x + w - 1, y + h
				/ 2);
		int width = w - 12;
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				// Example: gauge 5000 puts the icon at 3 + half the width; at 10000 the icon
				// reaches the right end and the actor is ready to act.
				int gx = 3 + (enemies[i].gauge * width) / 10000;
				int gy = y + h - 12;
				enemies[i].drawIcon(g, gx, gy);
				if (state == STATE_TARGET && targets != null) {
					for (int j = 0; j < targets.length; j++) {
						if (targets[j] == enemies[i]) {
							MainCanvas.drawSelectTri(g, gx + 5, gy + 12,
									0);
						}
					}
				}
			}
		}
		for (int i = 0; i < MainCanvas.units.length; i++) {
			MainCanvas.units[i].drawIcon(g,
					3 + (MainCanvas.units[i].gauge * width)
							/ 10000, y);
		}
	}

	/**
	 * Status strip at the bottom, split into two cells for the first two units, with a divider
	 * after every unit but the last.
	 */
	private void drawBottomBar(Graphics g) {
		panelHeight = (byte) (GameConfig.fontHeight + 24);
		int x = 2;
		int y = GameConfig.screenHeight - 2 - panelHeight;
		int w = GameConfig.screenWidth - 4;
		byte h = panelHeight;
		MainCanvas.drawFlatPanel(g, x, y, w, h);
		int px = x;
		int py = y;
		int cellWidth = (w - 2) / 2;
		for (int i = 0; i < MainCanvas.units.length; i++) {
			MainCanvas.units[i].drawStatusBars(g, px + i
					* (cellWidth + 2), py, cellWidth, h);
			if (i < MainCanvas.units.length - 1) {
				MainCanvas.drawColoredLine(g,
						px + i + cellWidth * (i + 1), py,
						px + i + cellWidth * (i + 1), py
								+ panelHeight - 1);
			}
		}
	}

	/**
	 * One frame: animations advance, actors update (except on the start panel), the state handler
	 * runs, and then the win and defeat checks run in that order.
	 */
	public void update() {
		if (skillAnims != null) {
			for (int i = 0; i < skillAnims.length; i++) {
				if (skillAnims[i] != null) {
					skillAnims[i].update();
				}
			}
		}
		bloodAnim.update();
		updateCaster();
		for (byte i = 0; i < attackEffects.length; i++) {
			if (attackEffects[i] != null) {
				attackEffects[i].update();
			}
		}
		// Actors stay frozen on the start panel, because their battle assets may still be loading.
		boolean updating = true;
		if (state == STATE_BOOT) {
			updating = false;
		}
		if (updating) {
			if (enemies != null) {
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].update();
				}
			}
			for (int i = 0; i < MainCanvas.units.length; i++) {
				if (MainCanvas.units[i].active) {
					MainCanvas.units[i].update();
				}
			}
		}
		switch (state) {
		case STATE_BOOT:
			waitState();
			break;
		case STATE_TURN_PRE:
			pickActingUnit();
			break;
		case STATE_STRIKE:
			updateStrike();
			break;
		case STATE_MOVE:
			updateMove();
			break;
		case STATE_BATTLE:
			updateAttack();
			break;
		case STATE_SKILL_EFFECT:
			updateSkillEffect();
			break;
		case STATE_SKILL_MOVE:
			updateSkillMove();
			break;
		case STATE_EFFECT:
			updateSkillCursor();
			break;
		case STATE_APPLY:
			updateMultiTarget();
			break;
		case STATE_DYING:
			updateDying();
			break;
		case STATE_BUFF:
			updateBuffs();
			break;
		case STATE_SHOT:
			updateShot();
			break;
		}
		// Moves the link highlight band.
		tickCounters();
		// Win once every enemy has reached Actor.DEAD, which updateDying sets after the death
		// animation, so the last death plays before the win panel.
		boolean allDone = true;
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].turnState < Actor.DEAD) {
					allDone = false;
					break;
				}
			}
		}
		// Not in WIN or DROP, so the win step runs once; the return skips the defeat check on that
		// frame.
		if (state != STATE_WIN && state != STATE_DROP && allDone
				&& enemies != null) {
			setState(STATE_WIN);
			return;
		}
		// Defeat once every active party unit is on body animation 5.
		if (state != STATE_BOOT) {
			boolean partyDead = true;
			for (int i = 0; i < MainCanvas.units.length; i++) {
				if (MainCanvas.units[i].active
						&& MainCanvas.units[i].bodyAnim.animIndex != 5) {
					partyDead = false;
				}
			}
			if (state != STATE_DEFEAT && partyDead) {
				endBattle();
				return;
			}
		}
	}

	/**
	 * Command row 3. Stages 7, 11, 24, 29 and 30 never allow escape and leave the menu open;
	 * elsewhere a roll below 33 on 0-99 escapes, and a miss shows STATE_ESCAPE_FAILED.
	 */
	private void tryEscape() {
		boolean escaped;
		switch (battleId) {
		case 7:
		case 11:
		case 24:
		case 29:
		case 30:
			escaped = false;
			break;
		default:
			// Escape goes through the same map reload as exitBattle, without experience or loot.
			if (MainCanvas.randomInRange(0, 99) < 33) {
				escaped = true;
				break;
			}
			escaped = false;
			state = STATE_ESCAPE_FAILED;
			break;
		}
		if (escaped) {
			LoadingScreen.start2(5, Camera.stageId, 7, battleId, screenX,
					screenY);
		}
	}

	/**
	 * Caster cut-in: phase 1 slides down 16px/frame to y 200, phase 2 holds for 16 frames, phase 3
	 * flashes the skill colour for 2 frames, and phase 4 waits 17 frames before
	 * STATE_SKILL_EFFECT. update calls it once every frame.
	 */
	private void updateCaster() {
		if (casterAnim != null) {
			casterAnim.update();
		}
		// Every step uses animation 0; the check at the end only resets it if something else
		// changed it.
		int animation = 0;
		switch (casterPhase) {
		case 1:
			casterY += 16;
			animation = 0;
			if (casterY >= 200) {
				casterY = 200;
				casterPhase = 2;
			}
			break;
		case 2:
			casterTimer++;
			if (casterTimer >= 16) {
				casterTimer = 0;
				casterPhase = 3;
			}
			break;
		case 3:
			animation = 0;
			casterTimer++;
			if (casterTimer > 1) {
				casterTimer = 0;
				casterPhase = 4;
			}
			break;
		case 4:
			animation = 0;
			casterTimer++;
			if (casterTimer > 16) {
				casterTimer = 0;
				casterPhase = 0;
				setState(STATE_SKILL_EFFECT);
			}
			break;
		}
		if (casterAnim != null && casterAnim.animIndex != animation) {
			casterAnim.setAnimation(animation);
		}
	}

	/**
	 * Leaves the start panel once battleThread has finished loading.
	 */
	private void waitState() {
		if (battleReady) {
			setState(STATE_TURN_PRE);
		}
	}

	/**
	 * Keeps the cast pose while the shot plays and starts the cast overlay when animParams[3] is
	 * 0.
	 */
	private void updateShot() {
		if (activeUnit.bodyAnim.animIndex != 2) {
			activeUnit.bodyAnim.setAnimation(2);
		}
		if (activeUnit.castAnim.animIndex == -1
				&& Integer.parseInt(currentSkill.animParams[3]) == 0) {
			activeUnit.castAnim.setAnimation(0);
		}
		// The state changes before the last update, so the frame that shows the end also leaves.
		if (shotAnim != null) {
			if (shotAnim.animIndex == -1) {
				setState(STATE_SKILL_EFFECT);
			}
			shotAnim.update();
		}
	}

	/**
	 * The next buff waits until no death is pending, the current buff animation has finished, and
	 * the acting unit's float numbers are gone.
	 */
	private void updateBuffs() {
		if (!startPendingDeath() && activeBuff != null
				&& activeBuff.animation != null
				&& activeBuff.animation.animIndex == -1
				&& allDone(activeUnit)) {
			playNextBuff();
		}
	}

	/**
	 * Once the death animation ends, the actor is marked DEAD, which the win check counts, and
	 * shows animation 1; the turn loop then resumes.
	 */
	private void updateDying() {
		if (dyingActor.actionAnim.animIndex == -1) {
			dyingActor.turnState = Actor.DEAD;
			dyingActor.actionAnim.setAnimation(1);
			setState(STATE_TURN_PRE);
		}
	}

	/**
	 * Band goes from -30 to past the screen width, 6 px per frame.
	 */
	private static void tickCounters() {
		scrollX += 6;
		if (scrollX > GameConfig.screenWidth) {
			scrollX = -30;
		}
	}

	/**
	 * Waits until every recipient's buff animations are done, then applies effect types 8-11, 14
	 * and 15 once (item effects 9 and 10 among them) and passes the turn.
	 */
	private void updateMultiTarget() {
		boolean allDone = true;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				for (int j = 0; j < actors[i].buffs.length; j++) {
					if (actors[i].buffs[j] != null
							&& actors[i].buffs[j].animation != null
							&& actors[i].buffs[j].animation.animIndex != -1) {
						allDone = false;
						break;
					}
				}
			}
		}
		if (allDone) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null) {
					for (int j = 0; j < actors[i].buffs.length; j++) {
						if (actors[i].buffs[j] != null) {
							switch (actors[i].buffs[j].type) {
							case 8:
							case 9:
							case 10:
							case 11:
							case 14:
							case 15:
								actors[i].buffs[j].applyEffect();
								break;
							}
						}
					}
				}
			}
			setState(STATE_TURN_PRE);
		}
	}

	/**
	 * When the cursor animation ends: a skill listed in Skill.table gets the caster cut-in, others
	 * go straight to the effect, or to the shot when inBattleFlag is set.
	 */
	private void updateSkillCursor() {
		if (cursorAnim.animIndex == -1) {
			if (!inBattleFlag) {
				boolean found = false;
				for (byte i = 0; i < Skill.table.length; i++) {
					if (currentSkill.key.equals(Skill.table[i][0])) {
						found = true;
						skillType = i;
						break;
					}
				}
				if (found) {
					setState(STATE_CASTER);
				} else {
					setState(STATE_SKILL_EFFECT);
				}
			} else {
				showShot();
			}
		}
		cursorAnim.update();
	}

	/**
	 * Flies each skill animation from the caster's home to 20 px right of its target. Arrived
	 * animations switch to animParams[1], or to a random 1, 6 or 7 when it is 0. The state changes
	 * only when all have arrived.
	 */
	private static void updateSkillMove() {
		int speed = Integer.parseInt(currentSkill.animParams[1]);
		boolean arrived = true;
		for (int i = 0; i < skillAnims.length; i++) {
			// Animation i is paired with targets[i], so only per-target placement moves more than
			// one.
			if (skillAnims[i] != null && targets[i] != null) {
				if (moveAnim(skillAnims[i], activeUnit.homeX,
						activeUnit.homeY, targets[i].x + 20, targets[i].y)) {
					if (speed != 0) {
						skillAnims[i].setAnimation(speed);
					} else {
						switch (MainCanvas.randomInRange(0, 2)) {
						case 0:
							skillAnims[i].setAnimation(1);
							break;
						case 1:
							skillAnims[i].setAnimation(6);
							break;
						default:
							skillAnims[i].setAnimation(7);
							break;
						}
					}
				} else {
					if (skillAnims[i].animIndex != 0) {
						skillAnims[i].setAnimation(0);
					}
					arrived = false;
				}
			}
		}
		if (arrived) {
			state = STATE_SKILL_EFFECT;
		}
	}

	/**
	 * Fires the skill effect on each frame that matches a hitFrames entry. A single hitFrames
	 * entry of -1 means the skill has no damage frames.
	 */
	private void updateSkillEffect() {
		boolean allDone = true;
		for (int i = 0; i < skillAnims.length; i++) {
			if (skillAnims[i] != null && skillAnims[i].animIndex != -1) {
				allDone = false;
				break;
			}
		}
		// cnt is the number of hit frames, passed to applySkillEffect so each frame deals 1/cnt of
		// the total.
		final byte cnt = (byte) currentSkill.hitFrames.length;
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] != null
					&& targets[i].hp > 0
					&& (currentSkill.hitFrames.length != 1 || currentSkill.hitFrames[0] != -1)) {
				for (int n = 0; n < cnt; n++) {
					// Placements 0 and 2 set only skillAnims[0], so their frame timing is read
					// from entry 0 for every target.
					int skillindex = 0;
					if (skillAnims[i] != null) {
						skillindex = i;
					}
					// Fires when the animation's elapsed count equals a listed hit frame, so a
					// frame index the animation never reaches deals no damage.
					if (skillAnims[skillindex].elapsed == currentSkill.hitFrames[n]) {
						applySkillEffect(targets[i], cnt);
					}
				}
			}
		}
		if (allDone) {
			if (casterAnim != null) {
				casterAnim = SpriteAnimation.release(casterAnim);
			}
			boolean needParam;
			if (currentSkill.buffParams.length > 1) {
				needParam = true;
			} else {
				needParam = false;
			}
			// Skills with buff params roll their status rider when the animation ends, and the rest
			// end the turn.
			if (needParam) {
				castStatusEffects(STATE_SKILL_EFFECT, lastParam);
			} else {
				setState(STATE_TURN_PRE);
			}
		}
		if (activeUnit.bodyAnim.animIndex != 2) {
			activeUnit.bodyAnim.setAnimation(2);
		}
		if (activeUnit.castAnim.animIndex == -1
				&& Integer.parseInt(currentSkill.animParams[3]) == 0) {
			activeUnit.castAnim.setAnimation(0);
		}
	}

	/**
	 * STATE_STRIKE: hits land on the frames listed in actionIds, then STATE_BATTLE starts the
	 * return (mode 0) or impact (mode 1).
	 */
	private void updateStrike() {
		switch (activeUnit.mode) {
		case 0:
			// actionCount also divides damage in applyDamage, so a strike with three hit frames
			// deals a third of a hit each time.
			byte actionCount = (byte) activeUnit.actionIds.length;
			for (int i = 0; i < actionCount; i++) {
				if (activeUnit instanceof Monster) {
					byte attack = ((Monster) activeUnit).attack;
					if (attackEffects[attack].elapsed == activeUnit.actionIds[i]) {
						applyDamage(targets[0], actionCount);
					}
				} else if ((activeUnit).bodyAnim.elapsed == activeUnit.actionIds[i]) {
					applyDamage(targets[0], actionCount);
				}
			}
			// The strike ends when PlayerOne leaves animation 6, when a monster's attack effect
			// finishes, or when any other actor leaves animation 1.
			if (activeUnit instanceof PlayerOne) {
				if (activeUnit.bodyAnim.animIndex != 6) {
					setState(STATE_BATTLE);
				}
			} else if (activeUnit instanceof Monster) {
				byte attack = ((Monster) activeUnit).attack;
				if (activeUnit.bodyAnim.animIndex != 1) {
					(activeUnit).bodyAnim.setAnimation(1);
				}
				if (attackEffects[attack].animIndex == -1) {
					(activeUnit).bodyAnim.setAnimation(0);
					setState(STATE_BATTLE);
				}
			} else {
				if (activeUnit.bodyAnim.animIndex != 1) {
					setState(STATE_BATTLE);
				}
			}
			break;
		// Mode 1: the effect flies to 15 px above the target, stepping from its saved origin.
		case 1:
			int dx = targets[0].x;
			int dy = targets[0].y - 15;
			(activeUnit).effectX = stepTowards(
					(activeUnit).effectX, (activeUnit).originX, dx,
					(activeUnit).step);
			(activeUnit).effectY = stepTowards(
					(activeUnit).effectY, (activeUnit).originY, dy,
					(activeUnit).step);
			if (activeUnit.effectAnim.animIndex != 1) {
				activeUnit.effectAnim.setAnimationAt(1,
						activeUnit.effectX, activeUnit.effectY);
			}
			if (activeUnit.bodyAnim.animIndex != 1) {
				activeUnit.bodyAnim.setAnimationAt(1, activeUnit.x,
						activeUnit.y);
			}
			// On arrival the effect switches to animation 2; its frames in actionIds deal the
			// damage in updateAttack.
			if (activeUnit.effectX == dx && activeUnit.effectY == dy) {
				setState(STATE_BATTLE);
				activeUnit.effectAnim.setAnimationAt(2,
						activeUnit.effectX, activeUnit.effectY);
			}
			break;
		}
	}

	/**
	 * STATE_BATTLE: waits for the unit's walk home (mode 0) or the impact frames (mode 1), then
	 * for the target's float text, and then rolls triggered passives.
	 */
	private void updateAttack() {
		boolean hit = false;
		switch (activeUnit.mode) {
		case 0:
			// moveToward is called with the attack spot as start, so the step size matches the
			// walk out.
			if (moveToward(attackX, attackY, (activeUnit).homeX,
					(activeUnit).homeY) && allDone(targets[0])) {
				hit = true;
			}
			break;
		case 1:
			// Each impact frame deals a 1/cnt share of a hit.
			final byte cnt = (byte) activeUnit.actionIds.length;
			for (byte n = 0; n < cnt; n++) {
				if (activeUnit.effectAnim.elapsed == activeUnit.actionIds[n]) {
					applyDamage(targets[0], cnt);
				}
			}
			if (allDone(targets[0])) {
				hit = true;
			}
			break;
		}
		if (hit) {
			castStatusEffects(STATE_BATTLE, lastHitType);
		}
	}

	/**
	 * STATE_MOVE: mode 0 walks to attackX/attackY; mode 1 waits for the effect's launch animation
	 * to end. Both then enter STATE_STRIKE.
	 */
	private void updateMove() {
		switch (activeUnit.mode) {
		case 0:
			if (moveToward((activeUnit).homeX, (activeUnit).homeY, attackX, attackY)) {
				setState(STATE_STRIKE);
			}
			break;
		case 1:
			if (activeUnit.bodyAnim.animIndex != 1) {
				activeUnit.bodyAnim.setAnimationAt(1, activeUnit.x,
						activeUnit.y);
			}
			if (activeUnit.effectAnim.animIndex == -1) {
				setState(STATE_STRIKE);
			}
			break;
		}
	}

	/**
	 * Moves activeUnit one step along both axes, returning true once it stands exactly on the
	 * destination.
	 */
	private static boolean moveToward(int fromX, int fromY, int toX, int toY) {
		(activeUnit).x = stepTowards((activeUnit).x, fromX,
				toX, 8);
		(activeUnit).y = stepTowards((activeUnit).y, fromY,
				toY, 8);
		return (activeUnit).x == toX && (activeUnit).y == toY;
	}

	private static boolean moveAnim(SpriteAnimation anim, int fromX, int fromY,
			int toX, int toY) {
		anim.posX = (short) stepTowards(anim.posX, fromX, toX, 8);
		anim.posY = (short) stepTowards(anim.posY, fromY, toY, 8);
		return anim.posX == toX && anim.posY == toY;
	}

	/**
	 * The step size is fixed by the whole distance, not by what is left: |to - from| / 8, at least
	 * 1. Example: 100 to 140 steps by 5 and arrives in 8 calls, snapping to the target when within
	 * one step.
	 */
	private static int stepTowards(int current, int from, int to, int divisor) {
		int step = Math.abs(to - from) / divisor;
		if (step < 1) {
			step = 1;
		}
		// Within one step of the target, the position snaps exactly to it, so the equality checks
		// in the callers end.
		if (current <= to - step) {
			return current + step;
		} else if (current >= to + step) {
			return current - step;
		} else {
			return to;
		}
	}

	/**
	 * Hands the turn to the first unit at a full gauge of 10000, checking the party before
	 * enemies. Actors pending a death animation are handled first through startPendingDeath.
	 */
	private void pickActingUnit() {
		// A pending death blocks the turn until updateDying finishes it.
		if (startPendingDeath()) {
			return;
		}
		for (int i = 0; i < MainCanvas.units.length; i++) {
			if (MainCanvas.units[i].active
					&& MainCanvas.units[i].gauge >= 10000) {
				MainCanvas.units[i].gauge = 10000;
				activeUnit = MainCanvas.units[i];
				if (MainCanvas.units[i].skill != null) {
					MainCanvas.units[i].clearSkill();
					setState(STATE_EFFECT);
				} else {
					pendingIndex = 0;
					playNextBuff();
				}
				return;
			}
		}
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].gauge >= 10000) {
					enemies[i].gauge = 10000;
					activeUnit = enemies[i];
					if (enemies[i].skill != null) {
						enemies[i].clearSkill();
						setState(STATE_EFFECT);
					} else {
						pendingIndex = 0;
						playNextBuff();
					}
					return;
				}
			}
		}
	}

	/**
	 * Finds an active unit at 0 hp that has not started dying (turnState 0) and switches to
	 * STATE_DYING to play its death. The last match wins, and party units take priority over
	 * enemies.
	 */
	private boolean startPendingDeath() {
		Actor result = null;
		for (int i = 0; i < MainCanvas.units.length; i++) {
			if (!MainCanvas.units[i].active) {
				continue;
			} else if (MainCanvas.units[i].hp <= 0
					&& MainCanvas.units[i].turnState == Actor.IDLE) {
				result = MainCanvas.units[i];
			}
		}
		if (result == null) {
			if (enemies != null) {
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].hp <= 0) {
						if (enemies[i].turnState == Actor.IDLE) {
							result = enemies[i];
						}
					}
				}
			}
		}
		if (result != null) {
			dyingActor = result;
			setState(STATE_DYING);
			return true;
		}
		return false;
	}

	/**
	 * Routes keys by state. Across the handlers, keys 3 and 4 move through lists, 5 and 6 jump two
	 * entries, 2 confirms and 1 goes back.
	 */
	public void handleKey() {
		switch (state) {
		case STATE_BOOT:
			handleStartKey();
			break;
		case STATE_WIN:
			handleInfoKey();
			break;
		case STATE_DROP:
			handleBackKey();
			break;
		case STATE_COMMAND:
			handleCommandKey();
			break;
		case STATE_SKILL_MENU:
			handleSkillKey();
			break;
		case STATE_ITEM:
			handleItemKey();
			break;
		case STATE_TARGET:
			handleTargetKey();
			break;
		case STATE_ALLY:
			handleAllySelect();
			break;
		case STATE_DEFEAT:
			handleRootKey();
			break;
		case STATE_ESCAPE_FAILED:
			handleMenuOk();
			break;
		}
		// In defeat key 0 means retry, so it does not toggle the links there.
		if (state != STATE_DEFEAT && MainCanvas.pressedKeys.isPressed(0)) {
			showTargetLinks = !showTargetLinks;
		}
	}

	/**
	 * Dismissing the escape-failed panel passes the turn, and the failed unit's gauge resets
	 * through setState.
	 */
	private void handleMenuOk() {
		if (MainCanvas.pressedKeys.isPressed(2)) {
			setState(STATE_TURN_PRE);
		}
	}

	/**
	 * Defeat panel keys: key 0 resets every unit's turnState, reloads the game and returns to the
	 * stage at the saved grid position; key 1 starts a different load.
	 */
	private static void handleRootKey() {
		switch (endPhase) {
		case 0:
			if (MainCanvas.pressedKeys.isPressed(0)) {
				for (int i = 0; i < MainCanvas.units.length; i++) {
					MainCanvas.units[i].turnState = Actor.IDLE;
				}
				MenuScreen.reloadGame();
				LoadingScreen.start2(5, (byte) -1, 7,
						Camera.stageId, MainCanvas.savedGridX,
						MainCanvas.savedGridY);
				break;
			}
			if (MainCanvas.pressedKeys.isPressed(1)) {
				LoadingScreen.start4(5, ((byte) -1), 2,
						((byte) -1));
			}
			break;
		}
	}

	/**
	 * Item menu: keys 3 and 4 move through bagSize slots with wrap, key 2 picks a usable item, and
	 * key 1 returns to the command menu.
	 */
	private void handleItemKey() {
		if (MainCanvas.pressedKeys.isPressed(3)) {
			itemIndex--;
			if (itemScroll > 0) {
				itemScroll--;
			}
			if (itemIndex < 0) {
				// The item list wraps using bagSize as the slot count, putting the
				// selection frame on the bottom row.
				itemIndex = (byte) (MainCanvas.bagSize - 1);
				itemScroll = (byte) (visibleRows - 1);
			}
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			itemIndex++;
			if (itemScroll < visibleRows - 1) {
				itemScroll++;
			}
			if (itemIndex >= MainCanvas.bagSize) {
				itemIndex = 0;
				itemScroll = 0;
			}
		} else {
			// Only stackable kinds 5 and 6 with level above 0 can be used in battle; other slots
			// ignore the confirm key.
			if (MainCanvas.pressedKeys.isPressed(2)) {
				boolean canUseInBattle = false;
				if (MainCanvas.slots[itemIndex] != null
						&& (MainCanvas.slots[itemIndex]).level > 0
						&& ((MainCanvas.slots[itemIndex]).kind == 5 || (MainCanvas.slots[itemIndex]).kind == 6)) {
					canUseInBattle = true;
				}
				if (canUseInBattle) {
					setState(STATE_ALLY);
				}
			} else {
				if (MainCanvas.pressedKeys.isPressed(1)) {
					state = STATE_COMMAND;
				}
			}
		}
	}

	private static void handleBackKey() {
		if (MainCanvas.pressedKeys.isPressed(2)) {
			exitBattle();
		}
	}

	/**
	 * Leaves the battle back to the map. Battle 29 first sets saveFlag 26, and saveFlag 2 passes 2
	 * instead of battleId.
	 */
	private static void exitBattle() {
		switch (battleId) {
		case 29:
			MainCanvas.saveFlag = 26;
			break;
		}
		if (MainCanvas.saveFlag == 2) {
			LoadingScreen.start2(5, Camera.stageId, 7, (byte) 2, screenX,
					screenY);
		} else {
			LoadingScreen.start2(5, Camera.stageId, 7, battleId, screenX,
					screenY);
		}
	}

	/**
	 * Confirm on the win panel rolls loot through STATE_DROP.
	 */
	private void handleInfoKey() {
		if (MainCanvas.pressedKeys.isPressed(2)) {
			setState(STATE_DROP);
		}
	}

	public static void setSkill(Skill skill) {
		BattleScreen.currentSkill = skill;
	}

	/**
	 * Skill menu: keys 3 and 4 move with wrap while the frame row stays within 0-2, key 2 builds
	 * the skill, and key 1 goes back.
	 */
	private void handleSkillKey() {
		if (MainCanvas.pressedKeys.isPressed(3)) {
			if (skillIndices.length > 0) {
				skillIndex--;
				if (skillScroll > 0) {
					skillScroll--;
				}
				if (skillIndex < 0) {
					skillIndex = (byte) (skillIndices.length - 1);
					if (skillIndices.length >= 3) {
						skillScroll = 2;
					} else {
						skillScroll = (byte) (skillIndices.length - 1);
					}
				}
			}
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			if (skillIndices.length > 0) {
				skillIndex++;
				if (skillScroll < 2) {
					skillScroll++;
				}
				if (skillIndex > skillIndices.length - 1) {
					skillIndex = 0;
					skillScroll = 0;
				}
			}
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			// The chosen skill is built and stored in currentSkill before the energy check;
			// without enough energy the menu stays open.
			if (skillIndex < skillIndices.length) {
				setSkill(new Skill(activeUnit,
								((Fighter) activeUnit).playerIndex,
								skillIndices[skillIndex],
								((Fighter) activeUnit).skillLevels[skillIndices[skillIndex]]));
				// Range 6 and above are party areas, so they go to ally selection.
				if ((activeUnit).energy >= currentSkill.cost) {
					if (currentSkill.range < 6) {
						setState(STATE_TARGET);
					} else {
						setState(STATE_ALLY);
					}
				}
			}
		} else if (MainCanvas.pressedKeys.isPressed(1)) {
			state = STATE_COMMAND;
		}
	}

	/**
	 * Enemy targeting: confirm stores the cursor as the unit's remembered index, then moveCursor
	 * handles the key and the area is rebuilt.
	 */
	private void handleTargetKey() {
		// Stored before moveCursor, which acts on the same key press.
		if (MainCanvas.pressedKeys.isPressed(2)) {
			activeUnit.cursorIndex = selectedIndex;
		}
		switch (targetMode) {
		case 0:
		case 4:
			// In modes 0 and 4 with more than two enemies, the cursor is limited to index 2 onward
			// while any enemy from index 2 is alive; once those are all dead it may reach 0 and 1.
			if (enemies.length > 2) {
				boolean longRange = true;
				for (int i = 2; i < enemies.length; i++) {
					if (enemies[i].hp > 0) {
						longRange = false;
						break;
					}
				}
				if (longRange) {
					moveCursor(0, enemies.length - 1, enemies);
				} else {
					moveCursor(2, enemies.length - 1, enemies);
				}
			} else {
				moveCursor(0, enemies.length - 1, enemies);
			}
			break;
		default:
			moveCursor(0, enemies.length - 1, enemies);
			break;
		}
		// A cursor on a dead enemy jumps to the living enemy with the highest index.
		if (selectedIndex >= 0 && selectedIndex < enemies.length
				&& enemies[selectedIndex].hp <= 0) {
			for (byte i = (byte) (enemies.length - 1); i >= 0; i--) {
				if (enemies[i].hp > 0) {
					selectedIndex = i;
					break;
				}
			}
		}
		updateTargets();
	}

	private void handleAllySelect() {
		if (MainCanvas.pressedKeys.isPressed(2)) {
			activeUnit.cursorIndex = selectedIndex;
		}
		moveCursor(0, MainCanvas.units.length - 1, MainCanvas.units);
		updateTargets();
	}

	/**
	 * Keys 3 and 4 step by one and wrap within min..max; keys 5 and 6 jump two entries (the other
	 * column) without wrapping; key 2 acts by menuCursor; key 1 goes back.
	 */
	private void moveCursor(int min, int max, Actor[] unit) {
		final byte min2 = (byte) min;
		final byte max2 = (byte) max;
		if (MainCanvas.pressedKeys.isPressed(3)) {
			selectedIndex--;
			if (selectedIndex < min2) {
				selectedIndex = max2;
			}
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			selectedIndex++;
			if (selectedIndex > max2) {
				selectedIndex = min2;
			}
		} else if (MainCanvas.pressedKeys.isPressed(5)) {
			if (selectedIndex >= min2 + 2) {
				selectedIndex -= 2;
			}
		} else if (MainCanvas.pressedKeys.isPressed(6)) {
			if (selectedIndex <= max2 - 2) {
				selectedIndex += 2;
			}
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			// Confirming on a dead actor does nothing.
			switch (menuCursor) {
			case 0:
				if (unit[selectedIndex].hp > 0) {
					setState(STATE_MOVE);
				}
				break;
			case 1:
				boolean fire = true;
				if (unit[selectedIndex].hp <= 0) {
					fire = false;
				}
				if (fire) {
					// Skills with a cost are queued with castSkill and the turn passes; cost-free
					// skills play at once through STATE_EFFECT.
					if (currentSkill.cost > 0) {
						setState(STATE_TURN_PRE);
						Skill skill = new Skill(activeUnit,
								((Fighter) activeUnit).playerIndex,
								skillIndices[skillIndex],
								((Fighter) activeUnit).skillLevels[skillIndices[skillIndex]]);
						activeUnit.castSkill(skill, currentSkill.cost,
								targets);
					} else {
						setState(STATE_EFFECT);
					}
				}
				break;
			case 2:
				// Item use: the effect is cast first, then one charge is spent, and an emptied
				// slot is replaced with a blank Equipment.
				if (((Fighter) unit[selectedIndex]).active
						&& unit[selectedIndex].hp > 0) {
					castStatusEffects(STATE_ALLY, lastParam);
					(MainCanvas.slots[itemIndex]).charges--;
					if ((MainCanvas.slots[itemIndex]).charges <= 0) {
						MainCanvas.slots[itemIndex] = new Equipment();
					}
				}
				break;
			}
		} else if (MainCanvas.pressedKeys.isPressed(1)) {
			switch (menuCursor) {
			case 0:
				state = STATE_COMMAND;
				break;
			case 1:
				state = STATE_SKILL_MENU;
				break;
			case 2:
				state = STATE_ITEM;
				break;
			}
		}
	}

	/**
	 * Four command rows that wrap; confirm opens targeting, the skill menu, the item menu, or
	 * tries to escape.
	 */
	private void handleCommandKey() {
		if (MainCanvas.pressedKeys.isPressed(3)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = 3;
			}
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			menuCursor++;
			if (menuCursor > 3) {
				menuCursor = 0;
			}
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			switch (menuCursor) {
			case 0:
				setState(STATE_TARGET);
				break;
			case 1:
				setState(STATE_SKILL_MENU);
				break;
			case 2:
				setState(STATE_ITEM);
				break;
			case 3:
				tryEscape();
				break;
			}
		}
	}

	private void handleStartKey() {
		// One loading thread a battle: a thread still running, or done (battleReady), takes no
		// second start.
		if (MainCanvas.pressedKeys.isPressed(2) && !battleReady
				&& (battleThread == null || !battleThread.isAlive())) {
			// This thread runs run(), which loads each party unit and then sets battleReady.
			battleThread = new Thread(this);
			battleThread.start();
		}
	}

	/**
	 * Command panel: the selected row is drawn as a label over the list. On stages 7, 11, 24, 29
	 * and 30 the escape row is red and disabled.
	 */
	private static void drawActorPanel(Graphics g, Actor unit) {
		int height = GameConfig.fontHeight * 5 + 2;
		int width = GameConfig.charWidth * 3;
		int x = GameConfig.screenWidth / 2 - width / 2;
		int y = GameConfig.screenHeight / 2 - height / 2;
		MainCanvas.drawTitledPanel(g, x, y, width, height);
		int py = y;
		MainCanvas.drawText(g, unit.name, 99, 17,
				x + width / 2, py, 0, 0x312818, false, 0);
		py += GameConfig.fontHeight;
		py += 2;
		String[] menu = MainCanvas.systemInfo.getStringArray("battle.act");
		boolean[] enabled = new boolean[] { true, true, true, true };
		for (int i = 0; i < 4; i++) {
			if (i == menuCursor) {
				continue;
			} else {
				int color = 0x312818;
				// Same stage list that tryEscape refuses.
				if (i == 3) {
					switch (battleId) {
					case 7:
					case 11:
					case 24:
					case 29:
					case 30:
						color = 0xc00000;
						enabled[3] = false;
						break;
					}
				}
				MainCanvas.drawText(g, menu[i], 99, 17, x + width / 2, py + i
						* GameConfig.fontHeight, 0, color, false, 0);
			}
		}
		int menuWidth = MainCanvas.font.stringWidth(menu[menuCursor]);
		MainCanvas.drawLabel(g, menu[menuCursor], x + width / 2 - menuWidth
				/ 2, py + menuCursor * GameConfig.fontHeight, state,
				STATE_COMMAND, enabled[menuCursor], false, true);
	}

	/**
	 * One triggered passive in castStatusEffects' roll: the skill, the effect type it casts, and
	 * its roll weight.
	 */
	private static class SkillChoice {
		public Skill skill;
		public int effectType;
		public int weight;
		private final BattleScreen owner;

		public SkillChoice(BattleScreen owner, Skill skill, int effectType,
				int weight) {
			this.owner = owner;
			this.skill = skill;
			this.effectType = effectType;
			this.weight = weight;
		}
	}
}
