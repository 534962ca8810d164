package dream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import unnamed.Animation;
import unnamed.CommandList;
import unnamed.GameClock;
import unnamed.Hero;
import unnamed.ItemData2;
import unnamed.KeyState;
import unnamed.MapScene;
import unnamed.Monster2;
import unnamed.Scene;
import unnamed.ScriptData;
import unnamed.ScriptTable;
import unnamed.SpriteSheet;
import unnamed.TextLayout;
import unnamed.Unit;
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

    /** Consumable items, ids 0-99, and equipment, ids 100-199. */
    public static ScriptData skillTable;
    public static ItemData2 equipment;

    /** The party's equipment and key items, {id, count}: ids 100-199 and 200-299. */
    public static CommandList flagRecords = new CommandList(), highFlagRecords = new CommandList();

    /** The party: every hero, searched after the scene's own units. */
    public static CommandList globalUnits = new CommandList();

    /** The map: tiles, units, camera and effects. */
    public static MapScene map;

    /** Map descriptions (key, name, number, -, colour spec) and colour rows (key, names, values). */
    public static String[] mapInfo, colorInfo;
    public static int mapInfoColumns = 5, colorInfoColumns = 3;

    /** The map is dark, grey, or the leader is transformed or lifted. */
    public static boolean darkness, grayscale, transformed, liftLeader;
    public static int darknessColor;

    /** Marks under units that can be fought and the shadow under some monsters. */
    public static Image markerImage, shadowImage;

    /** The marker over the unit the player can talk to. */
    public static Animation targetMarker;

    /** Battle messages, shown in a note box. */
    public static Scene messages;

    /** The system menu with the save screen. */
    public static MenuScreen menuScreen;

    /** The save slot in use and the battle being fought. */
    public static int saveSlot, battleId;

    /** Shown while a battle runs fast or by itself. */
    public static SpeedIcon speedIcon = new SpeedIcon();

    /** The game is paused: map monsters and the battle stand still. */
    public static boolean paused;

    /** Speakers: id, name, face image under /face ("null" for none). */
    public static String[] speakerInfo;

    /** The dialog text file in use, the event a battle resumes and a scene's wait. */
    public static String dialogPath;
    public static int eventIndex, sceneDelay;

    /** The narrowest note box. */
    public static int minBoxWidth = 160;

    /** A screen effect a script turned on, and a picture shown until a fade-out ends. */
    public static boolean overlayActive, overlayPending;
    public static int overlayValue;
    public static Image pendingImage;

    /** Values scripts set and adjust. */
    public static int[] sceneValues = new int[64];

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

    /** A dialog is open over the battle, which waits for it. */
    public boolean dialogOpen;

    /** A screen wipe: it runs from transitionTick 0 to transitionEnd; direction 1 opens, 0 closes. */
    public boolean transitioning;
    public int transitionTick, transitionEnd;
    private int transitionDirection;

    /** The scene's own units, the map monsters, the hero the keys move and the unit in reach. */
    public CommandList units = new CommandList(), mapMonsters = new CommandList();
    public Hero player;
    public Unit target;

    /** The nearest unit is not marked as the one to talk to. */
    public boolean targetingLocked;

    /** The canvas the game runs on. */
    private static GameState canvas;

    /** The cutscene and battle engine scripts drive. */
    public GameClock scene;

    /** The unit the camera follows. */
    public Unit selectedUnit;

    /**
     * A scripted move: mode 5 places a unit, 3 and 4 move one along a path; spawning and moving
     * hold while one runs.
     */
    public int mode;
    public boolean spawning, moving;
    private int spawnId, spawnX, spawnY;

    /** The music a scene asked for. */
    public int musicTrack;
    public boolean musicChanged;

    /** Flags scripts set, numbered from 1 in the scripts. */
    public boolean[] flags = new boolean[32];

    private Player music;

    /** A buffer drawn over the screen. */
    public Image overlayBuffer;
    public Graphics overlayGraphics;

    /** A fade to black, counted in frames, and the scene a script asked for. */
    private int fadeTicks = -1;
    private int sceneIndex, sceneTicks;

    private volatile boolean running;

    public GameState() {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        keys = new KeyState();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loadData();
        canvas = this;
        hudFont = new TextLayout(font.getHeight());
        markerImage = Utils.loadImage("/UI/mark.png");
        shadowImage = Utils.loadImage("/shadow.png");
        targetMarker = new Animation(new SpriteSheet("/UI/target.j10"));
        menuScreen = new MenuScreen();
        map = new MapScene(this);
        messages = new Scene(this);
        scene = new GameClock(this);
    }

    /** The game's tables, from /script. */
    static void loadData() {
        heroData = Utils.loadShortBinary("/script/hero");
        heroInfo = Utils.loadStringMatrix("/script/hero_des.txt");
        monsterTable = Utils.loadShortBinary("/script/monster");
        enemyNameTable = Utils.loadStringMatrix("/script/monster_des.txt");
        levelTable = Utils.loadShortBinary("/script/level");
        npcInfo = Utils.loadStringMatrix("/script/npc_des.txt");
        speakerInfo = Utils.loadStringMatrix("/script/talk_des.txt");
        statTable = Utils.loadShortTable("/script/ui_rect.txt");
        iconTable = Utils.loadShortTable("/script/face_rect.txt");
        skillData = new ScriptTable("skill");
        skillTable = new ScriptData("item");
        equipment = new ItemData2("equip");
    }

    /** A dropped or bought item goes to the list of its id range, stacking with the same id. */
    public static void addItem(int id, int count) {
        CommandList list = id < 100 ? items : id < 200 ? flagRecords : highFlagRecords;
        for (int i = 0; i < list.size(); i++) {
            int[] entry = (int[]) list.get(i);
            if (entry[0] == id) {
                entry[1] += count;
                return;
            }
        }
        list.add(new int[]{id, count});
    }

    public static String itemName(int id) {
        return id < 100 ? skillTable.getName(id) : equipment.getName(id);
    }

    /** Slot 1 of a spawn is granted when the roll is under its chance, each later slot half as often. */
    public static boolean rollChance(int chance, int slot, int roll) {
        return roll < chance / slot;
    }

    /** A spawn slot's amount is stored as it is. */
    public static int resolveAmount(int code) {
        return code;
    }

    /** A straight walk from (dir, frame) to (frameTimer, direction) in moveSpeed steps. */
    public static void startChase(Unit unit) {
        unit.jumpPower = 0;
        if (unit.moveSpeed < 1) {
            unit.moveSpeed = 1;
        }
    }

    /** One step of the straight walk; true on the step that reaches the end. */
    public static boolean hasArrived(Unit unit) {
        unit.jumpPower++;
        unit.posX = unit.dir + (unit.frameTimer - unit.dir) * unit.jumpPower / unit.moveSpeed;
        unit.posY = unit.frame + (unit.direction - unit.frame) * unit.jumpPower / unit.moveSpeed;
        return unit.jumpPower >= unit.moveSpeed;
    }

    /**
     * One step of a walk to a tile along the path MapScene finds; team is 1 once the unit stands
     * on the tile or no way leads there.
     */
    public static void walkMonsterTo(Unit unit, int tileX, int tileY, int algorithm) {
        if (unit.statusList == null || unit.statusList.size() > 0
                && (((int[]) unit.statusList.firstElement())[0] != tileX || ((int[]) unit.statusList.firstElement())[1] != tileY)) {
            MapScene.assignPath(unit, tileX, tileY, algorithm);
            if (unit.statusList == null) {
                unit.team = 1;
                return;
            }
        }
        if (unit.statusList.size() == 0) {
            unit.statusList = null;
            unit.team = 1;
            return;
        }
        int[] step = (int[]) unit.statusList.lastElement();
        int x = (step[0] << 4) + 8;
        int y = (step[1] << 4) + 8;
        unit.posX += x > unit.posX ? Math.min(2, x - unit.posX) : -Math.min(2, unit.posX - x);
        unit.posY += y > unit.posY ? Math.min(2, y - unit.posY) : -Math.min(2, unit.posY - y);
        if (unit.posX == x && unit.posY == y) {
            unit.statusList.removeElementAt(unit.statusList.size() - 1);
        }
    }

    /** Pushes part of the screen to the display. */
    public static void flushRegion(int x, int y, int width, int height) {
        canvas.flushGraphics(x, y, width, height);
    }

    /** Starts a screen wipe of height / speed ticks. */
    public final void startTransition(int speed, int x, int y, int direction) {
        transitioning = true;
        transitionTick = 0;
        transitionEnd = getHeight() / speed;
        transitionDirection = direction;
    }

    /** A running wipe covers the screen from top and bottom, closing or opening. */
    private void stepTransition(Graphics g) {
        if (!transitioning) {
            return;
        }
        int covered = (getHeight() / 2) * transitionTick / transitionEnd;
        if (transitionDirection == 1) {
            covered = getHeight() / 2 - covered;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), covered);
        g.fillRect(0, getHeight() - covered, getWidth(), covered);
        if (++transitionTick > transitionEnd) {
            transitioning = false;
        }
    }

    /** A speaker's name (column 1) or face image (column 2). */
    public static String lookupText(int id, int column) {
        return findRow(speakerInfo, 3, id, column);
    }

    /** Lays out section type, number line of a text file in the box; returns its page count. */
    public static int layoutText(String path, TextLayout box, int type, int line, int width, int height) {
        box.loadTextWithSuffix(path, type, "" + line);
        box.layoutText(font, 1, width, height);
        return box.getPageCount();
    }

    /** Lays out a section in the shared text box; returns the height of its text. */
    public static int measureText(String path, int type, int line, int width, int height) {
        layoutText(path, hudFont, type, line, width, height);
        return hudFont.getHeight();
    }

    public static void drawTextBox(TextLayout box, int page, int x, int y, int mode, int color) {
        box.animColor = color;
        box.paintMode(graphics, page, x, y, mode);
    }

    /** A unit plays sequence from once; isUnitIdle tells when it has finished. */
    public static void drawBox(Unit unit, int from, int to, int color, int one, int effect) {
        unit.animator.setState(from, 0, (byte) 1);
    }

    public static boolean isUnitIdle(Unit unit) {
        return unit.animator == null || unit.animator.isFinished();
    }

    /** Scripts set a value, or add to it. */
    public static void setTileOffsetValue(int index, int value) {
        sceneValues[index] = value;
    }

    public static void setSceneOffsetValue(int index, int value) {
        sceneValues[index] += value;
    }

    /** The index in the scene's units of the unit with this script id, or -1. */
    public final int findUnitIndex(int id) {
        for (int i = 0; i < units.size(); i++) {
            if (((Unit) units.get(i)).currentState == id) {
                return i;
            }
        }
        return -1;
    }

    /** Starts placing a unit (place set) at a pixel position, or clears a placement. */
    public final void spawnUnit(int id, int y, int x, boolean place) {
        spawnId = id;
        spawnX = x;
        spawnY = y;
        spawning = place;
    }

    /** Places the unit a placement waits for. */
    private void updatePlacement() {
        if (!spawning) {
            return;
        }
        int index = findUnitIndex(spawnId);
        if (index >= 0) {
            ((Unit) units.get(index)).setPosition(spawnX, spawnY);
        }
        spawning = false;
    }

    /** Moves the camera to a tile. */
    public final void moveCamera(int x, int y) {
        selectedUnit = null;
        MapScene.setCameraX(x << 4);
        MapScene.setCameraY(y << 4);
    }

    /** The player's draw layer. */
    public final void setLayer(int layer) {
        player.animEnd = layer;
    }

    /** Scene values scripts set, adjust, set in threes and pick by mode. */
    public final void setSceneParam(int index, int value) {
        sceneValues[index] = value;
    }

    public final void setSceneState(int index, int value) {
        sceneValues[index] += value;
    }

    public final void setSceneRectValue(int index, int first, int second) {
        sceneValues[index] = first;
        sceneValues[index + 1] = second;
    }

    public final void setAmbientVolumeValue(int value) {
        sceneValues[0] = value;
    }

    /** Whether the save slot holds a game. */
    public final boolean hasSaveSlot(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("ice_script_save", false);
            try {
                return store.getRecordSize(slot) > 0;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** A note box frame. */
    public final void drawFrame(int x, int y, int width, int height) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(GameConfig.HIGHLIGHT_COLORS[2]);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(GameConfig.HIGHLIGHT_COLORS[0]);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /** The dialog panel, its colours given from dark to light, with the speaker's name on top. */
    public final void drawPanel(int x, int y, int width, int height, int[] colors, String title) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        for (int i = 0; i < colors.length; i++) {
            graphics.setColor(colors[i]);
            graphics.fillRect(x + i, y + i, width - 2 * i, height - 2 * i);
        }
        if (title != null) {
            drawOutlinedText(title, x + 4, y + 2, Graphics.LEFT | Graphics.TOP, 0, 0xffffff);
        }
    }

    /** Fades the screen to black over ten frames. */
    public final void startFadeOut() {
        fadeTicks = 0;
    }

    public final boolean isFadeOutDone() {
        return fadeTicks >= 10;
    }

    /** The scene a script asked for is ready after the given wait. */
    public final void setSceneIndex(int index) {
        sceneIndex = index;
        sceneTicks = 0;
    }

    public final boolean isSceneReady(int delay) {
        return ++sceneTicks > delay;
    }

    /** Loads a MIDI track, looping if asked; refresh starts it. */
    public final void playMusic(String path, boolean loop) {
        if (music != null) {
            music.close();
        }
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            music.realize();
            music.setLoopCount(loop ? -1 : 1);
        } catch (Exception e) {
            music = null;
        }
    }

    public final void refresh() {
        if (music != null) {
            try {
                music.start();
            } catch (MediaException e) {
            }
        }
    }

    public final void setTarget(Unit unit) {
        target = unit;
    }

    /** Takes the unit with this script id out of the scene and off the map. */
    public final void removeUnit(int id) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.get(i);
            if (unit.currentState == id) {
                units.removeElementAt(i);
                map.removeEntity(unit);
                return;
            }
        }
    }

    /** Outlined text centred on x, y. */
    public final void drawText(int x, int y, String text, int style) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        drawOutlinedText(text, x, y - font.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 0, 0xffffff);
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
        if (player == null) {
            enterFirstMap();
        }
        running = true;
        new Thread(this).start();
    }

    /** The party's leader, hero 1001, steps into the first map. */
    void enterFirstMap() {
        player = new Hero(1001, 168, 248, 0);
        player.recalcStats();
        player.onInit();
        player.loadSprite(2);
        player.animEnd = 15;
        globalUnits.add(player);
        map.loadMap("/map/m01.map", 240, 320);
        map.setMode(map.getValue());
        map.addEntity(player);
        selectedUnit = player;
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            frame();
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

    /** One frame: the keys, then the map. */
    void frame() {
        keys.update();
        Graphics g = graphics;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (player != null) {
            if (!paused) {
                walk();
            }
            updatePlacement();
            if (selectedUnit != null) {
                map.centerCameraOn(selectedUnit);
            }
            map.paint(g);
        }
        stepTransition(g);
    }

    /**
     * The arrow keys turn the leader and walk him 4 px a frame; a unit in the way is pushed, and
     * a wall turns him along it.
     */
    private void walk() {
        int direction = keys.isKeyDown(16388) ? 3 : keys.isKeyDown(131328) ? 0 : keys.isKeyDown(32784) ? 1
                : keys.isKeyDown(65600) ? 2 : -1;
        if (direction < 0) {
            player.update(0);
            return;
        }
        player.level = direction;
        int other = map.findCollidingEntity(player, direction, 6);
        if (other < 0 && map.canMove(player, 4, direction, 12, 5)) {
            player.posX += direction == 1 ? -4 : direction == 2 ? 4 : 0;
            player.posY += direction == 3 ? -4 : direction == 0 ? 4 : 0;
        } else if (other < 0 || !map.tryMoveEntity(player, other, 4)) {
            map.turnEntity(player, 4, direction);
        }
        player.update(1);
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
