public class Player2 extends Fighter {
   public static final byte[] skillIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 14};
   public static final byte[][] skillCosts = new byte[][]{{9, 0}, {10, 0}};

   public Player2(byte playerId) {
      super(playerId, skillIds, skillCosts);
      this.role = 0;
   }

   /**
    * Resets this fighter to a level 1 start and returns 1.
    */
   public int resetToLevelOne() {
      this.active = true;
      this.level = 1;
      this.exp = 0;
      this.statPoints = 0;
      this.role = 0;
      this.baseStats = MainCanvas.playerInfo.getShortArray("player0.inParaB");
      this.recalcDerivedStats();
      this.computeStats();
      // Must follow recalcDerivedStats, which sets maxHp and maxEnergy.
      this.hp = this.maxHp;
      this.energy = this.maxEnergy;
      this.actions[0] = new Equipment((byte)0, 1, false);
      this.actions[1] = new Equipment((byte)3, 1, false);
      this.actions[2] = new Equipment((byte)2, 1, false);
      this.recalcStats();
      this.skillPoints = 1;

      // Clears every slot so only the three set below stay non-zero.
      for(byte slot = 0; slot < this.skillLevels.length; ++slot) {
         this.skillLevels[slot] = 0;
      }

      this.skillLevels[1] = 1;
      this.skillLevels[2] = 1;
      this.skillLevels[8] = 1;
      return 1;
   }

   /**
    * Unlike resetToLevelOne, exp, statPoints and the other skill levels are left as they were.
    */
   public int initAdvanced() {
      this.active = true;
      this.level = 50;
      this.role = 0;
      this.baseStats = MainCanvas.playerInfo.getShortArray("player0.inParaB");
      // Overwrites the first four base stats read from the property file.
      this.baseStats[0] = 100;
      this.baseStats[1] = 140;
      this.baseStats[2] = 100;
      this.baseStats[3] = 100;
      this.recalcDerivedStats();
      this.computeStats();
      this.hp = this.maxHp;
      this.energy = this.maxEnergy;
      this.actions[0] = new Equipment((byte)0, 19, false);
      this.actions[1] = new Equipment((byte)3, 14, false);
      this.actions[2] = new Equipment((byte)2, 25, false);
      this.recalcStats();
      this.skillPoints = 1;
      this.skillLevels[1] = 1;
      this.skillLevels[2] = 1;
      this.skillLevels[13] = 9;
      this.skillLevels[12] = 9;
      this.skillLevels[9] = 9;
      this.skillLevels[8] = 9;
      return 1;
   }

   public byte getAttackMode() {
      return 0;
   }

   /**
    * Each skill level adds 2 percent: level 9 in slot 12 raises values[0] by 18 percent, e.g.
    * 200 becomes 236. Integer division truncates.
    */
   public int[] adjustStats(int[] values) {
      values[0] += values[0] * (this.skillLevels[12] * 2) / 100;
      values[1] += values[1] * (this.skillLevels[15] * 2) / 100;
      values[4] += values[4] * (this.skillLevels[15] * 2) / 100;
      return values;
   }

   /**
    * Adds to stats that recalcStats is expected to have set, so calling this twice stacks the
    * bonuses.
    */
   public int applySkillBonuses() {
      this.stats[7] += this.skillLevels[1] * 2;
      // Percentage bonus on base HP: maxHpCalc 300 with skillLevels[2] at 1 gives 306; at 9 it
      // gives 354. The result is cast to short.
      this.maxHp = (short)(this.maxHpCalc + this.maxHpCalc * (this.skillLevels[2] * 2) / 100);
      this.stats[9] += this.skillLevels[6] * 2;
      // Flat bonus, not a percentage: skillLevels[13] at 9 adds 18 energy.
      this.maxEnergy = (short)(this.maxChargeCalc + this.skillLevels[13] * 2);
      return 1;
   }
}
