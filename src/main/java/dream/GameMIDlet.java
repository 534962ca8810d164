package dream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game's canvas, makes it current and runs its loop.
 */
public final class GameMIDlet extends MIDlet {

    private GameState game;

    protected void startApp() {
        // startApp runs again after every resume; the null check keeps a single canvas and a
        // single loop thread.
        if (game == null) {
            game = new GameState();
            Display.getDisplay(this).setCurrent(game);
            game.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }
}
