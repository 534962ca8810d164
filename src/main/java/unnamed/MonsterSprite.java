/*
 * Runs a hero-side unit: each paint call first settles the stat changes queued on the sprite
 * (timer2 and targetX add to hp and mp, cost and pendingDamage subtract) into the shared Hero
 * record, clamping each to its range. It then picks the idle sequence from the remaining hp, or
 * strips the unit down when hp is gone, and draws its icon, body and buff markers. setAnimation
 * turns an animation id, kept in score, into a sequence row. The three getters add the hero's
 * bonuses to per-sprite modifiers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MonsterSprite extends Monster
{
    public Hero heroRecord;
    public int hitCount;
    public int pendingDamage;
    public static boolean tintSwitch;

    /**
     * The hero becomes both heroRecord and the base owner; 7 frame slots and 6 hitbox slots are
     * allocated here and nulled again at death.
     */
    public MonsterSprite(final SpriteSheet sheet, final Hero hero)
    {
        super(sheet);
        heroRecord = hero;
        owner = hero;
        heroSide = true;
        animFrames = new int[7][];
        hitboxes = new int[6][];
    }

    public final void paint(final Graphics g)
    {
        // While canJump is set, nothing is drawn and no queued stat change is applied.
        if (canJump) return;
        final int screenX = posX + GameClock.scrollX;
        final int screenY = posY + GameClock.scrollY;
        // Queued hp is applied once, then capped: hp 90, maxHp 100, timer2 20 leaves hp at 100.
        if (timer2 > 0){
            heroRecord.hp += timer2;
            timer2 = 0;
            if (heroRecord.hp > heroRecord.maxHp)
            {
                heroRecord.hp = heroRecord.maxHp;
            }
        }
        if (cost > 0){
            heroRecord.mp -= cost;
            cost = 0;
            if (heroRecord.mp < 0)
            {
                heroRecord.mp = 0;
            }
        }
        if (cost > 0){
            heroRecord.mp -= cost;
            cost = 0;
            if (heroRecord.mp < 0)
            {
                heroRecord.mp = 0;
            }
        }
        // targetX holds mp to add here; it is consumed and capped at maxMp.
        if (targetX > 0){
            heroRecord.mp += targetX;
            targetX = 0;
            if (heroRecord.mp > heroRecord.maxMp)
            {
                heroRecord.mp = heroRecord.maxMp;
            }
        }
        if (velocityX != 0) score = 6;
        // invincible tracks whether the hit in velocityX would bring hp to zero or below.
        if (heroRecord.hp - velocityX <= 0) invincible = true;
        else invincible = false;
        if (pendingDamage > 0){
            heroRecord.hp -= pendingDamage;
            pendingDamage = 0;
            // Only an overshoot below zero sets animationStep 7; death handling itself runs in the
            // else branch on a later paint with no damage queued.
            if (heroRecord.hp < 0){
                heroRecord.hp = 0;
                animationStep = 7;
            }
            if (heroRecord.mp < 0) heroRecord.mp = 0;
        }
        else {
            hitCount = 0;
            pendingDamage = 0;
            // At zero hp the unit switches to animation 8, drops its flags and modifiers, and
            // nulls every hitbox and frame slot.
            if (heroRecord.hp <= 0){
                setAnimation(8);
                animationStep = 7;
                alive = false;
                attacking = false;
                hitX = 0;
                hitW = 0;
                hitY = 0;
                for (int i = 0; i < hitboxes.length; i++) hitboxes[i] = null;
                for (int i = 0; i < animFrames.length; i++) animFrames[i] = null;
            }
            // Below a third of maxHp the idle sequence becomes row 4, or row 3 for a boss, and
            // collidable marks the low-hp state for setAnimation.
            if (heroRecord.hp <= GameClock.percentOf(heroRecord.maxHp, 33)) {
                if (score == 0){
                    setSequence(4, (byte)0);
                    if (boss) setSequence(3, (byte)0);
                }
                collidable = true;
            }
            else {
                if (score == 0){
                    if (boss) setSequence(3, (byte)0);
                    else setSequence(0, (byte)0);
                }
                collidable = false;
            }
        }
        // The icon is centred on the screen position, under the body drawn next.
        Utils.drawImageAt(g, GameClock.iconImage, screenX - GameClock.iconImage.getWidth() / 2, screenY - GameClock.iconImage.getHeight() / 2);
        draw(g, screenX, screenY);
        if (state == 0 || state == 1)
        {
            int dy = 0;
            if (attacking) dy = 30;
            // Markers sit 10 above the sprite, 30 more while attacking; the up marker rises 15
            // more when the down marker is also shown, so they do not overlap.
            if (hitX > 0) GameClock.drawBuffUp(g, x + getOffsetX(0) / 5, -dy + y - getOffsetY(0) - 10 - (hitY > 0 ? 15 : 0));
            if (hitY > 0) GameClock.drawBuffDown(g, x + getOffsetX(0) / 5, -dy + y - getOffsetY(0) - 10);
            if (attacking) GameClock.draw(g, x + getOffsetX(0) / 4, y - getOffsetY(0) - 10);
            if (alive) GameClock.drawUnitSprite(g, this);
        }
        advance();
        if (score == 0) GameClock.drawUnitSprite(g, this);
        if (velocityX != 0) score = 6;
        // The else binds to the inner if, so while score is 8 invincible keeps its last value.
        if (score != 8) if (heroRecord.hp - velocityX <= 0) invincible = true;
        else invincible = false;
    }

    /**
     * Ids not listed keep the previous targetY; for example id 0 gives row 3 for a boss, 4 for a
     * collidable unit, else 0, and the row is applied with the current mode.
     */
    public final void setAnimation(final int id)
    {
        score = id;
        switch (id){
            case 0: {
                if (boss) targetY = 3;
                else if (collidable) targetY = 4;
                else targetY = 0;
                break;
            }
            case 6: {
                if (boss) targetY = 3;
                else targetY = 0;
                break;
            }
            case 18: {
                targetY = 0;
                break;
            }
            case 1:
            case 10:
            case 11: {
                targetY = 0;
                break;
            }
            case 3: {
                targetY = 1;
                break;
            }
            case 4: {
                targetY = 2;
                break;
            }
            case 7: {
                targetY = 4;
                break;
            }
            case 2: {
                targetY = 0;
                break;
            }
            case 8: {
                targetY = 5;
                break;
            }
            case 9: {
                targetY = 0;
                break;
            }
        }
        setSequence(targetY, getMode());
    }

    /**
     * Each getter adds a hero bonus to a sprite modifier: hitX here, hitY in getRange, hitW in
     * getCooldown.
     */
    public final int getSpeed()
    {
        return heroRecord.attackBonus + hitX;
    }

    public final int getRange()
    {
        return heroRecord.speedBonus + hitY;
    }

    public final int getCooldown()
    {
        return heroRecord.defenseBonus + hitW;
    }
}
