package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock {
    private static int screenWidth = 240;

    private static int screenHeight = 320;

    public boolean autoBattle = false;

    /**
     * This is read at construction, so GameState.panelImage must be loaded before a GameClock is
     * created. A row is 4 taller than that image.
     */
    private int rowHeight = dream.GameState.panelImage.getHeight() + 4;

    private boolean finished = false;

    private boolean enemyAutoAttack = false;

    private int lives = 2;

    public static boolean isLoaded;

    public static boolean debugMode;

    public static boolean isOver;

    public int phase2;

    private boolean dragging = false;

    private int actionPhase;

    private CommandList enemyList2;

    public CommandList enemyList;

    private static CommandList projectiles;

    public static CommandList effectList;

    public static Image spriteSheet;

    private int panelBottom = panelTop + areaHeight;

    private int scrollOffset = 0;

    private CommandList projectiles2;

    private MapResource backLayer;

    private MapResource bgAnim;

    private boolean clearBackRequest;

    public static long elapsedTicks;

    private Graphics graphics;

    private int actionCount = 0;

    private int timer;

    private boolean clearBoard;

    // Screen fade color (0xFFFFFF = white, 0xFF0000 = red)
    private static int fadeColor;

    private int elapsed;

    private int phase = 5;

    private boolean isPlayerSide = true;

    private int animSteps;

    // Pairs of x/y positions for the two intro sprites, one step per frame
    private short[] introPositions = {191, 177, 216, 218, 166, 128, 206, 237, 191, 182, 174, 245, 216, 191, 174, 223, 169, 181,
            209, 232};

    // Pairs of x/y positions for the sprites spawned after the intro
    private short[] enterPositions = {181, 161, 149, 176, 177, 204, 215, 180, 158, 230, 216, 243, 180, 253};

    // Pairs of x/y positions for the exit effects
    private short[] exitPositions = {76, 167, 21, 177, 79, 197, 28, 213, 80, 227, 41, 249, 69, 164, 76, 167};

    private boolean blank;

    private static int cursorX;

    private static boolean animating;

    private static int dataIndex;

    private static int bonusGold;

    private static boolean autoScroll;

    public static int scrollX;

    public static int scrollY;

    private void runAttackTurn(final Monster unit) {
        // n is the earliest frame on which the turn may end: 25 for owner type 1003, 28 otherwise.
        int n = 28;
        if (unit.owner.typeId == 1003) {
            n = 25;
        }

        ++unit.width;
        // width has already been incremented, so startIndex 1 makes setup and the flag reset
        // happen on the first call.
        final CommandList prepareTurn = this.prepareTurn(unit, false, 1);
        int i = 0;
        if (unit.width == 5) {
            if (unit.owner.typeId == 1003 || unit.owner.typeId == 1001) {
                unit.setSequence(6, (byte) 1);
            } else if (unit.owner.typeId == 3006 || unit.owner.typeId == 3007) {
                unit.setSequence(2, (byte) 1);
            } else {
                unit.setSequence(1, (byte) 1);
            }
            // On frame 5 each flipped target is moved 10 for the player side, otherwise by -10
            // minus the attacker's base stat.
            while (i < prepareTurn.size()) {
                final Monster monster = (Monster) prepareTurn.get(i);
                if (monster.flipped) {
                    this.animateUnit(unit, monster, unit.isPlayerSide ? 10 : (-10 - unit.getBaseStat(unit.target)));
                }
                ++i;
            }
        } else if (unit.width > 5) {
            int j = 0;
            while (j < prepareTurn.size()) {
                final Monster monster2 = (Monster) prepareTurn.get(j);
                if (monster2.flipped) {
                    if (unit.getSpeed() > 0) {
                        int k = 0;
                        while (k < unit.getSpeed()) {
                            // reversed acts as a once-per-turn flag. The hit effect is added on
                            // the first frame value of 1 and not again until prepareTurn or
                            // resetBattle clears it.
                            if (unit.getFrameValue(k, (byte) 1) == 1 && !unit.reversed) {
                                this.addEffect(this.bgAnim, monster2.maxHealth, monster2.attackPower, monster2.maxHealth, monster2.attackPower + 1, true, false, 2, 0, 0, 0, 0, j, unit.spawnX, -17, 0);
                                unit.reversed = true;
                            }
                            ++k;
                        }
                    }
                    // This looks up the effect added above by the same index j, -17, stage 0 and
                    // spawnX. It is null until that effect exists.
                    final SaveSlots spriteBySeq = this.findSprite(j, -17, 0, unit.spawnX);
                    // The effect remembers the count of its last hit, so each count value deals
                    // damage once.
                    if (spriteBySeq != null && this.collidesWith(spriteBySeq, monster2, false) && spriteBySeq.lastHitCount != spriteBySeq.getCount()) {
                        spriteBySeq.lastHitCount = spriteBySeq.getCount();
                        ++monster2.attacksPerTurn;
                        if (unit.isPlayerSide) {
                            this.dealDamage(unit, monster2, false, true);
                        } else {
                            this.attackOnce(unit, monster2, false);
                        }
                    }
                    if (spriteBySeq != null && spriteBySeq.getSpeed() > 0) {
                        int l = 0;
                        while (l < spriteBySeq.getSpeed()) {
                            if (spriteBySeq.getFrameValue(l, (byte) 1) == 2) {
                                this.clearBackRequest = true;
                            }
                            ++l;
                        }
                    }
                    // The effect having played its whole sequence marks the unit finished, but the
                    // turn still waits for frame n.
                    if (spriteBySeq != null && spriteBySeq.getCount() >= spriteBySeq.getSequenceLength(spriteBySeq.target)) {
                        unit.finished = true;
                    }
                }
                ++j;
            }
        }
        if (unit.finished && unit.width >= n) {
            this.resetBattle(unit);
            this.finishAction(unit);
        }
    }

    private void runMoveTurn(final Monster unit) {
        ++unit.width;
        // Targets come from the opposing list: enemyList for the player side, enemyList2
        // otherwise.
        final CommandList list = unit.isPlayerSide ? this.enemyList : this.enemyList2;

        // width counts calls to this method. Frame 1 sets up, frame 6 starts the attack, and later
        // frames run it.
        if (unit.width == 1) {
            unit.setMode((byte) 0);
            unit.setSequence(0, (byte) 0);
            if (unit.isPlayerSide) {
                this.animateUnit(unit, GameClock.screenWidth / 10, unit.attackPower, unit.isPlayerSide);
            }
            this.animateUnit(unit, 1);
            unit.finished = false;
            for (int i = 0; i < list.size(); ++i) {
                ((Monster) list.get(i)).finished = false;
            }
            this.resetUnits(this.enemyList);
            this.resetUnits(this.enemyList2);
            return;
        }

        if (unit.width == 6) {
            this.moveCursor(false, unit);
            unit.setMode((byte) 1);
            unit.setAnimation(4);
            unit.reversed = false;
            unit.finished = false;
            if (!this.autoBattle && unit.isPlayerSide) {
                unit.resist = this.calculateDamage(unit.spawnX, unit.range);
                unit.cost = unit.resist;
                this.distributeBonus((MonsterSprite) unit);
            }
            this.animSteps = 0;
            return;
        }

        if (unit.width > 6) {
            // While hasAttackFlag holds, each frame fires one projectile per flipped target, for
            // at most defense volleys.
            if (this.hasAttackFlag(unit) && unit.attacksPerTurn < unit.defense) {
                ++unit.attacksPerTurn;
                // Speed, start position and sprite variant keep their last values for unlisted kinds
                int hr = 0;
                int vr = 0;
                int ac = 0;
                int sp = 0;
                for (int j = 0; j < list.size(); j++) {
                    Monster k;
                    if ((k = (Monster) list.get(j)).flipped) {
                        switch (unit.spawnX) {
                            case 1:
                                // hr is the horizontal step per frame and is negative for the
                                // player side. Only kind 1 (11) and the kinds listed below (25)
                                // give a non-zero step.
                                hr = 11 * (unit.isPlayerSide ? -1 : 1);
                                vr = unit.maxHealth;
                                ac = unit.attackPower - 1;
                                sp = unit.isPlayerSide ? 0 : 1;
                                break;
                            case 19:
                            case 32:
                            case 33:
                            case 35:
                                hr = 25 * (unit.isPlayerSide ? -1 : 1);
                                vr = unit.maxHealth + unit.getBaseStat(unit.target) * (unit.isPlayerSide ? -1 : 1) / 2;
                                ac = unit.attackPower - unit.getBonusStat(unit.target) / 2;
                                sp = 0;
                                break;
                            case 34:
                                hr = 25 * (unit.isPlayerSide ? -1 : 1);
                                vr = unit.maxHealth + unit.getBaseStat(unit.target) * (unit.isPlayerSide ? -1 : 1) / 2;
                                ac = unit.attackPower - unit.getBonusStat(unit.target) / 2;
                                sp = 1;
                                break;
                            default:
                                break;
                        }
                        // The vertical step keeps the projectile's x/y ratio toward the target.
                        // For example, hr = -11, a y difference of 30 and an x gap of -110 give dy
                        // = 30 * -11 / -110 = 3.
                        final int dy = (k.attackPower - unit.attackPower) * hr / (k.maxHealth - 20 - unit.maxHealth);
                        final int num = GameClock.screenHeight - 10;
                        this.addEffect(this.bgAnim, vr, ac, 100, num, true, false, 1, sp, hr, dy, 0, k.owner.frame, unit.spawnX, 7, 0);
                    }
                }
            }
            for (int i = 0; i < this.projectiles2.size(); ++i) {
                final SaveSlots slot = (SaveSlots) this.projectiles2.get(i);
                if (slot.lifeTime != unit.spawnX || slot.stage != 0) {
                    continue;
                }
                final SaveSlots slot2 = slot;
                final GameClock gameClock = this;
                // Any frame value of 2 in the projectile's speed range raises clearBackRequest.
                if (slot2 != null && slot2.getSpeed() > 0) {
                    for (int m = 0; m < slot2.getSpeed(); ++m) {
                        if (slot2.getFrameValue(m, (byte) 1) == 2) {
                            gameClock.clearBackRequest = true;
                            break;
                        }
                    }
                }

                for (int k = 0; k < list.size(); k++) {
                    Monster j;
                    // A projectile only hits the target whose owner.frame equals its startX. It
                    // hits once per animation count and never once the target holds defense hits.
                    if ((j = (Monster) list.get(k)).flipped && slot.lastHitCount != slot.getCount()
                            && j.owner.frame == slot.startX && this.collidesWith(slot, j, true)
                            && j.attacksPerTurn < unit.defense) {
                        slot.lastHitCount = slot.getCount();
                        ++j.attacksPerTurn;
                        if (unit.isPlayerSide) {
                            this.dealDamage(unit, j, true, true);
                        } else {
                            this.attackOnce(unit, j, true);
                        }
                    }
                    if (j.flipped && j.owner.frame == slot.startX) {
                        int hit = 0;
                        switch (unit.spawnX) {
                            case 1:
                                // The projectile ends once it leaves the screen
                                if (slot.maxHealth <= GameClock.screenWidth && slot.maxHealth >= 0 && slot.attackPower >= 0 && slot.attackPower <= GameClock.screenHeight) {
                                    break;
                                }
                                // For kind 1, a target counts as reached only once its projectile
                                // has left the screen. The other kinds end the projectile on
                                // contact.
                                hit = 1;
                                slot.actionState = 11;
                                break;
                            case 19:
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                                hit = 1;
                                if (this.collidesWith(slot, j, true)) {
                                    slot.actionState = 11;
                                }
                                break;
                            default:
                                break;
                        }
                        // A target is finished only after its hit count has reached defense.
                        if (hit != 0 && j.attacksPerTurn >= unit.defense) {
                            j.finished = true;
                        }
                    }
                }
            }

            // The turn ends when no flipped target is left unfinished. With no flipped targets it
            // ends on frame 7.
            unit.finished = true;
            for (int i = 0; i < list.size(); i++) {
                Monster j;
                if ((j = (Monster) list.get(i)).flipped && !j.finished) {
                    unit.finished = false;
                }
            }

            if (unit.finished) {
                this.resetBattle(unit);
                this.finishAction(unit);
            }
        }
    }

    /**
     * Searches for an active SaveSlots (projectile) matching the given parameters.
     *
     * <p>This method iterates over all projectiles and returns the first SaveSlots with matching
     * startX, effectType, stage and lifeTime fields.
     */
    private SaveSlots findSprite(final int startx, final int effectType, final int stage, final int lifeTime) {
        for (int i = 0; i < this.projectiles2.size(); ++i) {
            final SaveSlots slot = (SaveSlots) this.projectiles2.get(i);
            if (slot.startX == startx && slot.effectType == effectType && slot.stage == stage && slot.lifeTime == lifeTime) {
                return slot;
            }
        }
        // null when nothing matches. If several slots match, the first in the list wins.
        return null;
    }

    /**
     * This returns the list the unit attacks. Frame 1 does the setup, and frame startIndex clears
     * the per-turn finished and reversed flags on the unit and on every target.
     */
    private CommandList prepareTurn(final Monster unit, final boolean drawBg, final int startIndex) {
        final CommandList list = unit.isPlayerSide ? this.enemyList : this.enemyList2;
        if (unit.width == 1) {
            unit.setMode((byte) 0);
            unit.setSequence(0, (byte) 0);
            if (drawBg) {
                for (int i = 0; i < list.size(); ++i) {
                    if (((PlayerSprite) list.get(i)).flipped) {
                        final int animCount = 10;
                        final Monster attacker = unit;
                        // Each target slides by 240 / 10 = 24.
                        final int shiftX = GameClock.screenWidth / animCount;
                        final int startX = ((PlayerSprite) list.get(i)).attackPower;
                        this.animateUnit(attacker, shiftX, startX, false);
                    }
                }
            }
            final int b = 1;
            this.animateUnit(unit, b);
        }
        if (unit.width == startIndex) {
            unit.reversed = false;
            unit.finished = false;
            for (int j = 0; j < list.size(); ++j) {
                final Monster k;
                (k = (Monster) list.get(j)).finished = false;
                k.reversed = false;
            }
            this.moveCursor(false, unit);
            unit.setMode((byte) 1);
            unit.setAnimation(4);
            if (!this.autoBattle) {
                if (unit.isPlayerSide) {
                    unit.resist = this.calculateDamage(unit.spawnX, unit.range);
                    unit.cost = unit.resist;
                    this.distributeBonus((MonsterSprite) unit);
                }
            }
            this.resetUnits(this.enemyList);
            this.resetUnits(this.enemyList2);
        }
        return list;
    }

    private void runSpawnPhase(final Monster unit) {
        ++unit.width;
        final CommandList sourceList = unit.isPlayerSide ? this.enemyList : this.enemyList2;
        this.animateUnit(unit, 1);
        if (unit.width == 6) {
            this.resetUnits(this.enemyList2);
            this.resetUnits(this.enemyList);
            this.moveCursor(false, unit);
            this.clearList(false);
            // White fade for the spawn phase.
            GameClock.fadeColor = 16777215;
            if (unit.isPlayerSide) {
                unit.setAnimation(4);
                unit.setMode((byte) 1);
                unit.resist = this.calculateDamage(unit.spawnX, unit.range);
                unit.cost = unit.resist;
                this.distributeBonus((MonsterSprite) unit);
            }
        } else if (unit.width > 6) {
            if (unit.width == 11) {
                this.blank = true;
                SaveSlots spr2;
                (spr2 = new SaveSlots(this.bgAnim, unit.isPlayerSide ? this.allySlots[0][0] : this.enemySlots[0][0], this.panelBottom)).attackPower = unit.isPlayerSide ? this.allySlots[0][1] : this.enemySlots[0][1] - 20;
                spr2.pinned = true;
                spr2.lifeTime = unit.spawnX;
                spr2.effectType = -15;
                spr2.setMode((byte) 2);
                spr2.setSequence(0, (byte) 2);
                this.projectiles2.add(spr2);
                GameClock.projectiles.add(spr2);
            }

            for (int j = 0; j < sourceList.size(); j++) {
                final Monster f = (Monster) sourceList.get(j);
                for (int i = 0; i < this.projectiles2.size(); ++i) {
                    final SaveSlots proj = (SaveSlots) this.projectiles2.get(i);
                    if (proj.lifeTime != unit.spawnX) continue;

                    if (proj.isAnimating()) {
                        proj.actionState = 11;
                        unit.finished = true;
                    }
                    if (!GameClock.animating && proj.getSpeed() > 0) {
                        this.flagHitEffect(0, 1, 6, true);
                    }
                    // The target stores the count it was last hit on, so each count value of a
                    // projectile lands once per target.
                    if (!this.collidesWith(proj, f, true) || proj.getCount() == f.lastHitCount) continue;
                    f.lastHitCount = proj.getCount();
                    // As in the intro, up to defense + 1 hits land. The last dealDamage flag turns
                    // true on the hit that reaches defense.
                    if (f.attacksPerTurn > unit.defense) continue;
                    if (unit.isPlayerSide) {
                        this.dealDamage(unit, f, true, f.attacksPerTurn >= unit.defense);
                    } else {
                        this.attackOnce(unit, f, true);
                    }

                    ++f.attacksPerTurn;

                }
            }

            // This is set once any projectile of this skill reports animating. The cleanup runs
            // before resetBattle, which resets phase and width again.
            if (unit.finished) {
                this.clearBoard = false;
                GameClock.autoScroll = false;
                unit.lastHitCount = 0;
                GameClock.fadeColor = 16777215;
                this.blank = false;
                this.phase = 5;
                if (this.autoBattle) {
                    this.actionPhase = 0;
                }
                unit.width = 0;
                GameClock.effectList.clear();
                this.releaseEffects();
                this.resetBattle(unit);
                this.finishAction(unit);
            }
        }
    }

    private void runIntroPhase(final Monster unit) {
        // moveEnd is the frame on which the intro sprites stop moving. With 20 intro values it is
        // 6 + 19 / 2 - 1 = 14, so frames 7 to 13 are the move frames.
        final int moveEnd = 6 + (this.introPositions.length - 1) / 2 - 1;
        ++unit.width;
        this.animateUnit(unit, 1);
        if (unit.width == 6) {
            this.resetUnits(this.enemyList2);
            this.moveCursor(false, unit);
            this.clearBoard = true;
            if (!unit.isPlayerSide) {
                this.placeCreature(5, this.enemyList2);
            } else {
                this.placeCreature(5, this.enemyList);
            }

            for (int n2 = 0; n2 < 2; ++n2) {
                SaveSlots proj;
                if (!unit.isPlayerSide) {
                    proj = new SaveSlots(this.bgAnim,
                                         this.introPositions[0 + (n2 << 1)],
                                         this.introPositions[1 + (n2 << 1)]);
                } else {
                    proj = new SaveSlots(this.bgAnim,
                                         this.introPositions[0 + (n2 << 1)] - (GameClock.screenWidth << 1) / 4,
                                         this.introPositions[1 + (n2 << 1)]);
                }
                proj.pinned = false;
                proj.lifeTime = unit.spawnX;
                proj.effectType = -15;
                proj.setMode((byte) 3);
                proj.setSequence(n2 == 1 ? 0 : 1, (byte) 3);
                this.projectiles2.add(proj);
                GameClock.projectiles.add(proj);
            }

            if (!this.autoBattle) {
                if (unit.isPlayerSide) {
                    unit.resist = this.calculateDamage(unit.spawnX, unit.range);
                    unit.cost = unit.resist;
                    this.distributeBonus((MonsterSprite) unit);
                }
            }
        } else if (unit.width > 6 && unit.width < moveEnd) {
            for (int k = 0; k < this.projectiles2.size(); ++k) {
                final SaveSlots proj = (SaveSlots) this.projectiles2.get(k);
                if (unit.width >= moveEnd || proj.lifeTime != unit.spawnX) {
                    continue;
                }
                final int n4;
                // Frame n4 reads four values starting at n4 * 4. Once n4 * 4 reaches length - 3
                // (17, so from n4 = 5 or frame 11 on), no full step remains and the sprites keep
                // their last position.
                if ((n4 = unit.width - 6) << 2 >= this.introPositions.length - 3) {
                    continue;
                }
                for (int n5 = 0; n5 < 2; ++n5) {
                    if (!unit.isPlayerSide) {
                        proj.maxHealth = this.introPositions[(n4 << 2) + (n5 << 1)];
                    } else {
                        proj.maxHealth = this.introPositions[(n4 << 2) + (n5 << 1)] - (GameClock.screenWidth << 1) / 4;
                    }
                    proj.attackPower = this.introPositions[(n4 << 2) + 1 + (n5 << 1)];
                    proj.setMode((byte) 3);
                    proj.setSequence((n4 == 0) ? ((n5 == 1) ? 0 : 1) : 1, (byte) 3);
                }
            }
        } else if (unit.width >= moveEnd && unit.width < 31) {
            if (unit.width == moveEnd) {
                for (int n6 = 0; n6 < this.projectiles2.size(); ++n6) {
                    final SaveSlots proj;
                    if ((proj = (SaveSlots) this.projectiles2.get(n6)).lifeTime == unit.spawnX) {
                        proj.layer = 0;
                        proj.actionState = 11;
                    }
                }
                if (!GameClock.animating) {
                    this.flagHitEffect(0, 1, 2, true);
                }
            }
            final int i;
            // One entry sprite is added per frame from moveEnd on. i = width - moveEnd picks the
            // pair, and i * 2 < 13 allows i from 0 to 6, so seven sprites appear on frames 14 to
            // 20.
            if (unit.width < moveEnd + this.enterPositions.length / 2 + 3
                    && (i = unit.width - moveEnd) << 1 < this.enterPositions.length - 1) {
                SaveSlots proj;
                if (!unit.isPlayerSide) {
                    proj = new SaveSlots(this.bgAnim, this.enterPositions[i << 1], this.enterPositions[(i << 1) + 1]);
                } else {
                    proj = new SaveSlots(this.bgAnim, this.enterPositions[i << 1] - (GameClock.screenWidth << 1) / 4, this.enterPositions[(i << 1) + 1]);
                }
                proj.pinned = false;
                proj.lifeTime = unit.spawnX;
                proj.effectType = -15;
                proj.setMode((byte) 2);
                proj.setSequence(2, (byte) 2);
                proj.lastHitCount = 0;
                proj.canHit = true;

                // Only the last pair (i = 6, index 12) is marked. When that sprite reports
                // animating, the intro is finished.
                if (i << 1 == this.enterPositions.length - 2) {
                    proj.flipped2 = true;
                }
                this.projectiles2.add(proj);
                GameClock.projectiles.add(proj);
            }

            for (int l2 = 0; l2 < this.projectiles2.size(); ++l2) {
                final SaveSlots proj;
                if ((proj = (SaveSlots) this.projectiles2.get(l2)).lifeTime != unit.spawnX || !proj.isAnimating()) {
                    continue;
                }
                proj.actionState = 11;
                if (!proj.flipped2) {
                    continue;
                }
                unit.finished = true;
            }
        }
        final CommandList list = unit.isPlayerSide ? this.enemyList : this.enemyList2;
        // Only sprites with canHit (the entry sprites) do damage. The target remembers the count
        // it was last hit on, so each count value lands on a target at most once.
        for (int i2 = 0; i2 < list.size(); ++i2) {
            final Monster j = (Monster) list.get(i2);
            for (int n10 = 0; n10 < this.projectiles2.size(); ++n10) {
                final SaveSlots proj;
                if ((proj = (SaveSlots) this.projectiles2.get(n10)).lifeTime != unit.spawnX || !proj.canHit || j.lastHitCount == proj.getCount() || !this.collidesWith(proj, j, false)) {
                    continue;
                }
                j.lastHitCount = proj.getCount();
                // Because the check is "greater than" and the increment comes after the hit, a
                // target can take defense + 1 hits. The last dealDamage flag turns true on the hit
                // that reaches defense.
                if (j.attacksPerTurn > unit.defense) {
                    continue;
                }
                if (!unit.isPlayerSide) {
                    this.attackOnce(unit, j, true);
                } else {
                    this.dealDamage(unit, j, true, j.attacksPerTurn >= unit.defense);
                }

                ++j.attacksPerTurn;

            }
        }

        // finished is only set on frames below 31, so the phase ends on the first frame after 31
        // once the last entry sprite has been reached.
        if (unit.width > 31 && unit.finished) {
            GameClock.scrollY = 0;
            GameClock.scrollX = 0;
            this.clearBoard = false;
            this.releaseEffects();
            this.resetBattle(unit);
            this.finishAction(unit);
        }
    }

    private void resetBattle(final Monster attacker) {
        this.clearBoard = false;
        this.clearBackRequest = false;
        this.timer = 0;
        GameClock.autoScroll = false;
        GameClock.animating = false;
        GameClock.scrollY = 0;
        GameClock.scrollX = 0;
        // -1 differs from every count of 0 or above, so the first hit of the next turn always
        // registers.
        attacker.lastHitCount = -1;
        GameClock.fadeColor = 16777215;
        this.resetPosition(attacker);
        // Moved units are put back before resetUnits runs on both lists.
        for (int i = 0; i < this.enemyList.size(); ++i) {
            final PlayerSprite sprite;
            if ((sprite = (PlayerSprite) this.enemyList.get(i)).moved) {
                this.resetPosition(sprite);
            }
        }
        for (int i = 0; i < this.enemyList2.size(); ++i) {
            final MonsterSprite monster2;
            if ((monster2 = (MonsterSprite) this.enemyList2.get(i)).moved) {
                this.resetPosition(monster2);
            }
        }
        this.resetUnits(this.enemyList);
        this.resetUnits(this.enemyList2);
        attacker.reversed = false;
        attacker.finished = false;
        attacker.setAnimation(0);
        attacker.setMode((byte) 0);
        attacker.state = 1;
        attacker.width = 0;
        attacker.moved = false;
        attacker.spawnX = 0;
        // phase and the attacker's fields are reset before updateTurn reads them.
        this.phase = 5;
        this.updateTurn(attacker);
        if (this.autoBattle) {
            this.actionPhase = 0;
        }
        GameClock.effectList.clear();
    }

    private void runExitPhase(final Monster unit) {
        ++unit.width;
        this.animateUnit(unit, 1);
        if (unit.width == 6) {
            this.clearBoard = true;
            this.moveCursor(false, unit);
            this.resetUnits(this.enemyList2);
            this.resetUnits(this.enemyList);
            if (unit.isPlayerSide) {
                unit.resist = dream.GameState.SkillData.getCost(unit.spawnX, unit.range);
                unit.cost = unit.resist;
                this.distributeBonus((MonsterSprite) this.enemyList2.get(this.enemyList2.indexOf(unit)));
                unit.setMode((byte) 1);
                unit.setAnimation(4);
            }
            // damage is reused here as the index into exitPositions.
            unit.damage = 0;
        } else if (unit.width > 6) {
            if (!unit.reversed) {
                // The player side waits for hasAttackFlag, while the enemy side starts at once.
                // reversed marks that the exit effects have begun, and the fade turns red.
                if ((unit.isPlayerSide && this.hasAttackFlag(unit)) || !unit.isPlayerSide) {
                    unit.reversed = true;
                    this.clearList(false);
                    GameClock.fadeColor = 16711680;
                }
            } else {
                // Every second frame adds one effect at the next pair, with damage as the index
                // stepping by 2. The 16 values give eight effects (damage 0 to 14), and finished
                // is set at 16. The enemy side adds 240 / 2 + 20 = 140 to x, so damage 4 gives
                // (79, 197) or (219, 197).
                if (unit.width % 2 == 0) {
                    if (unit.damage < this.exitPositions.length - 1) {
                        this.addEffect(this.bgAnim, 0, 0, this.exitPositions[unit.damage] + (unit.isPlayerSide ? 0 : (GameClock.screenWidth / 2 + 20)), this.exitPositions[unit.damage + 1], false, false, 2, 0, 0, 0, 0, -1, unit.spawnX, -13, 0);
                    } else {
                        unit.finished = true;
                    }
                    unit.damage += 2;
                }
                final CommandList list = unit.isPlayerSide ? this.enemyList : this.enemyList2;
                for (int i = 0; i < list.size(); ++i) {
                    final Monster j;
                    if ((j = (Monster) list.get(i)).flipped) {
                        for (int l = 0; l < this.projectiles2.size(); ++l) {
                            final SaveSlots slot2;
                            // Only -13 effects of this skill count, each hitting once per count
                            // value. The <= check lets a target take defense + 1 hits.
                            if ((slot2 = (SaveSlots) this.projectiles2.get(l)).lifeTime == unit.spawnX && slot2.effectType == -13 && j.attacksPerTurn <= unit.defense && this.collidesWith(slot2, j, false) && slot2.lastHitCount != slot2.getCount()) {
                                slot2.lastHitCount = slot2.getCount();
                                if (unit.isPlayerSide) {
                                    this.dealDamage(unit, j, true, j.attacksPerTurn >= unit.defense);
                                } else {
                                    this.attackOnce(unit, j, true);
                                }
                                ++j.attacksPerTurn;
                            }
                        }
                    }
                }
                // Besides all effects being spawned, the phase needs more than 30 frames.
                if (unit.finished && unit.width > 30) {
                    this.resetBattle(unit);
                    this.finishAction(unit);
                }
            }
        }
    }
}
