package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the battle sprites. It meets Unit's draw and update through paint and setAnimation, and
 * holds the battle-only state: x, y is the home position, posX, posY the draw position.
 */
public abstract class Monster extends Unit {
    public int x, y;
    public int timer2, cost, velocityX;
    public int hitX, hitY, hitW;
    public int width, health;
    /** Depth sort by height instead of posY. */
    public boolean blank;
    public int height;
    public boolean onGround, reversed, flying;
    public int itemWidth, facing, frame2, damage, element;
    /** The record's slot before the battle renumbered it. */
    public byte originalSlot;
    /** Blocking this round. */
    public boolean guarding;
    /** The action (or, on a target, its share of the hits) is done; shielded: protected from skills. */
    public boolean finished, shielded;
    /** Damage banked by the hits before the last; a reflected hit is cut by comboLevel; a target's step in a recover action; a skill's variant. */
    public int velocityY, comboLevel, hitH, actionVariant;
    /** Target count of the action (1: one, more: all); a boss's scripted target; its place in its skill cycle. */
    public int lastX;
    public int lastY;
    public int scriptPos;
    /** Boosted by gear or type; the hit-reaction shake; a timed heal. */
    public boolean boosted, rewarded;
    public int shield;
    public int shake;
    public boolean poisoned;
    public int poisonDamage, poisonMin, poisonMax;

    public Monster(SpriteSheet sheet) {
        super(sheet);
    }

    public Monster() {
    }

    public abstract void paint(Graphics g);

    public abstract void setAnimation(int id);

    public final void draw(Graphics g) {
        paint(g);
    }

    public final void update(int id) {
        setAnimation(id);
    }

    public void act() {
    }

    /** Attack and defence with the current buffs; the unit sprites give them. */
    public int getSpeed() {
        return 0;
    }

    public int getRange() {
        return 0;
    }
}
