package dream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.CommandList;
import unnamed.KeyState;
import unnamed.ScriptTable;
import unnamed.TextLayout;
import unnamed.Utils;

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

    /** Heroes: 30 shorts a hero (see Hero), and 4 strings a hero: name, title, map and battle sheets. */
    public static short[] heroData;
    public static String[] heroInfo;

    /** Enemies: 29 shorts an enemy (see Enemy), and 3 strings an enemy: id, name, sheet. */
    public static short[] monsterTable;
    public static String[] enemyNameTable;

    /** Per level: the exp to the next level, then the exp an enemy of kind 1 and of kind 2 gives. */
    public static short[] levelTable;

    /** Map characters: id, name, sheet. */
    public static String[] npcInfo;

    /** Bought features, by their GameConfig.HELP_LABELS index; none until a purchase sets one. */
    public static boolean[] features = new boolean[GameConfig.HELP_LABELS.length];

    /** Set while an enemy with an animation flag loads its sheet. */
    public static boolean loadingFlag;

    /** The state a scene change goes to. */
    public static int nextState;

    public boolean sceneChanging, gameOver, needsRedraw;

    private volatile boolean running;

    public GameState() {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        keys = new KeyState();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loadData();
    }

    /** The game's tables, from /script. */
    static void loadData() {
        heroData = Utils.loadShortBinary("/script/hero");
        heroInfo = Utils.loadStringMatrix("/script/hero_des.txt");
        monsterTable = Utils.loadShortBinary("/script/monster");
        enemyNameTable = Utils.loadStringMatrix("/script/monster_des.txt");
        levelTable = Utils.loadShortBinary("/script/level");
        npcInfo = Utils.loadStringMatrix("/script/npc_des.txt");
        skillData = new ScriptTable("skill");
    }

    public static boolean hasFeature(int feature) {
        return features[feature];
    }

    /** A hero's sheet: column 2 on the map, 3 in battle. */
    public static String getResourceName(int heroTypeId, int column) {
        return heroInfo[(heroTypeId - 1001) * 4 + column];
    }

    public static String getEnemyResource(int enemyId, int variant) {
        return findRow(enemyNameTable, 3, enemyId, 2);
    }

    public static String npcFileCode(int typeId, int column) {
        return findRow(npcInfo, 3, typeId, column);
    }

    /** The cell in column of the row whose first cell is id, in a table of width columns. */
    private static String findRow(String[] table, int width, int id, int column) {
        for (int row = 0; row < table.length / width; row++) {
            if (Integer.parseInt(table[row * width]) == id) {
                return table[row * width + column];
            }
        }
        return null;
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
