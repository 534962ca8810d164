package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base for map creatures. It holds combat, movement and animation state, and subclasses
 * supply the drawing and per-tick logic.
 */
public abstract class Unit extends Animation {
    public boolean invincible;
    public boolean boss;
    public int score;
    public int level;
    public int slot;
    public byte kind;
    boolean collidable;
    public int frame;
    public int frameCount;
    public int walkToY;
    public int typeId;
    public int maxMp2;
    public boolean visible;
    public byte state;
    public int attack;
    public int stateTimer;
    byte moveType;
    byte faceType;
    public boolean moving;
    public boolean attacking;
    public int step = 0;
    public int speed = 1;
    public int posX = 10;
    public int moveX;
    public int moveY;
    public int targetX;
    public int targetY;
    boolean hitFlash = false;
    boolean blinking = false;
    public boolean active;
    public int timer;
    public int waitTime;
    public boolean hasTarget;
    public boolean locked;
    public Unit owner;
    int lastTick;
    public boolean canJump;
    public int mp, exp, gold;
    public boolean dead;
    public int spawnX, spawnY, range;
    public boolean airborne;
    public int atkMin, atkMax, defense;
    public boolean stunned;
    public int resist, maxHp, hp;
    public String name;
    /** Battle: on the heroes' side, an effect sprite (SaveSlots), chosen as a target. */
    boolean heroSide, isEffect, selected;
    public int animationStep = 7;
    public int stepTimer;
    public boolean loop, ended;
    public int[][] animFrames;
    public int[][] hitboxes;
    public int attackBonus, defenseBonus, speedBonus, extraBonus;
    public int posY;
    /** The unit's id for scripts, which find a unit by it. */
    public int currentState;
    public Animation animator;
    public CommandList skills;
    public int maxMp;
    /** Enemy: the path of its sheet. */
    public String sheetPath;
    /** Wander box: minX, maxX, minY, maxY in pixels. */
    public int ticks, hitTimer, cooldown, deathTimer;
    /** Target tile of a path walk, and the path found. */
    public int walkTileX, walkTileY;
    public CommandList path;
    /** A straight move: start (walkFromX, frame), target (walkToX, walkToY), steps, steps done. */
    public int walkFromX, walkToX, walkSteps, walkStep;
    /** Set to 1 when a walk has arrived. */
    public int arrived;
    public boolean alive;
    public boolean canMove, canAttack, canGuard, canUseItem, canRide, isInvincible;
    public int animStart, animEnd, weaponId;

    public Unit(SpriteSheet mapResource) {
        super(mapResource);
    }

    public abstract void draw(Graphics graphics);

    public abstract void update(int id);

    public abstract void act();

    /**
     * The defaults return 0. Subclasses that give rewards or have cooldowns override these.
     */
    public int getAttackDamage() {
        // The base unit gives no reward.
        return 0;
    }

    public int rollGold() {
        return 0;
    }

    public int getCooldown() {
        return 0;
    }

    /**
     * A unit made from a data row starts with no status, alive and shown; the caller copies the
     * row's stats after this.
     */
    public void init(short[] record) {
        // The record is not read here.
        state = 0;
        dead = false;
        visible = true;
    }

    /**
     * Map flags by type: every unit is solid and drawn on the unit layer between tile layers 2 and
     * 3; map characters (type above 0) can be talked to, show the target marker and go back to
     * idle when no longer targeted, while wandering monsters (type 0) cannot.
     */
    public void loadFlags(int type) {
        // canMove and animEnd are the same for every type. The three flags test type != 0, so a
        // negative type gets them as well.
        canMove = true;
        animEnd = 15;
        canGuard = type != 0;
        canUseItem = type != 0;
        canRide = type != 0;
    }

    /** Stat changes scripts gave the unit, {stat, mode, amount}, kept across level-ups. */
    public CommandList buffs = new CommandList();

    /**
     * Changes a stat by amount, or by amount percent unless mode is 1. Stats as Hero.getBaseStat
     * numbers them: 2 max hp, 4 max mp, 5 attack, 6 defence, 7 speed.
     */
    public void applyStat(int stat, int mode, int amount) {
        // Stat numbers other than 2, 4, 5, 6 and 7 are ignored without error.
        switch (stat) {
            case 2:
                // With mode 1 the amount is added as is; any other mode adds a percentage of the
                // current value. For example, maxHp 200 with mode 0 and amount 10 gains 20 and
                // becomes 220.
                maxHp += change(maxHp, mode, amount);
                break;
            case 4:
                maxMp += change(maxMp, mode, amount);
                break;
            case 5:
                attackBonus += change(attackBonus, mode, amount);
                break;
            case 6:
                defenseBonus += change(defenseBonus, mode, amount);
                break;
            case 7:
                speedBonus += change(speedBonus, mode, amount);
                break;
        }
    }

    /**
     * Integer division truncates toward zero. For example, 15 with 10 percent gives 1, and 5 with
     * 10 percent gives 0. A negative amount lowers the stat.
     */
    private static int change(int value, int mode, int amount) {
        return mode == 1 ? amount : value * amount / 100;
    }

    /** Keeps a stat change so applyBuffs can give it again after the stats are rebuilt. */
    public void addBuff(int stat, int mode, int amount) {
        // Only records the buff; applyStat is not called here. Duplicates are kept, and each one
        // applies.
        buffs.add(new int[]{stat, mode, amount});
    }

    /**
     * Buffs are applied in the order they were added, and percent buffs work on the value as it
     * stands at that point, so order matters. For example, attackBonus 10 with +5 flat then +50%
     * gives 22, but the reverse order gives 20. Calling this twice without rebuilding the stats
     * applies every buff twice.
     */
    public void applyBuffs() {
        for (int i = 0; i < buffs.size(); i++) {
            int[] buff = (int[]) buffs.get(i);
            applyStat(buff[0], buff[1], buff[2]);
        }
    }

    /** Places the unit at a pixel position on the map. */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** The level of a skill in skills ({id, level, ...}), 0 when the unit lacks it. */
    public int skillLevel(int id) {
        // skills must not be null. If an id appears more than once, the first entry's level wins.
        for (int i = 0; i < skills.size(); i++) {
            int[] entry = (int[]) skills.get(i);
            if (entry[0] == id) {
                return entry[1];
            }
        }
        return 0;
    }

    /** The unit's element, which picks its battle icon. */
    public int getFrameIndex() {
        // Returns slot unchanged.
        return slot;
    }

    /**
     * The no-arg constructor skips the SpriteSheet constructor of the superclass.
     */
    public Unit() {
    }
}
