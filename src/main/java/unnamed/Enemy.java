/*
 * Builds a battle enemy from one row of GameState.monsterTable. The id constructor copies the row
 * whose column 0 equals the id into record, loads the enemy's sprite sheet, and then applyRecord
 * copies stats, flags and the name into Unit's fields. Damage, gold, drops and base stats are
 * later read back from the same record. The no-argument constructor leaves record null, so every
 * method that reads record needs the id constructor to have run first.
 */
package unnamed;

import dream.GameState;
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Unit {

    /**
     * Private copy of one 29-short monster row; stays null if no row matches.
     */
    private short[] record;
    private static int SLOT_COUNT;
    private static int IDX_HP;
    private static int IDX_ATTACK;
    private static int IDX_DEFENSE;
    private static int IDX_SPEED;
    private static int IDX_LEVEL;
    private static int IDX_SLOT;
    private static int IDX_ANIM_FLAG;
    private static int IDX_NOFLY_FLAG;
    private static int IDX_DROP_BASE;
    public static int IDX_KIND;
    private static int IDX_GOLD_MIN;
    private static int IDX_GOLD_MAX;
    private static int IDX_TALENT;
    private static int IDX_DROP_TABLE;
    public static int RECORD_SIZE;
    public boolean flying;
    public boolean ranged;

    // Column offsets within one monster record
    static {
        SLOT_COUNT = 3;
        IDX_HP = 1;
        IDX_ATTACK = 1 + 1;
        IDX_DEFENSE = IDX_ATTACK + 1;
        IDX_SPEED = IDX_DEFENSE + 1;
        IDX_LEVEL = IDX_SPEED + 1;
        IDX_SLOT = IDX_LEVEL + 1;
        IDX_ANIM_FLAG = IDX_SLOT + 1;
        IDX_NOFLY_FLAG = IDX_ANIM_FLAG + 1;
        IDX_DROP_BASE = IDX_NOFLY_FLAG + 1;
        // Skips SLOT_COUNT pairs of columns (id, value) read by onInit: 9 + 3 * 2 = 15.
        IDX_KIND = IDX_DROP_BASE + (SLOT_COUNT << 1);
        IDX_GOLD_MIN = IDX_KIND + 1;
        IDX_GOLD_MAX = IDX_GOLD_MIN + 1;
        IDX_TALENT = IDX_GOLD_MAX + 1;
        IDX_DROP_TABLE = IDX_TALENT + 1;
        // The offsets end at IDX_DROP_TABLE = 19, and rollDrops reads five pairs from there,
        // columns 19 to 28, which is why a row is 29 shorts.
        RECORD_SIZE = 29;
    }

    public Enemy(int id) {
        // Every row is scanned, so if the id occurs twice the later row wins; if none matches,
        // record stays null and the read of record[IDX_LEVEL] below throws NullPointerException.
        for (int row = 0; row < GameState.monsterTable.length / RECORD_SIZE; row++) {
            if (GameState.monsterTable[row * RECORD_SIZE] == id) {
                record = new short[RECORD_SIZE];
                for (int col = 0; col < RECORD_SIZE; col++) {
                    record[col] = GameState.monsterTable[row * RECORD_SIZE + col];
                }
            }
        }
        typeId = id;
        // maxMp2 holds the level from column 5; getAttackDamage uses it as the row into
        // levelTable.
        maxMp2 = record[IDX_LEVEL];
        // A nonzero animation flag is passed to SpriteSheet, and loadingFlag is raised only around
        // that load.
        if (record[IDX_ANIM_FLAG] != 0) {
            GameState.loadingFlag = true;
            sheetPath = "/enemy/" + GameState.getEnemyResource(id, attack) + ".j10";
            animator = new Animation(new SpriteSheet(sheetPath, record[IDX_ANIM_FLAG]));
            GameState.loadingFlag = false;
        } else {
            sheetPath = "/enemy/" + GameState.getEnemyResource(id, attack) + ".j10";
            animator = new Animation(new SpriteSheet(sheetPath, 0));
        }
        // Runs only after animator is set, so applyRecord works on a fully loaded sprite.
        applyRecord();
    }

    public Enemy() {
    }

    private void applyRecord() {
        // Unit.init and onInit run before the fields below are copied from the record.
        super.init(record);
        onInit();
        // An enemy flies when column 8 is zero, and counts as ranged for any kind other than 1.
        flying = (record[IDX_NOFLY_FLAG] == 0);
        Enemy self = this;
        ranged = (record[IDX_KIND] != 1);
        maxHp = record[IDX_HP];
        hp = maxHp;
        attackBonus = record[IDX_ATTACK];
        defenseBonus = record[IDX_DEFENSE];
        speedBonus = record[IDX_SPEED];
        slot = record[IDX_SLOT];
        // enemyNameTable holds three strings per row, with the numeric id first; a later match
        // overwrites an earlier one, and a non-numeric id throws NumberFormatException.
        for (int i = 0; i < GameState.enemyNameTable.length / 3; i++) {
            if (Integer.parseInt(GameState.enemyNameTable[i * 3]) == typeId) {
                name = GameState.enemyNameTable[i * 3 + 1];
            }
        }
        if (name == null) {
            name = "Không có";
        }
    }

    /**
     * Kind 1 reads the second value of the level's levelTable row and kind 2 the third; for
     * example, level 3 and kind 2 read index (3 - 1) * 3 + 2 = 8, doubled when feature 2 is on.
     */
    public final int getAttackDamage() {
        int mult = 1;
        if (GameState.hasFeature(2)) {
            mult = 2;
        }
        switch (record[IDX_KIND]) {
            case 1:
                // levelTable is indexed by level, three values per level. Level must be at least
                // 1 or the index goes negative.
                return GameState.levelTable[(maxMp2 - 1) * 3 + 1] * mult;
            case 2:
                return GameState.levelTable[(maxMp2 - 1) * 3 + 2] * mult;
            default:
                return 0;
        }
    }

    /**
     * Draws between the row's gold minimum and maximum through Utils.randomInt, then multiplies by
     * 4 when feature 3 is on.
     */
    public final int rollGold() {
        int mult = 1;
        if (GameState.hasFeature(3)) {
            mult = 4;
        }
        return Utils.randomInt(record[IDX_GOLD_MIN], record[IDX_GOLD_MAX]) * mult;
    }

    /**
     * Builds skills from the three (id, value) pairs starting at column 9; pair 2 reads columns 13
     * and 14, and a pair is kept only when its id is above 1 and not 177.
     */
    public final void onInit() {
        skills = new CommandList();
        for (int index = 0; index < SLOT_COUNT; index++) {
            if (record[IDX_DROP_BASE + (index << 1)] > 1
                    && record[IDX_DROP_BASE + (index << 1)] != 177) {
                int[] entry;
                (entry = new int[2])[0] = record[IDX_DROP_BASE + (index << 1)];
                entry[1] = record[IDX_DROP_BASE + (index << 1) + 1];
                skills.add(entry);
            }
        }
    }

    /**
     * Stages 6 to 9 halve every drop chance, stages above 10 return an empty list, and stages up
     * to 5 and exactly 10 use the full chance.
     */
    public final CommandList rollDrops(int stage) {
        CommandList drops = new CommandList();
        int divisor = 1;
        if (stage <= 5 || stage >= 10) {
            if (stage > 10) {
                return drops;
            }
        } else {
            divisor = 2;
        }
        int scale = 1;
        if (GameState.hasFeature(3)) {
            scale = 4;
        }
        for (int slot = 0; slot < 5; slot++) {
            int roll;
            // The chance column is a percentage scaled onto a roll of 1 to 10000, divided before
            // scaling: chance 5 at stage 7 without feature 3 gives 5 * 100 / 2 * 1 = 250, so rolls
            // of 250 or less succeed.
            if ((roll = Utils.randomInt(1, 10000)) <= record[IDX_DROP_TABLE + (slot << 1) + 1] * 100 / divisor * scale) {
                // An item id of zero marks an empty slot, so a successful roll there adds nothing.
                if (record[IDX_DROP_TABLE + (slot << 1)] == 0) {
                    continue;
                }
                int[] drop = {record[IDX_DROP_TABLE + (slot << 1)], 1};
                int found = 0;
                // When two slots drop the same item id, the existing entry's count goes up instead
                // of a second entry being added.
                for (int j = 0; j < drops.size(); j++) {
                    if (((int[]) drops.get(j))[0] == drop[0]) {
                        ((int[]) drops.get(j))[1]++;
                        found = 1;
                    }
                }
                if (found == 0) {
                    drops.add(drop);
                }
            }
        }
        return drops;
    }

    public final void draw(Graphics graphics) {
        animator.draw(graphics, posX, posY);
    }

    public final void update(int id) {
    }

    public final void act() {
    }

    /**
     * Stat codes 2, 5, 6 and 7 map to the base hp, attack, defense and speed columns; any other
     * code gives -1.
     */
    public final int getBaseStat(byte stat) {
        switch (stat) {
            case 2:
                return record[IDX_HP];
            case 5:
                return record[IDX_ATTACK];
            case 6:
                return record[IDX_DEFENSE];
            case 7:
                return record[IDX_SPEED];
            default:
                return -1;
        }
    }

    /**
     * Enemies have no bonus stats, so every code gives 0.
     */
    public final int getBonusStat(byte stat) {
        return 0;
    }
}
