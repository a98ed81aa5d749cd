/*
 * Builds a battle enemy from the enemyInfo table, where every key is "e" plus the monster's name
 * plus a field suffix, and places it at a slot of BattleScreen.positionTable. Stats come from base
 * and growth arrays scaled by a level drawn around the map's level. Each update restarts the body
 * animation once it ends and re-picks the target: the monster goes for the active, living unit
 * with the highest weight in targetWeights, and receiveDamage raises a unit's weight by the damage
 * it dealt.
 */
import javax.microedition.lcdui.Graphics;

public class Monster extends Actor
{
  public byte monsterId;
  /**
   * Position plus one is the monster id, so "Zumbie" is id 1 and "GiantB" id 26.
   */
  public static final String[] MONSTER_NAMES = { "Zumbie", "Mud", "ZumbieR", "BlueDragon", "MudR", "Lizard", "Earth", "Fire", "FireCore", "LizardR", "Ent", "Soul", "Giant", "Goblin", "OrcArcher", "OrcRider", "Shadow", "Skeleton", "SkeletonNaga", "SoulEarth", "Water", "WaterCore", "EntStone", "Wind", "GoblinWaste", "GiantB" };
  public byte positionIndex;
  /**
   * One weight per MainCanvas.units slot: 1 at start, 2 for the first random pick, -1 once an
   * active unit has no hp, and raised by damage in receiveDamage; pickTarget chooses the largest.
   */
  public int[] targetWeights;
  public Skill[] skills;
  public Fighter target;
  /**
   * Three bytes per skill, copied from entries 2 to 4 of that skill's enemyInfo entry.
   */
  public byte[][] skillData;
  public byte attack;

  /**
   * Ids listed here always get a fixed monster; other ids pick uniformly from
   * Camera.monsterTable, which must have a row for them.
   */
  public static byte randomMonsterFor(int battleId)
  {
    byte monsterId;
    switch (battleId) {
    case -1:
      monsterId = 4;
      break;
    case 7:
      monsterId = 21;
      break;
    case 11:
      monsterId = 7;
      break;
    case 24:
      monsterId = 17;
      break;
    case 29:
      monsterId = 4;
      break;
    case 30:
      monsterId = 18;
      break;
    default:
      int choices = Camera.monsterTable[battleId].length;
      monsterId = Camera.monsterTable[battleId][MainCanvas.randomInRange(0, choices - 1)];
    }
    return monsterId;
  }

  public Monster(int init, byte monsterId, byte positionIndex)
  {
    load(init, monsterId, positionIndex);
  }

