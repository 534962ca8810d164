package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock {
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    public boolean autoBattle = false;
    /**
     * 4 pixels of padding above the font height per row.
     */
    private int rowHeight = dream.GameState.font.getHeight() + 4;
    private ScriptData hud;
    private int lives = 2;
    public static boolean isLoaded;
    public static boolean debugMode;
    public static boolean isOver;
    private boolean canRetry;
    public int phase2;
    private boolean canAct = true;
    private int actionPhase;
    private CommandList enemyList2;
    public CommandList enemyList;
    private static CommandList projectiles;
    public static CommandList effectList;
    private static CommandList bonusList;
    public static Image spriteSheet;
    private static short[][] frameRects = new short[][]{
        {60, 0, 15, 15},
        {0, 0, 15, 15},
        {45, 0, 15, 15},
        {30, 0, 15, 15},
        {15, 0, 15, 15}
    };
    private int panelBottom = panelTop + areaHeight;
    private int gridRows = 118;
    private int scrollOffset = 0;
    private SpriteSheet backLayer;
    public static long elapsedTicks;
    private Graphics graphics;
    private int actionCount = 0;
    private int timer;
    private boolean clearBoard;
    private static int bufferHeight;
    private static int fadeColor;
    private int elapsed;
    private int phase = 5;
    private boolean isPlayerSide = true;
    private int animSteps;
    private static int attacksPerTurn;
    private static int dataIndex;
    private static int bonusGold;
    public static int scrollX;
    public static int scrollY;
    private static int mouseY;
    private static int lastMouseX;

    /**
     * True when any of the first getSlot() slots has bonus kind 1 set to 1. A slot count of 0 or
     * less gives false.
     */
    private static boolean hasAttackFlag(Monster monster) {
        if (monster.getSlot() > 0) {
            for (int i = 0; i < monster.getSlot(); ++i) {
                if (monster.getBonusStat(i, (byte) 1) == 1) {
                    return true;
                }
            }
        }
        return false;
    }
    private void takeTurn(Monster attacker) {
        CommandList targetList;
        Monster target;

        // When phase2 is 8 the lists swap roles, so a hovered attacker targets enemyList2 instead
        // of enemyList.
        if (this.phase2 == 8) {
            targetList = attacker.hovered ? this.enemyList2 : this.enemyList;
        } else {
            targetList = attacker.hovered ? this.enemyList : this.enemyList2;
        }

        if (this.autoBattle) {
            if (this.phase2 == 8) {
                target = (Monster) targetList.elementAt(targetList.targetIndex);
            } else if ((target = (Monster) targetList.elementAt(targetList.currentIndex)) == null) {
                target = (Monster) targetList.elementAt(targetList.currentIndex);
            }
        } else if (this.phase2 == 8) {
            target = (Monster) targetList.elementAt(targetList.targetIndex);
        } else if ((target = (Monster) targetList.elementAt(targetList.currentIndex)) == null) {
            target = (Monster) targetList.elementAt(targetList.currentIndex);
        }

        // width counts steps of this attack sequence. Step 1 sets up and rolls the dodge, step 2
        // places the attacker, and step 3 on lands hits. updateTurn resets it to 0.
        ++attacker.width;

        if (attacker.width == 1) {
            this.setTurnList(targetList);
            attacker.defense = 1;
            attacker.atkMin = -1;
            attacker.maxHealth -= 2;
            this.setAnimationCount(attacker.owner.getAttackCount());
            this.showText(false, "T\u1ed5ng t\u1ea5n c\u00f4ng", 16777215, 16777215);
            attacker.atkMin = -1;
            if (!this.autoBattle) {
                // 按等级差计算闪避
                boolean dodge;
                // Bosses never dodge; an equal or lower target level gives chance 0.
                if (attacker != null && target != null && !target.boss) {
                    int attackerLevel = attacker.owner.level;
                    int targetLevel = target.owner.level;
                    // Example: levels 100 against 110 give percent 10 and gap 30; 15 < 30, so
                    // chance is 10. Levels 10 against 14 give 40 and 12, so chance is 12.
                    // attackerLevel must be nonzero when the target outranks it.
                    int levelPercent = targetLevel > attackerLevel ? 100 * (targetLevel - attackerLevel) / attackerLevel : 0;
                    int levelGap = targetLevel > attackerLevel ? 3 * (targetLevel - attackerLevel) : 0;
                    int chance = levelPercent + 5 < levelGap ? levelPercent : levelGap;
                    dodge = GameUtil.random(0, 100) <= chance;
                } else {
                    dodge = false;
                }
                target.flying = dodge;
                // animationStep 3 cancels any dodge rolled above.
                if (target.animationStep == 3) {
                    target.flying = false;
                }
            }
        } else if (attacker.width == 2) {
            if (target != null) {
                if (attacker.hovered) {
                    setRecoil(attacker, target, 0);
                } else {
                    setReflect(attacker, target);
                }
            }

            // Types 1001 and 1004 raise the cap from 1 to 2 hits per target.
            if (attacker.owner.typeId == 1001 || attacker.owner.typeId == 1004) {
                attacker.defense = 2;
            }
        } else if (attacker.width >= 3) {
            if (attacker.width == 3) {
                attacker.setMode((byte) 1);
                attacker.setAnimation(3);
            }
            
            if (isHit(attacker, target, false)) {
                // A dodging target is nudged sideways instead of hit. maxHealth and cooldown act
                // as on-screen x and y here, as resetPosition shows.
                if (target.flying) {
                    boolean cycleSlot = (target.hovered);
                    target.maxHealth = target.x + (cycleSlot ? 10 : -15);
                    spawnEffect(target);
                } else {
                    // hitsTaken counts across frames and defense caps it, so each target takes at
                    // most defense hits per sequence.
                    if (target.hitsTaken < attacker.defense) {
                        if (attacker.hovered) {
                            this.attack(attacker, target, false, true);
                        } else {
                            this.attackOnce(attacker, target, false);
                        }
                        ++target.hitsTaken;
                    }
                }
            }

            // The sequence ends only when the animation is finished and at least nine steps have
            // run.
            if (attacker.isFinished() && attacker.width >= 9) {
                if (this.phase2 == 8) {
                    attacker.hurt = true;
                }
                resetBattle(attacker);
                resetCooldown(attacker);
            }
        }
    }
    
    private void applySkill(boolean fromItem, Monster caster, Monster target) {
        MonsterSprite monsterSprite;
        PlayerSprite playerSprite;
        int amount = 0;

        int skillId;
        if (fromItem) {
            // Skill 22 ends the battle at once: phase 4 and isOver are set, and every downed enemy
            // is revived at 1 hp before returning.
            if ((skillId = caster.skillId) == 22) {

                // 设置阶段
                phase2 = 4;
                effectList.clear();
                elapsedTicks = 0L;
                isOver = true;
                for (int i = 0; i < enemyList2.size(); ++i) {
                    if ((monsterSprite = (MonsterSprite)enemyList2.elementAt(i)).stateCode == 8) {
                        monsterSprite.monsterData.hp = 1;
                        monsterSprite.setAnimation(0);
                    }
                }
                return;
            }

            if (skillId == 23) {
                for (int i = 0; i < enemyList.size(); ++i) {
                // Only typeIds below 3000 with nothing pending receive the 99999.
                if ((playerSprite = (PlayerSprite)enemyList.elementAt(i)).owner.typeId < 3000 && playerSprite.pendingHealth == 0) {
                    playerSprite.pendingHealth = 99999;
                    spawnNumber(playerSprite, true, playerSprite.pendingHealth, 0);
                    spawnHitEffect(playerSprite, true);
                    playerSprite.paused2 = true;
                    }
                }
                return;
            }
            
            if (skillId == 24) {
                // Skill 24 scales both bonuses by lives and sets visible, which later divides the
                // caster's base in recover skills.
                target.attackBonus += target.getSpeed() * this.lives;
                target.defenseBonus += target.getCooldown() * this.lives;
                target.visible = true;
                return;
            }
            int[] skill = null;
            CommandList effects = hud.getEffects(skillId);
            int targetType;
            // Type 8 revives a downed target at 1 hp. Type 6, or a type equal to the target's
            // animationStep, moves it to step 7.
            if ((targetType = hud.getTargetType(skillId)) == 8) {
                if (target.stateCode == 8) {
                    target.setAnimation(0);
                    target.owner.hp = 1;
                }
            } else if (targetType == 6 || targetType == target.animationStep) {
                target.animationStep = 7;
            }
            if (target.stateCode != 8) {
                for (int index = 0; index < effects.size(); ++index) {
                    // Each effect row is [type, mode, value, rounds]. Mode 0 scales the value from
                    // a base stat through calcDamage, and any other mode uses it flat.
                    switch ((skill = (int[]) effects.elementAt(index))[0]) {
                        case 1:
                            if (skill[1] == 0) {
                                this.setCount(target, calcDamage(target.owner.maxHp, skill[2]));
                                amount = target.frame2;
                            } else {
                                this.setCount(target, skill[2]);
                                amount = target.frame2;
                            }
                            break;
                        case 3:
                            if (skill[1] == 0) {
                                if (target.hovered) {
                                    target.countValue = calcDamage(((MonsterSprite)target).monsterData.gold, skill[2]);
                                    amount = target.countValue;
                                }
                            } else {
                                target.countValue = skill[2];
                                amount = target.countValue;
                            }
                            break;
                        case 5:
                            target.attackBonus = calcDamage(target.owner.attackBonus, skill[2]);
                            target.defenseBonus = calcDamage(target.owner.attackBonus, skill[2]);
                            break;
                        case 7:
                            target.speedBonus = calcDamage(target.owner.speedBonus, skill[2]);
                    }

                    // Rows lasting more than one round store a per-round value through
                    // fillSlotArray.
                    if (skill[3] > 1) {
                        int slotValue = 0;
                        switch (skill[0]) {
                            case 1:
                                slotValue = calcDamage(((MonsterSprite)target).monsterData.maxHp, skill[2]);
                                break;
                            case 3:
                                slotValue = calcDamage(((MonsterSprite)target).monsterData.gold, skill[2]);
                                break;
                            case 5:
                                slotValue = calcDamage(((MonsterSprite)target).monsterData.attackBonus, skill[2]);
                                break;
                            case 6:
                                slotValue = calcDamage(((MonsterSprite)target).monsterData.defenseBonus, skill[2]);
                                break;
                            case 7:
                                slotValue = calcDamage(((MonsterSprite)target).monsterData.speedBonus, skill[2]);
                        }
                        fillSlotArray(skill, skill[0], target, slotValue);

                    
                    }
                    if (amount > 0) {
                        if (skill[0] == 3) {
                            this.spawnNumber(target, false, amount, 2);
                        } else if (skill[0] == 1) {
                            this.spawnNumber(target, false, amount, 1);
                        }
                    }
                }
            }
            
        } else {
            skillId = caster.skillId;
            // The skill level is field 1 of the caster's currently selected modifier entry.
            int skillLevel = ((int[])caster.owner.modifierList.elementAt(caster.owner.modifierList.currentIndex))[1];
            CommandList recoverList = dream.GameState.SkillData.getRecoverList(skillId, skillLevel);
            SkillTable skillTable = dream.GameState.SkillData;
            // Flat table lookup: row 2 with 10 columns and typeColumn 3 reads index 23.
            short targetType = skillTable.data[skillTable.getRow(skillId) * skillTable.columnCount + skillTable.typeColumn];
            caster.endX = this.calcSkillValue(skillId, skillLevel);
            caster.endY = caster.endX;
            if (targetType == 8) {
                if (target.stateCode == 8) {
                    target.setAnimation(0);
                    target.owner.hp = 1;
                }
            } else if (targetType == 6 || targetType == target.animationStep) {
                target.animationStep = 7;
            }

            if (target.stateCode != 8) {
                for (int index = 0; index < recoverList.size(); ++index) {
                    int[] recover;
                    int recoverType = (recover = (int[])recoverList.elementAt(index))[0];
                    int recoverValue = recover[1];
                    int levelBonus = recover[2];
                    int rounds = recover[3];
                    System.out.println("Fight::getRecover() 回复类型 = " + recoverType);
                    System.out.println("Fight::getRecover() 回复数值 = " + recoverValue);
                    System.out.println("Fight::getRecover() 升级威力增加 = " + levelBonus);
                    System.out.println("Fight::getRecover() 回合数 = " + rounds);
                    switch(recoverType) {
                        case 1:
                            if(recoverValue == 0) {
                                if (rounds == 1) {
                                    this.setCount(target, calcDamage(target.owner.maxHp, levelBonus));
                                    amount = target.frame2;
                                } else {
                                    // The first round heals a 100/rounds share: 3 rounds give 33
                                    // and 4 give 25. rounds must be at least 1.
                                    this.setCount(target, calcDamage(calcDamage(target.owner.maxHp, levelBonus), 100 / rounds));
                                    amount = target.frame2;
                                    this.fillSlotArray(recover, 1, target, calcDamage(((MonsterSprite)target).monsterData.maxHp, levelBonus));
                                }

                                // The caster gains skill experience equal to a tenth of the healed
                                // amount.
                                if(caster.hovered) {
                                    ((MonsterSprite)caster).monsterData.addSkillExp(((MonsterSprite)caster).monsterData.modifierList.currentIndex, target.frame2 / 10);
                                }
                            } else {
                                int base;
                                if (rounds == 1) {
                                    base = caster.getCooldown();
                                    if (caster.visible) {
                                        // lives starts at 2, so a visible caster's base is divided
                                        // by 3: 90 becomes 30.
                                        base /= this.lives + 1;
                                    }

                                    // Example: base 30 with levelBonus 150 heals 45.
                                    this.setCount(target, base * levelBonus / 100);
                                    amount = target.frame2;
                                    if(caster.hovered) {
                                        ((MonsterSprite)caster).monsterData.addSkillExp(((MonsterSprite)caster).monsterData.modifierList.currentIndex, calcDamage(target.owner.maxHp, levelBonus) / 10);
                                    }
                                } else {
                                    base = caster.getCooldown();
                                    if (caster.visible) {
                                        base /= this.lives + 1;
                                    }

                                    this.setCount(target, calcDamage(base * levelBonus / 100, 100 / rounds));
                                    amount = target.frame2;
                                    this.fillSlotArray(recover, 1, target, calcDamage(caster.getCooldown(), levelBonus));
                                    if (caster.hovered) {
                                        ((MonsterSprite)caster).monsterData.addSkillExp(((MonsterSprite)caster).monsterData.modifierList.currentIndex, target.frame2 / 10);
                                    }
                                }
                            }
                    }

                    if (amount > 0) {
                        if (recoverType == 3) {
                            this.spawnNumber(target, false, amount, 2);
                        } else if (recoverType == 1) {
                            this.spawnNumber(target, false, amount, 1);
                        }
                    }
                }
            }

            return;
        }
    }

    private void attack(Monster attacker, Monster target, boolean special, boolean finalHit) {
        if (this.autoBattle) {
            this.setRecoilAlt(target, target.fixedDamage, true, special);
        } else {
            target.width = 0;
            int damage = this.calculateDamage(attacker, target);
            // When target.alive is set, the damage is turned back onto the attacker, cut to a
            // third for comboLevel above 1, and never less than 1.
            if (target.alive) {
                damage = calcDamage(damage, 100);
                if (attacker.comboLevel > 1) {
                    damage /= 3;
                }

                if (damage <= 0) {
                    damage = 1;
                }

                attacker.pendingHealth += damage;
                spawnNumber(attacker, false, damage, 0);
                this.spawnHitEffect(attacker, special);
                if (!attacker.flying) {
                    attacker.setAnimation(6);
                }
            } else {
                // -999 from calculateDamage marks a hit that does no damage and only plays the
                // effect.
                if (damage == -999) {
                    spawnEffect(target);
                    return;
                }

                damage = this.attackOnceDamage(attacker, target, special, damage);
                if (damage > 0) {
                    this.spawnNumber(target, attacker.hovered, damage, 0);
                }

                this.spawnHitEffect(target, special);
                // Non-final hits bank their damage in velocityY. The final hit flushes the bank
                // into pendingHealth before adding its own damage, so the total lands at once.
                if (finalHit) {
                    target.pendingHealth += target.velocityY;
                    target.velocityY = 0;
                    target.pendingHealth += damage;
                    target.setAnimation(6);
                } else {
                    target.velocityY += damage;
                }

                if (attacker.owner.typeId == 1001) {
                    int equip = ((Hero)attacker.owner).getEquip(0);
                    if (equip == 111) {
                        // With equip 111 on a 1001 hero, the extra hit fires on the last allowed
                        // hit. A skipped attacker reaches that point one hit earlier.
                        boolean lastHit = attacker.skipped == 1 ? target.hitsTaken >= attacker.defense - 1 : target.hitsTaken >= attacker.defense;
                        if (lastHit) {
                            int bonus = this.attackOnceDamage(attacker, target, special, 100);
                            if (damage > 0) {
                                this.spawnNumber(target, attacker.hovered, bonus, 0);
                            }

                            target.pendingHealth += bonus;
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns 0 for a downed target and fixedDamage in auto battle. Returns 1 when the damage went
     * back to the attacker, -999 for the no-damage mark, and otherwise the damage done.
     */
    private int attackOnce(Monster attacker, Monster target, boolean special) {
        if (target.stateCode == 8) {
            return 0;
        } else {
            int damage;
            if (this.autoBattle) {
                this.setRecoilAlt(target, target.fixedDamage, false, false);
                return target.fixedDamage;
            } else {
                damage = this.calculateDamage(attacker, target);
                if (target.alive) {
                    damage = calcDamage(damage, 100);
                    if (damage <= 0) {
                        damage = 1;
                    }

                    attacker.pendingHealth += damage;
                    this.spawnNumber(attacker, false, damage, 0);
                    this.spawnHitEffect(attacker, special);
                    if (!attacker.flying) {
                        attacker.setAnimation(6);
                    }

                    return 1;
                } else if (damage == -999) {
                    spawnEffect(target);
                    return damage;
                } else if (target.shielded) {
                    damage = calcDamage(damage, 30);
                    attacker.pendingHealth += damage;
                    this.spawnNumber(attacker, false, damage, 0);
                    this.spawnHitEffect(attacker, special);
                    if (!attacker.flying) {
                        attacker.setAnimation(6);
                    }

                    return damage;
                } else {
                    damage = this.attackOnceDamage(attacker, target, special, damage);
                    target.pendingHealth += damage;
                    if (target.pendingHealth > 0) {
                        this.spawnNumber(target, false, damage, 0);
                    }

                    this.spawnHitEffect(target, special);
                    if (!target.flying) {
                        target.setAnimation(6);
                    }

                    return damage;
                }
            }
        }
    }

    /**
     * Target mode is checked first, and any return there skips the attacker-mode step. Halving
     * keeps a floor of 1, so 7 gives 3 and 1 gives 1. Modes 10/13 and 20/23 send the hit back to
     * the attacker, 11 and 21 absorb half into target.absorbed, 12 and 22 block one hit kind, and
     * 32 doubles the damage.
     */
    private int attackOnceDamage(Monster attacker, Monster target, boolean special, int damage) {
        switch(target.attackMode) {
            case 10:
            case 13:
                if (special) {
                    attacker.pendingHealth += damage;
                    this.spawnNumber(attacker, !attacker.hovered, damage, 0);
                    this.spawnHitEffect(attacker, special);
                    return 0;
                }
                break;
            case 11:
                if (special) {
                    return damage / 2 > 0 ? damage / 2 : 1;
                }

                target.absorbed += damage / 2 > 0 ? damage / 2 : 1;
                this.spawnNumber(target, !target.hovered, target.absorbed, 1);
                return 0;
            case 12:
                if (!special) {
                    return 0;
                }
                break;
            case 20:
            case 23:
                if (!special) {
                    attacker.pendingHealth += damage;
                    this.spawnNumber(attacker, !attacker.hovered, damage, 0);
                    this.spawnHitEffect(attacker, special);
                    return 0;
                }
                break;
            case 21:
                if (!special) {
                    return damage / 2 > 0 ? damage / 2 : 1;
                }

                target.absorbed += damage / 2 > 0 ? damage / 2 : 1;
                this.spawnNumber(target, target.hovered, target.absorbed, 1);
                return 0;
            case 22:
                if (special) {
                    return 0;
                }
                break;
            case 32:
                return damage << 1;
            default:
        }

        // Attacker modes 30/33 multiply damage by 5 against bosses only. Mode 31 deals 99999 to
        // non-bosses and exactly 1 to a boss.
        switch(attacker.attackMode) {
            case 30:
            case 33:
                if (target.boss) {
                    return damage * 5;
                }
                break;
            case 31:
                if (target.boss) {
                    return 1;
                }
                return 99999;
        }

        return damage;
    }

    public final void randomizeState(PlayerSprite sprite) {
        switch(sprite.owner.typeId) {
            case 3009:
                if (sprite.attackMode == 0) {
                    sprite.attackMode = GameUtil.random(1, 3) * 10;
                } 
                break;
            case 3010:
                // In auto battle the mode cycles in a fixed order 10, 20, 30, then back to 10; 0
                // also starts at 10, so replays stay repeatable.
                if (this.autoBattle) {
                    if (sprite.attackMode == 0 || sprite.attackMode == 30) {
                        sprite.attackMode = 10;
                        return;
                    }

                    if (sprite.attackMode == 10) {
                        sprite.attackMode = 20;
                        return;
                    }

                    if (sprite.attackMode == 20) {
                        sprite.attackMode = 30;
                        return;
                    }
                } else {
                    int mode;
                    // The loop re-rolls until the mode differs from the current one, so random
                    // must be able to yield more than one value or this never ends.
                    while((mode = GameUtil.random(1, 3) * 10) == sprite.attackMode) {
                        ;
                    }

                    sprite.attackMode = mode;
                }
                break;
            case 3011: {
                int mode;
                while((mode = GameUtil.random(1, 3) * 10) == sprite.attackMode) {
                    ;
                }

                sprite.attackMode = mode;
                break;
            }
            case 3012: {
                int mode;
                // Type 3012 adds a units digit to the tens value, e.g. 21 or 13, which matches the
                // 10–13, 20–23 and 30–33 cases in attackOnceDamage.
                while((mode = GameUtil.random(1, 3) * 10 + GameUtil.random(1, 3)) == sprite.attackMode) {
                    ;
                }

                sprite.attackMode = mode;
            }
        }

    }

    /**
     * 攻击位置设置：攻击者站在目标右侧
     *
     * @param attacker 攻击者
     * @param target   目标
     * @param recoil   水平偏移量
     */
    private static void setRecoil(Monster attacker, Monster target, int recoil) {
        int recoilPos = recoil;
        
        recoilPos += target.maxHealth;
        // Example: target at 100, target stat 40, attacker stat 30, recoil 0 gives 100 + 20 + 10 =
        // 130. The +3 sets the attacker just off the target's y.
        recoilPos += target.getBaseStat(0) / 2;
        recoilPos += attacker.getBaseStat(0) / 3;
        attacker.maxHealth = recoilPos;
        attacker.cooldown = target.cooldown + 3;
    }

    /**
     * 攻击位置设置：攻击者站在目标左侧
     *
     * @param monster
     * @param target
     */
    private static void setReflect(Monster monster, Monster target) {
        int y = target.maxHealth;
        // Mirror of setRecoil: the same numbers give 100 - 20 - 10 = 70.
        y -= target.getBaseStat(0) / 2;
        y -= monster.getBaseStat(0) / 3;
        monster.maxHealth = y;
        monster.cooldown = target.cooldown + 3;
    }

    /**
     * Puts the sprite back at its home x and y and clears the scroll offsets.
     */
    private static void resetPosition(Monster monster) {
        monster.maxHealth = monster.x;
        monster.cooldown = monster.y;
        scrollY = 0;
        scrollX = 0;
    }

    private void updateTurn() {
        // canAct being true means no automatic turn runs this frame.
        if (this.canAct) {
            return;
        }

        if (this.enemyList.size() > 0) {
            PlayerSprite currch = (PlayerSprite) this.enemyList.elementAt(this.enemyList.currentIndex);
            // The turn waits while the current sprite still has hits playing.
            if(currch.hitCount != 0) {
                return;
            }
            
            switch (currch.turnState) {
                case 0:
                    PlayerSprite currchar = currch;
                    if (this.enemyList2.size() <= 0 || currchar.stateCode != 0) { 
                        break;
                    }

                    if (currchar.stunned) {
                        currchar.hurt = true;
                        return;
                    }

                    // The turn waits until no live enemy is stunned or has health still pending.
                    for(int i = 0; i < this.enemyList2.size(); ++i) {
                        MonsterSprite monsterch = (MonsterSprite)this.enemyList2.elementAt(i);
                        if (monsterch.stateCode != 8 && (monsterch.stunned || monsterch.pendingHealth > 0)) {
                            return;
                        }
                    }

                    int startIcon;
                    if (currchar.monsterData.typeId == 3001) {
                        // Type 3001 in mode 99 gives up its action and goes straight to turnState
                        // 1.
                        if (currchar.attackMode == 99) {
                            currchar.hurt = true;
                            currchar.boss = true;
                            currchar.turnState = 1;
                            return;
                        }

                        if (currchar.lastX == -1) {
                            this.setDelay(5);
                        }

                        this.startCreature(currchar, currchar.skillId);
                    } else {
                        // Non-3001 sprites cast a random modifier skill 40% of the time, or always
                        // above typeId 3000. Otherwise they skip with a delay of 1.
                        startIcon = 40;
                        if (currchar.owner.typeId > 3000) {
                            startIcon = 100;
                        }

                        if (GameUtil.random(0, 100) <= startIcon && currchar.monsterData.modifierList.size() > 0) {
                            currchar.monsterData.modifierList.currentIndex = GameUtil.random(0, currchar.monsterData.modifierList.size() - 1);
                            int iconType = ((int[]) currchar.monsterData.modifierList
                                    .elementAt(currchar.monsterData.modifierList.currentIndex))[0];
                            this.setDelay(dream.GameState.SkillData.getCastDelay(iconType));
                            this.startCreature(currchar, iconType);
                        } else {
                            this.setDelay(1);
                            currchar.skipped = 1;
                        }
                    }
                    
                    effectList.clear();
                    // width is reset to 0 so the next attack sequence starts from step 1.
                    currchar.turnState = 2;
                    currchar.width = 0;
                    this.setTurnList(this.enemyList2);
                    break;
                case 1:
                    int i;
                    // The first sprite that is neither hurt nor stunned becomes current. Only when
                    // none remain, and all pendingDamage is cleared, does phase2 move to 5.
                    for (i = 0; i < this.enemyList.size(); ++i) {
                        currch = (PlayerSprite) this.enemyList.elementAt(i);
                        if (!currch.hurt && !currch.stunned) {
                            this.enemyList.currentIndex = i;
                            currch.setAnimation(0);
                            return;
                        }
                    }

                    for (i = 0; i < this.enemyList2.size(); ++i) {
                        MonsterSprite currme = (MonsterSprite) this.enemyList2.elementAt(i);
                        if (currme.pendingDamage != 0)
                        {
                            return;
                        }
                    }

                    effectList.clear();
                    this.phase2 = 5;
                    elapsedTicks = 0L;
                    break;
                case 2:
                    this.dispatchState(currch);
            }
        }

    }
}
