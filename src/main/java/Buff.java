/*
 * Holds one status effect placed by a caster on a target, configured from keys named
 * "buff<type>.<field>" in MainCanvas.buffInfo. The constructor reads that configuration and calls
 * initVisual, which loads an image and an animation placed near the target. applyEffect carries
 * out the effect once. update advances the animation and clears alive once value runs out,
 * counting applications for time type 0 or draining 100 per pre-turn update for type 1.
 */
import javax.microedition.lcdui.Graphics;

public class Buff {
   public Actor caster;
   public Actor target;
   public String name;
   public long startTime;
   public byte type;
   public boolean visible;
   public String prefix;
   public String aniPath;
   public String imagePath;
   public int[] offset;
   public byte timeType;
   public SpriteAnimation animation;
   public SpriteImage image;
   public String[] info;
   public int power;
   public int maxValue;
   public int value;
   public boolean alive = true;

   public Buff(byte type, Actor caster, Actor target, int power, int maxValue) {
      this.caster = caster;
      this.target = target;
      this.power = power;
      this.maxValue = maxValue;
      this.value = this.maxValue;
      this.type = type;
      this.prefix = new StringBuffer().append("buff").append(type).toString();
      // getInt returns -1 for a missing key, so the buff is visible only when no ".visible" entry
      // exists or it holds -1.
      if(MainCanvas.buffInfo.getInt(new StringBuffer().append(this.prefix).append(".visible").toString()) != -1) {
         this.visible = false;
      } else {
         this.visible = true;
      }

      this.aniPath = MainCanvas.buffInfo.getString(new StringBuffer().append(this.prefix).append(".ani").toString());
      if(this.aniPath == null) {
         // With no explicit entry, type 3 falls back to "buff3.ani" and "buff3.png".
         this.aniPath = new StringBuffer().append(this.prefix).append(".ani").toString();
      }

      this.imagePath = MainCanvas.buffInfo.getString(new StringBuffer().append(this.prefix).append(".img").toString());
      if(this.imagePath == null) {
         this.imagePath = new StringBuffer().append(this.prefix).append(".png").toString();
      }

      this.offset = MainCanvas.buffInfo.getIntArray(new StringBuffer().append(this.prefix).append(".offset").toString());
      // A missing ".timeType" key gives -1, which matches no case in applyEffect or update, so
      // value never falls and the buff stays alive.
      this.timeType = (byte)MainCanvas.buffInfo.getInt(new StringBuffer().append(this.prefix).append(".timeType").toString());
      this.name = MainCanvas.buffInfo.getString(new StringBuffer().append(this.prefix).append(".name").toString());
      this.info = MainCanvas.buffInfo.getStringArray(new StringBuffer().append(this.prefix).append(".info").toString());
      this.startTime = System.currentTimeMillis();
      this.initVisual();
   }

   public void releaseImages() {
      if(this.image != null) {
         this.image = SpriteImage.release(this.image);
      }

      if(this.animation != null) {
         this.animation = SpriteAnimation.release(this.animation);
      }

   }

   public void initVisual() {
      if(this.visible) {
         this.image = SpriteImage.load(new StringBuffer().append("/").append(this.imagePath).toString());
         this.animation = new SpriteAnimation(new StringBuffer().append("/").append(this.aniPath).toString());
         int x = this.target.x;
         int y = this.target.y;
         // Visible buffs need three offset entries: a flag, where 1 anchors at the target's eye
         // point instead of its position, then the x and y shifts. A missing key yields {-1},
         // which throws on offset[1].
         if(this.offset[0] == 1) {
            x += this.target.eye[0];
            y += this.target.eye[1];
         }

         int drawX = x + this.offset[1];
         int drawY = y + this.offset[2];
         this.animation.setAnimationAt(0, drawX, drawY);
      }

   }