  private void load(int init, byte monsterId, byte positionIndex) {
    this.monsterId = monsterId;
    this.positionIndex = positionIndex;

    // Monster ids start at 1, so index monsterId - 1 in MONSTER_NAMES; every enemyInfo key is
    // built as "e" + name + suffix.
    this.name = MainCanvas.enemyInfo.getString(new StringBuffer().append("e").append(MONSTER_NAMES[(monsterId - 1)]).append(".name").toString());
    super.init((byte)MainCanvas.enemyInfo.getInt(new StringBuffer().append("e").append(MONSTER_NAMES[(monsterId - 1)]).append(".type").toString()));
    this.attack = ((byte)MainCanvas.enemyInfo.getInt(new StringBuffer().append("e").append(MONSTER_NAMES[(monsterId - 1)]).append(".atk").toString()));
    this.size = ((byte)MainCanvas.enemyInfo.getInt(new StringBuffer().append("e").append(MONSTER_NAMES[(monsterId - 1)]).append(".size").toString()));

    if (this.size < 0) {
      this.size = 0;
    }

    // When no .ani path is given, the default resource is "/e" plus the name plus ".ani", for id 1
    // "/eZumbie.ani".
    String aniPath = MainCanvas.enemyInfo.getString(new StringBuffer().append("e").append(MONSTER_NAMES[(monsterId - 1)]).append(".ani").toString());
    if (aniPath == null) {
      aniPath = new StringBuffer().append("/e").append(MONSTER_NAMES[(monsterId - 1)]).append(".ani").toString();
    }
    this.bodyAnim = new SpriteAnimation(aniPath);
    this.x = BattleScreen.positionTable[positionIndex][0];
    this.y = BattleScreen.positionTable[positionIndex][1];
    this.homeX = BattleScreen.positionTable[positionIndex][0];
    this.homeY = BattleScreen.positionTable[positionIndex][1];
    this.bodyAnim.setAnimationAt(0, this.x, this.y);

    // Ids 4, 7 and 21 always stand at slot 3 whatever positionIndex was given; the animation keeps
    // its earlier position until drawAt moves it.
    switch (monsterId) {
    case 4:
    case 7:
    case 21:
      this.x = BattleScreen.positionTable[3][0];
      this.y = BattleScreen.positionTable[3][1];
      this.homeX = BattleScreen.positionTable[3][0];
      this.homeY = BattleScreen.positionTable[3][1];
      break;
    default:
      break;
    }

    if (this.actionIds == null) {
      this.actionIds = MainCanvas.enemyInfo.getIntArray(new StringBuffer().append("e").append(MONSTER_NAMES[(monsterId - 1)]).append(".hitFrame").toString());
    }
    if (this.eye == null) {
      this.eye = MainCanvas.enemyInfo.getIntArray(new StringBuffer().append("e").append(MONSTER_NAMES[(monsterId - 1)]).append(".eye").toString());
    }

    short[] paraB = MainCanvas.enemyInfo.getShortArray(new StringBuffer().append("e").append(MONSTER_NAMES[(monsterId - 1)]).append(".paraB").toString());
    short[] paraM = MainCanvas.enemyInfo.getShortArray(new StringBuffer().append("e").append(MONSTER_NAMES[(monsterId - 1)]).append(".paraM").toString());
    // Maps 17 to 19 use trialLevel, map -1 a fixed 10, and all others mapLevel.
    switch (MapScreen.mapId)
    {
    case 17:
    case 18:
    case 19:
      this.level = MapScreen.trialLevel;
      break;
    case -1:
      this.level = 10;
      break;
    default:
      this.level = MapScreen.mapLevel;
    }

    // The level is drawn by randomInRange between one below and one above the source level, then
    // raised to at least 1 if the draw gives 0 or less.
    this.level = ((byte)MainCanvas.randomInRange(this.level - 1, this.level + 1));

    if (this.level <= 0) {
      this.level = 1;
    }
    // Entries 0 and 1 give hp and energy, both starting full; entries 2 to 10 fill
    // baseStats[0..8], and baseStats[9] stays 0.
    this.hp = (this.maxHp = calcStat(paraB, paraM, 0));
    this.energy = (this.maxEnergy = calcStat(paraB, paraM, 1));

    this.baseStats = new short[10];
    this.baseStats[0] = calcStat(paraB, paraM, 2);
    this.baseStats[1] = calcStat(paraB, paraM, 3);
    this.baseStats[2] = calcStat(paraB, paraM, 4);
    this.baseStats[3] = calcStat(paraB, paraM, 5);
    this.baseStats[4] = calcStat(paraB, paraM, 6);
    this.baseStats[5] = calcStat(paraB, paraM, 7);

    this.baseStats[6] = calcStat(paraB, paraM, 8);
    this.baseStats[7] = calcStat(paraB, paraM, 9);
    this.baseStats[8] = calcStat(paraB, paraM, 10);

    // stats refers to the same array as baseStats, so a change to one is seen in the other.
    this.stats = this.baseStats;

    this.targetWeights = new int[MainCanvas.units.length];
    for (init = 0; init < this.targetWeights.length; init++) {
      this.targetWeights[init] = 1;
    }
    // Loops until it lands on an active unit, so at least one unit must be active or this never
    // ends.
    do
      init = MainCanvas.randomInRange(0, MainCanvas.units.length - 1);
    while (!MainCanvas.units[init].active);
    this.targetWeights[init] = 2;

    this.target = MainCanvas.units[init];

    init = MainCanvas.enemyInfo.getInt(new StringBuffer().append("e").append(MONSTER_NAMES[(monsterId - 1)]).append(".skillSum").toString());
    if (init <= 0) {
      init = 1;
    }
    this.skills = new Skill[init];
    this.skillData = new byte[init][3];
    // Skill level rises by one every five monster levels: level 4 gives 1, level 7 gives 2.
    int skillLevel = this.level / 5 + 1;
    for (init = 0; init < this.skills.length; init++) {
      // Entry i is key "e" + name + ".skill" + i; its first two values build the Skill and the
      // next three go to skillData, so each entry needs at least five values.
      int[] data = MainCanvas.enemyInfo.getIntArray(new StringBuffer().append("e").append(MONSTER_NAMES[(monsterId - 1)]).append(".skill").append(init).toString());
      this.skills[init] = new Skill(this, (byte)data[0], data[1], skillLevel);

      this.skillData[init][0] = ((byte)data[2]);
      this.skillData[init][1] = ((byte)data[3]);
      this.skillData[init][2] = ((byte)data[4]);
    }
  }

  /**
   * Adds growth scaled by level / 10, multiplying first so small growths still count: base 20,
   * growth 15, level 6 gives 20 + 90/10 = 29.
   */
  private short calcStat(short[] base, short[] growth, int offset) {
    return (short)(base[offset] + growth[offset] * this.level / 10);
  }

