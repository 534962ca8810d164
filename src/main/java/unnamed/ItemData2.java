/*
 * Holds item data read from two files under /script/: a flat table of fixed-size numeric records
 * and a text table of string triples, both looked up by item id with a linear scan where the first
 * match wins. Lookups for type, stats and level read the numeric records. Name, description and
 * price read the text triples. applyItem ties these together: it maps an item or placeholder id to
 * a slot, takes the stat difference against what the hero holds there, and writes the new id into
 * the hero's equipment.
 */
package unnamed;

import dream.GameState;

public final class ItemData2 extends Element {
    /**
     * Flattened triples of id, name and a third entry. The id and the third entry must parse as
     * integers wherever getPrice or a name lookup reaches them.
     */
    private String[] descriptions;
    /**
     * Records of recordSize shorts. Index 0 is the id, followed by the level, type and subtype,
     * five stats at indexes 4–8, and a value at index 9.
     */
    private short[] records;
    private int levelOffset = 1;
    /**
     * Each offset is built from the previous field, so these initializers depend on declaration
     * order.
     */
    private int typeOffset = levelOffset + 1;
    private int subtypeOffset = typeOffset + 1;
    private int statsOffset = subtypeOffset + 1;
    private int valueOffset = statsOffset + 5;
    private int recordSize = 10;

    public ItemData2(String name) {
        records = Utils.loadShortBinary("/script/" + name);
        descriptions = Utils.loadStringMatrix(new StringBuffer().append("/script/").append(name).append("_des").append(".txt").toString());
    }

    /**
     * Parses the same third entry that getDescription returns as text. Returns 0 when the id is
     * absent.
     */
    public final int getPrice(int itemId) {
        for (int i = 0; i < descriptions.length / 3; i++)
            if (Integer.parseInt(descriptions[i * 3]) == itemId)
                return Integer.parseInt(descriptions[i * 3 + 2]);
        return 0;
    }

    public final int getType(int itemId) {
        for (int i = 0; i < records.length / recordSize; i++)
            if (records[i * recordSize] == itemId)
                return records[i * recordSize + typeOffset];
        return -1;
    }

    /**
     * Type 1–3 gives 0; types 6, 7 and 10 give 1; types 8 and 9 give 2; type 11 gives 5. Any other
     * type, including an unknown id (-1), gives -1.
     */
    public final int getCategory(int itemId) {
        if (getType(itemId) > 0 && getType(itemId) <= 3)
            return 0;
        if ((getType(itemId) >= 6 && getType(itemId) <= 7) || getType(itemId) == 10)
            return 1;
        if (getType(itemId) >= 8 && getType(itemId) <= 9)
            return 2;
        if (getType(itemId) == 11)
            return 5;
        return -1;
    }

    public final int getSubtype(int itemId) {
        for (int i = 0; i < records.length / recordSize; i++)
            if (records[i * recordSize] == itemId)
                return records[i * recordSize + subtypeOffset];
        return -1;
    }

    /**
     * The stored value is zero-based. A stored 4 yields 5, and an unknown id yields 1.
     */
    public final int getRequiredLevel(int itemId) {
        for (int i = 0; i < records.length / recordSize; i++)
            if (records[i * recordSize] == itemId)
                return records[i * recordSize + valueOffset] + 1;
        return 1;
    }

    /**
     * Copies record indexes 4–8 into a new array. Returns null for an unknown id.
     */
    public final int[] getStats(int itemId) {
        int[] stats = new int[5];
        for (int i = 0; i < records.length / recordSize; i++)
            if (records[i * recordSize] == itemId) {
                for (int j = statsOffset; j < stats.length + statsOffset; j++)
                    stats[j - statsOffset] = records[i * recordSize + j];
                return stats;
            }
        return null;
    }

    /**
     * Types 6 and 8 suit heroes that are not ranged, and 7 and 9 suit ranged heroes. In either
     * pair, a mismatch falls through to false. Type 10 suits anyone, and every other type must
     * equal the hero's weapon type.
     */
    public final boolean canEquip(int itemId, Hero hero) {
        switch (getType(itemId)) {
            case 6:
            case 8:
                if (!hero.isRanged())
                    return true;
                break;
            case 7:
            case 9:
                if (hero.isRanged())
                    return true;
                break;
            case 10:
                return true;
            default:
                if (getType(itemId) == hero.getWeaponType())
                    return true;
                break;
        }
        return false;
    }

    /**
     * A negative id keeps its all-zero array, so (-1, old) yields minus the old item's stats. For
     * example, new stats [5,2,…] against old [3,4,…] give [2,-2,…].
     */
    public final int[] getStatDelta(int itemId1, int itemId2) {
        int[] stats1 = new int[5];
        int[] stats2 = new int[5];
        if (itemId1 >= 0)
            stats1 = getStats(itemId1);
        if (itemId2 >= 0)
            stats2 = getStats(itemId2);
        for (int i = 0; i < stats1.length; i++)
            stats1[i] -= stats2[i];
        return stats1;
    }

    public final void applyItem(int itemId, Hero hero) {
        // Slot 0 is the default for negative ids other than -1, -2 and -3. It routes the change to
        // equipment index 0.
        int slot = 0;
        if (itemId >= 0)
            slot = getType(itemId);
        else if (itemId == -2)
            slot = 6;
        else if (itemId == -3)
            slot = 8;
        else if (itemId == -1)
            slot = 1;
        // For slot 8 a trailing special skill is dropped before the new stats are applied.
        if (hero.skills.size() > 0 && slot == 8) {
            // Each skill entry is an int array whose first element is the skill id; only the last
            // entry is checked.
            int slotId = ((int[]) hero.skills.get(hero.skills.size() - 1))[0];
            if (GameState.skillData.isEnabled(slotId))
                hero.skills.remove(hero.skills.size() - 1);
        }
        // Slots 6, 7 and 10 use equipment index 1, and slots 8 and 9 use index 2. Everything else
        // uses index 0. The delta is taken against the currently held id before that id is
        // overwritten.
        switch (slot) {
            case 6:
            case 7:
            case 10:
                hero.addBonus(getStatDelta(itemId, hero.getEquip(1)));
                hero.equipIds[1] = itemId;
                break;
            case 8:
            case 9:
                hero.addBonus(getStatDelta(itemId, hero.getEquip(2)));
                hero.equipIds[2] = itemId;
                break;
            default:
                hero.addBonus(getStatDelta(itemId, hero.getEquip(0)));
                hero.equipIds[0] = itemId;
                break;
        }
    }

    public final String getName(int itemId) {
        // -100 has its own label. Any other negative id, or an id missing from the table, gets the
        // shared fallback label.
        if (itemId == -100)
            return "D\u1ee1 b\u1ecf";
        if (itemId < 0)
            return "Kh\u00f4ng c\u00f3";
        for (int i = 0; i < descriptions.length / 3; i++)
            if (itemId == Integer.parseInt(descriptions[i * 3]))
                return descriptions[i * 3 + 1];
        return "Kh\u00f4ng c\u00f3";
    }

    public final String getDescription(int itemId) {
        if (itemId < 0)
            return "Kh\u00f4ng c\u00f3";
        for (int i = 0; i < descriptions.length / 3; i++)
            if (itemId == Integer.parseInt(descriptions[i * 3]))
                return descriptions[i * 3 + 2];
        return "Kh\u00f4ng c\u00f3";
    }

    public final int getLevel(int itemId) {
        for (int i = 0; i < records.length / recordSize; i++)
            if (records[i * recordSize] == itemId)
                return records[i * recordSize + levelOffset];
        return 1;
    }
}
