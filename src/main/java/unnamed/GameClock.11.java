package unnamed;

import dream.Resources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock {
    private static int screenWidth = 240;
    private static int screenHeight = 320;

    public boolean autoBattle = false;
    public boolean fastForward = false;
    private ItemTable itemTable;
    public static boolean isLoaded;
    public static boolean debugMode;
    public static boolean isOver;
    private boolean dragging = false;

    private static ObjectList bonusList;

    /**
     * Applies one tick of the unit's continuing status (estateType) and consumes one entry of its
     * continueEstate row. Types 1 to 5 use rows 0 to 4, type 9 uses row 0 with no effect applied,
     * and any other type returns with nothing changed.
     */
    private void advanceContinue(Unit unit) {

        int index = 0;

        switch (unit.estateType) {
            case 1:
                index = 0;
                if (unit.continueEstate[0] == null) {
                    return;
                }
                // Damage is queued in pendingDamage, not taken from hp, and is committed when the
                // hit reaction in distributeBonus or updateMonsterBonus finishes.
                unit.pendingDamage += unit.continueEstate[0][0];
                unit.setAction(6);
                showNumber(unit, !unit.isPlayer, unit.continueEstate[0][0], 0);
                addStatusIcon(unit.estateType, unit);
                break;
            case 2:
                index = 1;
                unit.pendingDamage++;
                unit.setAction(6);
                showNumber(unit, !unit.isPlayer, 1, 0);
                addStatusIcon(unit.estateType, unit);
                break;
            case 3:
                index = 2;
                // Only player units get skipped turns counted; other units just end this turn.
                if (unit.isPlayer) {
                    unit.skipTurns = unit.continueEstate[2][0];
                    unit.skipTurnsTotal = unit.skipTurns;
                    showNumber(unit, !unit.isPlayer, unit.skipTurns, 2);
                }
                unit.turnDone = true;
                unit.turnStep = 1;
                addStatusIcon(unit.estateType, unit);
                break;
            case 4:
                index = 3;

                // The modifier is assigned, not added, so repeated ticks do not stack the defense
                // loss.
                unit.defenseMod = -percentOf(unit.stats.defense, 30);
                unit.pendingDamage += unit.continueEstate[3][0];
                unit.setAction(6);
                showNumber(unit, !unit.isPlayer, unit.continueEstate[3][0], 0);
                addStatusIcon(unit.estateType, unit);
                break;
            case 5:
                index = 4;
                addStatusIcon(unit.estateType, unit);
                unit.turnDone = true;
                unit.turnStep = 1;
                break;
            case 9:
                break;
            default:
                return;
        }

        // For units whose stats.id is above 3000, a multi-value row is cut to its last value. The
        // step below then sees a single value and ends the effect this tick, unless the type is 2.
        if (unit.stats.id > 3000) {
            if (unit.continueEstate[index] != null && unit.continueEstate[index].length > 1) {
                int[] nEstate = new int[1];
                System.out.println(new StringBuffer().append("Fight::setContinueEstate Index = ").append(index).append(", unit.continueEstate[Index].length = ").append(unit.continueEstate[index].length).toString());
                nEstate[0] = unit.continueEstate[index][unit.continueEstate[index].length - 1];
                unit.continueEstate[index] = nEstate;
            }
        }

        // Type 2 never consumes its row, so it keeps dealing 1 point per tick while estateType
        // stays 2.
        if (unit.estateType == 2 || unit.continueEstate[index] == null) {
            return;
        }

        // Drop the value that was just applied; an exhausted estate ends the effect
        if (unit.continueEstate[index].length > 1) {
            // For example {5, 4, 3} becomes {4, 3}.
            int[] nEstate = new int[(unit.continueEstate[index].length - 1)];
            for (int i1 = 0; i1 < nEstate.length; i1++) {
                nEstate[i1] = unit.continueEstate[index][(i1 + 1)];
            }
            unit.continueEstate[index] = nEstate;
        } else {
            unit.continueEstate[index] = null;
            // 7 is the value a finished continuing status leaves in estateType.
            unit.estateType = 7;
        }
    }
    private ObjectList enemyList2;
    public ObjectList enemyList;
    private Image background;
    private int areaHeight = 216;
    private int panelTop = 42;
    private int panelBottom = panelTop + areaHeight;
    private int gridRows = 118;
    private int scrollOffset = 0;
    private int panelHeight = 42;
    private boolean attackReady;
    private int actionCount = 0;

    public Image actionIcons;

    public static Image bgImage;

    private Graphics graphics;
    private int phase = 5;

    /**
     * Only boosted units are affected. The boost modifiers are cleared and one randomly chosen
     * base stat drops permanently by 1.
     */
    private static void applyRandomPenalty(Unit unit) {
        if (unit.boosted) {
            unit.boosted = false;
            unit.strengthMod = 0;
            unit.agilityMod = 0;
            switch (Utils.randomInt(0, 4)) {
                case 0:
                    unit.stats.strength--;
                    break;
                case 1:
                    unit.stats.defense--;
                    break;
                case 2:
                    unit.stats.agility--;
                    break;
                case 3:
                    unit.stats.attack--;
                    break;
                case 4:
                    unit.stats.magic--;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Per unit, poison damage is applied first, then every non-null effects row applies its head
     * value and drops it.
     */
    private void applyUnitEffects(ObjectList list) {
        for (int i = 0; i < list.size(); i++) {
            Unit unit = (Unit) list.get(i);

            if (unit.poisoned && unit.stats.hp > 0) {
                if (unit.poisonDamage != 0) {
                    setCount(unit, unit.poisonDamage);
                    showNumber(unit, false, unit.lastDamage, 1);
                } else {
                    // With no fixed poisonDamage, damage is a random percentage of attack,
                    // truncated. For example a roll of 20 with attack 150 gives 30.
                    setCount(unit, (Utils.randomInt(unit.poisonMin, unit.poisonMax) * unit.stats.attack) / 100);

                    showNumber(unit, false, unit.lastDamage, 1);
                }
            }

            for (int j = 0; j < unit.effects.length; j++) {
                if (unit.effects[j] == null) {
                    continue;
                }
                int[][] source;
                int index;
                int[] replacement;
                // Units in state 8 have every effect row cleared without it being applied.
                if (unit.state == 8) {
                    source = unit.effects;
                    index = j;
                    replacement = null;
                } else {
                    source = unit.effects;
                    index = j;
                    Unit target = unit;
                    int kind = j;
                    GameClock self = this;
                    int[] rest = null;

                    int length = target.effects[kind].length;
                    // An empty row is replaced by null.
                    if (length <= 0) {
                        replacement = null;
                    } else {
                        switch (kind) {
                            case 0:
                                setCount(target, target.effects[kind][0]);
                                self.showNumber(target, false, target.lastDamage, 1);
                                break;
                            case 1:
                                int value = target.effects[kind][0];
                                target.regenAmount = value;
                                self.showNumber(target, false, target.regenAmount, 2);
                                break;
                            case 2:
                                target.strengthMod = target.effects[kind][0];
                                break;
                            case 3:
                                target.agilityMod = target.effects[kind][0];
                                break;
                            case 4:
                                target.defenseMod = target.effects[kind][0];
                                break;
                            case 5:
                                if (target.effects[kind] != null) {
                                    target.sealed = true;
                                }
                                break;
                            case 6:
                                target.stunned = true;
                                break;
                            default:
                                break;
                        }

                        // The row loses its head. When the last entry is used, the row becomes
                        // null and the cleanup switch below resets the related flags.
                        if (length > 1) {
                            rest = new int[length - 1];
                            for (int k = 0; k < rest.length; k++) {
                                rest[k] = target.effects[kind][(k + 1)];
                            }
                        } else {
                            switch (kind) {
                                case 2:
                                    target.strengthMod = 0;
                                    break;
                                case 3:
                                    target.sealed = false;
                                    break;
                                case 4:
                                    target.defenseMod = 0;
                                    break;
                                case 5:
                                    target.stunned = false;
                                    break;
                                case 6:
                                    target.stunned = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                        replacement = rest;
                    }
                }
                source[index] = replacement;
            }
        }
    }

    // Spirit cost of a skill; skill 26 scales with the selected monster's level
    private int skillValue(int id, int level) {
        Monster m = (Monster) enemyList2.get(enemyList2.selectedIndex);

        int value = (m.stats.level * 3 * 2) + 32;
        int result = 0;
        switch (id) {
            case 26:
                result = (value << 4) / 100;
                break;
            default:
                result = Resources.skills.manaCost(id, level);
        }
        return result;
    }

    /**
     * Starts a new round. Units in state 8 are marked done, and the others return to action 0,
     * facing 0 and turnStep 0. autoAct is cleared unless autoBattle is on.
     */
    private void resetTurn(ObjectList list) {
        for (int i = 0; i < list.size(); i++) {
            Unit unit = (Unit) list.get(i);
            if (!autoBattle) {
                unit.autoAct = false;
            }
            resetPosition(unit);
            if (unit.state != 8) {
                unit.setAction(0);
                unit.setFacing((byte) 0);
                unit.turnStep = 0;
            } else {
                unit.turnDone = true;
            }
        }
        list.selectedIndex = 0;
    }

    // Marks up to count random selectable monsters as targets and selects the first of them
    private void pickRandomTargets(int count) {
        ObjectList candidates = new ObjectList();
        for (int i = 0; i < enemyList2.size(); i++) {
            Unit unit = (Unit) enemyList2.get(i);
            unit.targeted = false;
            if (unit.state != 8 && !unit.inactive) {
                candidates.add(unit);
            }
        }
        // Random candidates are removed until count remain. The survivors keep list order, so the
        // first one in list order becomes selected. With no candidates, selectedIndex is left
        // unchanged.
        while (candidates.size() > count) {
            candidates.remove(Utils.randomInt(0, candidates.size() - 1));
        }
        boolean selected = false;
        for (int i = 0; i < candidates.size(); i++) {
            Unit unit = (Unit) candidates.get(i);
            unit.targeted = true;
            if (!selected) {
                enemyList2.selectedIndex = enemyList2.indexOf(unit);
                selected = true;
            }
        }
    }

    // Selects the lowest-indexed monster that is not in state 8 and has not finished its turn
    private void selectFirstReadyMonster() {
        // Walking downward and overwriting on each match leaves the lowest ready index. If none is
        // ready, selectedIndex is left unchanged.
        for (int i = enemyList2.size() - 1; i >= 0; i--) {
            Monster monster = (Monster) enemyList2.get(i);
            if (monster.state != 8 && !monster.turnDone) {
                enemyList2.selectedIndex = i;
            }
        }
    }

    /**
     * Draws the number i as digit glyphs in one of three styles. The caller's clip rectangle is
     * saved here and set back at the end.
     */
    public final void drawItemRow(Graphics g, int x, int y, int i, int type, int i1) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        byte[] imgNum = Utils.toDigitBytes(i);
        switch (type) {
            case 0: {
                int move = 0;
                for (int b = 0; b < imgNum.length; b++) {
                    Utils.drawImageAt(g, actionIcons, x + move, y, Resources.frameRects[imgNum[b] + 22]);
                    // Glyph advances are 5 px for digit 1, 7 px for digit 2 and 8 px for the rest.
                    if (imgNum[b] == 1) {
                        move += 5;
                    } else if (imgNum[b] == 2) {
                        move += 7;
                    } else {
                        move += 8;
                    }
                }

                break;
            }
            case 1: {
                // The number is centred on x, assuming 7 px per digit. For example 3 digits shift
                // it 10 px left.
                int moveNum = (imgNum.length * 7) / 2;
                int moveS = 0;
                for (int b = 0; b < imgNum.length; b++) {
                    byte num = imgNum[b];
                    if (bgImage != null) {
                        int style = i1;
                        int drawY = y - 6;
                        int drawX = x + moveS - moveNum;
                        byte digit = num;
                        Graphics g1 = g;
                        // Sheet layout: digit 0 at x 0, digit 1 at x 8 and 5 px wide, digits 2 to
                        // 9 from x 13 in 8 px steps. For example digit 5 is at 13 + 24 = 37.
                        int srcX = 0 + (digit << 3);
                        int width = 8;
                        if (digit == 1) {
                            width = 5;
                        }
                        if (digit > 1) {
                            srcX = 13 + ((digit - 2) << 3);
                        }
                        // Styles 2 and 3 use row y 0, style 0 uses y 11 and style 1 uses y 22. Any
                        // other style draws nothing but still advances.
                        switch (style) {
                            case 2:
                            case 3:
                                Utils.drawImageRegion(g1, bgImage, drawX, drawY, srcX, 0, width, 11);
                                break;

                            case 1:
                                Utils.drawImageRegion(g1, bgImage, drawX, drawY, srcX, 22, width, 11);
                                break;

                            case 0:
                                Utils.drawImageRegion(g1, bgImage, drawX, drawY, srcX, 11, width, 11);
                                break;
                        }
                    }
                    if (imgNum[b] == 1) {
                        moveS += 5;
                    } else {
                        moveS += 7;
                    }
                }
                break;
            }
            case 2: {
                int move = 0;
                for (int b = 0; b < imgNum.length; b++) {
                    Utils.drawImageAt(g, actionIcons, x + move, y, Resources.frameRects[imgNum[b] + 33]);
                    if (imgNum[b] == 1) {
                        move += 5;
                    } else {
                        move += 6;
                    }
                }

                break;
            }
        }

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
    private static int mouseX;

    /**
     * Status icons are added only while the hero is in state 0, and inactive heroes get none,
     * though the pending flag is still cleared. In state 6 the hero plays a shake; when it ends,
     * the hero returns to baseX and action 0 and the queued damage is committed.
     */
    private void distributeBonus(Hero hero, int i) {
        if (hero.state == 0 && hero.statusPending) {
            if (!hero.inactive) {
                addStatusIcon(hero.estateType, hero);
            }
            hero.statusPending = false;
        }
        if (hero.state != 6) {
            return;
        }
        hero.hitTimer++;
        if (hero.hitTimer == 1) {
            // The shake starts at -8 and runs -8, 7, -6 … 1, so posX moves on eight ticks before
            // the reaction ends.
            hero.shake = -8;
            hero.posX = hero.baseX;
            return;
        }
        if (hero.hitTimer > 1) {
            if (hero.shake != 0) {
                hero.posX += hero.shake;
                hero.shake = clampSign(hero.shake, 1);
            } else {
                hero.posX = hero.baseX;
                hero.hitTimer = 0;
                hero.setAction(0);
                hero.damageTotal += hero.pendingDamage;
                hero.damageShown = hero.damageTotal;
                hero.pendingDamage = 0;
                if (hero.inactive) {
                    bonusList.clear();
                    showMessage(true, new StringBuffer().append(hero.stats.name).append("Giảm").toString(), 0x00ffffff, 0x00ffffff);
                    handleInactiveHero(hero);
                }

            }
        }
    }

    /**
     * Same hit reaction as distributeBonus, but the first offset comes from i. hp is floored at 0
     * and action 8 is set before the state check.
     */
    private void updateMonsterBonus(Monster monster, int i) {
        if (monster.state == 0 && monster.statusPending) {
            addStatusIcon(monster.estateType, monster);
            monster.statusPending = false;
        }
        if (monster.stats.hp <= 0) {
            monster.stats.hp = 0;
            monster.setAction(8);
        }
        if (monster.state != 6) {
            return;
        }
        monster.hitTimer++;
        if (monster.hitTimer == 1) {
            monster.shake = i;
            return;
        }
        if (monster.hitTimer > 1) {
            if (monster.shake != 0) {
                monster.posX += monster.shake;
                monster.shake = clampSign(monster.shake, 1);
            } else {
                resetPosition(monster);
                monster.hitTimer = 0;
                monster.setAction(0);
                monster.damageTotal += monster.pendingDamage;
                monster.damageShown = monster.damageTotal;
                monster.pendingDamage = 0;
                if (monster.inactive) {
                    bonusList.clear();
                    showMessage(true, new StringBuffer().append(monster.stats.name).append("Giảm").toString(), 0x00ffffff, 0x00ffffff);
                }
            }
        }
    }
    private static int mouseY;

    // Shrinks the offset by one and flips its sign, so the shake swings back and forth until it stops
    private static int clampSign(int i, int i1) {
        // For example -8 gives 7, then -6, 5, -4, 3, -2, 1, 0.
        if (1 > Math.abs(i)) {
            return 0;
        }
        if (Math.abs(i) > 0) {
            if (i > 0) {
                return -(i - 1);
            }
            return -(i) - 1;
        }
        return 0;
    }

    /**
     * Removes null entries and units in state 8 for 11. After each removal i steps back so the
     * same index is checked again, and selectedIndex resets to 0.
     */
    private static void removeDeadUnits(ObjectList list) {
        if (list.size() == 0) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Unit unit = (Unit) list.get(i);
            if (unit == null) {
                list.remove(i);
                list.selectedIndex = 0;
                i--;
            } else if (unit.state == 11) {
                list.remove(i);
                list.selectedIndex = 0;
                i--;
            }
        }
    }

    /**
     * The target count comes from itemTable. Item 22 is refused in auto or fast-forward mode, and
     * also when any enemyList hero has targetStats.id above 3000. Items 25 and 26 are always
     * refused, and item 24 is refused while the unit is boosted.
     */
    private void applyItem(Unit unit, int itemId) {
        int cost = itemTable.targetCount(itemId);

        unit.targetCount = cost;
        unit.actionId = itemId;
        unit.usingItem = true;
        unit.actionType = 5;
        unit.hitDone = false;
        unit.missDone = false;
        unit.actionFrame = 0;
        if (unit.actionId == 22) {
            if (autoBattle || fastForward) {
                bonusList.clear();
                showMessage(true, "Bạn không thể sử dụng", 0x00ffffff, 0x00ffffff);

                unit.actionId = -1;
                attackReady = false;
                return;
            }
            for (int i = 0; i < enemyList.size(); i++) {
                Hero hero = (Hero) enemyList.get(i);
                if (hero.targetStats.id > 3000) {
                    bonusList.clear();
                    showMessage(true, "Bạn không thể sử dụng", 0x00ffffff, 0x00ffffff);
                    return;
                }
            }
        }

        if (unit.actionId == 25 || unit.actionId == 26) {
            bonusList.clear();
            showMessage(true, "Không có sẵn chiến đấu", 0x00ffffff, 0x00ffffff);

            return;
        }

        if (unit.actionId == 24 && unit.boosted) {
            bonusList.clear();
            showMessage(true, "Có thể không còn sử dụng", 0x00ffffff, 0x00ffffff);
            return;
        }

        // Phase is 2 normally and 3 under autoBattle. Item 23 then forces phase 1 and marks
        // targets in enemyList instead.
        phase = 2;

        if (autoBattle) {
            phase = 3;
        } else {
            markActiveUnits(cost, enemyList2);
        }

        if (unit.actionId == 23) {
            phase = 1;
            markActiveUnits(cost, enemyList);
        }

    }

    /**
     * next and prev swap with the acting side. Skill types 1 to 4 and 7 go to prev, types 5 and 6
     * go to next, and non-player units always end in phase 3.
     */
    private void applySkillItem(Unit unit, int skillId) {
        int cost = Resources.skills.targetCount(skillId);

        unit.targetCount = cost;
        unit.actionId = skillId;
        unit.usingItem = false;
        unit.actionFrame = 0;
        int next, prev;
        if (unit.isPlayer) {
            next = 2;
            prev = 1;
        } else {
            next = 1;
            prev = 2;
        }

        unit.skillLevel = unit.stats.skillLevel(skillId);
        // The spirit check applies only to player units outside autoBattle. The warning shows only
        // when bonusList is empty, so repeated attempts don't stack it.
        if (!autoBattle && unit.isPlayer && unit.stats.spirit < skillValue(unit.actionId, unit.skillLevel)) {
            if (bonusList.size() == 0) {
                showMessage(true, "Thiếu sức mạnh tinh thần", 0x00ff0000, 0x00ffffff);
            }
            return;
        }

        int[] rawData = (int[]) Resources.skills.levelData(skillId, unit.skillLevel).get(0);

        int type = Resources.skills.skillType(skillId);
        switch (type) {
            case 1:
                phase = prev;
                unit.actionType = 1;
                enemyList.selectedIndex = 0;
                break;
            case 2:
                unit.actionType = 2;
                unit.actionVariant = 0;
                switch (skillId) {
                    case 4:
                    case 10:
                    case 14:
                    case 15:
                    case 17:
                        unit.actionVariant = 1;
                        break;
                    case 18:
                        unit.actionVariant = 0;
                        break;
                    default:
                        unit.actionVariant = 0;
                }
                phase = prev;
                enemyList.selectedIndex = 0;
                unit.hitDone = false;
                unit.missDone = false;
                break;
            case 3:
            case 7:
                unit.actionType = type;
                phase = prev;
                unit.hitDone = false;
                enemyList.selectedIndex = 0;
                unit.missDone = false;
                break;
            case 4:
                phase = prev;
                enemyList.selectedIndex = 0;
                unit.actionType = 4;
                unit.hitDone = false;
                unit.missDone = false;
                break;
            case 5:
                unit.hitDone = false;
                unit.missDone = false;
                unit.actionType = 5;
                phase = next;
                break;
            case 6:
                phase = next;
                unit.actionType = 6;
                // Skill -100 leaves early in phase 3, before hitCount is set.
                if (skillId == -100) {
                    phase = 3;
                    if (unit.isPlayer) {
                        markActiveUnits(cost, enemyList);
                    }
                    return;
                }
                break;
        }
        if (!unit.isPlayer) {
            phase = 3;
        }


        // Under autoBattle, targets are marked only when the skill hits more than one unit. Types
        // 5 and 6 mark the acting unit's side and others the opposing side.
        if (autoBattle) {
            phase = 3;
            if (cost > 1) {
                if (unit.actionType == 5 || unit.actionType == 6) {
                    if (unit.isPlayer) {
                        markActiveUnits(cost, enemyList2);
                    } else {
                        markActiveUnits(cost, enemyList);
                    }
                } else {
                    if (!unit.isPlayer) {
                        markActiveUnits(cost, enemyList2);
                    } else {
                        markActiveUnits(cost, enemyList);
                    }
                }
            }
            unit.hitCount = rawData[3];
        } else {
            // Manual type 5 or 6 skills hit once; other skills take the hit count from rawData[3].
            if (Resources.skills.skillType(skillId) == 5 || unit.actionType == 6) {
                unit.hitCount = 1;
                if (unit.isPlayer) {
                    markActiveUnits(cost, enemyList2);
                }
            } else {
                unit.hitCount = rawData[3];
                if (unit.isPlayer) {
                    markActiveUnits(cost, enemyList);
                }
            }
        }

        unit.actionFrame = 0;

    }

    /**
     * Shifts the targeted flags one slot forward cyclically, so [T, F, F] becomes [F, T, F]. It
     * also advances selectedIndex, or activeIndex for enemyList2, with wrap-around. The list must
     * not be empty.
     */
    private void rotateForward(ObjectList list) {

        // The last flag is saved first because the loop overwrites from the end.
        boolean prev = ((Unit) list.get(list.size() - 1)).targeted;

        for (int i = list.size() - 1; i >= 0; i--) {
            if (i == 0) {
                ((Unit) list.get(i)).targeted = prev;
            } else {
                ((Unit) list.get(i)).targeted = ((Unit) list.get(i - 1)).targeted;
            }
        }

        if (list != enemyList2) {
            list.selectedIndex = ++list.selectedIndex > list.size() - 1 ? 0 : list.selectedIndex;
        } else {
            list.activeIndex = ++list.activeIndex > list.size() - 1 ? 0 : list.activeIndex;
        }

    }

    /**
     * The cyclic mirror of rotateForward: [T, F, F] becomes [F, F, T], and the index steps back
     * with wrap-around.
     */
    private void rotateBackward(ObjectList list) {

        boolean first = ((Unit) list.get(0)).targeted;

        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                ((Unit) list.get(i)).targeted = first;
            } else {
                ((Unit) list.get(i)).targeted = ((Unit) list.get(i + 1)).targeted;
            }
        }

        if (list != enemyList2) {
            list.selectedIndex = --list.selectedIndex < 0 ? list.size() - 1 : list.selectedIndex;
        } else {
            list.activeIndex = --list.activeIndex < 0 ? list.size() - 1 : list.activeIndex;
        }
    }

    /**
     * If numberUnit exceeds the list size, every unit not in state 8 and not inactive is targeted.
     * Otherwise all flags are cleared first, then a count of 1 targets selectedIndex and larger
     * counts target the first numberUnit entries in list order. A count of 0 targets none.
     */
    private static void markActiveUnits(int numberUnit, ObjectList list) {
        if (numberUnit > list.size()) {
            int length = list.size();
            for (int i = 0; i < length; i++) {
                Unit unit = (Unit) list.get(i);
                unit.targeted = true;
                if (unit.state == 8 || unit.inactive) {
                    unit.targeted = false;
                } else {
                    unit.missDone = false;
                    unit.hitDone = false;
                }
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                ((Unit) list.get(i)).targeted = false;
                ((Unit) list.get(i)).missDone = false;
                ((Unit) list.get(i)).hitDone = false;
            }
            if (numberUnit == 1) {
                for (int i = 0; i < list.size(); i++) {
                    if (i == list.selectedIndex) {
                        ((Unit) list.get(i)).targeted = true;
                        ((Unit) list.get(i)).missDone = false;
                        ((Unit) list.get(i)).hitDone = false;
                    }
                }
            } else {
                for (int i = 0; i < numberUnit; i++) {
                    Unit unit = (Unit) list.get(i);
                    ((Unit) list.get(i)).targeted = true;
                    // Units in state 8 or inactive in this range stay targeted but keep their hit
                    // and miss flags.
                    if (unit.state == 8 || unit.inactive) {
                        continue;
                    }
                    ((Unit) list.get(i)).missDone = false;
                    ((Unit) list.get(i)).hitDone = false;
                }
            }
        }
    }
}