   public void applyEffect() {
      switch(this.type) {
      case 1:
      case 10: {
         // The heal is power percent of maxHp, at least 1: power 5 with maxHp 300 heals 15, while
         // maxHp 10 gives 0, raised to 1. The log receives the negated amount.
         int heal = this.power * this.target.maxHp / 100;
         if(heal == 0) {
            heal = 1;
         }

         this.target.hp += heal;
         if(this.target.hp > this.target.maxHp) {
            this.target.hp = this.target.maxHp;
         }

         BattleScreen.addDamageLog(this.target, -heal, (byte)8);
         break;
      }
      case 7: {
         // Damage scales the caster's stats[2]: 40 at power 50 deals 20. hp is clamped to 0 only
         // after the monster hook and the log have seen the full amount.
         int damage = this.caster.stats[2] * this.power / 100;
         if(damage == 0) {
            damage = 1;
         }

         this.target.hp -= damage;
         if(this.target instanceof Monster) {
            ((Monster)this.target).receiveDamage(damage, this.caster);
         }

         BattleScreen.addDamageLog(this.target, damage, (byte)8);
         if(this.target.hp < 0) {
            this.target.hp = 0;
         }
         break;
      }
      case 8:
         if(this.target instanceof Monster) {
            int threat = 0;
            switch(this.caster.role) {
            case 0:
               // Role 0 draws threat from stats[0], so 200 gives 60; other roles use triple
               // stats[2].
               threat = this.caster.stats[0] * 3 / 10;
               break;
            default:
               threat = this.caster.stats[2] * 3;
            }

            int highest = 0;
            int highestIndex = 0;

            for(int i = 0; i < ((Monster)this.target).targetWeights.length; ++i) {
               if(((Monster)this.target).targetWeights[i] > highest && MainCanvas.units[i].active && MainCanvas.units[i].hp > 0) {
                  highest = ((Monster)this.target).targetWeights[i];
                  highestIndex = i;
               }
            }

            // Slots index MainCanvas.units in parallel. Slot 0 is raised to the highest weight
            // among active living units and then gains threat, so it ends threat above them. Ties
            // keep the earlier index, and if no weight is above 0, only threat is added.
            if(highestIndex != 0) {
               ((Monster)this.target).targetWeights[0] = highest;
            }

            ((Monster)this.target).targetWeights[0] += threat;
         }
         break;
      case 9:
      case 11:
         this.target.energy += this.power;
         if(this.target.energy > this.target.maxEnergy) {
            this.target.energy = this.target.maxEnergy;
         }
         break;
      case 14:
         // Fills the turn gauge to a fixed value; power is not used.
         this.target.gauge = 10000;
         break;
      case 15: {
         int threat = 0;
         switch(this.caster.role) {
         case 0:
            threat = this.caster.stats[0] * 3 / 10;
            break;
         default:
            threat = this.caster.stats[2] * 3;
         }

         int lowest = 99999;
         int lowestIndex = 0;

         // The target is cast to Monster without a check, so this type must be applied only to
         // monsters. If no live unit's weight is under 99999, slot 1 is set to 99999 before threat
         // is subtracted.
         for(int i = 0; i < ((Monster)this.target).targetWeights.length; ++i) {
            if(((Monster)this.target).targetWeights[i] < lowest && MainCanvas.units[i].active && MainCanvas.units[i].hp > 0) {
               lowest = ((Monster)this.target).targetWeights[i];
               lowestIndex = i;
            }
         }

         if(lowestIndex != 1) {
            ((Monster)this.target).targetWeights[1] = lowest;
         }

         ((Monster)this.target).targetWeights[1] -= threat;
         break;
      }
      default:
         break;
      }

      switch(this.timeType) {
      case 0:
         // For time type 0, maxValue is the number of applications before update marks the buff
         // dead.
         --this.value;
         break;
      default:
         break;
      }
   }

   public void drawInfo(Graphics graphics, int x, int y, int width) {
      if(this.name != null) {
         int color;
         // An info[0] of "0" picks the first color; a missing ".info" key yields {"-1"} and so the
         // second color.
         if(this.info[0].equals("0")) {
            color = 37888;
         } else {
            color = 12582912;
         }

         MainCanvas.drawText(graphics, this.name, 99, 0, x, y, 0, color, false, 0);
         int barX = x + (GameConfig.charWidth + 2);
         int barWidth = width - (GameConfig.charWidth + 2);
         // The 6-pixel bar is centered in the text line: a font height of 16 puts it 5 pixels
         // down.
         MainCanvas.drawProgressBar(graphics, false, this.value, this.maxValue, barX, y + (GameConfig.fontHeight - 6) / 2, barWidth, 6, color, 3221528);
      }

   }

   public void update() {
      if(this.animation != null) {
         this.animation.update();
      }

      switch(this.timeType) {
      case 0:
         if(this.value <= 0) {
            this.alive = false;
         }
         break;
      case 1:
         if(BattleScreen.state == BattleScreen.STATE_TURN_PRE && this.alive) {
            // Drains 100 on every update call made while the battle is in STATE_TURN_PRE, so
            // maxValue 300 lasts three such calls.
            this.value -= 100;
            if(this.value <= 0) {
               this.value = 0;
               this.alive = false;
            }
         }
      }

   }

   public void paint(Graphics graphics) {
      if(this.animation != null) {
         // This draws from image, so image must be non-null whenever animation is.
         this.animation.draw(graphics, this.image.image);
      }

   }
}
