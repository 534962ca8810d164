package dream;

import javax.microedition.lcdui.Graphics;

/**
 * The mark shown while a battle runs fast or by itself.
 */
public final class SpeedIcon {

    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    /** Two arrows in the top right corner. */
    public void draw(Graphics g, int screenWidth) {
        if (active) {
            // Drawing is clipped to a 20-pixel strip along the top. The text ends 4 pixels from
            // the right edge.
            g.setClip(0, 0, screenWidth, 20);
            g.setColor(0xffffff);
            g.drawString(">>", screenWidth - 4, 2, Graphics.RIGHT | Graphics.TOP);
        }
    }
}
