import javax.microedition.lcdui.Graphics;

public abstract class Actor {

	public String name;
	public byte mode;
    public short position;
    public short role;
    public byte level;
    public byte size;
    public int exp;
    public short[] baseStats = new short[5];
    public static final byte[] hpBonus = {0, 5, 2};
    public static final byte[] atkBonus = {2, 3, 2};
    public static final byte[] defBonus = {2, 2, 5};
    
    public short[] stats = new short[10];
    public short[] displayStats = new short[10];
    
    public static final byte[][] rangeTable = {
    	{0, 1, 1, 11, 25},
    	{2, 7, 19, 45, 80},
    	{13, 31, 67, 85, 96},
    	{46, 80, 93, 99, 99},
    	{100, 100, 100, 100, 100},
    };
    
    public short maxHp;
    public short gauge;
    public short energy, maxEnergy;
    public int y, x;
    public int homeY, homeX;
    public static final int[][] barColors = {{0x5d5dff,0x01015a},{0x5d5dff,0x01015a},{0x5d5dff,0x01015a}};
    public Buff[] buffs = new Buff[4];
    public Skill skill;
    private Actor[] skillTargets;
    public int[] actionIds;
    
    public int[] eye;
    public int step;
    public int originX;
    public int originY;
    public int effectX;
    public int effectY;
    public short hp;
    public short[][] damageQueue;
    
    public byte cursorIndex;
    public SpriteAnimation bodyAnim; 
    public SpriteImage baseImage;
    public SpriteAnimation castAnim, effectAnim, actionAnim;
    public SpriteImage effectImage;
    
    private byte stateTimer;
    
    public static final byte
    	IDLE = 0,
    	DEAD = 2;
    
    public byte turnState = IDLE;
    public byte marker;

    /**
     * Derives stats from baseStats and level. Level must be nonzero, because stats[7] and stats[8]
     * divide by 2 * level. Type must be 0 to 2 to index the bonus tables. With level 2 and
     * baseStats[1] 10, stats[7] is atkBonus + 50 / 4, which is atkBonus + 12. Only types 0 and 1
     * set stats[0].
     */
    public void computeStats() {
    	switch (this.mode) {
    	case 0:
    		this.stats[0] = (short)((3 * this.level + 2 * this.baseStats[0] - 20) * 8);
    		break;
    	case 1:
    		this.stats[0] = (short)((this.baseStats[0] - 20) * 10);
    		break;
    	}
    	this.stats[1] = (short)(this.baseStats[1] * 2);
    	this.stats[2] = (short)(this.baseStats[3] * 2);
    	this.stats[3] = (short)(this.baseStats[3] * 2);
    	this.stats[4] = this.baseStats[4];
    	this.stats[5] = (short)(100 + this.level + this.baseStats[1] * 4);
    	this.stats[6] = (short)(Actor.hpBonus[this.mode] + this.baseStats[1]);
    	this.stats[7] = (short)(Actor.atkBonus[this.mode] + this.baseStats[1] * 5 / (2 * this.level));
    	this.stats[8] = (short)(Actor.defBonus[this.mode] + this.baseStats[1] * 5 / (2 * this.level));
    	// displayStats keeps the unmodified values; Fighter.recalcStats adds equipment to them in stats.
    	for (int i = 0; i < this.stats.length; i++) {
			this.displayStats[i] = this.stats[i];
		}
    }

    public void init(byte type) {
        this.mode = type;
        this.buffs = new Buff[4];
    	this.cursorIndex = -1;
    	// Each actor starts at a random point below the 10000 full mark, so they reach a full
    	// gauge on different ticks.
    	this.gauge = (short)MainCanvas.randomInRange(0, 8000);
    	this.damageQueue = new short[10][3];
    	// castAnim is reused if it is already loaded, but actionAnim is always reloaded.
    	if (castAnim == null) {
    		castAnim = new SpriteAnimation("casting.ani");
    	}
        this.initExtras();
        this.actionAnim = new SpriteAnimation("/tomb.ani");
    }

    public abstract void initExtras();

    /**
     * Each release call stores its return value back into the field. update() uses castAnim and
     * actionAnim without null checks, so init must run again before the next update.
     */
    public void release() {
        this.effectImage = SpriteImage.release(this.effectImage);
        this.baseImage = SpriteImage.release(this.baseImage);
        if (this.buffs != null) {
	        for (int i = 0; i < this.buffs.length; i++) {
				if (this.buffs[i] != null) {
					this.buffs[i].releaseImages();
				}
			}
        }
        this.bodyAnim = SpriteAnimation.release(this.bodyAnim);
        this.castAnim = SpriteAnimation.release(this.castAnim);
        this.effectAnim = SpriteAnimation.release(this.effectAnim);
        this.actionAnim = SpriteAnimation.release(this.actionAnim);
    }

    public void draw(Graphics g) {

    }

