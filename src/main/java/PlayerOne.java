/**
 * A Fighter that passes its trigger ids and pair table to the superclass; resetToLevelOne loads
 * base stats, computes maxima before filling hp and energy, equips three starting actions and
 * grants one skill point, while the two adjust hooks scale stats by skill levels.
 */
public class PlayerOne extends Fighter {
   public PlayerOne(byte playerId) {
      super(playerId, triggerIds, pairTable);
   }

   public int resetToLevelOne() {
      active = true;
      role = 1;
      baseStats = MainCanvas.playerInfo.getShortArray("player1.inParaB");
      recalcDerivedStats();
      computeStats();
      hp = maxHp;
      energy = maxEnergy;
      actions = new Equipment[3];
      actions[0] = new Equipment((byte)1, 1, false);
      actions[1] = new Equipment((byte)4, 1, false);
      actions[2] = new Equipment((byte)2, 1, false);
      recalcStats();
      skillPoints = 1;
      skillLevels[2] = 1;
      return 1;
   }

   public byte getAttackMode() {
      switch(actions[0].kind) {
      default:
         mode = 0;
         return mode;
      }
   }

   public int[] adjustStats(int[] stats) {
      // Raises stat 0 by 2 percent for each point in skill slot 11. For example, 100 with 3
      // points gives 100 + 600 / 100 = 106.
      stats[0] += stats[0] * (skillLevels[11] * 2) / 100;
      return stats;
   }

   public int applySkillBonuses() {
      // Stat 5 gains 2 percent per level of slot 1, while stats 7 and 6 gain a flat 2 per level of
      // slots 6 and 9; for example, level 3 in slot 6 adds 6.
      stats[5] += stats[5] * (skillLevels[1] * 2) / 100;
      stats[7] += skillLevels[6] * 2;
      stats[6] += skillLevels[9] * 2;
      return 1;
   }

   public static final byte[] triggerIds = new byte[]{1, 5, 6, 7, 25};
   public static final byte[][] pairTable = new byte[][]{{2, 1}};
}
