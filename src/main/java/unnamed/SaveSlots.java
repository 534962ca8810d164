/*
 * An effect object built on Monster: every constructor sets isEffect, and paint draws it at posX,
 * posY and steps its animation once per call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * posX and posY hold the draw position, copied from x and y by the constructors.
 */
public final class SaveSlots extends Monster {

    public int frameWidth,  frameHeight,  offsetX,  offsetY,  originX,  originY;
    public boolean visible = true;
    public int speedX,  speedY,  accelX,  accelY,  rotation;
    public boolean flipped2;
    public int startX,  startY,  lifeTime;
    public boolean looping;
    public int alpha,  layer;
    public Image image;
    public int halfHeight, spriteIndex, age, fadeTick, fadeDuration, delay, targetIndex;
    public int frameW, textColor, textColor2;
    public boolean trail, started;
    public int amount, linkIndex;
    /** Drawn at posX, posY apart from its depth position x, y. */
    public boolean hasPosition;
    public boolean canHit, landed;
    public static boolean lightning;

    public SaveSlots(SpriteSheet sprite) {
        super(sprite);
        isEffect = true;
    }

    public SaveSlots(int xv, int yv) {

        x = xv;
        y = yv;

        posX = x;
        posY = y;
        isEffect = true;
    }

    public SaveSlots(SpriteSheet sprite, int xv, int yv) {
        super(sprite);

        x = xv;
        y = yv;

        posX = x;
        posY = y;
        isEffect = true;
    }

    public final void paint(Graphics g) {
        // Level -19 hides the effect without advancing its animation.
        if (level == -19) {
            return;
        }
        draw(g, posX, posY);
        advance();

        switch (getSequence()) {
            default:
                break;
            case 2:
                // When sequence 2 finishes, score is set to 11, the same field setAnimation writes
                // an animation index into.
                if (isFinished()) {
                    score = 11;
                }
                break;
        }
    }

    public final void setAnimation(int index) {
        score = index;
    }
}
