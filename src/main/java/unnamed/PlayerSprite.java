/*
 * Runs an enemy-side unit: paint applies the sprite's queued heal, mp cost and damage to the
 * shared Enemy record and shows an hp bar on the frame after a hit. When hp runs out it switches
 * to animation 8, and the next paint starts a death effect and then counts frames until score
 * becomes 11. It also draws icon, body, buff markers and the two parts of health as images.
 * setAnimation maps an animation id to a sequence row, and the getters add enemy bonuses to
 * per-sprite modifiers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Monster
{
    public Enemy enemyRecord;
    public boolean hpBarVisible;
    public int hitCount;
    public int pendingDamage;
    private GameClock assets;
    private int frameLimit;
    private boolean hurtEnabled;
    private int hitType;
    public static boolean facingRight;
    public boolean paused2;

    /**
     * The enemy becomes both enemyRecord and owner; assets supplies the effect renderer, images
     * and frame rectangles.
     */
    public PlayerSprite(final SpriteSheet sheet, final Enemy enemy, final GameClock refs)
    {
        super(sheet);
        hurtEnabled = true;
        enemyRecord = enemy;
        owner = enemy;
        assets = refs;
        heroSide = false;
        animFrames = new int[7][];
        hitboxes = new int[6][];
    }

    public final void paint(final Graphics g)
    {
        final int screenX = posX + GameClock.scrollX;
        final int screenY = posY + GameClock.scrollY;
        // After the death effect, width counts paints; once it passes frameLimit, score becomes
        // 11, and nothing is drawn meanwhile.
        if (canJump){
            width++;
            if (width > frameLimit) score = 11;
            return;
        }
        // A queued hit in velocityX switches to animation 6 while hurtEnabled is set.
        if (velocityX != 0 && hurtEnabled) setAnimation(6);
        if (score == 8){
            // hitType is set to 3 just before the switch, so frameLimit becomes 10 and the
            // countdown above ends on the eleventh paint.
            hitType = 3;
            assets.renderEffect(this, hitType);
            switch (hitType){
                case 0: {
                    frameLimit = 15;
                    break;
                }
                case 1:
                case 2: {
                    frameLimit = 12;
                    break;
                }
                case 3: {
                    frameLimit = 10;
                    break;
                }
                case 4: {
                    frameLimit = 15;
                    break;
                }
            }
            width = 0;
            canJump = true;
            return;
        }
        Utils.drawImageAt(g, GameClock.iconImage, screenX - GameClock.iconImage.getWidth() / 2, screenY - GameClock.iconImage.getHeight() / 2);
        // The bar is 30 pixels at full hp: hp 50, maxHp 200 gives 150000 / 200 / 100 = 7.
        final int barWidth = 100 * (enemyRecord.hp * 30) / enemyRecord.maxHp / 100;
        // Flying enemies lift the bar by the shared heightOffset.
        if (hpBarVisible) GameClock.drawPanel(g, x - 15, y - getOffsetY(0) - 5 - (enemyRecord.flying ? GameClock.heightOffset : 0), 30, barWidth, 6, 2505282, 32356, 10354438);
        draw(g, screenX, screenY);
        advance();
        if (score == 0) GameClock.drawUnitSprite(g, this);
        if ((state == 0 || state == 1))
        {
            int dy = 0;
            if (attacking) dy = 30;
            int labelOffset = 10;
            // Owners with typeId 3004 place their markers 15 rather than 10 above the sprite.
            if (owner.typeId == 3004) labelOffset = 15;
            if (hitX > 0) GameClock.drawBuffUp(g, posX - getOffsetX(0) / 4, -dy + posY - getOffsetY(0) - labelOffset - (hitY > 0 ? 15 : 0));
            if (hitY > 0) GameClock.drawBuffDown(g, posX - getOffsetX(0) / 4, -dy + posY - getOffsetY(0) - labelOffset);
            if (attacking) GameClock.draw(g, posX + getOffsetX(0) / 4, posY - getOffsetY(0) - labelOffset);
        }
        if (timer2 > 0){
            enemyRecord.hp += timer2;
            timer2 = 0;
            if (enemyRecord.hp > enemyRecord.maxHp) enemyRecord.hp = enemyRecord.maxHp;
        }
        if (cost > 0){
            enemyRecord.mp -= cost;
            cost = 0;
        }
        // hpBarVisible is set after the bar is drawn and cleared on the next paint without damage,
        // so the bar appears on the one frame after each hit.
        if (pendingDamage > 0){
            enemyRecord.hp -= pendingDamage;
            pendingDamage = 0;
            if (enemyRecord.hp < 0) enemyRecord.hp = 0;
            hpBarVisible = true;
        }
        else {
            hitCount = 0;
            pendingDamage = 0;
            hpBarVisible = false;
            // Death is entered once: scores 8 and 6 are excluded, and the next paint sees score 8
            // and starts the effect.
            if (score != 8 && score != 6 && enemyRecord.hp <= 0)
            {
                setMode((byte)1);
                setAnimation(8);
                width = 0;
            }
        }
        // The else binds to the inner if, so while score is 8 invincible keeps its last value.
        if (score != 8) if (enemyRecord.hp - velocityX <= 0) invincible = true;
        else invincible = false;
        // health / 10 and health % 10 each show only when 1 to 3: health 21 draws frameTable[1],
        // then frameTable[3] shifted right by frameTable[2][2].
        if(health / 10 > 0 && health / 10 <4)
        	Utils.drawImageWithRect(g, assets.signImage, posX + 20, posY - 80, assets.frameTable[health/10 - 1]);
        if(health %10 >0 && health % 10 <4)
        	Utils.drawImageWithRect(g, assets.signImage, posX + 20 + assets.frameTable[health/10][2], posY - 80, assets.frameTable[health%10 + 2]);
    }

    /**
     * Ids 0, 18 and 6 give row 2 for a boss and 0 otherwise, 3 gives 1, 4 and 5 give 2, other
     * listed ids give 0; unlisted ids keep the previous targetY.
     */
    public final void setAnimation(final int id)
    {
        score = id;
        switch (id){
            case 0:
            case 18: {
                if (!boss) targetY = 0;
                else targetY = 2;
                break;
            }
            case 1: {
                targetY = 0;
                break;
            }
            case 2: {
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
            case 5: {
                targetY = 2;
                break;
            }
            case 6: {
                if (!boss) targetY = 0;
                else targetY = 2;
                break;
            }
            case 7: {
                targetY = 0;
                break;
            }
            case 8: {
                targetY = 0;
                break;
            }
            case 9: {
                targetY = 0;
                break;
            }
            case 10: {
                targetY = 0;
                break;
            }
            case 11: {
                targetY = 0;
                break;
            }
        }
        setSequence(targetY, getMode());
    }

    /**
     * Each getter adds an enemy bonus to a sprite modifier: hitX here, hitY in getRange, hitW in
     * getCooldown.
     */
    public final int getSpeed()
    {
        return enemyRecord.attackBonus + hitX;
    }

    public final int getRange()
    {
        return enemyRecord.speedBonus + hitY;
    }

    public final int getCooldown()
    {
        return enemyRecord.defenseBonus + hitW;
    }
}
