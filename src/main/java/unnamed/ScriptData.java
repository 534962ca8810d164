package unnamed;

/**
 * Items are fixed-width records of recordLength shorts in data; the first short of each record
 * is the item ID and the other fields sit at the offsets below. Texts hold textWidth strings per
 * item: ID, name, description.
 */
public final class ScriptData extends Element {
    private short[] data;
    private String[] texts;
    private int typeOffset = 1;
    /**
     * The offsets chain from typeOffset, so with typeOffset 1 the value is at 2, the target at 3,
     * the spare field at 4 and the action count at 5.
     */
    private int valueOffset = typeOffset + 1;
    private int targetOffset = valueOffset + 1;
    private int spareOffset = targetOffset + 1;
    private int actionsOffset = spareOffset + 1;
    /**
     * A record is 14 shorts: ID, type, value, target, spare, action count and then 8 shorts of
     * action data. At 4 shorts per action, that holds two actions.
     */
    private int recordLength = 14;
    private int textWidth = 3;

    /**
     * Create a ScriptData object with a given name.
     * @param name The file name.
     */
    public ScriptData(String name) {
        this.data = Utils.loadShortBinary("/script/" + name);
        this.texts = Utils.loadStringMatrix("/script/" + name + "_des" + ".txt");
    }

    /**
     * Get the value of an item.
     * @param itemId The item ID.
     * @return The value of the item.
     */
    public final int getValue(int itemId) {
        // For an unknown ID, indexOf returns -1. The index is then 1 * -14 + 2 = -12, which throws
        // ArrayIndexOutOfBoundsException.
        int index = indexOf(itemId);
        return this.data[(index * this.recordLength) + this.valueOffset];
    }

    /**
     * Get the actions of an item.
     * @param itemId The item ID.
     * @return A list of actions.
     */
    public final CommandList getActions(int itemId) {
        CommandList list = new CommandList();
        int i = 0;
        int index = indexOf(itemId);
        // The loop count is the action count stored in the record. Each action takes 4 shorts
        // starting just after the count, so i advances by 4.
        for (int j = 0; j < this.data[(index * this.recordLength) + this.actionsOffset]; j++) {
            int[] array;
            // Actions of kind 1 or 3 get a fifth element. The == 177 test can never pick a kind
            // that the first test has not already picked, so it never changes the result.
            if (this.data[(index * this.recordLength) + this.actionsOffset + 1 + i] != 1 && this.data[(index * this.recordLength) + this.actionsOffset + 1 + i] != 3 || this.data[(index * this.recordLength) + this.actionsOffset + 1 + i] == 177) {
                array = new int[]{this.data[(index * this.recordLength) + this.actionsOffset + 1 + i], this.data[(index * this.recordLength) + this.actionsOffset + 2 + i], this.data[(index * this.recordLength) + this.actionsOffset + 3 + i], this.data[(index * this.recordLength) + this.actionsOffset + 4 + i]};
            } else {
                // Only three stored shorts are used here; the fourth stored short is skipped and
                // the constants 1 and 100 are added after them.
                array = new int[]{this.data[(index * this.recordLength) + this.actionsOffset + 1 + i], this.data[(index * this.recordLength) + this.actionsOffset + 2 + i], this.data[(index * this.recordLength) + this.actionsOffset + 3 + i], 1, 100};
            }
            list.add(array);
            i += 4;
        }
        return list;
    }

    /**
     * Get the target of an item.
     * @param itemId The item ID.
     * @return The target of the item.
     */
    public final int getTarget(int itemId) {
        // A linear scan by ID that returns 0 when the ID is missing, where getValue and getActions
        // would throw instead.
        for (int i = 0; i < this.data.length / this.recordLength; i++) {
            if (this.data[i * this.recordLength] == itemId) {
                return this.data[(i * this.recordLength) + this.targetOffset];
            }
        }
        return 0;
    }

    /**
     * Apply an item to a hero.
     * @param itemId The item ID.
     * @param hero The hero to apply the item to.
     */
    public final void applyEffect(int itemId, Hero hero) {
        // Item IDs 25 and 26 bypass the record's actions and are handled in code.
        if (itemId == 25) {
            hero.gainExp(3000);
            return;
        }
        if (itemId == 26) {
            for (int i = 0; i < hero.skills.size(); i++) {
                hero.addSkillProgress(i, 300);
            }
            // Every skill gets 300 progress before getLevelUpMessages levels them.
            hero.getLevelUpMessages();
            return;
        }
        CommandList actions = getActions(itemId);
        for (int i = 0; i < actions.size(); i++) {
            hero.applyEffect((int[]) actions.get(i));
        }
        byte des = hero.state;
        // The hero's state is set to 7 when the record's target is 6 (any state) or equals the
        // current state. A state that is already 7 is left unchanged. This needs itemId to
        // exist, because indexOf returning -1 gives a negative index.
        if (des != 7 && (this.data[(indexOf(itemId) * this.recordLength) + this.targetOffset] == 6 || this.data[(indexOf(itemId) * this.recordLength) + this.targetOffset] == des)) {
            hero.state = (byte) 7;
        }
    }

    /**
     * Get the name of an item.
     * @param itemId The item ID.
     * @return The name of the item.
     */
    public final String getName(int itemId) {
        // Negative IDs and unknown IDs both return the same fallback text.
        if (itemId < 0) {
            return "Kh\u00f4ng c\u00f3";
        }
        for (int i = 0; i < this.texts.length / this.textWidth; i++) {
            // Integer.parseInt throws NumberFormatException if an ID cell in the text file is not
            // numeric.
            if (itemId == Integer.parseInt(this.texts[i * this.textWidth])) {
                return this.texts[(i * this.textWidth) + 1];
            }
        }
        return "Kh\u00f4ng c\u00f3";
    }

    /**
     * Get the description of an item.
     * @param itemId The item ID.
     * @return The description of the item.
     */
    public final String getDescription(int itemId) {
        if (itemId < 0) {
            return "Kh\u00f4ng c\u00f3";
        }
        for (int i = 0; i < this.texts.length / this.textWidth; i++) {
            if (itemId == Integer.parseInt(this.texts[i * this.textWidth])) {
                return this.texts[(i * this.textWidth) + 2];
            }
        }
        return "Kh\u00f4ng c\u00f3";
    }

    /**
     * Get the type of an item.
     * @param itemId The item ID.
     * @return The type of the item.
     */
    public final int getType(int itemId) {
        for (int i = 0; i < this.data.length / this.recordLength; i++) {
            if (this.data[i * this.recordLength] == itemId) {
                return this.data[(i * this.recordLength) + this.typeOffset];
            }
        }
        return 0;
    }

    /**
     * Get the index of an item.
     * @param itemId The item ID.
     * @return The index of the item.
     */
    private int indexOf(int itemId) {
        // Returns the record number, not the array offset. Callers multiply it by recordLength.
        for (int i = 0; i < this.data.length / this.recordLength; i++) {
            if (this.data[i * this.recordLength] == itemId) {
                return i;
            }
        }
        return -1;
    }
}
