package dream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Animation;
import unnamed.CommandList;
import unnamed.Enemy;
import unnamed.FlagStore;
import unnamed.GameActions;
import unnamed.GameClock;
import unnamed.Hero;
import unnamed.ItemData2;
import unnamed.KeyState;
import unnamed.MapScene;
import unnamed.Monster2;
import unnamed.Scene;
import unnamed.ScriptData;
import unnamed.ScriptRunner;
import unnamed.ScriptRunner2;
import unnamed.ScriptTable;
import unnamed.SpriteSheet;
import unnamed.StringTable;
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

    /** The shops' rows, filled by Utils.loadIndexedStringTable. */
    public static int[][] shopRows;

    /** The UI font. */
    public static Font font;

    /** UI rectangles {x, y, width, height} in /UI/ui_2.png. */
    public static short[][] uiRects;

    /** Face crops {x, y, width, height} in /face/image.png, by hero index. */
    public static short[][] faceRects;

    /** The shared text box: battle banners and the note box. */
    public static TextLayout sharedTextBox;

    /** Path of the text file whose sections the battle banners show. */
    public static String bannerTextPath;

    /** The skill table. */
    public static ScriptTable skillData;

    /** Consumable items, ids 0-99, and equipment, ids 100-199. */
    public static ScriptData itemData;
    public static ItemData2 equipment;
    /** The names of the items 200-299 (StringTable.isSpecialId). */
    public static StringTable specialItems;

    /** The party's equipment and key items, {id, count}: ids 100-199 and 200-299. */
    public static CommandList equipItems = new CommandList(), keyItems = new CommandList();

    /** The party: every hero, searched after the scene's own units. */
    public static CommandList globalUnits = new CommandList();

    /** The map: tiles, units, camera and effects. */
    public static MapScene map;

    /**
     * Map descriptions (key, name, number, battle background, colour spec, enemies its monsters
     * bring) and colour rows (key, names, values).
     */
    public static String[] mapInfo, colorInfo;
    public static int mapInfoColumns = 6, colorInfoColumns = 3;

    /** The map is dark, grey, or the leader is transformed or lifted. */
    public static boolean darkness, grayscale, transformed, liftLeader;
    public static int darknessColor;

    /** Marks under units that can be fought and the shadow under some monsters. */
    public static Image markerImage, shadowImage;

    /** The marker over the unit the player can talk to. */
    public static Animation targetMarker;

    /** The cutscenes' stage: dialogue, the note box, the select window's boxes, walks and pictures. */
    public static Scene messages;

    /** The system menu with the save screen. */
    public static MenuScreen menuScreen;

    /** The save slot in use and the battle being fought. */
    public static int saveSlot = 1, battleId;

    /** Shown while a battle runs fast or by itself. */
    public static SpeedIcon speedIcon = new SpeedIcon();

    /** The game is paused: map monsters and the battle stand still. */
    public static boolean paused;

    /** Speakers: id, name, face image under /face ("null" for none). */
    public static String[] speakerInfo;

    /** The text file a script read, for talks and cutscenes; the event a battle resumes; a scene's wait. */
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

    /** The party's battle items, {id, count}: ids 0-99. */
    public static CommandList items = new CommandList();

    /** The event scripts: their progress, saved with the game. */
    public static ScriptRunner2 eventScripts;

    /** The cutscene a script plays. */
    public static ScriptRunner cutscenes;

    /**
     * The map a script loaded last, and whether it is a water map; a script's flying licence and
     * its label for the battle shop.
     */
    public static String currentMapName, fightShopList;
    public static boolean waterMap, flyingLicence;

    /** The music stops when the next scene is entered. */
    public static boolean pendingMusicStop;

    /** Dropped when a map or a menu is left. */
    public static Object tileCache, mapCache, menuCache;

    /** The size of the shop's and the select window's panel. */
    public static int panelWidth = 200, panelHeight = 160;

    /** The shop's images, shown while showUi is set. */
    public static Image nameBanner, uiBackground, uiTopImage;
    public static boolean showUi;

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

    /** Bought features, by their GameConfig.MENU_LABELS index; none until a purchase sets one. */
    public static boolean[] features = new boolean[GameConfig.MENU_LABELS.length];

    /** Set while an enemy with an animation flag loads its sheet. */
    public static boolean loadingFlag;

    /** The state a scene change goes to. */
    public static int nextState;

    public boolean sceneChanging, gameOver, needsRedraw;

    /** A dialog is open over the battle, which waits for it. */
    public boolean dialogOpen;

    /** The event scripts' world. */
    private GameActions world;

    /** The scene (an event script file) entered last and the one before; a script asked to enter another. */
    public String previousScene, currentScene;
    public boolean sceneChanged, sceneReady;
    public int sceneStep;

    /** A script asked for a save. */
    public boolean saveRequested;

    /** The loading tip a script chose, and that it changed. */
    public int loadingTip;
    public boolean loadingTipChanged;

    /** The select window: the option chosen (from 1), the ticks it has been open, its option count. */
    public int chosenOption, selectTicks;
    private int optionCount;

    /** The map character being talked to. */
    private Monster2 talking;

    /** The point of a cutscene's walk the unit goes to. */
    private int walkPoint;

    /** A battle runs, and the map monster that started it. */
    boolean battling;
    private Unit foe;

    /**
     * The shop: its tabs (enabled, the shown ones, the open one), the open tab's rows and the row
     * chosen, its panel's state and frame image, and whether the panel is drawn in full.
     */
    public boolean[] tabEnabled;
    public int[] visibleTabs;
    public int tabIndex, cursorIndex, panelState, menuScroll, scrollOffset;
    public CommandList activeMenu;
    public Image frameImage;
    public boolean showPanel, forceDraw;
    private int menuReturn;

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

    /** The battle, which a cutscene can hold and drive. */
    public GameClock battle;

    /** The unit the camera follows. */
    public Unit selectedUnit;

    /**
     * A scripted move: mode 5 places a unit, 3 and 4 move one along a path; spawning and moving
     * hold while one runs.
     */
    public int mode;
    public boolean spawning, moving;
    private int spawnId, spawnX, spawnY;

    /** The track (from 1, GameConfig.MUSIC_PATHS) a cutscene asked for; it starts on the next frame. */
    public int musicTrack;
    public boolean musicChanged;

    /** Flags scripts set, numbered from 1 in the scripts. */
    public boolean[] flags = new boolean[32];

    /** The music of the scene. */
    public Music sceneMusic = new Music();

    /** A buffer drawn over the screen. */
    public Image overlayBuffer;
    public Graphics overlayGraphics;

    /** A fade to black, counted in frames, and the frames a scene's wait has counted. */
    private int fadeTicks = -1;
    private int sceneTicks;

    private volatile boolean running;

    /** The store of the saved games, a record a slot; the scripts keep theirs in ice_script_save. */
    private static final String GAME_STORE = "ice_game_save";

    /** The script a new game starts with. */
    static final String START_SCRIPT = "/spa/start.spa";

    public GameState() {
        // With false, key events still reach keyPressed and keyReleased, which feed the key state.
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        keys = new KeyState();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loadData();
        // The canvas is set before the parts below are built, so static helpers that use it
        // (flushRegion, drawShopTab, closeShop) work from here on.
        canvas = this;
        sharedTextBox = new TextLayout(font.getHeight());
        markerImage = Utils.loadImage("/UI/mark.png");
        shadowImage = Utils.loadImage("/shadow.png");
        targetMarker = new Animation(new SpriteSheet("/UI/target.j10"));
        menuScreen = new MenuScreen();
        map = new MapScene(this);
        messages = new Scene(this);
        battle = new GameClock(this);
        eventScripts = new ScriptRunner2(3);
        world = new GameActions(this);
        // The event scripts need their world before the first step; enterFirstMap rebuilds the
        // runner and reattaches the same world.
        eventScripts.setWorld(world);
        cutscenes = new ScriptRunner();
        cutscenes.setGame(messages);
    }

    /** The game's tables, from /script. */
    static void loadData() {
        heroData = Utils.loadShortBinary("/script/hero");
        heroInfo = Utils.loadStringMatrix("/script/hero_des.txt");
        monsterTable = Utils.loadShortBinary("/script/monster");
        enemyNameTable = Utils.loadStringMatrix("/script/monster_des.txt");
        levelTable = Utils.loadShortBinary("/script/level");
        npcInfo = Utils.loadStringMatrix("/script/npc_des.txt");
        mapInfo = Utils.loadStringMatrix("/script/map_des.txt");
        colorInfo = Utils.loadStringMatrix("/script/map_color.txt");
        speakerInfo = Utils.loadStringMatrix("/script/talk_des.txt");
        uiRects = Utils.loadShortTable("/script/ui_rect.txt");
        faceRects = Utils.loadShortTable("/script/face_rect.txt");
        skillData = new ScriptTable("skill");
        itemData = new ScriptData("item");
        equipment = new ItemData2("equip");
        specialItems = new StringTable("special");
        shopTabs = Utils.loadIndexedStringTable("/script/shop.txt");
    }

    /** A dropped or bought item goes to the list of its id range, stacking with the same id. */
    public static void addItem(int id, int count) {
        // The id picks the list: 42 goes to items, 150 to equipItems, and 250 or anything from 200
        // up to keyItems.
        CommandList list = id < 100 ? items : id < 200 ? equipItems : keyItems;
        for (int i = 0; i < list.size(); i++) {
            int[] entry = (int[]) list.get(i);
            if (entry[0] == id) {
                entry[1] += count;
                // A negative count takes items away, and an entry that reaches zero or below
                // leaves the list.
                if (entry[1] <= 0) {
                    list.removeElement(entry);
                }
                return;
            }
        }
        list.add(new int[]{id, count});
    }

    /**
     * A hero puts on a piece of the party's equipment when he can wear it and has its level
     * (ItemData2.canEquip, getRequiredLevel); the piece he wore goes back to the party.
     */
    public static boolean equip(Hero hero, int id) {
        // maxMp2 is compared as the hero's level here, as saveGame and loadGame also store it.
        if (!equipment.canEquip(id, hero) || hero.maxMp2 < equipment.getRequiredLevel(id)) {
            return false;
        }
        // The worn ids are copied before applyItem changes them, so the comparison below finds the
        // slots that changed; a negative id is an empty slot and returns nothing.
        int[] worn = new int[hero.equipIds.length];
        System.arraycopy(hero.equipIds, 0, worn, 0, worn.length);
        equipment.applyItem(id, hero);
        addItem(id, -1);
        for (int i = 0; i < worn.length; i++) {
            if (worn[i] != hero.equipIds[i] && worn[i] >= 0) {
                addItem(worn[i], 1);
            }
        }
        return true;
    }

    public static String itemName(int id) {
        if (StringTable.isSpecialId(id)) {
            return specialItems.getText(id);
        }
        return id < 100 ? itemData.getName(id) : equipment.getName(id);
    }

    /**
     * Slot 1 of a spawn is granted when the roll (0 to 100) is at most its chance in percent, slot n
     * when it is at most chance / n.
     */
    public static boolean rollChance(int chance, int slot, int roll) {
        // Integer division, with slot from 1: at chance 60, slot 1 passes on a roll up to 60, slot
        // 2 up to 30, slot 3 up to 20. A slot of 0 divides by zero.
        return roll <= chance / slot;
    }

    /** A spawn slot's amount is stored as it is. */
    public static int resolveAmount(int code) {
        return code;
    }

    /** A straight walk from (walkFromX, frame) to (walkToX, walkToY) in walkSteps steps. */
    public static void startChase(Unit unit) {
        unit.walkStep = 0;
        // At least one step, so hasArrived never divides by zero.
        if (unit.walkSteps < 1) {
            unit.walkSteps = 1;
        }
    }

    /** One step of the straight walk; true on the step that reaches the end. */
    public static boolean hasArrived(Unit unit) {
        unit.walkStep++;
        // Linear steps: from x 0 to 40 in 4 steps gives 10, 20, 30, 40. Steps past walkSteps go
        // beyond the end, so callers stop on true.
        unit.posX = unit.walkFromX + (unit.walkToX - unit.walkFromX) * unit.walkStep / unit.walkSteps;
        unit.posY = unit.frame + (unit.walkToY - unit.frame) * unit.walkStep / unit.walkSteps;
        return unit.walkStep >= unit.walkSteps;
    }

    /**
     * One step of a walk to a tile along the path MapScene finds; arrived is 1 once the unit stands
     * on the tile or no way leads there.
     */
    public static void walkMonsterTo(Unit unit, int tileX, int tileY, int algorithm) {
        // The path's first element is its goal and its last is the next node, so a path is rebuilt
        // when there is none or its goal is another tile. An empty path is kept as it is and means
        // arrival.
        if (unit.path == null || unit.path.size() > 0
                && (((int[]) unit.path.firstElement())[0] != tileX || ((int[]) unit.path.firstElement())[1] != tileY)) {
            MapScene.assignPath(unit, tileX, tileY, algorithm);
            if (unit.path == null) {
                unit.arrived = 1;
                return;
            }
        }
        if (unit.path.size() == 0) {
            unit.path = null;
            unit.arrived = 1;
            return;
        }
        int[] step = (int[]) unit.path.lastElement();
        // Tile to pixel centre with 16-px tiles: tile 3 gives 3*16+8 = 56.
        int x = (step[0] << 4) + 8;
        int y = (step[1] << 4) + 8;
        // At most 2 px per axis a call, never past the node; a node is dropped only when the unit
        // stands exactly on it.
        unit.posX += x > unit.posX ? Math.min(2, x - unit.posX) : -Math.min(2, unit.posX - x);
        unit.posY += y > unit.posY ? Math.min(2, y - unit.posY) : -Math.min(2, unit.posY - y);
        if (unit.posX == x && unit.posY == y) {
            unit.path.removeElementAt(unit.path.size() - 1);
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
        // Speed must be from 1 up to the height, or stepTransition divides by zero: a height of
        // 320 at speed 8 gives 40 ticks.
        transitionEnd = getHeight() / speed;
        transitionDirection = direction;
    }

    /** A running wipe covers the screen from top and bottom, closing or opening. */
    private void stepTransition(Graphics g) {
        if (!transitioning) {
            return;
        }
        // Each band covers half the height times tick/end: at tick 10 of 40 on a 320-px screen, 40
        // px top and bottom. Direction 1 inverts this, so the screen starts covered and opens.
        int covered = (getHeight() / 2) * transitionTick / transitionEnd;
        if (transitionDirection == 1) {
            covered = getHeight() / 2 - covered;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), covered);
        g.fillRect(0, getHeight() - covered, getWidth(), covered);
        // Ticks 0 through transitionEnd are drawn, so a wipe lasts transitionEnd + 1 frames.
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
        layoutText(path, sharedTextBox, type, line, width, height);
        return sharedTextBox.getHeight();
    }

    public static void drawTextBox(TextLayout box, int page, int x, int y, int mode, int color) {
        box.animColor = color;
        graphics.setColor(color);
        box.paintMode(graphics, page, x, y, mode);
    }

    /** A unit plays sequence from once; isUnitIdle tells when it has finished. */
    public static void playSequence(Unit unit, int from, int to, int color, int one, int effect) {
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
        return findIndex(units, id);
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
        int index = findIndex(globalUnits, spawnId);
        // The party is searched before the scene's units. An id found in neither just ends the
        // placement.
        Unit unit = index >= 0 ? (Unit) globalUnits.get(index) : getSprite(spawnId);
        if (unit != null) {
            unit.setPosition(spawnX, spawnY);
        }
        spawning = false;
    }

    /** Moves the camera to a tile. */
    public final void moveCamera(int x, int y) {
        selectedUnit = null;
        // Tiles are 16 px, so tile 5 puts the camera at pixel 80.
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
        // Each colour is inset one pixel more than the one before, so the earlier colours remain
        // as a border of one pixel each.
        for (int i = 0; i < colors.length; i++) {
            graphics.setColor(colors[i]);
            graphics.fillRect(x + i, y + i, width - 2 * i, height - 2 * i);
        }
        if (title != null) {
            drawOutlinedText(title, x + 4, y + 2, Graphics.LEFT | Graphics.TOP, 0, 0xffffff);
        }
    }

    /** Fades the screen to black over ten frames; it stays black until the cutscene ends. */
    public final void startFadeOut() {
        fadeTicks = 0;
    }

    public final boolean isFadeOutDone() {
        // fadeTicks is -1 while no fade runs.
        return fadeTicks >= 10;
    }

    /** The scene a script asked for is ready after the given wait. */
    public final void setSceneIndex(int index) {
        sceneDelay = index;
        sceneTicks = 0;
    }

    public final boolean isSceneReady(int delay) {
        // This counts calls: a delay of 3 becomes true on the fourth call after setSceneIndex.
        return ++sceneTicks > delay;
    }

    /** Loads a MIDI track, looping if asked; startMusic starts it. */
    public final void playMusic(String path, boolean loop) {
        sceneMusic.load(path, loop);
    }

    public final void startMusic() {
        sceneMusic.start();
    }

    /** The index in a list of the unit with this script id, or -1. */
    public static int findIndex(CommandList list, int id) {
        for (int i = 0; i < list.size(); i++) {
            // currentState holds a unit's script id.
            if (((Unit) list.get(i)).currentState == id) {
                return i;
            }
        }
        return -1;
    }

    /** The scene's unit with this script id, or null. */
    public final Unit getSprite(int id) {
        int index = findUnitIndex(id);
        return index < 0 ? null : (Unit) units.get(index);
    }

    /** No scripted walk is running. */
    public final boolean isReady() {
        return !moving;
    }

    /** Marks the scene's unit at index as the one the player talked to; -1 clears the mark. */
    public final void selectUnit(int index) {
        // At most one unit is marked; an index of -1, or any index out of range, clears them all.
        for (int i = 0; i < units.size(); i++) {
            ((Unit) units.get(i)).visible = i == index;
        }
    }

    /** A script has taken the select window's choice. */
    public final void clearChoice() {
        chosenOption = 0;
    }

    /** A map character with this script id and type joins the scene. */
    public final void addCharacter(int id, int typeId) {
        Monster2 npc = new Monster2(id, typeId);
        units.add(npc);
        map.addEntity(npc);
    }

    /**
     * A map character's talk: dialogs of a text file, rows {speaker, type, line}, played one
     * after another as the player talks to it, the last one again and again.
     */
    public final void setTalk(int id, String path, int[][][] dialogs) {
        Monster2 npc = (Monster2) getSprite(id);
        npc.talkPath = path;
        npc.talk = dialogs;
        // The talk starts again from its first dialog.
        npc.talkIndex = 0;
    }

    /**
     * Plays a cutscene; the script that asked steps it until it has finished. Meanwhile the map is
     * in its cutscene state (33): its monsters hide and stand, and no one can be talked to.
     */
    public final void playCutscene(String path) {
        cutscenes.load(path);
        sceneId = 33;
    }

    /**
     * What a cutscene shows over the map: a walk (mode 4, or 3 for a path) moving its unit 2 px a
     * frame through the path's points, its picture, and the fade to black, which lasts until the
     * cutscene ends.
     */
    private void stepCutscene(Graphics g) {
        if (mode == 3 || mode == 4) {
            int index = findUnitIndex(messages.moveId);
            // A unit that is not among the scene's units must be in the party, or this lookup
            // fails.
            Unit unit = (Unit) (index >= 0 ? units.get(index) : globalUnits.get(findIndex(globalUnits, messages.moveId)));
            int x = messages.xPath[walkPoint];
            int y = messages.yPath[walkPoint];
            // Clamped to 2 px per axis a frame, never past the point.
            unit.posX += Math.max(-2, Math.min(2, x - unit.posX));
            unit.posY += Math.max(-2, Math.min(2, y - unit.posY));
            // A map character's walking state (1) is its own straight walk (Monster2.act), so only
            // a hero takes the walk sequence here.
            if (unit instanceof Hero) {
                unit.update(1);
            }
            // A path (mode 3) leads into a battle that the cutscene holds (GameClock.locked): its
            // poll, isPathDone, waits for that battle's end, not an earlier one's.
            if (mode == 3) {
                GameClock.battleOver = false;
            }
            // The walk advances only when both coordinates match the point exactly. After the last
            // point it starts over at point 0 for the next walk.
            if (unit.posX == x && unit.posY == y && ++walkPoint == messages.xPath.length) {
                walkPoint = 0;
                messages.pathDone = mode == 4;
                moving = false;
                if (mode == 3) {
                    // The cutscene's turn banners come from its text (GameClock.drawTurnInfo).
                    bannerTextPath = dialogPath;
                    foe = unit;
                    startBattle(Scene.parseIntList(mapColumn(map.mapPath, 5), "/"));
                }
                mode = 0;
            }
        }
        if (messages.cgShown && messages.cgImage != null) {
            Utils.drawImageAt(g, messages.cgImage, messages.cgX, messages.cgY);
        }
        if (messages.overlayOn) {
            drawOverlay(g);
        }
        if (sceneId == 33 && cutscenes.isFinished()) {
            sceneId = 0;
            fadeTicks = -1;
        }
        if (fadeTicks >= 0) {
            // A 240x32 strip is drawn ten times to cover a 240x320 screen, and processAlpha lets
            // it darken the map beneath.
            int[] shade = new int[240 * 32];
            for (int i = 0; i < shade.length; i++) {
                // Multiplication binds tighter than the shift, so fadeTicks 4 gives alpha 100 on
                // black, and 250 from the tenth frame on.
                shade[i] = Math.min(10, fadeTicks) * 25 << 24;
            }
            g.setClip(0, 0, 240, 320);
            for (int y = 0; y < 320; y += 32) {
                g.drawRGB(shade, 0, 240, 0, y, 240, 32, true);
            }
            fadeTicks++;
        }
    }

    /**
     * A cutscene's overlay (Scene.showOverlay): its buffer, black, covers the screen but for its
     * rectangle, which opens by its steps each frame.
     */
    private void drawOverlay(Graphics g) {
        overlayGraphics.setColor(0);
        overlayGraphics.fillRect(0, 0, 240, 320);
        int x = messages.overlayX, y = messages.overlayY, w = messages.overlayW, h = messages.overlayH;
        // Four bands around the open rectangle: above, below, left and right. With x 40, y 60, w
        // 160 and h 100, the band below starts at 160 and is 160 px high.
        int[][] bands = {{0, 0, 240, y}, {0, y + h, 240, 320 - y - h}, {0, y, x, h}, {x + w, y, 240 - x - w, h}};
        for (int i = 0; i < bands.length; i++) {
            g.setClip(bands[i][0], bands[i][1], bands[i][2], bands[i][3]);
            g.drawImage(overlayBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 240, 320);
        // x shrinks by the step and the width grows by twice the step, so the rectangle opens
        // evenly on both sides around the same centre.
        messages.overlayX -= messages.overlayStepX;
        messages.overlayY -= messages.overlayStepY;
        messages.overlayW += messages.overlayStepX << 1;
        messages.overlayH += messages.overlayStepY << 1;
    }

    /** The battle background of the map a script loaded: column 3 of its row in map_des. */
    public static String battleBackgroundPath() {
        return "/UI/b" + mapColumn(currentMapName, 3) + ".png";
    }

    /** A column of a map's row in map_des, found by the key MapScene uses. */
    private static String mapColumn(String mapPath, int column) {
        // The key is the path without its first five and last four characters. Rows are
        // mapInfoColumns wide: row 2, column 5 is cell 17. An unknown key gives null.
        String key = mapPath.substring(5, mapPath.length() - 4);
        for (int row = 0; row < mapInfo.length / mapInfoColumns; row++) {
            if (mapInfo[row * mapInfoColumns].equals(key)) {
                return mapInfo[row * mapInfoColumns + column];
            }
        }
        return null;
    }

    /**
     * Starts a battle: the party's heroes, in their battle sheets, against new enemies of these
     * ids, on the map's battle background.
     */
    public final void startBattle(int[] enemyIds) {
        CommandList party = new CommandList();
        for (int i = 0; i < globalUnits.size(); i++) {
            ((Hero) globalUnits.get(i)).loadSprite(3);
            party.add(globalUnits.get(i));
        }
        CommandList enemies = new CommandList();
        for (int i = 0; i < enemyIds.length; i++) {
            enemies.add(new Enemy(enemyIds[i]));
        }
        battle.begin(Utils.loadImage(MapScene.bgImagePath), party, enemies);
        battling = true;
    }

    /**
     * A map monster that reaches the leader, or a chasing one that stands on his tile, starts a
     * battle with the enemies of the map (column 5 of map_des).
     */
    private void meetMonsters() {
        for (int i = 0; i < mapMonsters.size(); i++) {
            Monster2 monster = (Monster2) mapMonsters.get(i);
            // Monsters in state 7 never start a battle. Tiles are 16 px, so x 40 and 47 are both
            // tile 2.
            if (!monster.hidden && monster.attack != 7
                    && (Utils.estimateDistance(monster.posX, monster.posY, player.posX, player.posY) < 12
                    || monster.attack == 15 && monster.posX / 16 == player.posX / 16
                    && monster.posY / 16 == player.posY / 16)) {
                foe = monster;
                startBattle(Scene.parseIntList(mapColumn(map.mapPath, 5), "/"));
                return;
            }
        }
    }

    /**
     * The battle has ended: the heroes take their map sheets again. After a win the party gets the
     * battle's money, the map monster dies, and one of the map's marked spawns (tile 32, the rare
     * kind, state -2) is marked beaten in the map's FlagStore. After a loss the game is over.
     */
    private void endBattle() {
        battling = false;
        // Back on the map: a cutscene's resumeEvent completes, and the next battle is not scripted.
        messages.waiting = true;
        battle.locked = false;
        battle.autoBattle = false;
        speedIcon.deactivate();
        boolean lost = true;
        for (int i = 0; i < globalUnits.size(); i++) {
            Hero hero = (Hero) globalUnits.get(i);
            hero.loadSprite(2);
            // The battle is lost only when every hero has 0 hp or less; with no heroes at all it
            // counts as lost.
            lost &= hero.hp <= 0;
        }
        if (lost) {
            gameOver = true;
            battle.paint(graphics);
            return;
        }
        gold += battle.bonusCount;
        if (foe != null) {
            if (foe.currentState == -2) {
                // (ticks >> 4) + 2 and (cooldown >> 4) + 2 must match the pair stored in slotKeys:
                // 48 gives 5.
                markBeaten((foe.ticks >> 4) + 2, (foe.cooldown >> 4) + 2);
            }
            // State 7 is the one meetMonsters skips, so this monster cannot start another battle.
            foe.update(7);
            foe = null;
        }
    }

    /** Marks the spawn at a tile of the current map beaten. */
    private void markBeaten(int col, int row) {
        for (int i = 0; i < map.sprites.size(); i++) {
            FlagStore store = (FlagStore) map.sprites.get(i);
            // slotKeys holds one {col, row} pair per slot, so slot 2 is at indices 4 and 5. Only
            // stores of the current map are touched.
            for (int slot = 0; store.name.equals(map.mapPath) && slot < store.slotFlags.length; slot++) {
                if (store.slotKeys[slot << 1] == col && store.slotKeys[(slot << 1) + 1] == row) {
                    store.slotFlags[slot] = true;
                }
            }
        }
    }

    /** The select window's options: lines of the text a script read, one in each of the scene's boxes. */
    public final void setOptions(int[] lines) {
        optionCount = lines.length;
        for (int i = 0; i < lines.length; i++) {
            // There must be no more lines than messages.boxes has boxes.
            layoutText(dialogPath, messages.boxes[i], 3, lines[i], panelWidth, font.getHeight());
        }
    }

    /** Draws the options, the chosen one red; up and down choose, fire takes the choice. */
    public final boolean updateOptions(int x, int y, int width, int height) {
        for (int i = 0; i < optionCount; i++) {
            // chosenOption counts from 1, so 0 highlights nothing.
            drawTextBox(messages.boxes[i], 1, x, y + i * (font.getHeight() + 2), 1, i + 1 == chosenOption ? 0xC00000 : 0);
        }
        if (keys.isPressed(16388)) {
            // The choice wraps around: up from option 1 goes to the last one, and down from the
            // last goes to 1.
            chosenOption = chosenOption > 1 ? chosenOption - 1 : optionCount;
        } else if (keys.isPressed(131328)) {
            chosenOption = chosenOption < optionCount ? chosenOption + 1 : 1;
        }
        // Fire counts only from the third call after selectTicks is reset.
        return ++selectTicks > 2 && keys.isPressed(32);
    }

    /** The leader steps into a map a script loaded. */
    private void joinMap() {
        // Called every frame, so the contains check keeps the leader from being added twice; null
        // entities means no map is loaded.
        if (map.entities != null && !map.entities.contains(player)) {
            map.addEntity(player);
        }
    }

    /** Enters the scene a script asked for: the last scene's characters leave, its scripts load. */
    private void enterScene() {
        // Only the scene's own units leave; the party stays on the map.
        for (int i = 0; i < units.size(); i++) {
            map.removeEntity((Unit) units.get(i));
        }
        units.removeAllElements();
        eventScripts.loadScript(currentScene);
    }

    /** Fire talks to the map character in reach: scripts see it as triggered, and its talk plays. */
    private void talk() {
        if (talking != null) {
            if (messages.updateScript()) {
                talking = null;
            }
        } else if (keys.isPressed(32) && target != null && target.alive) {
            selectUnit(units.indexOf(target));
            // A unit with a spawn entry is a box, not someone to talk to.
            if (map.findSpawnIndex(target.currentState) >= 0) {
                openBox(target);
            } else if (target instanceof Monster2 && ((Monster2) target).talk != null) {
                talking = (Monster2) target;
                dialogPath = talking.talkPath;
                messages.startScript(talking.talk[talking.talkIndex]);
                // The index stops at the last dialog, so that dialog repeats.
                if (talking.talkIndex < talking.talk.length - 1) {
                    talking.talkIndex++;
                }
                // The keys are cleared after starting, so this frame's fire press is not read
                // again.
                keys.reset();
            }
        }
    }

    /**
     * Opens a box a script filled (setBox): the items MapScene.buildVisibleSpawns rolls go to the
     * party and show in a note; the map's FlagStore keeps the box open (its flag false).
     */
    private void openBox(Unit box) {
        map.buildVisibleSpawns(box.currentState);
        String found = "";
        for (int i = 0; i < map.visibleSpawns.size(); i++) {
            int[] item = (int[]) map.visibleSpawns.get(i);
            addItem(item[0], item[1]);
            found += itemName(item[0]) + " x " + item[1] + " ";
        }
        // Nothing rolled means no note.
        if (found.length() > 0) {
            messages.showMessage(found, 30, true);
        }
        for (int i = 0; i < map.sprites.size(); i++) {
            if (((FlagStore) map.sprites.get(i)).name.equals(map.mapPath)) {
                ((FlagStore) map.sprites.get(i)).setFlag(box.currentState, false);
            }
        }
        box.speed = 1;
        box.animator.setState(1, 1, (byte) 0);
        box.attack = 14;
    }

    /** Whether a slot holds a saved game. */
    public final boolean hasSaveSlot(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(GAME_STORE, false);
            try {
                // A record id that does not exist throws, so that slot reads as empty. Record ids
                // start at 1.
                return store.getRecordSize(slot) > 0;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean hasSaveData() {
        return hasSaveSlot(saveSlot);
    }

    /**
     * Saves the game in a slot: the scripts' progress, then the scene, the map, the leader's
     * place, the maps' flags, the money, the leader's level and exp and the party's items; none of
     * these when the progress fails to save.
     */
    public final void saveGame(int slot) {
        try {
            // The scripts' progress is written first; if it throws, the game record is not
            // written.
            eventScripts.saveRecord(slot);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(currentScene);
            out.writeUTF(currentMapName);
            // Positions, ids, counts and the level are written as shorts and must fit -32768 to
            // 32767.
            out.writeShort(player.posX);
            out.writeShort(player.posY);
            // Written as a byte and read back as a signed byte, so the store count must stay below
            // 128.
            out.writeByte(map.sprites.size());
            for (int i = 0; i < map.sprites.size(); i++) {
                ((FlagStore) map.sprites.get(i)).save(out);
            }
            out.writeInt(gold);
            out.writeShort(player.maxMp2);
            out.writeInt(player.exp);
            CommandList[] lists = {items, equipItems, keyItems};
            for (int i = 0; i < lists.length; i++) {
                out.writeShort(lists[i].size());
                for (int k = 0; k < lists[i].size(); k++) {
                    out.writeShort(((int[]) lists[i].get(k))[0]);
                    out.writeShort(((int[]) lists[i].get(k))[1]);
                }
            }
            RecordStore store = RecordStore.openRecordStore(GAME_STORE, true);
            // Record ids are handed out from 1 in order, so empty records are added until the slot
            // exists: slot 3 in a new store adds records 1, 2 and 3.
            while (store.getNumRecords() < slot) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(slot, bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the game saved in a slot, leaving a battle the menu was opened in; false, and nothing
     * changed, when the slot holds none or only part of one.
     */
    public final boolean loadGame(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(GAME_STORE, false);
            // getRecord returns its own array, so the store can be closed before the bytes are
            // parsed.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot)));
            store.closeRecordStore();
            // Everything is read into locals first; a short record throws before any field
            // changes.
            String scene = in.readUTF();
            String mapPath = in.readUTF();
            int x = in.readShort();
            int y = in.readShort();
            CommandList stores = new CommandList();
            for (int count = in.readByte(); count > 0; count--) {
                // This must read back exactly what FlagStore.save writes for each store.
                char[] name = new char[in.readByte()];
                for (int i = 0; i < name.length; i++) {
                    name[i] = in.readChar();
                }
                FlagStore flags = new FlagStore(new String(name));
                flags.load(in);
                stores.add(flags);
            }
            int money = in.readInt();
            int level = in.readShort();
            int exp = in.readInt();
            CommandList[] lists = new CommandList[3];
            for (int i = 0; i < lists.length; i++) {
                lists[i] = new CommandList();
                for (int count = in.readShort(); count > 0; count--) {
                    lists[i].add(new int[]{in.readShort(), in.readShort()});
                }
            }
            eventScripts.loadRecord(slot);
            // A battle the menu was opened in ends before the saved state is put in place.
            if (battling) {
                this.battle.reset();
                battling = false;
                player.loadSprite(2);
            }
            gold = money;
            player.maxMp2 = level;
            player.exp = exp;
            items = lists[0];
            equipItems = lists[1];
            keyItems = lists[2];
            map.sprites = stores;
            world.loadMap(mapPath);
            player.posX = x;
            player.posY = y;
            joinMap();
            // enterScene loads currentScene, so currentScene is set first.
            currentScene = scene;
            enterScene();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The shops, rows {shop, tab, item, price} of /script/shop.txt, and the tabs' names. */
    public static String[] shopTabs;

    /** The party's money. */
    public static int gold;

    /** The shop's rows. */
    public static CommandList findShopRows(int shop) {
        CommandList entry = new CommandList();
        for (int i = 0; i < shopRows.length; i++) {
            if (shopRows[i][0] == shop) {
                entry.add(shopRows[i]);
            }
        }
        return entry;
    }

    /** The rows of one tab of a shop. */
    public static CommandList getTabRows(int tab, CommandList entry) {
        CommandList rows = new CommandList();
        for (int i = 0; i < entry.size(); i++) {
            if (((int[]) entry.get(i))[1] == tab) {
                rows.add(entry.get(i));
            }
        }
        return rows;
    }

    /** The shop's open tab, between arrows, over its panel, and the party's money. */
    public static void drawShopTab(int count, int x, int y, boolean marked) {
        graphics.setClip(0, 0, 240, 320);
        if (nameBanner != null) {
            graphics.drawImage(nameBanner, x, y, Graphics.LEFT | Graphics.TOP);
        }
        drawOutlinedText("< " + shopTabs[canvas.visibleTabs[canvas.tabIndex]] + " >", 120, y,
                Graphics.HCENTER | Graphics.TOP, 0, 0xffff00);
        drawOutlinedText(gold + "", 236, y, Graphics.RIGHT | Graphics.TOP, 0, 0xffffff);
    }

    public static void closeShop() {
        sceneId = canvas.menuReturn;
    }

    /** The shop's list: item names and prices, the chosen row marked. */
    public final void drawPanel(int x, int y, int width, int height, int cursor, CommandList rows) {
        int rowHeight = font.getHeight() + 2;
        // Keeps the cursor on the last visible row once it passes the first page. With 14-px rows
        // in a 70-px panel (5 rows), cursor 7 shows rows 3 to 7.
        int first = Math.max(0, cursor - height / rowHeight + 1);
        graphics.setClip(x, y, width, height);
        graphics.setColor(0x303030);
        graphics.fillRect(x, y, width, height);
        // Only whole rows are drawn.
        for (int i = first; i < rows.size() && (i - first + 1) * rowHeight <= height; i++) {
            int[] row = (int[]) rows.get(i);
            int color = i == cursor ? 0xffff00 : 0xffffff;
            int top = y + (i - first) * rowHeight;
            drawOutlinedText(itemName(row[2]), x + 2, top, Graphics.LEFT | Graphics.TOP, 0, color);
            drawOutlinedText(row[3] + "", x + width - 2, top, Graphics.RIGHT | Graphics.TOP, 0, color);
        }
    }

    public final void openPanel() {
        cursorIndex = 0;
        panelState = 0;
        forceDraw = true;
    }

    /**
     * The shop's keys: left and right change the tab, up and down the row, fire buys its item when
     * the money is enough, the right soft key leaves. A bought piece of equipment is offered to
     * the leader (panel state 1): OK puts it on, cancel keeps it with the party.
     */
    public final void updateShop() {
        forceDraw = false;
        if (panelState == 1) {
            if (keys.isPressed(32 | 4096)) {
                // If equip refuses the piece, it simply stays with the party, since the purchase
                // already added it.
                equip(player, ((int[]) activeMenu.get(cursorIndex))[2]);
            }
            if (keys.isPressed(32 | 4096 | 8192)) {
                panelState = 0;
            }
        } else if (keys.isPressed(8192)) {
            world.menuStep = 2;
        } else if (keys.isPressed(32784 | 65600)) {
            // Left adds length - 1 so the index never goes negative: with 3 tabs, left from 0
            // gives 2.
            tabIndex = (tabIndex + (keys.isPressed(65600) ? 1 : visibleTabs.length - 1)) % visibleTabs.length;
            activeMenu = getTabRows(visibleTabs[tabIndex], world.menuEntry);
            cursorIndex = 0;
            forceDraw = true;
        } else if (keys.isPressed(16388)) {
            // The open tab must have rows; an empty one divides by zero here.
            cursorIndex = (cursorIndex + activeMenu.size() - 1) % activeMenu.size();
        } else if (keys.isPressed(131328)) {
            cursorIndex = (cursorIndex + 1) % activeMenu.size();
        } else if (keys.isPressed(32)) {
            int[] row = (int[]) activeMenu.get(cursorIndex);
            // Nothing is bought and nothing changes when the money is short.
            if (gold >= row[3]) {
                gold -= row[3];
                addItem(row[2], 1);
                // Only equipment, ids 100 to 199, brings up the offer to put it on.
                panelState = row[2] >= 100 && row[2] < 200 ? 1 : 0;
            }
        }
        activeMenu.cursor = cursorIndex;
        if (panelState == 1) {
            drawOutlinedText(GameConfig.OK_TEXT, 2, 318, Graphics.LEFT | Graphics.BOTTOM, 0, 0xffffff);
            drawOutlinedText(GameConfig.CANCEL_TEXT, 238, 318, Graphics.RIGHT | Graphics.BOTTOM, 0, 0xffffff);
        }
    }

    /**
     * The shop takes the screen: scene 40, where key 5 confirms; the scene it opened in comes back
     * when it closes (closeShop).
     */
    public final void openShop(int scene) {
        menuReturn = scene;
        sceneId = 40;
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

    /** A script's charge window: the player is asked, and OK sends the purchase SMS. */
    public final void openChargeWindow(int feature) {
        menuScreen.charge(feature);
    }

    public static boolean hasFeature(int feature) {
        return features[feature];
    }

    /** A hero's sheet: column 2 on the map, 3 in battle. */
    public static String getResourceName(int heroTypeId, int column) {
        // Hero ids start at 1001 with 4 cells each: hero 1002, column 3, is cell 7.
        return heroInfo[(heroTypeId - 1001) * 4 + column];
    }

    public static String getEnemyResource(int enemyId, int variant) {
        return findRow(enemyNameTable, 3, enemyId, 2);
    }

    public static String npcInfoColumn(int typeId, int column) {
        return findRow(npcInfo, 3, typeId, column);
    }

    /** The cell in column of the row whose first cell is id, in a table of width columns. */
    private static String findRow(String[] table, int width, int id, int column) {
        for (int row = 0; row < table.length / width; row++) {
            // The first cell of every row must be a number, or parseInt throws.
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
        // Four copies shifted by one pixel form the outline under the text.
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
        // At least visibleRows, so a short list's thumb never outgrows the track. With 20 rows in
        // a 100-px track, rows 5 to 9 put the thumb 25 px down and make it 25 px tall.
        int rows = Math.max(list.size(), visibleRows);
        g.setColor(thumbColor);
        g.fillRect(x + 1, y + height * first / rows, width - 2, Math.max(2, height * (last - first + 1) / rows));
    }

    public final void start() {
        // The player is null only on the first start; a restart after game over goes through
        // frame() instead.
        if (player == null) {
            enterFirstMap();
        }
        running = true;
        // running is volatile because stop() is called from the MIDlet's thread while this loop
        // thread reads it.
        new Thread(this).start();
    }

    /**
     * The party's leader, hero 1001, and the game: the one saved in the slot, or a new one, whose
     * start script brings him into the first map.
     */
    void enterFirstMap() {
        gameOver = false;
        nextState = 0;
        globalUnits.removeAllElements();
        units.removeAllElements();
        items.removeAllElements();
        equipItems.removeAllElements();
        keyItems.removeAllElements();
        gold = 0;
        map.sprites = new CommandList();
        // A fresh runner, so a new game carries no earlier script progress.
        eventScripts = new ScriptRunner2(3);
        eventScripts.setWorld(world);
        player = new Hero(1001, 0, 0, 0);
        player.recalcStats();
        player.onInit();
        player.loadSprite(2);
        player.animEnd = 15;
        globalUnits.add(player);
        selectedUnit = player;
        // A saved game replaces the new one. When there is no save, or it fails to load, loadGame
        // has changed nothing, and the start script runs on this fresh state.
        if (!hasSaveData() || !loadGame(saveSlot)) {
            currentScene = START_SCRIPT;
            eventScripts.loadScript(currentScene);
        }
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            frame();
            flushGraphics();
            // Each frame takes at least 50 ms, which is at most 20 frames a second; a slower frame
            // does not sleep.
            long wait = FRAME_TIME - (System.currentTimeMillis() - frameStart);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * One frame: the keys; the map, walked or talked in; then the event scripts, which draw their
     * windows over it, may load another map or scene and ask for a save; the system menu.
     */
    void frame() {
        // The keys are sampled once here, before anything in the frame reads them.
        keys.update();
        Graphics g = graphics;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (battling) {
            // While the menu is open, the battle is drawn but does not advance.
            if (menuScreen.isOpen()) {
                battle.paint(g);
                menuScreen.update(this);
            } else {
                battle.update(keys);
                // The frame that ends a battle returns before painting.
                if (GameClock.battleOver) {
                    endBattle();
                    return;
                }
                battle.paint(g);
                if (battle.locked) {
                    // The cutscene that holds the battle steps and draws over it.
                    cutscenes.run();
                }
                speedIcon.draw(g, getWidth());
                stepTransition(g);
            }
            return;
        }
        if (gameOver) {
            // After game over, only nextState 4 starts the game again.
            if (nextState == 4) {
                enterFirstMap();
            }
            return;
        }
        // Walking, talking, meeting monsters and the menu key all depend on this flag, which is
        // computed once before anything this frame changes it.
        boolean free = !paused && talking == null && !menuOpen && world.phase == 0 && cutscenes.isFinished()
                && !menuScreen.isOpen();
        if (map.entities != null) {
            if (free) {
                walk();
            }
            updatePlacement();
            if (selectedUnit != null) {
                map.centerCameraOn(selectedUnit);
            }
            map.paint(g);
            if (cutscenes.isFinished()) {
                // A cutscene's note box counts down in its own poll (3.1).
                messages.updateNoteBox();
            }
            if (free || talking != null) {
                talk();
            }
            if (free) {
                meetMonsters();
            }
            // This runs every frame while no effect is on, and once when a new effect is pending.
            if (overlayPending || !overlayActive) {
                // A cutscene's effect (startEffect) is a weather mode of the map (MapScene.setMode);
                // once it stops, the map's own comes back.
                overlayPending = false;
                map.setMode(overlayActive ? overlayValue : map.mapType);
            }
        }
        if (menuScreen.isOpen()) {
            menuScreen.update(this);
        } else if (!battling) {
            eventScripts.step();
            joinMap();
            if (sceneChanged) {
                sceneChanged = false;
                enterScene();
            }
            if (saveRequested) {
                saveRequested = false;
                saveGame(saveSlot);
            }
            if (musicChanged) {
                musicChanged = false;
                // Tracks count from 1, so track 1 is MUSIC_PATHS[0].
                playMusic(GameConfig.MUSIC_PATHS[musicTrack - 1], true);
                startMusic();
            }
            if (free && keys.isPressed(4096)) {
                menuScreen.open(saveSlot);
            }
            stepCutscene(g);
        }
        stepTransition(g);
    }

    /**
     * The arrow keys turn the leader and walk him 4 px a frame; a unit in the way is pushed, and
     * a wall turns him along it.
     */
    private void walk() {
        // Direction codes follow the moves below: 0 down, 1 left, 2 right, 3 up. When several keys
        // are held, up wins, then down, then left.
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
        // Keys without a game action are ignored.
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
