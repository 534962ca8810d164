/*
 * Loads a table of skill rows from a binary file of shorts under /script/, plus a text file named
 * name_des.txt holding three strings per row: the numeric id, a name and a description. Each
 * binary row is 20 shorts with the id in column 0. Lookups by id go through indexOf and then read
 * one column of that row. calcDamage, calcUpgradeCost and makeItems derive numbers from the same
 * row for a given skill level.
 */
package unnamed;

public final class ScriptTable {
    public final short[] records;
    private String[] descriptions;
    public int idColumn, typeColumn, minLevelColumn, enabledColumn, rateColumn, bonusColumn;
    private int categoryColumn, dropColumn, countColumn;
    public int spriteColumn;
    private int baseColumn;
    public int priceColumn;
    public int stride;
    private int stringStride;
    /** How often each skill row has been used in battle. */
    private int[] uses;

    public ScriptTable(String name) {
        // The columns run from id at 0 to base at 10, and priceColumn lands on 19, the same column
        // makeItems reads as base + 9.
        idColumn = 0;
        typeColumn = idColumn + 1;
        minLevelColumn = typeColumn + 1;
        enabledColumn = minLevelColumn + 1;
        rateColumn = enabledColumn + 1;
        bonusColumn = rateColumn + 1;
        categoryColumn = bonusColumn + 1;
        dropColumn = categoryColumn + 1;
        countColumn = dropColumn + 1;
        spriteColumn = countColumn + 1;
        baseColumn = spriteColumn + 1;
        priceColumn = baseColumn + 9;
        stride = 20;
        stringStride = 3;
        records = Utils.loadShortBinary("/script/" + name);
        descriptions = Utils.loadStringMatrix("/script/" + name + "_des" + ".txt");
    }

    /**
     * Returns the first matching row's name, or an empty string; a non-numeric id cell throws
     * NumberFormatException.
     */
    public final String getName(int id) {
        for (int row = 0; row < descriptions.length / stringStride; row++) {
            if (Integer.parseInt(descriptions[row * stringStride]) == id) {
                return descriptions[row * stringStride + 1];
            }
        }
        return "";
    }

    public final String getDescription(int id) {
        for (int row = 0; row < descriptions.length / stringStride; row++) {
            if (Integer.parseInt(descriptions[row * stringStride]) == id) {
                return descriptions[row * stringStride + 2];
            }
        }
        return "";
    }

    /**
     * Gives the first row whose id matches, or -1; the column accessors below then index from a
     * negative row start, which throws ArrayIndexOutOfBoundsException for any of the first
     * columns.
     */
    public final int indexOf(int id) {
        for (int row = 0; row < records.length / stride; row++) {
            if (records[stride * row] == id) {
                return row;
            }
        }
        return -1;
    }

    public final boolean isEnabled(int id) {
        if (records[stride * indexOf(id) + enabledColumn] == 1) {
            return true;
        }
        return false;
    }

    public final int getMinLevel(int id) {
        return records[stride * indexOf(id) + minLevelColumn];
    }

    public final int getRate(int id) {
        return records[stride * indexOf(id) + rateColumn];
    }

    public final int getType(int id) {
        return records[indexOf(id) * stride + typeColumn];
    }

    private int getBonus(int id) {
        return records[indexOf(id) * stride + bonusColumn];
    }

    public final int getDropId(int id) {
        return records[indexOf(id) * stride + dropColumn];
    }

    public final int getCategory(int id) {
        return records[indexOf(id) * stride + categoryColumn];
    }

    /** Counts uses of a skill. */
    public final void recordUse(int id, int count) {
        // Created on first use, with one counter per row, and indexed by row rather than by id.
        if (uses == null) {
            uses = new int[records.length / stride];
        }
        uses[indexOf(id)] += count;
    }

    /** How many targets the skill picks. */
    public final int targetCount(int id) {
        return records[indexOf(id) * stride + countColumn];
    }

    /** The number of the skill's effect sheet, /hero/s<n>.j10. */
    public final int getSpriteId(int id) {
        return records[indexOf(id) * stride + spriteColumn];
    }

    /**
     * With b1 = 40, b2 = 10, level 5 and min level 0, the base is (20 + 50 / 5) * 15 * 100 / 10000
     * = 4; a base-flagged skill uses mult 100 and then one division by 10, giving 45; category 5
     * multiplies by 25 and divides by 10 once more. The result is never below 1.
     */
    public final int calcDamage(int id, int level) {
        int mult = 1;
        int hits = 0;
        if (getBonus(id) == 0 && records[indexOf(id) * stride + baseColumn] == 1) {
            mult = 100;
            hits++;
        }
        if (records[indexOf(id) * stride + categoryColumn] == 5) {
            mult *= 25;
            hits++;
        }
        int damage = (records[indexOf(id) * stride + baseColumn + 1] / 2 + records[indexOf(id) * stride + baseColumn + 2] * level / 5)
                * (level + 10) * (100 + getMinLevel(id)) * mult / 10000;
        for (int k = 0; k < hits; k++) {
            damage /= 10;
        }
        if (damage <= 0) {
            damage = 1;
        }
        return damage;
    }

    public final int calcUpgradeCost(int base, int id, int level) {
        // Level 10 is the cap, so there is nothing left to pay for.
        if (level == 10) {
            return 0;
        }
        int next = level + 1;
        int cost = base + 10 + 2;
        if (records[indexOf(id) * stride + categoryColumn] == 5) {
            cost += 25;
        }
        if (getBonus(id) == 0 && records[indexOf(id) * stride + baseColumn] == 1) {
            cost += 15;
        }
        // Equals level * (3 * level + 9) * (level + 1) * cost / 10; from level 1 with base 0, cost
        // 12 gives 1 * 12 * 2 * 12 / 10 = 28.
        return (next - 1) * (next * 3 + 6) * next * cost / 10;
    }

    /**
     * Returns one or two int[4] entries; in each, the third value grows linearly with level from
     * the row's base column pairs.
     */
    public final CommandList makeItems(int id, int level) {
        CommandList items = new CommandList();
        int row = indexOf(id);
        if (records[row * stride + baseColumn] == 1 && records[row * stride + bonusColumn] == 1) {
            int[] entry;
            (entry = new int[4])[0] = 1;
            entry[1] = 1;
            entry[2] = records[row * stride + baseColumn + 1] + records[row * stride + baseColumn + 2] * level;
            entry[3] = records[row * stride + priceColumn];
            items.add(entry);
        } else {
            int[] entry;
            (entry = new int[4])[0] = records[row * stride + baseColumn];
            entry[1] = 0;
            entry[2] = records[row * stride + baseColumn + 1] + records[row * stride + baseColumn + 2] * level;
            entry[3] = records[row * stride + baseColumn + 3];
            items.add(entry);
        }
        // A second entry exists only when column base + 4 holds 9.
        if (records[row * stride + baseColumn + 4] == 9) {
            int[] entry;
            (entry = new int[4])[0] = records[row * stride + baseColumn + 5];
            entry[1] = records[row * stride + baseColumn + 6];
            entry[2] = records[row * stride + baseColumn + 7] + records[row * stride + baseColumn + 8] * level;
            entry[3] = records[row * stride + baseColumn + 9];
            switch (entry[0]) {
                case 1:
                case 3:
                case 4:
                    entry[3] = 4;
                    break;
                case 5:
                    entry[3] = 2;
                    break;
            }
            // Kinds 1, 3 and 4 end at 5 and kind 5 at 3; any other kind ends at its column value
            // plus one.
            entry[3]++;
            items.add(entry);
        }
        return items;
    }
}