    /**
     * A skill time of 0 leaves the gauge full at 10000. Only targets found in units or enemies are
     * kept, at the same index. An enemy match overrides a unit match, and more than six targets
     * overflow skillTargets.
     */
    public void castSkill(Skill skill, int cost, Actor[] targets) {
        this.skill = skill;
        this.gauge = (short)(10000 - BattleScreen.currentSkill.time);
        this.skillTargets = new Actor[6];
                for (int i = 0; i < targets.length; i++) {
                    if (targets[i] != null) {
                    	for (int j = 0; j < MainCanvas.units.length; j++) {
                            if (targets[i] == MainCanvas.units[j]) {
                                skillTargets[i] = MainCanvas.units[j];
                                break;
                            }
                        }
                        for (int j = 0; j < MainCanvas.gameScreen.enemies.length; j++) {
                            if (targets[i] == MainCanvas.gameScreen.enemies[j]) {
                                skillTargets[i] = MainCanvas.gameScreen.enemies[j];
                                break;
                            }
                        }
                    }
                }
        if (targets != null) {
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] != null) {
                }
            }
        }
    }

    /**
     * Hands the pending skill and its targets to BattleScreen before dropping them here.
     */
    public void clearSkill() {
            BattleScreen.setSkill(this.skill);
            BattleScreen.targets = this.skillTargets;
        this.skill = null;
        if (this.skillTargets != null) {
            for (int i = 0; i < this.skillTargets.length; i++) {
                if (this.skillTargets[i] != null) {
                }
            }
        }
    }

    public void update() {
		switch (BattleScreen.state) {
		case BattleScreen.STATE_TURN_PRE:
			this.applyEffects();
			break;
		}
		
	    this.castAnim.update();
	    // animIndex -1 means the casting animation is not playing, so it restarts only after it
	    // has finished.
	    if (((this.skill != null) || (BattleScreen.state == BattleScreen.STATE_EFFECT
	    		&& this == BattleScreen.activeUnit))
	    		&& this.castAnim.animIndex == -1) {
	    	// show casting
	    	this.castAnim.setAnimation(0);
	    }

		for (int i = 0; i < this.buffs.length; i++) {
			if (this.buffs[i] != null) {
				this.buffs[i].update();				
			}
		}

		// dodge() sets this to 1. The saved offsets come back once the timer passes 5, which
		// takes five more updates.
		if(this.stateTimer > 0) {
			this.stateTimer++;

			if(this.stateTimer > 5) {
				this.stateTimer = 0;
				this.x = this.homeX;
				this.y = this.homeY;
			}
		}
		if (this.effectAnim != null) {
			this.effectAnim.update();
		}
		
		this.actionAnim.update();
		// After setAnimation(1), animIndex is 1, so the tomb animation is not restarted every
		// tick.
		if ((this.turnState == Actor.DEAD) && (this.actionAnim.animIndex != 1)) {
	    	// show tomb
	    	this.actionAnim.setAnimation(1);
	    }
	}

    /**
     * Runs only while hp is above 0. Type 12 raises the gauge step by power percent of
     * stats[5], and type 13 lowers it but never below 1. With speed 120 and a type 12 power
     * of 50, the step is 180. An alive type 4 effect stops the gauge for the tick. The gauge can
     * pass 10000 by one step before it is clamped on the next tick.
     */
    private void applyEffects() {
    	if (this.hp > 0) {
		    if (this.gauge < 10000) {
		    	boolean stunned = false;
		        int tmpSpeed = this.stats[5];
		        for (int i = 0; i < this.buffs.length; i++) {
		            if (this.buffs[i] != null && this.buffs[i].alive) {
				    	switch(this.buffs[i].type) {
			    		case 4:
			    			stunned = true;
			    			this.buffs[i].applyEffect();
			    			break;
						case 12:
							tmpSpeed += this.stats[5] * this.buffs[i].power / 100;
							break;
						case 13:
						    tmpSpeed -= this.stats[5] * this.buffs[i].power / 100;
						    if (tmpSpeed <= 0) { tmpSpeed = 1; }
							break;
				    	}
		            }
				}
		        if (!stunned) {
		        	this.gauge += tmpSpeed;
		        }
		    } else {
		        this.gauge = 10000;
		    }
    	}
    }

    // Uses a free slot if there is one, otherwise replaces the oldest effect
    public boolean addBuff(byte type, Actor caster, int power, int duration) {
        // Always returns true. If every alive effect started at or after the current time, slot 0
        // is replaced.
        int slot = 0;
        long oldestTime = System.currentTimeMillis();
        for (int i = 0; i < this.buffs.length; i++) {
            if (this.buffs[i] == null || (this.buffs[i] != null && !this.buffs[i].alive)) {
                slot = i;
                oldestTime = System.currentTimeMillis();
                break;
            } else if (this.buffs[i].startTime < oldestTime) {
                slot = i;
                oldestTime = this.buffs[i].startTime;
            }
        }
        this.buffs[slot] = new Buff(type, caster, this, power, duration);
        return true;
    }

	/**
	 * Fighters shift lateral +5 and all others shift -5. update() restores the saved offsets
	 * later.
	 */
	public void dodge() {
		this.y += 5;
        if (this instanceof Fighter) {
            this.x += 5;
        } else {
            this.x -= 5;
        }
        this.stateTimer = 1;
	}
}