  public void draw(Graphics g) {
    // Body, cast and buff layers are skipped once turnState reaches Actor.DEAD, but the action
    // animation below is always drawn.
    if (this.turnState < Actor.DEAD) {
      // The body image is loaded on first draw, defaulting to "/e" + name + ".png" when no .img
      // path is set.
      if (this.baseImage == null) {
        String imgPath = MainCanvas.enemyInfo.getString(new StringBuffer().append("e").append(MONSTER_NAMES[(this.monsterId - 1)]).append(".img").toString());
        if (imgPath == null) {
          imgPath = new StringBuffer().append("/e").append(MONSTER_NAMES[(this.monsterId - 1)]).append(".png").toString();
        }
        this.baseImage = SpriteImage.get(imgPath);
      }

      this.bodyAnim.drawAt(g, this.baseImage.image, this.x, this.y);

      if (BattleScreen.castingImage != null) {
        this.castAnim.drawAt(g, BattleScreen.castingImage.image, this.x, this.y);
      }

      for (int i = 0; i < this.buffs.length; i++)
        if (this.buffs[i] != null)
          this.buffs[i].paint(g);
    }
    this.actionAnim.drawAt(g, null, this.x, this.y);
  }

  public void drawIcon(Graphics g, int x, int y)
  {
    if (BattleScreen.background == null) {
      BattleScreen.background = SpriteImage.get("/battleHead.png");
    }
    // The 12 by 12 clip shows one cell of the head strip, shifted left by monsterId + 1 cells: id
    // 1 shows the cell at 24 pixels.
    g.setClip(x, y, 12, 12);
    g.drawImage(BattleScreen.background.image, x - (2 + this.monsterId - 1) * 12, y, 0);
  }

  public void update() {
    super.update();
    this.bodyAnim.update();
    // Once the body animation has ended it restarts: animation 2 while a skill is set or this unit
    // is active in the effect state, 5 while turnState is positive, else 0.
    if (this.bodyAnim.animIndex == -1)
      if ((this.skill != null) || ((BattleScreen.state == BattleScreen.STATE_EFFECT) && (this == BattleScreen.activeUnit)))
      {
        this.bodyAnim.setAnimationAt(2, this.x, this.y);
      }
      else if (this.turnState > 0)
        this.bodyAnim.setAnimationAt(5, this.x, this.y);
      else
        this.bodyAnim.setAnimationAt(0, this.x, this.y);
    pickTarget();
  }

  private void pickTarget()
  {
    for (int i = 0; i < MainCanvas.units.length; i++) {
      if ((MainCanvas.units[i].active) && (MainCanvas.units[i].hp <= 0))
        this.targetWeights[i] = -1;
    }
    // Strict > keeps the lowest index on ties; if no active living unit has positive weight, index
    // 0 is chosen.
    int bestWeight = 0;
    int bestIndex = 0;
    for (int i = 0; i < this.targetWeights.length; i++) {
      if ((MainCanvas.units[i].active) && (this.targetWeights[i] > bestWeight) && (MainCanvas.units[i].hp > 0)) {
        bestWeight = this.targetWeights[i];
        bestIndex = i;
      }
    }
    this.target = MainCanvas.units[bestIndex];
  }

  public void startAttack() {
    BattleScreen.targets[0] = this.target;
    MainCanvas.gameScreen.setState(BattleScreen.STATE_MOVE);
  }

  public void receiveDamage(int amount, Actor attacker) {
    // Only Fighter attackers add threat, to the weight at their playerIndex; 40 damage with eff0
    // 25 from player 1 adds 40 - 10 = 30.
    if ((attacker instanceof Fighter)) {
      if (((Fighter)attacker).playerIndex == 1) {
        if (((Fighter)attacker).skillLevels[4] > 0) {
          // Player 1 damage is reduced by the rate of skill 4 at the skillLevels[4] level before
          // adding to threat.
          Skill s = new Skill(attacker, (byte)1, 4, ((Fighter)attacker).skillLevels[4]);
          amount -= amount * s.eff0 / 100;
        }
      }

      this.targetWeights[((Fighter)attacker).playerIndex] += amount;
    }
  }

  public void initExtras() {
    // With more than one entry, the throw entry gives an animation path, an image path and a step
    // count, in that order.
    String[] s = MainCanvas.enemyInfo.getStringArray(new StringBuffer().append("e").append(MONSTER_NAMES[(this.monsterId - 1)]).append(".throw").toString());
    if (s.length > 1) {
      this.effectAnim = new SpriteAnimation(s[0]);
      this.effectImage = SpriteImage.get(s[1]);
      this.step = Integer.parseInt(s[2]);
    }
  }
}
