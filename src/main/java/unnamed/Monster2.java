/*
 * Drives a map character that is either a wandering monster (typeId 0) or an NPC with a sprite
 * named from its info row. act runs one tick of its state machine, and draw renders it. The field
 * attack holds the current state and speed holds the animation sequence. update switches state and
 * picks the matching sequence. A defeated monster (state 7) plays a row-scatter effect in draw and
 * then calls hide. act counts down while it is hidden, respawns it at a random spot and blinks it
 * before normal wandering resumes.
 */
package unnamed;

import dream.GameState;
import javax.microedition.lcdui.Graphics;

public final class Monster2 extends Unit {
    /**
     * Ticks left before the next wander target is chosen.
     */
    private int waitTimer;
    private int shakeStep;
    private int[] shakeOffsets;
    public boolean hidden;
    public boolean hiding;
    private int hideCount;
    public boolean dormant;
    public boolean noRespawn;
    /**
     * Shared countdown: ticks until respawn while hidden, and ticks between blink toggles while
     * hiding.
     */
    private int timer;
    /** A map character's talk: its text file, its dialogs and the one it plays next. */
    public String talkPath;
    public int[][][] talk;
    public int talkIndex;

    public Monster2(int monsterState, int typeId) {
        currentState = monsterState;
        // currentState -2 selects the special monster sprite, and anything else selects the normal
        // one. The random starting frame keeps monsters from animating in step.
        if (typeId == 0) {
            this.typeId = 0;
            if (currentState == -2)
                animator = new Animation(new SpriteSheet("/npc/chr_map_guaisp.j10"));
            else
                animator = new Animation(new SpriteSheet("/npc/chr_map_guaiwu.j10"));
            animator.setFrame(Utils.randomInt(0, animator.getFrame()));
            moveType = 3;
            super.loadFlags(0);
        } else {
            animator = new Animation(new SpriteSheet("/npc/" + GameState.npcInfoColumn(typeId, 2) + ".j10"));
            animator.setState(speed, 1, (byte) 0);
            attack = 0;
            posX = 0;
            posY = 0;
            this.typeId = typeId;
            super.loadFlags(this.typeId);
        }
    }

    public final void reloadSprite() {
        if (typeId == 0) {
            if (currentState == -1)
                animator = new Animation(new SpriteSheet("/npc/chr_map_guaiwu.j10"));
            else
                animator = new Animation(new SpriteSheet("/npc/chr_map_guaisp.j10"));
            animator.setFrame(Utils.randomInt(0, animator.getFrame()));
        } else {
            animator = new Animation(new SpriteSheet("/npc/" + GameState.npcInfoColumn(typeId, 2) + ".j10"));
            animator.setState(speed, 1, (byte) 0);
        }
    }

    public final void act() {
        // State 7 is advanced entirely by draw.
        if (attack == 7)
            return;
        if (hidden && !hiding) {
            // The increment cancels the decrement below, freezing the respawn countdown while
            // paused or in scene 33.
            if (GameState.paused || GameState.sceneId == 33)
                timer++;
            if (timer-- < 0 && (currentState == -1 || currentState == -2)) {
                hidden = false;
                canMove = true;
                hiding = true;
                timer = 2;
                // The respawn point is random within the x range ticks..hitTimer and the y range
                // cooldown..deathTimer.
                posX = Utils.randomInt(ticks, hitTimer);
                posY = Utils.randomInt(cooldown, deathTimer);
                // With noRespawn set the monster still reappears, but it keeps its current state
                // and sprite.
                if (!noRespawn) {
                    // 8% chance to respawn as the special variant
                    if (Utils.randomInt(1, 100) <= 8) {
                        currentState = -2;
                        reloadSprite();
                    } else {
                        currentState = -1;
                        reloadSprite();
                    }
                }
            }
            return;
        } else if (hiding) {
            // blink a few times after reappearing
            if (timer-- < 0) {
                hidden = !hidden;
                timer = 2;
                if (hideCount++ > 5) {
                    hideCount = 0;
                    hiding = false;
                    hidden = false;
                }
            }
            if (hidden)
                return;
        }
        if (!GameState.paused) {
            if (typeId != 0) {
                switch (attack) {
                    case 0:
                        waitTimer--;
                        // A moveType of 0 keeps the NPC standing still.
                        if (waitTimer <= 0 && moveType != 0) {
                            walkFromX = posX;
                            frame = posY;
                            walkToX = Utils.randomInt(ticks, hitTimer);
                            walkToY = Utils.randomInt(cooldown, deathTimer);
                            // The step count is the distance divided by moveType. For example, a
                            // distance of 30 at moveType 3 gives 10 steps.
                            walkSteps = Utils.estimateDistance(walkFromX, frame, walkToX, walkToY) / moveType;
                            walkStep = 0;
                            attack = 1;
                            arrived = 0;
                            GameState.startChase(this);
                            break;
                        }
                        break;
                    case 1:
                        if (GameState.hasArrived(this)) {
                            attack = 0;
                            waitTimer = Utils.randomInt(1, 30);
                            break;
                        }
                        break;
                    case 12:
                        update(12);
                        break;
                }
                // Calling update every tick also reapplies the sequence for the current state.
                update(attack);
            }
            if (typeId == 0) {
                switch (attack) {
                    case 0:
                        waitTimer--;
                        if (waitTimer <= 0 && moveType != 0) {
                            // pick a walkable tile other than the current one
                            do {
                                // Pixel coordinates divided by 16 give tile coordinates. The loop
                                // retries until the tile is walkable and differs from the
                                // monster's own tile.
                                walkTileX = Utils.randomInt(ticks, hitTimer) / 16;
                                walkTileY = Utils.randomInt(cooldown, deathTimer) / 16;
                            } while (!GameState.map.isWalkable(walkTileX, walkTileY) || (walkTileX == posX / 16 && walkTileY == posY / 16));
                            walkStep = 0;
                            attack = 1;
                            arrived = 0;
                        }
                        break;
                    case 1:
                        GameState.walkMonsterTo(this, walkTileX, walkTileY, 1);
                        if (arrived == 1) {
                            attack = 0;
                            waitTimer = Utils.randomInt(0, 30);
                        }
                        break;
                    case 15:
                        GameState.walkMonsterTo(this, walkTileX, walkTileY, 3);
                        break;
                }
                update(attack);
            }
            if (animator != null)
                animator.advance();
        }
    }

