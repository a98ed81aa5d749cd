public class PlayerUnit extends Fighter
{
  public static final byte[] SKILL_IDS = { 1, 3, 6, 7, 8, 10, 12, 13, 14 };
  public static final byte[][] SKILL_COSTS = { { 5, 0 } };

  public PlayerUnit(byte playerId)
  {
    super(playerId, SKILL_IDS, SKILL_COSTS);
    this.role = 1;
  }

  /**
   * Resets the unit to a fresh level 1 state; recalcDerivedStats and computeStats must run before hp
   * and energy copy their maxima.
   */
  public int resetToLevelOne() {
    this.active = true;
    this.level = 1;
    this.exp = 0;
    this.statPoints = 0;
    this.facing = 1;

    this.baseStats = MainCanvas.playerInfo.getShortArray("player1.inParaB");

    recalcDerivedStats();
    computeStats();

    this.hp = this.maxHp;
    this.energy = this.maxEnergy;
    this.actions = new Equipment[3];

    this.actions[0] = new Equipment((byte)1, 1, false);
    this.actions[1] = new Equipment((byte)4, 1, false);
    this.actions[2] = new Equipment((byte)2, 1, false);

    // Runs after the three actions exist so they can feed into the stats.
    recalcStats();

    this.skillPoints = 1;
    this.skillLevels[1] = 1;
    this.skillLevels[2] = 1;
    this.skillLevels[6] = 1;
    this.skillLevels[4] = 1;
    return 1;
  }

  public byte getAttackMode()
  {
    return 1;
  }

  public int[] adjustStats(int[] stats) {
    return stats;
  }

  /**
   * Adds skillLevels[3] times 2 percent of stats[2] each call, so repeated calls compound; for 50
   * and 3 it adds 3.
   */
  public int applySkillBonuses() {
    this.stats[2] += this.stats[2] * (this.skillLevels[3] * 2) / 100;

    return 1;
  }
}
