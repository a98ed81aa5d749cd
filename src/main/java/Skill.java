/**
 * Builds one skill's data by reading fields from MainCanvas.skillInfo under a key made from the
 * kind's prefix and the skill id. Monster-owned skills of kind 0 or 1 have their range remapped.
 * The eff0, eff1 and cost values grow with rank. Player units get a shorter time, which never goes
 * below 0. Animation, hit and damage data are loaded only when the range is not negative.
 */
public class Skill {
	public Actor owner;
	public byte kind;
	public static final String[] prefixes = {"power", "magic", "melee", "element"};
	public int skillId;
	public byte rank;
	public byte range;
	public int cost;
	public int time;
    public int eff0, eff1;
    public String[] animParams;
    public int[] hitFrames;
    public String[] buffParams;
    public String[] effectParams;
    public int[] conditions;
    public String key;
    public static final String[][] table = {{"power16", "Fire"}, {"power14", "Earth"}, {"magic17", "Water"}, {"magic19", "Wind"}};
    
    public static final int[] colors = {0xffb8b8, 0xbdffb8, 0xb8bdff, 0xecb8ff};
    
    public Skill(Actor owner, byte kind, int skillId, int rank) {
    	this.owner = owner;
    	this.kind = kind;
    	this.rank = (byte)rank;
    	this.skillId = skillId;
        // With kind 1 and skillId 17 the key is "magic17". Every later lookup adds a field name to
        // it, so kind must index prefixes (0 to 3).
        this.key = Skill.prefixes[kind] + skillId;
        this.range = (byte)MainCanvas.skillInfo.getInt(this.key + ".range");
        // A range outside 0 to 7 keeps the value read from skillInfo. For example, 6 becomes 1 and
        // 2 becomes 7.
        if (this.owner instanceof Monster && (kind == 0 || kind == 1)) {
	        switch (this.range) {
	        case 0:
	        case 1:
	        case 3:
	        	this.range = 6;
	        	break;
	        case 2:
	        case 4:
	        case 5:
	        	this.range = 7;
	        	break;
	        case 6:
	        	this.range = 1;
	        	break;
	        case 7:
	        	this.range = 5;
	        	break;
	        }
        }
        int[] eff0 = MainCanvas.skillInfo.getIntArray(this.key + ".eff0");
        if (eff0.length > 1) {
        	// Value grows per rank. With eff0 {10, 5} and rank 3, this.eff0 is 20. With fewer than
        	// two entries it is 0.
        	this.eff0 = eff0[0] + eff0[1] * (rank - 1);
		} else {
			this.eff0 = 0;
		}
        int[] eff1 = MainCanvas.skillInfo.getIntArray(this.key + ".eff1");
        if (eff1.length > 1) {
        	this.eff1 = eff1[0] + eff1[1] * (rank - 1);
		} else {
			this.eff1 = 0;
		}
        this.buffParams = MainCanvas.skillInfo.getStringArray(this.key + ".causeBuff");
        this.conditions = MainCanvas.skillInfo.getIntArray(this.key + ".whenBuff");

        // With a negative range, cost and time stay 0 and animParams, hitFrames and effectParams
        // stay null.
        if (this.range >= 0) {
	        int[] costValues = MainCanvas.skillInfo.getIntArray(this.key + ".cost");
	        // The cost data must have at least two entries. With {5, 2} and rank 3 the cost is 9.
	        this.cost = costValues[0] + costValues[1] * (rank - 1);
	
	        this.time = MainCanvas.skillInfo.getInt(this.key + ".time");

	        if(this.owner instanceof PlayerUnit) {
	        	// Each point of skillLevels[11] cuts the time by 5 percent. With time 1000 and 4
	        	// points, the time drops to 800. From 20 points the clamp below holds it at 0.
	        	int reduction = this.time * ((Fighter)this.owner).skillLevels[11] * 5 / 100;
	        	this.time = this.time - reduction;
	        }			

	    	if (this.time < 0) {
	            this.time = 0;
			}
	    	
	    	this.animParams = MainCanvas.skillInfo.getStringArray(this.key + ".file");
	    	this.hitFrames = MainCanvas.skillInfo.getIntArray(this.key + ".hitFrame");
	    	this.effectParams = MainCanvas.skillInfo.getStringArray(this.key + ".damage");
        }
    }
}
