package unnamed;
import javax.microedition.lcdui.Image;

/**
 * Drives battle animation: holds screen geometry, the unit and effect lists, and advances each
 * acting unit's skill sequence one tick per call to updateState.
 */
public final class GameClock {
    private static int screenWidth = 240;
    private static int screenHeight = 320;

    public boolean autoBattle = false;

    /**
     * Runs at construction, so dream.GameState.headerImage must already be loaded or creating a
     * GameClock throws a NullPointerException.
     */
    private int rowHeight = dream.GameState.headerImage.getHeight() + 4;

    private boolean finished = false;
    private boolean enemyAutoAttack = false;
    private int lives = 2;
    public static boolean isLoaded;

    public static boolean debugMode;

    public int phase2;
    public static boolean isOver;
    private boolean dragging = false;

    private int actionPhase;

    private CommandList enemyList2;
    public CommandList enemyList;
    private static CommandList projectiles;
    public static CommandList effectList;
    public static Image spriteSheet;

    // 15x15 cells: x, y, width, height
    private static short[][] iconRects = {{60, 0, 15, 15}, {0, 0, 15, 15}, {45, 0, 15, 15}, {30, 0, 15, 15}, {15, 0, 15, 15}};

    private int areaHeight = 216;
    private int panelTop = 42;
    /**
     * Field initializers run in declaration order, so panelTop and areaHeight must stay declared
     * above this line or panelBottom picks up zeros. With the values shown it is 42 + 216 = 258.
     */
    private int panelBottom = this.panelTop + this.areaHeight;
    private int gridRows = 118;
    private int scrollOffset = 0;
    public static Image bgImage;

    private CommandList projectiles2;
    private SpriteSheet backLayer;
    private SpriteSheet bgAnim;
    private boolean clearBackRequest;
    private boolean flashRequest;
    public static long elapsedTicks;
    private int actionCount = 0;
    private boolean clearBoard;
    private static int bufferHeight = 0;
    private static int alpha = 191;

    private static int fadeColor;
    private int elapsed;

    private int phase = 5;

    private boolean isPlayerSide = true;

    private int animSteps;



    private boolean blank;

    private static int attacksPerTurn;

    private static int dataIndex;

    private static int storedValue;