    public final void draw(Graphics gr) {
        if (!hidden && animator != null) {
            // In scene 33, wandering monsters in state -1 or -2 are not drawn.
            if (GameState.sceneId == 33 && currentState < 0)
                if (typeId == 0)
                    return;
            if (attack != 7) {
                // The shadow is centred on the position and shifted 5 px down.
                if (typeId == 24 && animator.getSequence() == 1)
                    Utils.drawImageAt(gr, GameState.shadowImage, posX - MapScene.cameraX - GameState.shadowImage.getWidth() / 2, posY - MapScene.cameraY - GameState.shadowImage.getHeight() / 2 + 5);
                animator.draw(gr, posX - MapScene.cameraX, posY - MapScene.cameraY);
                return;
            }
            // death effect: parts drift apart horizontally, then the monster hides
            for (int y = 0; y < animator.getOffsetY(speed); y++)
                animator.drawFrameAligned(gr, posX - MapScene.cameraX + (shakeStep * shakeOffsets[y]), posY - MapScene.cameraY, speed, gold, 0, y, animator.getOffsetX(speed), 1);
            // The check is true on the seventh drawn frame. The monster then hides and returns to
            // state 0.
            if (shakeStep++ > 5) {
                shakeOffsets = null;
                hide();
                update(0);
            }
        }
    }

    /**
     * Hidden with a 250-tick countdown; act() then runs the respawn path. While hidden it blocks
     * no one.
     */
    public final void hide() {
        hidden = true;
        canMove = false;
        timer = 250;
    }

    public final void update(int newState) {
        attack = newState;
        switch (newState) {
            case 0:
                // The sequence is a base per state plus level. For typeId 0 it is forced to 0
                // below.
                speed = 0 + level;
                break;
            case 1:
                speed = 4 + level;
                break;
            case 7:
                shakeStep = 0;
                // The first row always shifts by 1. Each later row takes randomInt(-2, 2),
                // rejecting 0 and a repeat of the row above, so neighbouring rows never move
                // together.
                shakeOffsets = new int[animator.getOffsetY(speed)];
                shakeOffsets[0] = 1;
                for (int num = 1; num < shakeOffsets.length; num++)
                    do
                        shakeOffsets[num] = Utils.randomInt(-2, 2);
                    while (shakeOffsets[num] == 0 || shakeOffsets[num] == shakeOffsets[num - 1]);
                break;
            case 12:
                if (canRide) {
                    speed = 0 + level;
                    break;
                }
                break;
        }
        if (typeId == 0)
            speed = 0;
        // State 14 keeps the current animation sequence.
        if (newState != 14)
            if (animator != null)
                animator.setSequence(speed, (byte) 0);
    }

    /**
     * Always 0 for this unit, whatever the stat type.
     */
    public final int getBaseStat(byte statType) {
        return 0;
    }

    /**
     * Always 0 for this unit, whatever the stat type.
     */
    public final int getBonusStat(byte statType) {
        return 0;
    }
}
