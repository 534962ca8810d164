package dream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.KeyState;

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

    private volatile boolean running;

    public GameState() {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        keys = new KeyState();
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