    // True if an attack box of monster is active; with checkAttack, only if it also overlaps a body box of target
    private static boolean collidesWith(Monster monster, Monster target, boolean checkAttack) {
        // A null monster or target gives false. Callers at 301 and 555 rely on this to pass a
        // findSprite result that may be null before dereferencing it after the &&.
        if (target != null && monster != null) {
            // Targets on layer 8 or 11 are never hit unless hovered. Line 447 moves finished
            // projectiles of skill 9 onto layer 11.
            if ((target.layer != 8 && target.layer != 11) || target.hovered) {
                if (monster.getBoxCount() > 0) {
                    for (int i = 0; i < monster.getBoxCount(); i++) {
                        if (monster.getBoxAttr(i, (byte) 1) == 1) {
                            if (checkAttack) {
                                if (target.getBoxCount() > 0) {
                                    for (int k = 0; k < target.getBoxCount(); k++) {
                                        if (target.getBoxAttr(k, (byte) 1) == 0) {
                                            // Only the first body box of the target is tested
                                            // against this attack box, and its result is returned
                                            // even when false, so later boxes on either side are
                                            // never tried. A target with no body box falls through
                                            // to the next attack box and finally to false.
                                            return Utils.intersects(monster.posX + monster.getBoxAttr(i, (byte) 2), monster.posY + monster.getBoxAttr(i, (byte) 3), monster.getBoxAttr(i, (byte) 4), monster.getBoxAttr(i, (byte) 5), target.posX + target.getBoxAttr(k, (byte) 2), target.posY + target.getBoxAttr(k, (byte) 3), target.getBoxAttr(k, (byte) 4), target.getBoxAttr(k, (byte) 5));
                                        }
                                    }
                                }
                            } else {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    // Runs one update step of an actor, chosen by its category and type id
    private void updateState(MonsterSprite target) {
        // Dispatches on mp first and then on spawnX. For the skill actors handled inline, width
        // serves as a per-actor tick counter and finished marks the end of the sequence.
        switch (target.mp) {
            case 1:
                takeTurn(target);
                return;
            case 2:
                // Here width is read before it is incremented, so the recoil or reflect setup runs
                // on the very first tick, while width is still 0.
                if (target.spawnX == 20) {
                    Monster monster = target;
                    GameClock gameClock = this;
                    // Effects are tagged with the unit's index in this list (i3, i8). prepareTurn
                    // is called again on every tick, so the list order must stay the same across
                    // ticks or effects get matched to the wrong unit.
                    CommandList perform = prepareTurn(monster, false, 3);
                    if (monster.width == 0) {
                        for (int j = 0; j < perform.size(); j++) {
                            Monster unit = (Monster) perform.get(j);
                            if (unit.flipped) {
                                if (monster.hovered) {
                                    setRecoil(monster, unit, 30);
                                } else {
                                    setReflect(monster, unit);
                                }
                            }
                        }
                    }
                    monster.width = monster.width + 1;
                    if (monster.width > 3) {
                        // reversed latches so the first effects spawn only once. phase records the
                        // frame already handled, so one animation frame never triggers twice.
                        if (hasAttackFlag(monster) && !monster.reversed && monster.phase != monster.getFrame()) {
                            monster.reversed = true;
                            monster.phase = monster.getFrame();
                            for (int i3 = 0; i3 < perform.size(); i3++) {
                                Monster unit = (Monster) perform.get(i3);
                                if (unit.flipped) {
                                    // The offset flips with hovered. For a unit at x = 100 that is
                                    // not hovered, this effect starts at 120, the one at 153 at
                                    // 100, and the one at 158 at 80.
                                    gameClock.addEffect(gameClock.bgAnim, unit.posX + (unit.hovered ? -20 : 20), unit.posY, unit.posX + 1, screenHeight, true, true, 2, unit.hovered ? 1 : 0, 0, 0, 0, i3, monster.spawnX, -17, 0);
                                }
                            }
                        }
                        if (monster.reversed) {
                            for (int i8 = 0; i8 < perform.size(); i8++) {
                                Monster unit2 = (Monster) perform.get(i8);
                                if (unit2.flipped) {
                                    for (int i9 = 0; i9 < 3; i9++) {
                                        // The three sub-effects 0, 1 and 2 form a chain. Each one
                                        // spawns the next when it reaches frame 3, and all three
                                        // are checked for hits every tick.
                                        Projectile findSprite = gameClock.findSprite(i8, -17, i9, monster.spawnX);
                                        if (findSprite != null && collidesWith(findSprite, unit2, false) && findSprite.phase != findSprite.getFrame()) {
                                            findSprite.phase = findSprite.getFrame();
                                            unit2.animSteps++;
                                            if (monster.hovered) {
                                                // The last argument becomes true on the hit that
                                                // brings this unit's count up to attacksPerTurn.
                                                gameClock.attack(monster, unit2, false, unit2.animSteps >= monster.attacksPerTurn);
                                            } else {
                                                gameClock.attackOnce(monster, unit2, false);
                                            }
                                        }
                                        if (i9 == 0) {
                                            if (findSprite != null && findSprite.getFrame() == 3) {
                                                gameClock.addEffect(gameClock.bgAnim, unit2.posX, unit2.posY, unit2.posX + 1, screenHeight, true, true, 2, unit2.hovered ? 1 : 0, 0, 0, 0, i8, monster.spawnX, -17, 1);
                                            }
                                        }
                                        if (i9 == 1) {
                                            if (findSprite != null && findSprite.getFrame() == 3) {
                                                gameClock.addEffect(gameClock.bgAnim, unit2.posX - (unit2.hovered ? -20 : 20), unit2.posY, unit2.posX + 1, screenHeight, true, true, 2, unit2.hovered ? 1 : 0, 0, 0, 0, i8, monster.spawnX, -17, 2);
                                            }
                                        }
                                        // The sequence ends as soon as any one flipped unit has
                                        // taken attacksPerTurn hits. This is checked only on the
                                        // third sub-effect pass.
                                        if (i9 == 2 && unit2.animSteps >= monster.attacksPerTurn) {
                                            monster.finished = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (monster.finished) {
                        gameClock.resetBattle(monster);
                        resetActor(monster);
                        return;
                    }
                    return;
                } else if (target.spawnX == 23) {
                    Monster monster2 = target;
                    GameClock gameClock2 = this;
                    // Incremented before any check, so width is 1 on the first tick of this
                    // branch.
                    monster2.width = monster2.width + 1;
                    CommandList perform2 = gameClock2.prepareTurn(monster2, false, 1);
                    if (monster2.width == 1) {
                        gameClock2.animSteps = 0;
                        gameClock2.clearBoard = true;
                        for (int i10 = 0; i10 < gameClock2.enemyList2.size(); i10++) {
                            if (monster2.dirY != ((Monster) gameClock2.enemyList2.get(i10)).dirY) {
                                ((Monster) gameClock2.enemyList2.get(i10)).clearBackRequest = true;
                            }
                        }
                    }
                    if (monster2.width > 1) {
                        // Stage counter for this sequence, stored on GameClock itself and reset to
                        // 0 on the first tick. Only one such sequence can run at a time without
                        // the stages colliding.
                        switch (gameClock2.animSteps) {
                            case 0:
                                gameClock2.addEffect(gameClock2.bgAnim, monster2.posX + 10, monster2.posY, monster2.posX + 10, screenHeight, true, false, 2, 0, 0, 0, 0, 0, monster2.spawnX, -13, 0);
                                gameClock2.animSteps = 1;
                                break;
                            case 1:
                                Projectile findSprite2 = gameClock2.findSprite(0, monster2.mp, 0, -100);
                                if (findSprite2 == null) {
                                    // Frame last-3 requests the back clear one frame before last-2
                                    // spawns the centre effect. With the default size that effect
                                    // starts at x = 240 / 2 - 10 = 110 and y = (42 + 258) / 2 + 50
                                    // = 200.
                                    if (monster2.getFrame() == monster2.getLastFrame(monster2.stepCount) - 2) {
                                        gameClock2.addEffect(gameClock2.bgAnim, screenWidth / 2 - 10, (gameClock2.panelTop + gameClock2.panelBottom) / 2 + 50, monster2.posX, 0, true, false, 1, 1, 0, 0, 0, 0, monster2.spawnX, -13, 1);
                                        gameClock2.animSteps = 2;
                                        break;
                                    }
                                    if (monster2.getFrame() == monster2.getLastFrame(monster2.stepCount) - 3) {
                                        gameClock2.clearBackRequest = true;
                                    }
                                }
                                break;
                            case 2:
                                Projectile findSprite3 = gameClock2.findSprite(0, -13, 1, monster2.spawnX);
                                if (findSprite3 != null && findSprite3.getFrame() == 5) {
                                    // Sub-effect 2 appears at y = 150 + 70 = 220 once sub-effect 1
                                    // reaches frame 5.
                                    gameClock2.addEffect(gameClock2.bgAnim, monster2.posX, (gameClock2.panelTop + gameClock2.panelBottom) / 2 + 70, monster2.posX, screenHeight, true, false, 2, 2, 0, 0, 0, 0, monster2.spawnX, -13, 2);
                                    monster2.clearBackRequest = true;
                                    gameClock2.animSteps = 3;
                                }
                                break;
                            case 3:
                                Projectile findSprite4 = gameClock2.findSprite(0, -13, 2, monster2.spawnX);
                                if (findSprite4 != null && findSprite4.getBoxCount() > 0) {
                                    int i24 = 0;
                                    while (true) {
                                        if (i24 >= findSprite4.getBoxCount()) {
                                            break;
                                        }
                                        // Box type 1 hits every unit from prepareTurn, type 2
                                        // requests a flash and type 3 a back clear. Setting phase
                                        // after the first matching box means only one box type
                                        // acts per animation frame.
                                        if (findSprite4.getBoxAttr(i24, (byte) 1) == 1 && findSprite4.phase != findSprite4.getFrame()) {
                                            int i25 = 0;
                                            while (true) {
                                                if (i25 >= perform2.size()) {
                                                    break;
                                                }
                                                ((PlayerSprite) perform2.get(i25)).animSteps++;
                                                gameClock2.attack(monster2, (PlayerSprite) perform2.get(i25), false, ((PlayerSprite) perform2.get(i25)).animSteps >= monster2.attacksPerTurn);
                                                i25++;
                                            }
                                            flagHitEffect(0, 1, 5, true);
                                            findSprite4.phase = findSprite4.getFrame();
                                        } else if (findSprite4.getBoxAttr(i24, (byte) 1) == 2 && findSprite4.phase != findSprite4.getFrame()) {
                                            gameClock2.flashRequest = true;
                                            findSprite4.phase = findSprite4.getFrame();
                                        } else if (findSprite4.getBoxAttr(i24, (byte) 1) == 3 && findSprite4.phase != findSprite4.getFrame()) {
                                            gameClock2.clearBackRequest = true;
                                            findSprite4.phase = findSprite4.getFrame();
                                        }
                                        i24++;
                                    }
                                }
                                // At frame 30 the actor is moved to (240 - 50, 320 - 130) = (190,
                                // 190) and switched to sequence 1.
                                if (findSprite4 != null && findSprite4 != null && findSprite4.getFrame() == 30) {
                                    monster2.clearBackRequest = false;
                                    monster2.posX = screenWidth - 50;
                                    monster2.posY = screenHeight - 130;
                                    monster2.setSequence(1, (byte) 3);
                                }
                                // The sequence ends when sub-effect 2 is gone. The
                                // clearBackRequest flags set on opposing units during the first
                                // tick are undone here.
                                if (findSprite4 == null) {
                                    monster2.finished = true;
                                    for (int i26 = 0; i26 < gameClock2.enemyList2.size(); i26++) {
                                        ((Monster) gameClock2.enemyList2.get(i26)).clearBackRequest = false;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (monster2.finished) {
                        gameClock2.resetBattle(monster2);
                        resetActor(monster2);
                        gameClock2.clearBoard = false;
                        gameClock2.releaseEffects();
                        // Sub-effects 1 and 2 of tag -13 are removed explicitly on finish.
                        gameClock2.removeEffect(-13, 1, 0, 23);
                        gameClock2.removeEffect(-13, 2, 0, 23);
                    }
                    return;
                } else if (target.spawnX == 4 || target.spawnX == 10) {
                    runAttackTurn(target);
                    return;
                } else {
                    updateUnit(target);
                    return;
                }
            case 3:
                if (target.spawnX == 22) {
                    Monster monster3 = target;
                    GameClock gameClock3 = this;
                    monster3.width = monster3.width + 1;
                    // width is 1 on the first tick. Effects spawn at tick 7 and are checked for
                    // hits from tick 8 on.
                    CommandList perform3 = gameClock3.prepareTurn(monster3, true, 7);
                    if (monster3.width == 1) {
                        monster3.setMode((byte) 1);
                        monster3.setAnimation(4);
                    }
                    if (monster3.width == 7) {
                        for (int i27 = 0; i27 < perform3.size(); i27++) {
                            Monster unit3 = (Monster) perform3.get(i27);
                            if (unit3.flipped) {
                                gameClock3.addEffect(gameClock3.bgAnim, monster3.posX, monster3.posY, monster3.posX, screenHeight, true, true, 2, 0, 0, 0, 0, i27, monster3.spawnX, -17, 0);
                            }
                        }
                    } else if (monster3.width > 7) {
                        for (int i28 = 0; i28 < perform3.size(); i28++) {
                            Monster unit4 = (Monster) perform3.get(i28);
                            if (unit4.flipped) {
                                Projectile findSprite5 = gameClock3.findSprite(i28, -17, 0, monster3.spawnX);
                                if (collidesWith(findSprite5, unit4, false) && findSprite5.phase != findSprite5.getFrame()) {
                                    findSprite5.phase = findSprite5.getFrame();
                                    unit4.animSteps++;
                                    if (monster3.hovered) {
                                        gameClock3.attack(monster3, unit4, true, true);
                                    } else {
                                        gameClock3.attackOnce(monster3, unit4, true);
                                    }
                                }
                                if (findSprite5 != null && findSprite5.getBoxCount() > 0) {
                                    int i29 = 0;
                                    while (true) {
                                        if (i29 >= findSprite5.getBoxCount()) {
                                            break;
                                        }
                                        if (findSprite5.getBoxAttr(i29, (byte) 1) == 2) {
                                            gameClock3.clearBackRequest = true;
                                        }
                                        i29++;
                                    }
                                }
                                // If the effect of any flipped unit is missing, the whole sequence
                                // is marked finished.
                                if (findSprite5 == null) {
                                    monster3.finished = true;
                                }
                            }
                        }
                    }
                    if (monster3.finished) {
                        gameClock3.resetBattle(monster3);
                        gameClock3.releaseEffects();
                        resetActor(monster3);
                        return;
                    }
                    return;
                } else if (target.spawnX == 8) {
                    updateEnemy(target);
                    return;
                } else if (target.spawnX == 11) {
                    runExitPhase(target);
                    return;
                } else {
                    updateDefaultEnemy(target);
                    return;
                }
            case 4:
                MonsterSprite monsterSprite2 = target;
                GameClock gameClock4 = this;
                switch (monsterSprite2.spawnX) {
                    case 9:
                        MonsterSprite monsterSprite3 = monsterSprite2;
                        GameClock gameClock5 = gameClock4;
                        monsterSprite3.width = monsterSprite3.width + 1;
                        PlayerSprite playerSprite5 = null;
                        // Picks the first flipped unit. If there is none, playerSprite5 stays
                        // null.
                        for (int i30 = 0; i30 < gameClock5.enemyList.size(); i30++) {
                            if (((PlayerSprite) gameClock5.enemyList.get(i30)).flipped) {
                                playerSprite5 = (PlayerSprite) gameClock5.enemyList.get(i30);
                                break;
                            }
                        }
                        // Tick 1 only starts the animation. Ticks 2 to 5 match no branch below and
                        // simply return.
                        if (monsterSprite3.width == 1) {
                            gameClock5.clearBoard = true;
                            gameClock5.animateUnit((Monster) monsterSprite3, 1);
                            return;
                        }
                        if (monsterSprite3.width == 6) {
                            monsterSprite3.phase = 0;
                            playerSprite5.phase = 0;
                            setRecoil(monsterSprite3, playerSprite5, 0);
                            monsterSprite3.clearBackRequest = true;
                            gameClock5.loadEffect(false, monsterSprite3);
                            playerSprite5.phase = -1;
                            gameClock5.resetUnits(gameClock5.enemyList);
                            monsterSprite3.power = dream.GameState.skillData.getSkillValue(monsterSprite3.spawnX, monsterSprite3.level);
                            monsterSprite3.powerLeft = monsterSprite3.power;
                            gameClock5.giveReward(monsterSprite3);
                            // Starts near the target's horizontal centre. With posY = 100 it is
                            // created at 101 and then shifted to 96.
                            Projectile projectile = new Projectile(gameClock5.bgAnim, playerSprite5.posX + playerSprite5.getOffsetX(0) / 2, playerSprite5.posY + 1);
                            Projectile projectile2 = projectile;
                            projectile.posY -= 5;
                            projectile2.flag = true;
                            projectile2.setMode((byte) 1);
                            projectile2.setSequence(0, (byte) 1);
                            projectile2.lifeTime = monsterSprite3.spawnX;
                            projectile2.hovered = true;
                            projectile2.flipped2 = true;
                            gameClock5.projectiles2.add(projectile2);
                            projectiles.add(projectile2);
                            return;
                        }
                        if (monsterSprite3.width >= 6) {
                            for (int i31 = 0; i31 < gameClock5.projectiles2.size(); i31++) {
                                Projectile projectile3 = (Projectile) gameClock5.projectiles2.get(i31);
                                if (projectile3.lifeTime == monsterSprite3.spawnX) {
                                    // Three projectile stages, all tagged by lifeTime = spawnX.
                                    // hovered marks the first, flipped2 alone the second (the
                                    // lift), and neither the third (the hits). Each stage spawns
                                    // the next only once, guarded by reversed.
                                    if (projectile3.hovered) {
                                        if (projectile3.reachedKeyFrame() && !projectile3.reversed) {
                                            projectile3.reversed = true;
                                            Projectile projectile4 = new Projectile(gameClock5.bgAnim, playerSprite5.homeX, playerSprite5.homeY + 1);
                                            projectile4.setMode((byte) 0);
                                            projectile4.setSequence(1, (byte) 0);
                                            projectile4.lifeTime = monsterSprite3.spawnX;
                                            projectile4.hovered = false;
                                            projectile4.flipped2 = true;
                                            gameClock5.projectiles2.add(projectile4);
                                            projectiles.add(projectile4);
                                            playerSprite5.phase = 0;
                                            gameClock5.setFadeAlpha(false);
                                            // 16777215 is 0xFFFFFF, white, as the fade colour.
                                            fadeColor = 16777215;
                                        }
                                    } else if (projectile3.flipped2) {
                                        if (hasAttackFlag(projectile3) && playerSprite5.phase != projectile3.getFrame()) {
                                            playerSprite5.phase = projectile3.getFrame();
                                            // Each attack frame lifts the target by (-2, -4) until
                                            // it is 24 above homeY. That is 6 frames when starting
                                            // from home.
                                            if (playerSprite5.posY > playerSprite5.homeY - 24) {
                                                playerSprite5.posX -= 2;
                                                playerSprite5.posY -= 4;
                                            } else if (!projectile3.reversed) {
                                                projectile3.reversed = true;
                                                Projectile projectile5 = new Projectile(gameClock5.bgAnim, playerSprite5.homeX, playerSprite5.homeY + 1);
                                                projectile5.flag = true;
                                                projectile5.posX = playerSprite5.posX;
                                                projectile5.posY = playerSprite5.posY;
                                                projectile5.setMode((byte) 2);
                                                projectile5.setSequence(2, (byte) 2);
                                                projectile5.lifeTime = monsterSprite3.spawnX;
                                                projectile5.hovered = false;
                                                projectile5.flipped2 = false;
                                                Projectile.lightning = true;
                                                playerSprite5.phase = 0;
                                                gameClock5.projectiles2.add(projectile5);
                                                projectiles.add(projectile5);
                                            }
                                        }
                                    } else {
                                        if (hasAttackFlag(projectile3) && playerSprite5.phase != projectile3.getFrame()) {
                                            playerSprite5.phase = projectile3.getFrame();
                                            // Hits are capped at attacksPerTurn, counted in the
                                            // target's animSteps.
                                            if (playerSprite5.animSteps < monsterSprite3.attacksPerTurn) {
                                                gameClock5.attack(monsterSprite3, playerSprite5, true, false);
                                                playerSprite5.animSteps++;
                                            }
                                        }
                                        if (projectile3.getBoxCount() > 0 && !hasAttackFlag(projectile3)) {
                                            gameClock5.clearBackRequest = true;
                                        }
                                        if (projectile3.isFinished()) {
                                            monsterSprite3.finished = true;
                                            for (int i32 = 0; i32 < gameClock5.projectiles2.size(); i32++) {
                                                Projectile projectile6 = (Projectile) gameClock5.projectiles2.get(i32);
                                                if (projectile6.lifeTime == monsterSprite3.spawnX) {
                                                    // Moving every projectile of this skill to layer 11
                                                    // stops collidesWith from counting them as targets.
                                                    projectile6.layer = 11;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Wrap-up needs both the finished flag and more than 40 ticks, so the
                            // sequence always lasts at least 41 calls.
                            if (monsterSprite3.finished && monsterSprite3.width > 40) {
                                // Pending lastHp is added back to hp once and then zeroed, so a
                                // repeated wrap-up cannot add it twice.
                                if (playerSprite5.lastHp != 0) {
                                    playerSprite5.hp += playerSprite5.lastHp;
                                    playerSprite5.lastHp = 0;
                                }
                                gameClock5.releaseEffects();
                                monsterSprite3.clearBackRequest = false;
                                resetPosition(playerSprite5);
                                gameClock5.clearBoard = false;
                                if (playerSprite5 != null) {
                                    playerSprite5.phase = 0;
                                    PlayerSprite.facingRight = false;
                                    playerSprite5.reversed = false;
                                    playerSprite5.finished = false;
                                    gameClock5.resetUnits(gameClock5.enemyList);
                                }
                                MonsterSprite.tintSwitch = false;
                                resetActor(monsterSprite3);
                                monsterSprite3.phase = 0;
                                resetPosition(monsterSprite3);
                                monsterSprite3.setAnimation(0);
                                monsterSprite3.setMode((byte) 0);
                                monsterSprite3.boss = 1;
                                monsterSprite3.width = 0;
                                gameClock5.phase = 5;
                                tickCounter(monsterSprite3);
                                if (gameClock5.autoBattle) {
                                    gameClock5.actionPhase = 0;
                                }
                                effectList.clear();
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    case 12:
                        gameClock4.updateBattle(monsterSprite2);
                        return;
                    case 13:
                        gameClock4.runSpawnPhase(monsterSprite2);
                        return;
                    default:
                        return;
                }
            case 5:
                // spawnX 23 with a flash request is sequenced against enemyList. Every other case
                // uses enemyList2.
                if (target.flashRequest && target.spawnX == 23) {
                    updateSequence(enemyList, target);
                    return;
                } else {
                    updateSequence(this.enemyList2, target);
                    return;
                }
            case 6:
                if (target.spawnX == 21) {
                    Monster monster4 = target;
                    GameClock gameClock6 = this;
                    monster4.width = monster4.width + 1;
                    CommandList commandList;
                    // hovered selects which side's list is the target list.
                    if (monster4.hovered) {
                        commandList = gameClock6.enemyList2;
                    } else {
                        commandList = gameClock6.enemyList;
                    }
                    if (monster4.width == 1) {
                        monster4.setMode((byte) 0);
                        monster4.setSequence(0, (byte) 0);
                        // Moves to screenWidth / 10, which is 24 at the default width.
                        moveActor(monster4, screenWidth / 10, monster4.posY, monster4.hovered);
                        gameClock6.animateUnit(monster4, 1);
                    }
                    if (monster4.width == 2) {
                        monster4.reversed = false;
                        monster4.finished = false;
                        for (int i33 = 0; i33 < commandList.size(); i33++) {
                            Monster monster5 = (Monster) commandList.get(i33);
                            monster5.finished = false;
                            monster5.reversed = false;
                        }
                        gameClock6.loadEffect(false, monster4);
                        monster4.setMode((byte) 1);
                        monster4.setAnimation(4);
                        // Skill value and reward are granted only for a hovered actor outside auto
                        // battle.
                        if (!gameClock6.autoBattle && monster4.hovered) {
                            monster4.power = gameClock6.getSkillValue(monster4.spawnX, monster4.level);
                            monster4.powerLeft = monster4.power;
                            gameClock6.giveReward((MonsterSprite) monster4);
                        }
                        gameClock6.resetUnits(gameClock6.enemyList);
                        gameClock6.resetUnits(gameClock6.enemyList2);
                    }
                    if (monster4.width == 3) {
                        for (int i34 = 0; i34 < commandList.size(); i34++) {
                            Monster monster6 = (Monster) commandList.get(i34);
                            if (monster6.flipped) {
                                gameClock6.addEffect(gameClock6.bgAnim, monster6.posX, monster6.posY, monster6.posX, screenHeight, true, true, 2, 1, 0, 0, 0, i34, monster4.spawnX, -17, 1);
                            }
                        }
                    } else if (monster4.width > 2) {
                        for (int i35 = 0; i35 < commandList.size(); i35++) {
                            Monster monster7 = (Monster) commandList.get(i35);
                            if (monster7.flipped) {
                                Projectile findSprite6 = gameClock6.findSprite(i35, -17, 1, monster4.spawnX);
                                if (collidesWith(findSprite6, monster7, false) && findSprite6.phase != findSprite6.getFrame()) {
                                    findSprite6.phase = findSprite6.getFrame();
                                    monster7.animSteps++;
                                    gameClock6.prepareTarget(monster4, monster7);
                                }
                                if (findSprite6 == null) {
                                    monster4.finished = true;
                                }
                                if (findSprite6 != null && findSprite6.getBoxCount() > 0) {
                                    int i36 = 0;
                                    while (true) {
                                        if (i36 >= findSprite6.getBoxCount()) {
                                            break;
                                        } else if (findSprite6.getBoxAttr(i36, (byte) 1) == 2) {
                                            // Returning here skips the remaining units and the
                                            // finished check for this tick, so the sequence cannot
                                            // end on a tick where a type-2 box is present.
                                            gameClock6.clearBackRequest = true;
                                            return;
                                        } else if (findSprite6.getBoxAttr(i36, (byte) 1) == 1) {
                                            gameClock6.addEffect(gameClock6.bgAnim, monster4.posX, monster4.posY, monster4.posX, monster4.posY, true, true, 2, 0, 0, 0, 0, 0, monster4.spawnX, -17, 0);
                                            gameClock6.applySkill(false, monster4, monster4);
                                        }
                                        i36++;
                                    }
                                }
                            }
                        }
                    }
                    if (monster4.finished) {
                        gameClock6.resetBattle(monster4);
                        gameClock6.releaseEffects();
                        return;
                    }
                    return;
                }
                updateActor(target);
                return;
            case 7:
                runMoveTurn(target);
                return;
            default:
                break;
        }
    }

}
