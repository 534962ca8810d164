/*
 * Builds a player hero from a 30-entry row of GameState.heroData and derives its stats, skills and
 * experience from that row. The row holds fixed indexes for the weapon slot, unlock flag,
 * experience cap, base stats, starting level and per-level growth. After those come five
 * three-short entries of {required level, skill id, skill level}. recalcStats and resetSlots turn
 * base plus growth into current values, with maxMp2 holding the level. gainExp raises that level,
 * rebuilds stats through resetSlots with equipment re-applied, and learns skills from the table.
 * draw advances the animation each frame, and update picks its sequence from the current action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import dream.GameState;

public final class Hero extends Unit
{

    /**
     * Copy of this hero's data row, read through the static index fields below; indexes 1 to 14
     * hold single values, and bonusTableStart begins the skill table.
     */
    private short[] stats;
    private static int slotIndex = 1;
    private static int unlockIndex = slotIndex + 1;
    private static int expCapIndex = unlockIndex + 1;
    private static int baseHpIndex = expCapIndex + 1;
    private static int baseMpIndex = baseHpIndex + 1;
    private static int baseAttackIndex = baseMpIndex + 1;
    private static int baseDefenseIndex = baseAttackIndex + 1;
    private static int baseSpeedIndex = baseDefenseIndex + 1;
    private static int levelIndex = baseSpeedIndex + 1;
    private static int growHpIndex = levelIndex + 1;
    private static int growMpIndex = growHpIndex + 1;
    private static int growAttackIndex = growMpIndex + 1;
    private static int growDefenseIndex = growAttackIndex + 1;
    private static int growSpeedIndex = growDefenseIndex + 1;

    /**
     * Index 15; with bonusSlots entries of three shorts each, the table fills indexes 15 to 29,
     * which fits the 30 entries of statCount.
     */
    private static int bonusTableStart = growSpeedIndex + 1;
    private static int statCount = 30;
    public int exp;
    public int[] equipIds;
    /**
     * Number of skill-table entries scanned by onInit and gainExp.
     */
    private byte bonusSlots = 5;
    /**
     * Skill level cap used by addSkillProgress and getLevelUpMessages.
     */
    private byte maxLevel = 10;
    public boolean unusedFlag = false;
    public boolean lockedFlag = false;
    /**
     * Level-up messages built by gainExp; the same list object is returned on every level-up, and
     * this class only adds to it.
     */
    public CommandList dialog = new CommandList();

    public Hero(int typeValue, int x, int y, int levelValue)
    {

        this.equipIds = new int[3];
        stats = new short[statCount];
        // Ids from 1001 up select row typeValue - 1001; smaller values are used directly as the
        // row number. For example, type 1003 copies heroData[60..89].
        if (typeValue >= 1001)
        {
            for (int i = 0; i < statCount; i++)
            {
                stats[i] = GameState.heroData[(typeValue - 1001) * statCount + i];
            }

        } else
        {
            for (int i = 0; i < statCount; i++)
            {
                stats[i] = GameState.heroData[typeValue * statCount + i];
            }
        }

        posX = x;
        posY = y;

        level = levelValue;
        typeId = typeValue;
        // The three equip slots start at the same values that resetSlots puts back before
        // re-equipping.
        equipIds = new int[]{-1, -2, -3};
        skills = new CommandList();
        currentState = -1;
        // Subtraction binds tighter than the shift, so this reads heroInfo[(typeValue - 1001) *
        // 4]; type 1002 reads entry 4.
        name = GameState.heroInfo[typeValue - 1001 << 2];
        slot = stats[slotIndex];
        super.init(stats);
    }

    public final void loadSprite(int index)
    {
        // Only indexes 2 and 3 load a sheet, both from /hero/<name>.j10 with the name looked up
        // for that index; any other index keeps the current animator.
        switch (index)
        {
            default:
                break;
            case 2:
                animator = new Animation(new SpriteSheet(new StringBuffer().append("/hero/").append(GameState.getResourceName(typeId, 2)).append(".j10").toString()));
                break;
            case 3:
                animator = new Animation(new SpriteSheet(new StringBuffer().append("/hero/").append(GameState.getResourceName(typeId, 3)).append(".j10").toString()));
        }
    }

    public final void recalcStats()
    {
        // Starts over from the level stored in the data row, not the current level, then refills
        // hp and mp to the new maxima.
        maxMp2 = stats[levelIndex];
        super.init(stats);

        // Each stat is base + (level - 1) * growth / 10, with the division truncating after the
        // product: base 100, growth 25, level 5 gives 100 + 100 / 10 = 110, and level 2 gives 100
        // + 25 / 10 = 102.
        maxHp = (stats[baseHpIndex] + (maxMp2 - 1) * stats[growHpIndex] / 10);
        hp = maxHp;
        attackBonus = (stats[baseAttackIndex] + (maxMp2 - 1) * stats[growAttackIndex] / 10);
        defenseBonus = (stats[baseDefenseIndex] + (maxMp2 - 1) * stats[growDefenseIndex] / 10);
        speedBonus = (stats[baseSpeedIndex] + (maxMp2 - 1) * stats[growSpeedIndex] / 10);
        maxMp = (stats[baseMpIndex] + (maxMp2 - 1) * stats[growMpIndex] / 10);
        mp = maxMp;

        slot = stats[slotIndex];
    }

    public final int getIndex()
    {
        return typeId - 1001;
    }

    public final boolean isUnlocked()
    {
        // True when the unlock entry of the data row holds any non-zero value.
        if (stats[unlockIndex] == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * The weapon type is the slot column; as with an enemy of kind 1, type 1 fights in melee.
     */
    public final boolean isRanged()
    {
        return slot != 1;
    }

    public final int getWeaponType()
    {
        return slot;
    }

    public final int getExpCap()
    {
        return stats[expCapIndex];
    }

    public final int getEquip(int index)
    {
        return equipIds[index];
    }

    /**
     * bonuses is ordered hp, mp, attack, defense, speed, the same order getBonusStat reads.
     */
    public final void addBonus(int[] bonuses)
    {
        attackBonus += bonuses[2];
        defenseBonus += bonuses[3];
        speedBonus += bonuses[4];
        maxHp += bonuses[0];
        maxMp += bonuses[1];

        // Lowering a maximum pulls the current value down with it; raising one leaves the current
        // value as it was.
        if (hp > maxHp)
        {
            hp = maxHp;
        }
        if (mp > maxMp)
        {
            mp = maxMp;

        }
    }

    /**
     * skills entries are {skill id, skill level, progress}. An id already in the list is
     * ignored.
     */
    public final void addSkill(int id, int skillLevel, int level)
    {
        int[] template;
        for (int i = 0; i < skills.size(); i++)
        {
            template = (int[]) skills.get(i);

            if (template[0] == id)
            {
                return;
            }
        }

        template = new int[3];
        template[0] = id;
        template[1] = skillLevel;
        template[2] = 0;

        skills.add(template);
    }

    /**
     * Walks the table in order and stops at the first entry whose required level is above the
     * current one, so entries are expected in ascending level. Unlike addSkill it does not check
     * for ids already known, so a second call adds the same skills again.
     */
    public final void onInit()
    {
        for (int i = 0; i < bonusSlots; i++)
        {
            if (maxMp2 < stats[(bonusTableStart + i * 3)])
            {
                return;
            }

            // Id 177 marks an entry that grants no skill.
            if (stats[(bonusTableStart + i * 3 + 1)] != 177)
            {
                int[] template = new int[3];
                template[0] = stats[(bonusTableStart + i * 3 + 1)];
                template[1] = stats[(bonusTableStart + i * 3 + 2)];
                template[2] = 0;
                skills.add(template);
            }
        }
    }

    public final void addSkillProgress(int index, int amount)
    {
        int[] temp = (int[]) skills.get(index);
        // Progress is added only while the skill is below maxLevel, is not reported enabled by
        // skillData, is not id 26, and the amount is not negative; otherwise the call changes
        // nothing.
        if ((temp[1] < maxLevel) && (!GameState.skillData.isEnabled(temp[0])) && (temp[0] != 26))
        {
            if (amount < 0)
            {
                return;
            }
            temp[2] += amount;
            // With feature 2 the amount counts twice: amount 5 adds 10 progress.
            if (GameState.hasFeature(2))
            {
                temp[2] += amount;
            }

        }

    }

    /**
     * Returns an array parallel to skills, with null where a skill did not level. A skill
     * rises at most one level per call, and progress resets to 0, so any surplus is dropped.
     */
    public final String[] getLevelUpMessages()
    {
        String[] message = new String[skills.size()];
        for (int i = 0; i < skills.size(); i++)
        {

            int[] temp = (int[]) skills.get(i);

            // The cost is looked up from the list position, the skill id and the current level.
            if ((temp[1] < maxLevel) && (temp[2] >= GameState.skillData.calcUpgradeCost(i, ((int[]) skills.get(i))[0], temp[1])))
            {
                temp[2] = 0;
                temp[1] += 1;

                // Caps the level at 10 and clears progress once the cap is reached.
                if (temp[1] >= maxLevel)
                {
                    temp[1] = 10;
                    temp[2] = 0;
                }

                message[i] = new StringBuffer().append(GameState.skillData.getName(temp[0])).append("Nâng cấp lên").append(temp[1]).append("Cấp").toString();
            }
        }
        return message;
    }

    public final boolean reachedExpCap()
    {
        // Exact equality: a normal level-up in gainExp resets exp to 0, so this matches the state
        // gainExp produces when it holds exp at the threshold at level 35.
        if (exp == expForLevel())
        {
            return true;
        }

        return false;
    }

    public final CommandList gainExp(int amount)
    {
        // At level 999 or more the call is ignored and exp is not changed.
        if (maxMp2 >= 999)
        {
            return null;
        }

        exp += amount;

        boolean res = false;
        // Without feature 6, level 35 is the last: exp is held at its threshold and no messages
        // are returned.
        if ((maxMp2 == 35) && (!GameState.hasFeature(6)))
        {

            exp = expForLevel();
            maxMp2 = 35;
        } else if (exp >= expForLevel())
        {

            // Only one level per call, and any surplus is dropped: with a 100 threshold, exp 90
            // plus 30 gives level + 1 and exp 0, not 20.
            exp = 0;
            maxMp2 += 1;

            // Rebuilds stats for the new level before any skills are added.
            resetSlots();

            CommandList message = new CommandList();
            nextSlot:
            for (int i = 0; i < bonusSlots; i++)
            {
                // Unlike onInit, every entry is checked, so an entry whose level is now reached is
                // learned even if an earlier entry is not; ids already known are skipped by the
                // labelled continue.
                if (maxMp2 >= stats[(bonusTableStart + i * 3)])
                {
                    short taskId = stats[(bonusTableStart + i * 3 + 1)];
                    for (int ii = 0; ii < skills.size(); ii++)
                    {
                        if (((int[]) skills.get(ii))[0] == taskId)
                        {
                            continue nextSlot;
                        }
                    }

                    if (taskId != 177)
                    {
                        int[] template = new int[3];
                        template[0] = stats[(bonusTableStart + i * 3 + 1)];
                        template[1] = stats[(bonusTableStart + i * 3 + 2)];
                        template[2] = 0;
                        message.add(GameState.skillData.getName(template[0]));

                        // If the last skill is one that skillData reports enabled, the new skill
                        // goes in just before it, so that skill stays last.
                        if ((skills.size() > 0) && (GameState.skillData.isEnabled(((int[]) skills.get(skills.size() - 1))[0])))
                        {

                            int index = skills.size() - 1;
                            if (index < 0)
                            {
                                index = 0;
                            }
                            skills.insert(index, template);
                        } else
                        {
                            skills.add(template);
                        }

                    }

                }

            }

            CommandList messageTask = message;
            if (message != null)
            {
                for (int j = 0; j < messageTask.size(); j++)
                {
                    if (messageTask.get(j) == null)
                    {
                        continue;
                    }
                    // One line per learned skill, each starting with the hero name.
                    dialog.add(new StringBuffer().append(name).append("Học kinh nghiệm").append((String) messageTask.get(j)).toString());
                }
            }
            res = true;
        }

        if (res == true)
        {
            // The level-up line goes in front of the learned-skill lines.
            dialog.insert(0, new StringBuffer().append(name).append("Nâng cấp lên").append(maxMp2).append("Cấp").toString());
            return dialog;
        }

        return null;
    }

    public final int expForLevel()
    {
        // levelTable holds three ints per level, and only the first is the threshold; levels past
        // the table use its last row. A 90-entry table has 30 rows, so level 35 reads index 87 and
        // level 2 reads index 3.
        int level = maxMp2 > GameState.levelTable.length / 3 ? GameState.levelTable.length / 3 : maxMp2;

        return GameState.levelTable[(level - 1) * 3];
    }

    /**
     * Type codes 2, 4, 5, 6 and 7 select hp, mp, attack, defense and speed at the current level,
     * using the recalcStats formula; any other code gives -1.
     */
    public final int getBaseStat(byte type)
    {
        switch (type)
        {
            case 2:
                return stats[baseHpIndex] + (maxMp2 - 1) * stats[growHpIndex] / 10;

            case 4:
                return stats[baseMpIndex] + (maxMp2 - 1) * stats[growMpIndex] / 10;

            case 5:
                return stats[baseAttackIndex] + (maxMp2 - 1) * stats[growAttackIndex] / 10;

            case 6:
                return stats[baseDefenseIndex] + (maxMp2 - 1) * stats[growDefenseIndex] / 10;

            case 7:
                return stats[baseSpeedIndex] + (maxMp2 - 1) * stats[growSpeedIndex] / 10;

        }

        return -1;
    }

    /**
     * The sum over the equip slots; an empty slot adds nothing.
     */
    public final int getBonusStat(byte type)
    {
        int total = 0;
        for (int i = 0; i < equipIds.length; i++)
        {
            int[] bonuses = GameState.equipment.getStats(equipIds[i]);
            if (bonuses == null)
            {
                continue;
            }
            // Uses the same type codes as getBaseStat, mapped to bonuses[0] through bonuses[4].
            switch (type)
            {
                case 2:
                    total += bonuses[0];
                    break;

                case 4:
                    total += bonuses[1];
                    break;

                case 5:
                    total += bonuses[2];
                    break;

                case 6:
                    total += bonuses[3];
                    break;

                case 7:
                    total += bonuses[4];
                    break;

            }

        }

        return total;
    }

    /**
     * Rebuilds stats in a fixed order: first the base values for the current level, then each
     * previous equip item re-applied, then buffs. Only then are hp and mp refilled, so they match
     * the final maxima.
     */
    private void resetSlots()
    {
        Hero hero = this;

        hero.maxHp = hero.getBaseStat((byte) 2);
        hero.hp = hero.maxHp;
        hero.maxMp = hero.getBaseStat((byte) 4);
        hero.mp = hero.maxMp;
        hero.attackBonus = hero.getBaseStat((byte) 5);
        hero.speedBonus = hero.getBaseStat((byte) 7);
        hero.defenseBonus = hero.getBaseStat((byte) 6);

        Hero tempHero = hero;

        // Keeps the previous ids, because the field is reset before they are applied again.
        int[] equipIds = new int[tempHero.equipIds.length];

        for (int i = 0; i < tempHero.equipIds.length; i++)
        {
            equipIds[i] = tempHero.equipIds[i];
        }

        tempHero.equipIds = new int[]{
            -1, -2, -3
        };

        // re-equip the previous items so their bonuses are applied to the new base stats
        GameState.equipment.applyItem(equipIds[0], tempHero);
        GameState.equipment.applyItem(equipIds[1], tempHero);
        GameState.equipment.applyItem(equipIds[2], tempHero);

        hero.applyBuffs();

        hero.hp = hero.maxHp;
        hero.mp = hero.maxMp;
    }

    /**
     * effect is {kind, mode, value}: mode 1 adds the value directly, and any other mode adds that
     * percent of the current maximum. Kind 1 heals hp, 2 raises maxHp, 3 restores mp and 4 raises
     * maxMp; only kind 1 yields a non-zero result, the amount healed divided by 10.
     */
    public final int applyEffect(int[] effect)
    {
        int bonusVal = 0;
        switch (effect[0])
        {
            default:
                break;
            case 1:
                if (effect[1] == 1)
                {
                    this.hp += effect[2];
                    bonusVal = effect[2];
                } else
                {
                    this.hp += this.maxHp * effect[2] / 100;
                    bonusVal = this.maxHp * effect[2] / 100;
                }
                // Example: with maxHp 200 and hp 150, effect {1, 2, 50} adds 100 to reach 250; the
                // excess 50 is removed, hp ends at 200 and the call returns 5.
                if (this.hp >= this.maxHp)
                {
                    // What passes the maximum is not healed.
                    bonusVal -= this.hp - this.maxHp;
                    this.hp = this.maxHp;
                }
                break;
            case 2:
                if (effect[1] == 1)
                {
                    this.maxHp += effect[2];
                } else
                {
                    // The percentage is taken from the maximum before the increase: 10 percent on
                    // 200 gives 220.
                    this.maxHp += this.maxHp * effect[2] / 100;
                }
                break;
            case 3:
                if (effect[1] == 1)
                {
                    this.mp += effect[2];
                } else
                {
                    this.mp += this.maxMp * effect[2] / 100;
                }
                if (this.mp >= this.maxMp)
                {
                    this.mp = this.maxMp;
                }
                break;
            case 4:
                if (effect[1] == 1)
                {
                    this.maxMp += effect[2];
                } else
                {
                    this.maxMp += this.maxMp * effect[2] / 100;
                }
        }

        return bonusVal / 10;
    }

    public final void act()
    {
    }

    public final void draw(Graphics screen)
    {
        // While liftLeader is set, hero 1001 is drawn 5 pixels higher; all positions are shifted
        // by the map camera.
        if ((GameState.liftLeader) && (typeId == 1001))
        {
            this.animator.draw(screen, this.posX - MapScene.cameraX, this.posY - MapScene.cameraY - 5);
        } else
        {
            this.animator.draw(screen, this.posX - MapScene.cameraX, this.posY - MapScene.cameraY);
        }

        // Action 14 keeps whatever sequence is running; other actions reset the sequence to speed
        // each frame.
        if (attack != 14)
        {
            this.animator.setSequence(speed, (byte) 0);
        }

        this.animator.advance();

        // A finished animation returns the hero to action 0, and update then recomputes the
        // sequence.
        if (this.animator.isFinished())
        {
            attack = 0;
        }

        update(attack);
    }

    /**
     * Stores the action in attack and picks the sequence into speed: action 1 uses level + 4, and
     * actions 0 and 12 use level; other ids leave speed unchanged.
     */
    public final void update(int id)
    {
        attack = id;
        switch (id)
        {
            case 1:
                speed = (level + 4);
                break;

            case 0:
                speed = (level + 0);
                break;

            case 12:
                speed = (level + 0);
        }

    }
}
