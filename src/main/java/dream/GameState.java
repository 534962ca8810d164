package dream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.CommandList;
import unnamed.KeyState;
import unnamed.ScriptTable;
import unnamed.TextLayout;

/**
 * The game's canvas: it owns the game loop (tick, update, paint, flush) and the state the parts share.
 */
public final class GameState extends GameCanvas implements Runnable {

    /** Milliseconds a frame takes at least. */
    private static final int FRAME_TIME = 50;

    /** Graphics of the canvas's off-screen buffer, drawn each frame. */
    public static Graphics graphics;

    /** Key state, fed by key presses and releases, polled once a frame. */
    public static KeyState keys;

    /** A menu is open: key '5' then acts as its own key. */
    public static boolean menuOpen;

    /** The current scene id. */
    public static int sceneId;

    /** Rows filled by Utils.loadIndexedStringTable. */
    public static int[][] indexTable;

    /** The UI font. */
    public static Font font;

    /** UI rectangles {x, y, width, height} in /UI/ui_2.png. */
    public static short[][] statTable;

    /** Face crops {x, y, width, height} in /face/image.png, by hero index. */
    public static short[][] iconTable;

    /** The shared text box for banners. */
    public static TextLayout hudFont;

    /** Path of the text file whose sections the battle banners show. */
    public static String titleFont;

    /** The skill table. */
    public static ScriptTable skillData;

    /** The party's battle items, {id, count}. */
    public static CommandList items;

    /** The state a scene change goes to. */
    public static int nextState;

    public boolean sceneChanging, gameOver, needsRedraw;

    private volatile boolean running;

    public GameState() {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        keys = new KeyState();
    }

    public final void setScene(int scene) {
        sceneId = scene;
        sceneChanging = false;
    }

    /** Text with a one-pixel outline. */
    public static void drawOutlinedText(String text, int x, int y, int anchor, int outlineColor, int textColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    /** A list window's scroll bar: the track, and a thumb over the rows first..last of the list. */
    public static void drawScrollFrame(CommandList list, Graphics g, int x, int y, int width, int height,
            int first, int last, int visibleRows, int trackColor, int thumbColor) {
        g.setClip(x, y, width + 1, height + 1);
        g.setColor(trackColor);
        g.fillRect(x, y, width, height);
        int rows = Math.max(list.size(), visibleRows);
        g.setColor(thumbColor);
        g.fillRect(x + 1, y + height * first / rows, width - 2, Math.max(2, height * (last - first + 1) / rows));
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            keys.update();
            draw(graphics);
            flushGraphics();
            long wait = FRAME_TIME - (System.currentTimeMillis() - frameStart);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected final void keyPressed(int keyCode) {
        int action = KeyState.toGameAction(keyCode);
        if (action != -1) {
            keys.pressKey(action);
        }
    }

    protected final void keyReleased(int keyCode) {
        int action = KeyState.toGameAction(keyCode);
        if (action != -1) {
            keys.releaseKey(action);
        }
    }
}
