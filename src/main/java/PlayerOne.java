public class PlayerOne extends Fighter {
   public int getClassId() {
      active = true;
      rank = 1;
      paramB = MainCanvas.playerInfo.getNumber("player1.inParaB");
      recalcDerivedStats();
      initStats();
      growthBase = defaultGrowth;
      statBase = defaultStatBase;
      actions = new Equipment[3];
      recalcStats();
      stance = 1;
      equipment[2] = 1;
      return 1;
   }

   public byte getTeam() {
      switch(actions[0].kind) {
      default:
         team = 0;
         return team;
      }
   }

   public int[] adjustStats(int[] stats) {
      // Raises stat 0 by 2 percent for each point in equipment slot 11. For example, 100 with 3
      // points gives 100 + 600 / 100 = 106.
      stats[0] += stats[0] * (equipment[11] * 2) / 100;
      return stats;
   }

   public int getRange() {
      // Integer percentage, rounded down: 2 percent of attribute 5 for each point in slot 1.
      int bonus = attrs[5] * (equipment[1] * 2) / 100;
      attrs[5] += bonus;
      attrs[7] += equipment[6] * 2;
      attrs[6] += equipment[9] * 2;
      return 1;
   }

   public static final byte[] triggerIds = new byte[]{1, 5, 6, 7, 25};
   public static final byte[][] pairTable = new byte[][]{{2, 1}};
}
