package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock
{
    ////////////////////////////////////
    /// Fields
    ////////////////////////////////////

    private static int GAME_WIDTH = 240;
    private static int GAME_HEIGHT = 320;

    public boolean autoBattle = false;

    private ScriptData hud;

    public static boolean isLoaded;
    public static boolean fighting;
    public static boolean invincible;

    public int phase2;

    /* Whether battle menu input is handled */
    private boolean canAct = true;

    private boolean dragging = false;

    private int actionPhase;

    private CommandList enemyList2;
    public CommandList enemyList;
    public static CommandList effectState;

    private Image actionImage;

    private int offsetTotal = offsetExtra + offsetBase;

    private Image cursorImage2;

    /* {x, y, width, height}; entries 5-9 are the 17x17 variants */
    private short[][] spriteFrames = new short[][]{{0, 0, 35, 31}, {0, 32, 35, 31}, {36, 32, 35, 31}, {36, 0, 35, 31}, {0, 64, 35, 31}, {18, 96, 17, 17}, {36, 82, 17, 17},
            {0, 96, 17, 17}, {36, 64, 17, 17}, {54, 64, 17, 17}};

    private CommandList activeEffects;
    private SpriteSheet effectSprite;
    private SpriteSheet skillSprite;

    /**
     * Reset in begin and when every unit has acted. It drives the selection arrow bob.
     */
    public static long elapsedTicks;

    private boolean quit;

    private boolean playerIsSelecting = false;

    private static int fadeAlpha;

    /**
     * turnPhase values: 0 action menu, 1 enemy targets, 2 ally targets, 3 no input, 4 item list, 5
     * unit selection, 6 skill list.
     */
    private int turnPhase = 5;

    /**
     * This is false while a confirmed menu choice is waiting to run.
     */
    private boolean isPlayerSide = true;

    private boolean canSkill;

    /* Extra height of the selection arrow above tall units */
    public static int heightOffset = 35;

    public final void begin(int battleId)
    {
        // The tick counter restarts so the arrow bob and tick-based timing begin from zero for
        // this battle.
        elapsedTicks = 0L;
        isLoaded = true;
        quit = false;
        dream.GameState.battleId = battleId;
        reset();
    }

    /**
     * Enemy-side frames are the player index plus 5, so index must be 0..4. The frame is centred
     * on x,y. Frame 0 (35x31) draws at x-17, y-15, and its enemy form (17x17) at x-8, y-8.
     */
    private void drawSprite(Graphics g, Image image, int x, int y, int index, boolean playerSide)
    {
        if (!playerSide) index += 5;
        Utils.drawImageWithRect(g, image, x - spriteFrames[index][2] / 2, y - spriteFrames[index][3] / 2, spriteFrames[index]);
    }

    private void drawSelectionArrow(Graphics g, Monster m)
    {
        if (this.enemyList2.size() <= 0)
        {
            return;
        }
        int cx = m.screenX;
        // The bob term is elapsedTicks % 4 - 2, which is -2..1, so the arrow cycles through four
        // heights. At tick 0 it sits 2px lower and at tick 3 it sits 1px higher.
        int cy = m.screenY - m.getOffsetY(0) - 30 - (int) (GameClock.elapsedTicks % 4L - 2);
        if (this.cursorImage2 != null)
        {
            Utils.drawImageRegion(g, this.cursorImage2, cx, cy, 54, 82, 14, 19);
        }
    }

    private void drawSelectionArrowOffset(Graphics g, Monster m)
    {
        if (this.enemyList.size() <= 0)
        {
            return;
        }
        int cx = m.screenX;
        // This matches drawSelectionArrow but checks enemyList and lifts tall units by
        // heightOffset.
        int cy = m.screenY - m.getOffsetY(0) - (m.tall ? GameClock.heightOffset : 0) - 30 - (int) (GameClock.elapsedTicks % 4L - 2);
        if (this.cursorImage2 != null)
        {
            Utils.drawImageRegion(g, this.cursorImage2, cx, cy, 54, 82, 14, 19);
        }
    }

    private void handleInput(KeyState k)
    {
        if (this.enemyList2.size() < 0)
        {
            return;
        }
        if (!this.canAct)
        {
            return;
        }
        // The unit under the enemyList2 cursor decides the handler. State 0 dispatches on
        // turnPhase, state 1 looks for the next unit, and state 2 finishes the turn.
        MonsterSprite m = (MonsterSprite) this.enemyList2.get(this.enemyList2.cursor);
        switch (m.state)
        {
            case 0:
                switch (this.turnPhase)
                {
                    case 0:
                        this.handleActionInput(m, k);
                        return;
                    case 1:
                        this.handleEnemyInput(m, k);
                        return;
                    case 2:
                        this.handleUnitInput(m, k);
                        return;
                    case 3:
                        return;
                    case 4:
                        this.handleSkillInput(dream.GameState.items, m, k);
                        return;
                    case 5:
                        this.handleTargetInput(m, k);
                        return;
                    case 6:
                        this.handleSkillInput(m.character.skillList, m, k);
                        return;
                }
                return;
            case 1:
                // Units with score 8 are marked done so they never hold the turn. The first unit
                // not yet onGround takes the cursor and goes back to phase 5. When every unit is
                // done, phase2 becomes 6 and the tick counter restarts from zero.
                for (int i = 0; i < this.enemyList2.size(); ++i)
                {
                    Monster e = (Monster) this.enemyList2.get(i);
                    if (e.score == 8)
                    {
                        e.onGround = true;
                        continue;
                    }
                    if (!e.onGround)
                    {
                        this.enemyList2.cursor = i;
                        this.turnPhase = 5;
                        return;
                    }
                }
                this.phase2 = 6;
                GameClock.elapsedTicks = 0;
                return;
            case 2:
                this.finishTurn(m);
                return;
        }
    }

    /**
     * With actionCount 2, the unit acts again (state 0) and the count drops to 1. The next call
     * marks it onGround. The count never drops below 1 here.
     */
    private static void tickCounter(Monster m)
    {
        if (m.actionCount > 1)
        {
            --m.actionCount;
            m.state = 0;
            return;
        }
        m.onGround = true;
    }

    private static void moveCursorBack(CommandList list, boolean dummy)
    {
        if (list.size() <= 0) return;

        list.cursor--;
        if (list.cursor < 0) list.cursor = list.size() - 1;

        // Wrapping to the end shows the last visibleCount rows. With size 8 and 5 visible, that
        // gives cursor 7, first 3, last 7. With size 3, first is clamped to 0.
        if (list.cursor == list.size() - 1)
        {
            list.last = list.size() - 1;
            list.first = (list.last - list.visibleCount + 1 > 0) ? list.last - list.visibleCount + 1 : 0;
        }
        else if (list.cursor < list.first)
        {
            list.first--;
            list.last--;
        }
    }

    private static void initScroll(CommandList list, int visible)
    {
        list.visibleCount = visible;
        list.first = 0;
        // last is clamped to the list end: size 3 with 5 visible gives last 2, and size 8 gives
        // last 4. An empty list gets last -1.
        list.last = ((list.first + list.visibleCount - 1 > list.size() - 1) ? list.size() - 1 : (list.first + list.visibleCount - 1));
        list.cursor = 0;
    }

    private void moveCursorForward(CommandList list, boolean var)
    {
        if (list.size() <= 0) return;

        list.cursor++;
        if (list.cursor > list.size() - 1) list.cursor = 0;

        // Wrapping past the end puts the window back at the top, keeping the current visibleCount.
        if (list.cursor == 0)
        {
            initScroll(list, list.visibleCount);
        }
        else if (list.cursor > list.last)
        {
            list.first++;
            list.last++;
        }
    }

    private void handleUnitInput(MonsterSprite unit, KeyState k)
    {
        if (k.isPressed(262176))
        {
            if (this.autoBattle)
            {
                if (unit.lastY == 1)
                {
                    if (((MonsterSprite) this.enemyList2.get(unit.plannedIndex)).selected)
                    {
                        this.actionPhase = 0;
                        this.turnPhase = 3;
                    }
                }
                else if (unit.lastY > 1)
                {
                    this.actionPhase = 0;
                    this.turnPhase = 3;
                }
                return;
            }
            // State 2 makes handleInput route this unit to finishTurn.
            unit.timer = 0;
            this.turnPhase = 3;
            unit.state = 2;
            effectState.clear();
            return;
        }
        else if (k.isPressed(16388))
        {
            // Type 21 outside item mode and type 24 in item mode keep the selection fixed.
            if (unit.typeId == 21 && !unit.itemMode)
            {
                return;
            }
            if (unit.itemMode && unit.typeId == 24)
            {
                return;
            }
            selectPrevious(this.enemyList2);
            if (!this.autoBattle)
            {
                effectState.clear();
            }
        }
        else if (k.isPressed(131328))
        {
            if (unit.typeId == 21 && !unit.itemMode)
            {
                return;
            }
            if (unit.itemMode && unit.typeId == 24)
            {
                return;
            }
            selectNext(this.enemyList2);
            if (!this.autoBattle)
            {
                effectState.clear();
            }
        }
        else if (k.isPressed(8192))
        {
            // Back returns to the item list or the skill list, depending on itemMode.
            if (this.autoBattle)
            {
                return;
            }
            if (unit.itemMode)
            {
                this.turnPhase = 4;
            }
            else
            {
                this.turnPhase = 6;
            }
            unit.timer = 0;
            effectState.clear();
            return;
        }
        // This runs only while effectState is empty. Each key handler clears it, so focus or text
        // follows the new selection on the next call.
        if (effectState.size() <= 0)
        {
            if (unit.lastY == 1)
            {

                for (int o = 0; o < this.enemyList2.size(); ++o)
                {
                    if (((MonsterSprite) this.enemyList2.get(o)).selected)
                    {
                        focusOn((MonsterSprite) this.enemyList2.get(o));
                        break;
                    }
                }
            }
            else
            {
                showText(false, "Điều trị tất cả", 16777215, 16777215);
            }
        }
    }

    private void handleEnemyInput(MonsterSprite unit, KeyState k)
    {
        ++unit.timer;
        // After timer is reset to 0, the first call only bumps it to 1 and returns. Keys are read
        // from the second call on.
        if (unit.timer < 2)
        {
            return;
        }
        if (k.isPressed(262176))
        {
            if (this.autoBattle)
            {
                if (unit.lastY == 1)
                {
                    if (((PlayerSprite) this.enemyList.get(unit.plannedIndex)).selected)
                    {
                        this.actionPhase = 0;
                        this.turnPhase = 3;
                    }
                    else
                    {
                        showText(true, "Sai", 16777215, 16711680);
                    }
                    return;
                }
                if (unit.lastY > 1)
                {
                    this.actionPhase = 0;
                    this.turnPhase = 3;
                }
                return;
            }
            unit.state = 2;
            unit.timer = 0;
            this.turnPhase = 3;
            effectState.clear();
            return;
        }
        else if (k.isPressed(16388))
        {
            selectPrevious(this.enemyList);
            if (!this.autoBattle)
            {
                effectState.clear();
            }
        }
        else if (k.isPressed(131328))
        {
            selectNext(this.enemyList);
            if (!this.autoBattle)
            {
                effectState.clear();
            }
        }
        else if (k.isPressed(8192))
        {
            if (this.autoBattle)
            {
                return;
            }
            this.turnPhase = 0;
            unit.timer = 0;
            effectState.clear();
            return;
        }
        // highlighted is rewritten from selected for every unit on each call.
        for (int o = 0; o < this.enemyList.size(); ++o)
        {
            PlayerSprite d = (PlayerSprite) this.enemyList.get(o);
            if (d.selected)
            {
                d.highlighted = true;
            }
            else
            {
                d.highlighted = false;
            }
        }

        if (effectState.size() <= 0)
        {
            if (unit.lastY == 1)
            {
                for (int o = 0; o < this.enemyList.size(); ++o)
                {
                    if (((PlayerSprite) this.enemyList.get(o)).selected)
                    {
                        focusOn((Monster) this.enemyList.get(o));
                        break;
                    }
                }
            }
            else
            {
                showText(false, "Để tấn công tất cả", 16777215, 16777215);
            }
        }
    }

    private void handleSkillInput(CommandList skillList, MonsterSprite unit, KeyState k)
    {
        // Input is ignored while timer is below 20; leaving this phase resets it to 0.
        if (unit.timer < 20)
        {
            return;
        }
        // Keys are handled only for menuIndex 2 and 3. Other values fall through to the
        // description block, which also acts only for 2 and 3.
        switch (unit.menuIndex)
        {
            default:
                break;
            case 2:
            case 3:
                if (k.isPressed(8192))
                {
                    if (this.autoBattle)
                    {
                        return;
                    }
                    unit.timer = 0;
                    this.turnPhase = 0;
                    effectState.clear();
                    return;
                }
                if (k.isPressed(131328))
                {

                    moveCursorForward(skillList, true);

                    if (!this.autoBattle)
                    {
                        effectState.clear();
                    }

                }
                else if (k.isPressed(16388))
                {

                    moveCursorBack(skillList, true);

                    if (!this.autoBattle)
                    {
                        effectState.clear();
                    }

                }
                else if (k.isPressed(262176))
                {

                    if (skillList.size() <= 0)
                    {
                        return;
                    }
                    // The first int of a list entry is the id passed to useSkill or useItem.
                    int skillID = ((int[]) skillList.get(skillList.cursor))[0];
                    if (this.autoBattle)
                    {
                        // In auto battle, confirm only sets actionPhase when the cursor matches
                        // plannedIndex. Nothing is used here.
                        if (skillList.cursor == unit.plannedIndex)
                        {
                            this.actionPhase = 0;
                        }
                        return;
                    }
                    if (this.turnPhase == 6)
                    {
                        useSkill(unit, skillID);
                        this.canSkill = false;
                    } else if (this.turnPhase == 4)
                    {
                        useItem(unit, skillID);
                        this.canSkill = false;
                    }
                    if (!this.autoBattle)
                    {
                        effectState.clear();
                    }
                    return;
                }
                break;
        }
        if (effectState.size() <= 0)
        {
            if (unit.menuIndex == 3)
            {
                if (dream.GameState.items.size() > 0)
                {
                    int itemID = ((int[]) dream.GameState.items.get(dream.GameState.items.cursor))[0];
                    showText(false, hud.getDescription(itemID), 16777215, 16777215);
                }
                else
                {
                    showText(false, "Không có đạo cụ", 16777215, 16777215);
                }
            }
            else if (unit.menuIndex == 2)
            {
                if (unit.character.skillList.size() > 0)
                {
                    int skillID = ((int[]) unit.character.skillList.get(unit.character.skillList.cursor))[0];
                    previewSkill(dream.GameState.skillData.getSkillType(skillID));
                    showText(false, dream.GameState.skillData.getSkillName(skillID), 16777215, 16777215);
                }
                else
                {
                    showText(false, "Kỹ năng không có sẵn", 16777215, 16777215);
                }
            }
        }
    }

    private void handleActionInput(MonsterSprite unit, KeyState k)
    {
        // A unit with score 8 is marked done. State 1 makes handleInput move to the next unit.
        if (unit.score == 8)
        {
            unit.onGround = true;

            unit.state = 1;
        }
        // A confirmed choice does not run at once. Confirm clears isPlayerSide, the next call
        // zeroes timer, and the call after that waits until no unit in enemyList is animating
        // before running the chosen option. Timer then restarts from 0, so keys are read again
        // only once it has counted up to 3.
        if (this.isPlayerSide)
        {
            if (unit.timer < 6)
            {
                ++unit.timer;
            }

        }
        else
        {
            if (unit.timer > 0)
            {
                unit.timer = 0;
            }
            else if (unit.timer == 0)
            {
                for (int i = 0; i < this.enemyList.size(); ++i)
                {
                    PlayerSprite d = (PlayerSprite) this.enemyList.get(i);
                    if (d.animating)
                    {
                        return;
                    }
                }

                this.isPlayerSide = true;
                switch (unit.menuIndex)
                {
                    case 0://Attack
                        // Attack switches to enemy targeting with one target and the cursor on the
                        // first enemy. This case returns before the shared clear below, so it
                        // clears effectState itself.
                        this.turnPhase = 1;
                        unit.aimType = 1;
                        this.enemyList.cursor = 0;
                        unit.aimCount = 1;
                        unit.lastY = 1;
                        setLayer(1, this.enemyList);
                        effectState.clear();
                        return;
                    case 1://Block
                        unit.onGround = true;
                        unit.state = 1;
                        unit.score = 0;
                        // guarding is set only outside auto battle.
                        if (!autoBattle) unit.guarding = true;
                        break;
                    case 2://Skill
                        this.turnPhase = 6;
                        // Skill and item lists scroll in windows of 5 rows.
                        initScroll(unit.character.skillList, 5);
                        break;
                    case 3://Potion
                        this.turnPhase = 4;
                        initScroll(dream.GameState.items, 5);
                        break;
                    case 4://Save
                        dream.GameState.menuScreen.open(dream.GameState.saveSlot);
                        break;
                }
                effectState.clear();
            }
        }
        if (unit.timer < 3)
        {
            return;
        }
        if (k.isPressed(262176))
        {
            // In auto battle, confirm takes effect only when menuIndex matches plannedIndex.
            if (this.autoBattle)
            {
                if (unit.menuIndex == unit.plannedIndex)
                {
                    unit.onGround = true;

                    this.actionPhase = 0;

                    this.actionImage = null;
                    this.turnPhase = 3;
                }
            }
            else
            {
                this.isPlayerSide = false;
            }
        }
        else if (k.isPressed(16388))
        {
            if (unit.menuIndex == 4)
            {
                unit.menuIndex = 0;
            }
            else
            {
                unit.menuIndex = 2;
            }
            if (!this.autoBattle)
            {
                effectState.clear();
            }
        }
        else if (k.isPressed(131328))
        {
            if (unit.menuIndex == 2)
            {
                unit.menuIndex = 0;
            }
            else
            {
                unit.menuIndex = 4;
            }
            if (!this.autoBattle)
            {
                effectState.clear();
            }
        }
        else if (k.isPressed(32784))
        {
            if (unit.menuIndex == 1)
            {
                unit.menuIndex = 0;
            }
            else
            {
                unit.menuIndex = 3;
            }
            if (!this.autoBattle)
            {
                effectState.clear();
            }
        }
        else if (k.isPressed(65600))
        {
            if (unit.menuIndex == 3)
            {
                unit.menuIndex = 0;
            }
            else
            {
                unit.menuIndex = 1;
            }
            if (!this.autoBattle)
            {
                effectState.clear();
            }
        }
        else if (k.isPressed(8192))
        {
            if (this.autoBattle)
            {
                return;
            }
            // Back returns to unit selection (phase 5), focused on this unit.
            focusOn(unit);
            this.turnPhase = 5;
            if (!this.autoBattle)
            {
                effectState.clear();
            }
            return;
        }
        if (effectState.size() <= 0)
        {
            switch (unit.menuIndex)
            {
                default:
                    break;
                case 0:
                    showText(false, "Thường xuyên phát động các cuộc tấn công", 16777215, 16777215);
                    break;
                case 1:
                    showText(false, "Các quốc phòng", 16777215, 16777215);
                    break;
                case 2:
                    showText(false, "Sử dụng kỹ năng phép thuật", 16777215, 16777215);
                    break;
                case 3:
                    showText(false, "Sử dụng đạo cụ", 16777215, 16777215);
                    break;
                case 4:
                    showText(false, "Vào", 16777215, 16777215);
                    showText(false, "Save", 15789630, 16327973);
                    break;
            }
        }
    }

    /* Moves forward to the next unit that has not acted and is not out (score 8) */
    private int findNextValid(CommandList list)
    {
        // This starts from the unit after the cursor and wraps, so the current unit is picked
        // again only after a full lap. At least one unit must be neither onGround nor score 8, or
        // the loop never ends.
        do
        {
            moveCursorForward(list, true);
            Monster m = (Monster) list.get(list.cursor);
            if (m.onGround || m.score == 8) continue;
            return list.cursor;
        }
        while (true);
    }

    /* Moves back to the previous unit that has not acted and is not out (score 8) */
    private int findPrevValid(CommandList list)
    {
        // This is the same walk backwards, with the same need for at least one unit that is
        // neither onGround nor score 8.
        do
        {
            moveCursorBack(list, true);
            Monster m = (Monster) list.get(list.cursor);
            if (m.onGround || m.score == 8) continue;
            return list.cursor;
        }
        while (true);
    }

    private void handleTargetInput(MonsterSprite unit, KeyState k)
    {
        // Targeting input is held off while any unit in enemyList has score 8 or 6 or a nonzero
        // actionState.
        for (int i = 0; i < this.enemyList.size(); ++i)
        {
            PlayerSprite d = (PlayerSprite) this.enemyList.get(i);
            if (d.score == 8 || d.score == 6 || d.actionState != 0)
            {
                return;
            }
        }
        if (unit.score == 8)
        {
            unit.onGround = true;
            unit.state = 1;
        }
        if (k.isPressed(16388))
        {
            unit.timer = 0;
            // Both searches move the cursor themselves, so this assignment stores the same value.
            this.enemyList2.cursor = findPrevValid(this.enemyList2);
            effectState.clear();
        }
        else if (k.isPressed(131328))
        {
            unit.timer = 0;
            findNextValid(this.enemyList2);
            effectState.clear();
        }
        else if (k.isPressed(266272))
        {
            // Back returns to the action menu with option 0 chosen.
            effectState.clear();
            this.turnPhase = 0;
            unit.menuIndex = 0;
            unit.timer = 0;
            return;
        }
        if (effectState.size() <= 0)
        {
            focusOn((MonsterSprite) this.enemyList2.get(this.enemyList2.cursor));
        }
    }

    private void loadSkillSprite(boolean flag, Monster caster)
    {
        // Types 103 and 105 reuse the caster's own sprite; every other type loads a sheet from
        // /hero.
        if (caster.typeId != 103 && caster.typeId != 105)
        {
            String path;
            if (caster.typeId == 3 || caster.typeId == 6)
            {
                path = "/hero/effect_recover.j10";
            }
            else if (caster.typeId == 14 || caster.typeId == 15 || caster.typeId == 17)
            {
                path = "/hero/efe_Estate.j10";
            }
            else if (caster.typeId == 10)
            {
                // Type 10 allies take the sprite id of type 4, while other type 10 units use a
                // fixed sheet.
                path = caster.isAlly
                        ? "/hero/s" + Integer.toString(dream.GameState.skillData.getSpriteId(4)) + ".j10"
                        : "/hero/effe_(a)_007.j10";
            }
            else
            {
                path = "/hero/s" + Integer.toString(dream.GameState.skillData.getSpriteId(caster.typeId)) + ".j10";
            }
            this.skillSprite = new SpriteSheet(path);
            return;
        }
        this.skillSprite = caster.getSprite();
    }

    private void spawnHitEffect(Monster source, int frame, Monster skillUser, int unused)
    {
        // No hit effect is spawned in item mode or for category 5 skills.
        if (!skillUser.itemMode && dream.GameState.skillData.getCategory(skillUser.typeId) != 5)
        {
            spawnEffect(this.skillSprite, source.screenX, 0, source.screenX, source.screenY + 1, false, false, 2, 0, 0, 0, 0, frame, skillUser.typeId, -13, 0);
        }
    }

    private void updateSkillCast(Monster caster)
    {
        CommandList targets;
        // Allies aim at enemyList2 and other casters at enemyList.
        if (caster.isAlly)
        {
            targets = this.enemyList2;
        }
        else
        {
            targets = this.enemyList;
        }
        ++caster.timer;
        setCount(caster, 1);
        // Timer counts calls: call 6 prepares the cast and later calls carry it out. For allies,
        // points are refilled to the lookupStat value and the method returns right after
        // refreshUnit.
        if (caster.timer == 6)
        {
            loadSkillSprite(false, caster);
            resetTargets(targets);
            caster.hitApplied = false;
            caster.targetIndex = -1;
            caster.setMode((byte) 1);
            caster.setAnimation(4);
            if (caster.isAlly)
            {
                caster.maxPoints = lookupStat(caster.typeId, caster.level);
                caster.points = caster.maxPoints;
                refreshUnit((MonsterSprite) caster);
                return;
            }
        }
        else if (caster.timer > 6)
        {
            if (!caster.hitApplied)
            {
                // The loop keeps going after hitApplied is set, so every selected target gets its
                // own effect in the same call. A selected shielded target gets no effect and sets
                // attackDone, so endAttack runs at the end of this call.
                for (int i = 0; i < targets.size(); ++i)
                {
                    Monster target = (Monster) targets.get(i);
                    if (target.selected)
                    {
                        if (target.shielded)
                        {
                            caster.hitApplied = true;
                            caster.attackDone = true;
                        }
                        else
                        {
                            int hitY = target.screenY + 1;
                            spawnEffect(this.skillSprite, target.screenX, hitY, target.screenX, target.screenY + 1, true, false, 2, 0, 0, 0, 0, -1, caster.typeId, 6, 0);
                            caster.hitApplied = true;
                        }
                    }
                }
            }
            // Every active effect from this caster's type is tested against every selected target.
            // Any hit applies the skill and makes endAttack run this call.
            if (caster.hitApplied)
            {
                for (int i = 0; i < this.activeEffects.size(); ++i)
                {
                    BattleEffect effect = (BattleEffect) this.activeEffects.get(i);
                    if (effect.sourceType == caster.typeId)
                    {
                        for (int j = 0; j < targets.size(); ++j)
                        {
                            Monster target = (Monster) targets.get(j);
                            if (target.selected && isHit(effect, target, false))
                            {
                                applySkillEffect(caster, target);
                                caster.attackDone = true;
                            }
                        }
                    }
                }
            }
            if (caster.attackDone)
            {
                endAttack(caster);
            }
        }
    }

    private void applySkillEffect(Monster caster, Monster target)
    {
        // A target with score 8 is skipped before recordUse, so it is not counted.
        if (target.score == 8)
        {
            return;
        }
        dream.GameState.skillData.recordUse(caster.typeId, 1);
        switch (caster.typeId)
        {
            case 21:
                // All six buff slots are emptied.
                target.buffs = new int[6][];
                break;
            case 26:
                // Buff slots 5, 6 and 7 each get {slot, 0, 10, 3}. The live stats are then
                // recomputed from baseStats with scaleStat(..., 10).
                applyBuff(new int[]{5, 0, 10, 3}, 5, target, target.baseStats.attack);
                applyBuff(new int[]{6, 0, 10, 3}, 6, target, target.baseStats.defense);
                applyBuff(new int[]{7, 0, 10, 3}, 7, target, target.baseStats.speed);
                target.attack = scaleStat(target.baseStats.attack, 10);
                target.speed = scaleStat(target.baseStats.defense, 10);
                target.defense = scaleStat(target.baseStats.speed, 10);
                return;
            default:
                break;
        }
    }
}
