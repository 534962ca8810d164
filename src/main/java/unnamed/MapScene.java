/*
 * Loads one tile map with its table metadata and its spawn tiles, then draws and updates that map
 * every frame. loadMap must run first, because it builds the tileMap, the entity list, the map
 * size and the PathFinder that the rest of the code reads. paint does one frame in order: it
 * clamps the camera, then removes, updates and depth-sorts the entities. It then draws tile layers
 * between depth bands of entities and runs monster chasing and target picking. After that it adds
 * snow, leaves, fish, shake, tint, flash and the title. The movement helpers test layer-1 tiles,
 * where value 1 blocks, and the boxes of nearby units.
 */
package unnamed;

import dream.GameState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The camera, view size, map grid size, pathGrid and the snow and leaf state are static, so every
 * instance shares them. Fish, shake and tint state belong to each instance.
 */
public final class MapScene {

    /**
     * Created by loadMap for a 240x320 view with 16-pixel tiles. Layer 0 sets the map size, layer
     * 1 holds the blocking and spawn values, and layers 2 and 3 are drawn over entity bands.
     */
    public TileMap tileMap;

    private GameState game;

    /**
     * loadMap casts the elements of sprites to FlagStore and matches them by map path. spawnList
     * holds int[] records whose element 0 is the spawn id.
     */
    public CommandList sprites, spawnList;

    private static int[] layerIndexes = {0, 1, 2, 3};
    public String mapPath;

    public int mapType;

    /**
     * Set by loadMap through getMapName and drawn every frame by drawMapTitle.
     */
    public static String mapTitle;

    public static String bgImagePath = "/UI/b1.png";

    /**
     * Set from layer 0 in loadMap. clampColumn and clampRow read them, and they size the
     * PathFinder grid.
     */
    private static int mapCols, mapRows;
    public int mapPixelHeight, mapPixelWidth;

    /**
     * World pixel of the view's top-left corner. paint clamps it into 0 through the map pixel size
     * minus 240 or 320 before drawing.
     */
    public static int cameraX, cameraY;

    private static int viewWidth, viewHeight;

    /**
     * The units that paint updates, sorts and draws. loadMap replaces the list, and release sets
     * it to null, which makes paint return at once.
     */
    public CommandList entities;
    /**
     * Filled by buildVisibleSpawns with {id, amount} pairs.
     */
    public CommandList visibleSpawns;
    public int spare;
    /**
     * While false and snow is active, paint allocates and seeds the snow arrays on its next call.
     * setMode(1) clears it and resetSnow sets it.
     */
    private static boolean snowInitialized;
    private static boolean snowActive = false;
    /**
     * Number of flakes moved and drawn. setMode(1) sets it to 50.
     */
    private static int snowCount = 120;
    private static int snowSpeed = 3;
    private static int[] snowX, snowY, snowDrift;
    /**
     * Countdown in frames that both the snow block and the leaf block reset once it reaches 1 or
     * less. The leaf block also uses its expiry to pick a new windGust.
     */
    private static int flashTimer;
    private static int flashMinDelay = 20;
    private static byte[] snowKind;

    /**
     * Used as the array length when paint allocates the snow arrays.
     */
    private static int leafCount = 120;

    /**
     * Added to every moving leaf's x on each frame, on top of that leaf's own drift.
     */
    private static int windBase = 4;

    private static int leafColor = 0xFFFFFF;

    private static boolean leafActive = false;

    private static boolean leafInitialized;

    /**
     * Leaves move only while this is true. setMode(4) sets up leaves only when it is false, and
     * resetLeaves does nothing while it is false.
     */
    private static boolean leafMoving = false;

    /**
     * Length of the leaf arrays. leafDrawCount says how many of them are moved and drawn, so it
     * must not exceed this value.
     */
    private static int leafCapacity = 60;

    private static int leafDrawCount = 30;

    /**
     * Non-zero horizontal drift chosen each time flashTimer expires in the leaf block, then copied
     * into the leaves.
     */
    private static int windGust;

    private static int windVertical;

    private static int[] leafX, leafY, leafDrift;

    private static byte[] leafKind;

    /**
     * At 5 or more each leaf is a dot. Below 5, only leaves of kind 0 are drawn, as coloured
     * crosses.
     */
    private static int effectLevel = 5;

    /**
     * Frames of the current shake used so far. The shake ends when this equals shakeDuration.
     */
    private int shakeStep;

    private int savedCameraX;

    private int savedCameraY;

    /**
     * Set on the first shaking frame, once the camera has been saved, so that later frames offset
     * from a fixed origin.
     */
    public boolean shakeSaved;

    public boolean shaking;

    private int shakeRangeX;

    private int shakeRangeY;

    private int shakeDuration;

    /**
     * Counter that paint decrements on every frame. The screen flashes white when it is 0, and
     * also on a random roll while snow is active.
     */
    private int flashState;

    public int tintAlpha;

    public int tintColor;

    /**
     * When true, paint covers the 240x320 screen with tintColor at tintAlpha.
     */
    public boolean tintEnabled;

    private boolean fishActive;

    /**
     * Each element is an int[] with four ints per fish: x, y, image kind (1 or 2) and speed.
     * Element 0 is the group leader.
     */
    private CommandList fishGroups;

    private Image fishImage1, fishImage2;

    /**
     * maxFishGroups caps how many groups exist at once. fishRespawnTimer counts frames until paint
     * next tries to add a group.
     */
    private int maxFishGroups, fishRespawnTimer;

    private boolean fishSwimRight;

    private int fishRespawnMin, fishRespawnMax;

    /**
     * Static grid rebuilt by each loadMap and set to null by release. assignPath uses it, so that
     * call fails with a NullPointerException between release and the next loadMap.
     */
    private static PathFinder pathGrid;

    /**
     * entities and tileMap stay null until loadMap runs. flashState starts at -1, so no flash
     * appears until one is triggered.
     */
    public MapScene(GameState game) {
        this.fishActive = false;
        this.maxFishGroups = 10;
        this.fishSwimRight = true;
        this.fishRespawnMin = 10;
        this.fishRespawnMax = 20;
        this.flashState = -1;
        this.tintAlpha = 191;
        this.tintColor = 13420243;
        this.game = game;
        this.sprites = new CommandList();
        this.spawnList = new CommandList();
    }

    /**
     * entities exists only after loadMap, so this and its public overloads must not run before it.
     */
    private void addEntity(Unit unit) {
        entities.add(unit);
    }

    /**
     * Removes the given entity if the list is not empty.
     *
     * @param unit Entity to remove
     */
    public final void removeEntity(Unit unit) {
        if (entities.size() <= 0) {
            return;
        }
        entities.remove(unit);
    }

    public static void setCameraX(int value) {
        cameraX = value;
    }

    public static void setCameraY(int value) {
        cameraY = value;
    }

    /**
     * The key is the name without its first 5 and last 4 characters. For a 12-character name that
     * is characters 5 to 7. Names shorter than 9 characters make substring throw. mapInfo is read
     * row-major with mapInfoColumns columns: column 0 is the key and column 1 the display name. An
     * unknown key returns the fixed fallback string.
     */
    public final String getMapName(String mapFileName) {
        int startIndex = 5;
        int endIndex = mapFileName.length() - 4;
        String mapKey = mapFileName.substring(startIndex, endIndex);

        for (int row = 0; row < GameState.mapInfo.length / GameState.mapInfoColumns; row++) {
            if (mapKey.equals(GameState.mapInfo[row * GameState.mapInfoColumns])) {
                return GameState.mapInfo[row * GameState.mapInfoColumns + 1];
            }
        }

        return "Kh\u00f4ng c\u00f3";
    }

    public final int getMapType() {
        return findMapType(mapPath);
    }

    /**
     * Same key rule as getMapName. Column 2 must hold an integer, or Integer.parseInt throws
     * NumberFormatException; an unknown key returns 0.
     */
    public final int findMapType(String mapFileName) {
        int startIndex = 5;
        int endIndex = mapFileName.length() - 4;
        String mapKey = mapFileName.substring(startIndex, endIndex);
        for (int row = 0; row < GameState.mapInfo.length / GameState.mapInfoColumns; row++) {
            if (mapKey.equals(GameState.mapInfo[row * GameState.mapInfoColumns])) {
                return Integer.parseInt(GameState.mapInfo[row * GameState.mapInfoColumns + 2]);
            }
        }

        return 0;
    }

    /**
     * Modes 0 and 3 clear every effect, 1 enables snow, 2 enables fish and 4 enables leaves. Any
     * other value changes nothing. Each enabling case also stops the other two effects. Snow and
     * leaf arrays are set to null here, and paint rebuilds them because the matching initialized
     * flag is false.
     */
    public final void setMode(int mode) {
        switch (mode) {
            case 0:
                resetSnow();
                stopFish();
                resetLeaves();
                break;
            case 1:
                // If snow is already active, calling mode 1 again keeps the current flakes instead
                // of reseeding them.
                if (!snowActive) {
                    snowActive = true;
                    snowInitialized = false;
                    snowX = null;
                    snowY = null;
                    snowDrift = null;
                    snowKind = null;
                    snowCount = 50;
                }

                stopFish();
                resetLeaves();
                break;
            case 2:
                // If fish are already active, the existing groups and images are kept. Otherwise
                // the images are loaded and a random number of groups, up to maxFishGroups, are
                // scattered over the map.
                if (!fishActive) {
                    fishActive = true;
                    maxFishGroups = 10;
                    fishSwimRight = true;
                    // With the default minimum of 10, new groups arrive every 10 to 15 frames.
                    fishRespawnMax = fishRespawnMin + 5;
                    fishGroups = new CommandList(maxFishGroups);
                    fishImage1 = ResourceLoader.loadImage("/f1.png", "/map/map.JFS");
                    fishImage2 = ResourceLoader.loadImage("/f2.png", "/map/map.JFS");
                    int groupCount = Utils.randomInt(0, maxFishGroups);
                    for (int group = 0; group < groupCount; ++group) {
                        CommandList groups = fishGroups;
                        int[] fish = new int[4 * Utils.randomInt(2, 5)];
                        for (int f = 0; f < fish.length / 4; ++f) {
                            if (f != 0) {
                                // A follower is placed ahead of the leader in x, by twice a random
                                // value from 30 to 100. In y it is offset from the previous fish
                                // (index (f<<2)-3) by the leader's image height times a random
                                // factor from -1 to 2.
                                fish[f << 2] = fish[0] + (Utils.randomInt(30, 100) << 1);
                                fish[(f << 2) + 1] = fish[(f << 2) - 3] + (fish[2] == 1 ? fishImage1.getHeight() : fishImage2.getHeight()) * Utils.randomInt(-1, 2);
                            } else {
                                fish[f << 2] = Utils.randomInt(0, this.mapPixelWidth);
                                fish[(f << 2) + 1] = Utils.randomInt(0, this.mapPixelHeight);
                            }

                            if (Utils.randomInt(0, 100) < 50) {
                                fish[(f << 2) + 2] = 1;
                            } else {
                                fish[(f << 2) + 2] = 2;
                            }

                            if (f == 0) {
                                // The leader's speed is 1 or 3. Followers copy it so the whole
                                // group moves together.
                                fish[(f << 2) + 3] = Utils.randomInt(1, 2) == 1 ? 1 : 3;
                            } else {
                                fish[(f << 2) + 3] = fish[3];
                            }
                        }

                        groups.add(fish);
                    }
                }

                resetSnow();
                resetLeaves();
                break;
            case 3:
                resetSnow();
                stopFish();
                resetLeaves();
                break;
            case 4:
                resetSnow();
                stopFish();
                if (!leafMoving) {
                    leafActive = true;
                    leafMoving = true;
                    leafInitialized = false;
                    leafX = null;
                    leafY = null;
                    leafDrift = null;
                    leafKind = null;
                    leafDrawCount = 50;
                    effectLevel = 5;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the pixel centre of a 16-pixel tile: column 3 gives 3*16+8 = 56.
     */
    public static int tileToPixelX(int col) {
        return (col << 4) + 8;
    }

    public static int tileToPixelY(int row) {
        return (row << 4) + 8;
    }

    /**
     * Returns the scroll offset that centres the given point in the view, clamped to 0 through
     * mapsize minus viewWidth. It returns 0 when the map fits in the view. With a view of 240 and
     * a map of 640: centre 600 is at least 520, so 400; centre 300 gives 180; centre 100 gives
     * -20, so 0.
     */
    private static int clampScroll(int viewWidth, int mapsize, int center) {
        if (viewWidth < mapsize) {
            if (mapsize - (viewWidth >> 1) <= center) {
                return mapsize - viewWidth;
            } else {
                int offset;
                return (offset = center - (viewWidth >> 1)) < 0 ? 0 : offset;
            }
        } else {
            return 0;
        }
    }

    public final void loadMap(String mapPath, int startX, int startY) {
        // The metadata and colour tables are loaded only once, on the first call, and kept in
        // GameState.
        if (GameState.mapInfo == null) {
            GameState.mapInfo = Utils.loadStringMatrix("/script/map_des.txt");
            GameState.colorInfo = Utils.loadStringMatrix("/script/map_color.txt");
        }

        int infoIndex = -1;
        for (int i = 0; i < GameState.mapInfo.length / GameState.mapInfoColumns; ++i) {
            // The match needs a key found after position 0 of the path. The first matching row
            // wins, and infoIndex stays -1 if none match.
            if (mapPath.indexOf(GameState.mapInfo[i * GameState.mapInfoColumns]) > 0) {
                infoIndex = i;
                break;
            }
        }

        String[] colorNames = null;
        String[] colorValues = null;
        // Column 4 of the row holds "null", "gray" or a colour spec. For each character, the spec
        // takes the colorInfo row whose key starts with that character and whose key length equals
        // the number of characters left from that position.
        String colorSpec = GameState.mapInfo[infoIndex * GameState.mapInfoColumns + 4];
        if (colorSpec.toLowerCase().equals("null")) {
            GameState.grayscale = false;
        } else if (colorSpec.toLowerCase().equals("gray")) {
            GameState.grayscale = true;
        } else {
            GameState.grayscale = false;
            int length = colorSpec.length();
            colorNames = new String[length];
            colorValues = new String[length];
            int found = 0;

            for (int c = 0; c < length; ++c) {
                for (int k = 0; k < GameState.colorInfo.length / GameState.colorInfoColumns; ++k) {
                    if (GameState.colorInfo[k * GameState.colorInfoColumns].length() == length - c && colorSpec.substring(c, c + 1).equals(GameState.colorInfo[k * GameState.colorInfoColumns].substring(0, 1))) {
                        colorNames[found] = GameState.colorInfo[k * GameState.colorInfoColumns + 1];
                        colorValues[found] = GameState.colorInfo[k * GameState.colorInfoColumns + 2];
                        ++found;
                        break;
                    }
                }
            }
        }

        int width = 240;
        int height = 320;

        this.mapPath = mapPath;
        entities = new CommandList();
        new CommandList();
        tileMap = new TileMap(width, height, 16, 16);
        // The first four characters of the path are dropped before the rest is passed to
        // TileMap.loadMap.
        tileMap.loadMap(mapPath.substring(4, mapPath.length()), layerIndexes);
        viewWidth = width;
        viewHeight = height;
        mapCols = tileMap.getColumnCount(0);
        mapRows = tileMap.getRowCount(0);
        // Map size in pixels is the tile count times 16. For example, 40 columns give 640 pixels.
        mapPixelHeight = mapRows << 4;
        mapPixelWidth = mapCols << 4;
        mapTitle = getMapName(this.mapPath);

        // Rows and columns are cast to byte, so this grid stays correct only for maps of at most
        // 127 rows and columns.
        pathGrid = new PathFinder((byte) mapRows, (byte) mapCols);
        // When game.mapMonsters already has entries, they are reused and the spawn-tile scan is
        // skipped, so spawn tiles create monsters only while that list is empty.
        if (game.mapMonsters.size() != 0) {
            for (int i = 0; i < game.mapMonsters.size(); ++i) {
                entities.add(game.mapMonsters.get(i));
            }
            return;
        }

        int rows = tileMap.getRowCount(1);
        int cols = tileMap.getColumnCount(1);

        // tiles above 30 on layer 1 spawn map monsters
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                int tile;
                if ((tile = tileMap.getMapTile(1, row, col)) > 30) {
                    // A tile of value 32 is recorded in this map's FlagStore. slotKeys holds
                    // (col,row) pairs, (-1,-1) marks a free slot, and slotFlags runs in parallel.
                    // A set flag turns this tile into 31 for this load. A new position takes the
                    // first free slot and is not recorded if none is free.
                    if (tile == 32) {
                        int storeFound = 0;

                        for (int k = 0; k < sprites.size(); ++k) {
                            FlagStore store = (FlagStore) sprites.get(k);
                            if (store.name.equals(this.mapPath)) {
                                storeFound = 1;
                                int known = 0;

                                int slot;
                                for (slot = 0; slot < store.slotKeys.length / 2; ++slot) {
                                    if (store.slotKeys[slot << 1] == col && store.slotKeys[(slot << 1) + 1] == row) {
                                        known = 1;
                                        if (store.slotFlags[slot]) {
                                            tile = 31;
                                        }
                                    }
                                }

                                if (known == 0) {
                                    for (slot = 0; slot < store.slotKeys.length / 2; ++slot) {
                                        if (store.slotKeys[slot << 1] == -1 && store.slotKeys[(slot << 1) + 1] == -1) {
                                            store.slotKeys[slot << 1] = col;
                                            store.slotKeys[(slot << 1) + 1] = row;
                                            store.slotFlags[slot] = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // With no store yet for this map path, a new one is created holding this
                        // tile in slot 0.
                        if (storeFound == 0) {
                            FlagStore newStore;
                            (newStore = new FlagStore(this.mapPath)).slotKeys[0] = col;
                            newStore.slotKeys[1] = row;
                            newStore.slotFlags[0] = false;
                            sprites.add(newStore);
                        }
                    }

                    // Tiles above 30 other than 31 and 32 spawn nothing. The four fields set next
                    // hold a box from two tiles before to two tiles after the spawn tile, in
                    // pixels. At column 10, row 5 that is x 128 to 192 and y 48 to 112, with the
                    // unit at (160, 80). paint treats the box's midpoint as the monster's home.
                    if (tile == 31 || tile == 32) {
                        Monster2 monster;
                        (monster = new Monster2(30 - tile, 0)).ticks = col - 2 << 4;
                        monster.hitTimer = col + 2 << 4;
                        monster.cooldown = row - 2 << 4;
                        monster.deathTimer = row + 2 << 4;
                        monster.posX = col << 4;
                        monster.posY = row << 4;
                        game.mapMonsters.add(monster);
                        entities.add(monster);
                    }
                }
            }
        }
    }

    /**
     * Afterwards paint returns at once, and pathfinding fails until loadMap runs again.
     */
    public final void release() {
        entities = null;
        if (tileMap != null) {
            tileMap.release();
        }

        pathGrid = null;
        System.gc();
    }

    /**
     * Linear search of spawnList by element 0. Returns -1 when the id is absent.
     */
    public final int findSpawnIndex(int spawnId) {
        for (int count = 0; count < spawnList.size(); ++count) {
            if (((int[]) spawnList.get(count))[0] == spawnId) {
                return count;
            }
        }

        return -1;
    }

    /**
     * The spawn id must be in spawnList. Its record is removed, so it can be rolled only once.
     * Element 2 is passed to rollChance, and from index 3 the record holds (id, amount) pairs: a
     * record of length 7 gives slots 1 and 2 at (3,4) and (5,6). One roll is shared by every slot.
     */
    public final void buildVisibleSpawns(int spawnId) {
        visibleSpawns = new CommandList();
        int[] spawn = (int[]) spawnList.get(this.findSpawnIndex(spawnId));
        spawnList.removeAt(this.findSpawnIndex(spawnId));
        int roll = Utils.randomInt(0, 100);

        for (int slot = 1; slot <= (spawn.length - 3) / 2; ++slot) {
            if (GameState.rollChance(spawn[2], slot, roll)) {
                visibleSpawns.add(new int[]{spawn[1 + slot * 2], GameState.resolveAmount(spawn[2 + slot * 2])});
            }
        }
    }

    public final void addEntity(Monster2 monster) {
        addEntity((Unit) monster);
    }

    public final void addEntity(Hero hero) {
        addEntity((Unit) hero);
    }

    /**
     * The point passed for y is a quarter of the view above the unit, so the unit sits three
     * quarters of the way down the screen. With posY 400 on a 960-pixel map, the camera top is 160
     * and the unit's screen y is 240.
     */
    public final void centerCameraOn(Unit unit) {
        cameraX = clampScroll(viewWidth, mapPixelWidth, unit.posX);
        cameraY = clampScroll(viewHeight, mapPixelHeight, unit.posY - viewHeight / 4);
    }

    public final void paint(Graphics g) {
        int i;
        if (entities == null) {
            return;
        }

        // The upper clamp runs before the lower one, so on a map smaller than the screen the
        // camera ends at 0.
        if (cameraX + 240 > mapPixelWidth) {
            cameraX = mapPixelWidth - 240;
        }

        if (cameraY + 320 > mapPixelHeight) {
            cameraY = mapPixelHeight - 320;
        }

        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        Unit unit;
        // Units with attack 11 are dropped before any unit acts. Decrementing i re-checks the
        // element that moved into the freed index.
        for (i = 0; i < entities.size(); ++i) {
            if ((unit = (Unit) entities.get(i)).attack == 11) {
                removeEntity(unit);
                --i;
            }
        }

        for (i = 0; i < entities.size(); ++i) {
            ((Unit) entities.get(i)).act();
        }

        CommandList list = entities;

        // insertion sort by posY so units further down are drawn later
        for (i = 1; i < list.size(); ++i) {
            // Moves each unit left past units with a larger posY and stops at the first one that
            // is not larger, so units with equal y keep their order.
            for (int k = i; k > 0; --k) {
                Unit current = (Unit) list.get(k);
                Unit previous = (Unit) list.get(k - 1);
                if (!(current.posY < previous.posY)) {
                    break;
                }

                Unit swap = (Unit) list.get(k);
                list.set(k, list.get(k - 1));
                list.set(k - 1, swap);
            }
        }

        tileMap.paint(g, cameraX, cameraY);

        int k;
        // Each unit with animStart 1 tests a 16x16 box above its feet against the 12x5 foot box of
        // units with animStart 0, or of unit type 1001 while not transformed. The first overlap
        // sets animator state 1 and ends the scan. A miss sets state 0 and the scan continues.
        for (i = 0; i < entities.size(); ++i) {
            if ((unit = (Unit) entities.get(i)).animStart == 1) {
                Unit mover = unit;

                for (k = 0; k < entities.size(); ++k) {
                    Unit other;
                    if ((other = (Unit) entities.get(k)).animStart == 0 || other.typeId == 1001 && !GameState.transformed) {
                        if (Utils.intersects(mover.posX - 8, mover.posY - 16, 16, 16, other.posX - 6, other.posY - 5, 12, 5)) {
                            if (other.animStart != 2) {
                                if (mover.currentState != 999) {
                                    mover.animator.setState(1, 0, (byte) 0);
                                }
                                break;
                            }

                            // Reached only for an overlapping unit with animStart 2, and it acts
                            // only on an exact position match.
                            if (mover.posX == other.posX && mover.posY == other.posY) {
                                other.canJump = false;
                                mover.animator.setState(1, 0, (byte) 0);
                                break;
                            }
                        } else {
                            mover.animator.setState(0, 0, (byte) 0);
                        }
                    }
                }
            }
        }

        // animEnd chooses the depth band: 1 to 9 under tile layer 2, then 11 to 19, 21 to 39 and
        // 41 to 50 above. Units whose animEnd falls outside these bands, such as 10, 20 or 40, are
        // not drawn here.
        drawLayer(g, 1, 9);
        tileMap.drawLayer(g, 2, 0, 0, cameraX, cameraY, viewWidth, viewHeight);
        drawLayer(g, 11, 19);

        for (i = 0; i < entities.size(); ++i) {
            // overlapsView is called with zero size, so this is a point test against the view plus
            // a 15-pixel margin.
            if (overlapsView((unit = (Unit) entities.get(i)).posX, unit.posY, 0, 0) && unit.canAttack && (unit.typeId != 1001 || !GameState.transformed)) {
                Utils.drawImageAt(g, GameState.markerImage, unit.posX - GameState.markerImage.getWidth() / 2 - cameraX, unit.posY - GameState.markerImage.getHeight() / 2 - cameraY - 2);
            }
        }

        if (!GameState.transformed) {
            // A map monster whose attack is not 7 starts chasing, with attack 15 and a fresh path
            // to the player's tile, when it is within 32 of the player and within 64 of its home
            // midpoint. Monsters already chasing but outside those limits run update(0).
            for (i = 0; i < game.mapMonsters.size(); ++i) {
                if ((unit = (Unit) game.mapMonsters.get(i)).attack != 7) {
                    if (Utils.estimateDistance(unit.posX, unit.posY, game.player.posX, game.player.posY) <= 32 && Utils.estimateDistance(unit.posX, unit.posY, (unit.ticks + unit.hitTimer) / 2, (unit.cooldown + unit.deathTimer) / 2) < 64) {
                        unit.attack = 15;
                        unit.walkTileX = game.player.posX / 16;
                        unit.walkTileY = game.player.posY / 16;
                        unit.path = null;
                        assignPath(unit, unit.walkTileX, unit.walkTileY, 3);
                    } else if (unit.attack == 15) {
                        unit.update(0);
                    }
                }
            }
        }

        // The darkness fill covers the bands drawn so far. In darkness drawLayer draws only units
        // with isInvincible, and tile layer 3 is skipped.
        if (GameState.darkness) {
            g.setClip(0, 0, viewWidth, viewHeight);
            g.setColor(GameState.darknessColor);
            g.fillRect(0, 0, viewWidth, viewHeight);
        }

        drawLayer(g, 21, 39);
        if (!GameState.darkness) {
            tileMap.drawLayer(g, 3, 0, 0, cameraX, cameraY, viewWidth, viewHeight);
        }

        drawLayer(g, 41, 50);
        if (GameState.sceneId != 33 && game.units != null && !game.targetingLocked && !GameState.transformed) {
            // Picks the guarding unit nearest to the player under 32, excluding type 1001.
            // setTarget and arrived run on every closer candidate, not just the final one. With
            // distances 30 and then 20, both units get them and the second becomes the target.
            int nearest = 32;
            int target = -1;

            for (k = 0; k < game.units.size(); ++k) {
                if (((Unit) game.units.get(k)).canGuard && ((Unit) game.units.get(k)).typeId != 1001 && nearest > distance((Unit) game.units.get(k), game.player)) {
                    nearest = distance((Unit) game.units.get(k), game.player);
                    target = k;
                    game.setTarget((Unit) game.units.get(k));
                    ((Unit) game.units.get(k)).arrived = 1;
                }
            }

            if (target != -1) {
                if (((Unit) game.units.get(target)).canUseItem) {
                    GameState.targetMarker.draw(g, ((Unit) game.units.get(target)).posX - cameraX, ((Unit) game.units.get(target)).posY - cameraY - ((Unit) game.units.get(target)).animator.getOffsetY(((Unit) game.units.get(target)).speed) - 2);
                    GameState.targetMarker.advance();
                }

                // Only the chosen target keeps alive set to true. A target with weaponId 0 is also
                // switched to attack 12.
                for (k = 0; k < game.units.size(); ++k) {
                    ((Unit) game.units.get(k)).alive = false;
                }

                ((Unit) game.units.get(target)).alive = true;
                if (((Unit) game.units.get(target)).weaponId == 0) {
                    ((Unit) game.units.get(target)).attack = 12;
                    game.setTarget((Unit) game.units.get(target));
                }
            } else {
                // With no target, every unit loses alive, and units at attack 12 with canRide
                // return to attack 0.
                for (k = 0; k < game.units.size(); ++k) {
                    ((Unit) game.units.get(k)).alive = false;
                    if (((Unit) game.units.get(k)).attack == 12 && ((Unit) game.units.get(k)).canRide) {
                        ((Unit) game.units.get(k)).attack = 0;
                    }
                }
            }
        }

        // The transformed type-1001 player is drawn last, above every band and the darkness.
        if (game.player.typeId == 1001 && GameState.transformed) {
            Utils.drawImageAt(g, GameState.markerImage, game.player.posX - GameState.markerImage.getWidth() / 2 - cameraX, game.player.posY - GameState.markerImage.getHeight() / 2 - cameraY);
            game.player.draw(g);
        }

        int flake;
        if (snowActive) {
            int width = viewWidth;
            int height = viewHeight;
            int offsetX = cameraX;
            int offsetY = cameraY;
            // Flakes start 8 pixels apart in x at index times 8, with random heights inside the
            // view and a kind from a random roll.
            if (!snowInitialized) {
                snowX = new int[leafCount];
                snowY = new int[leafCount];
                snowDrift = new int[leafCount];
                snowKind = new byte[leafCount];

                for (flake = 0; flake < snowCount; flake++) {
                    snowX[flake] = flake << 3;
                    snowY[flake] = (Utils.randomInt(0, 100) * height / 100) + offsetY;
                    snowDrift[flake] = Math.abs(snowSpeed + Utils.randomInt(0, 5));
                    snowKind[flake] = (byte) Utils.randomInt(0, 6);
                }
                snowInitialized = true;
            }

            g.setColor(14803425);
            g.setClip(0, 0, width, height);
            if (snowActive && flashTimer <= 1) {
                flashTimer = flashMinDelay + Utils.randomInt(0, 80);
                Math.abs(Utils.randomInt(0, 5));
            }

            // Each frame kind 0 moves down-left by (−3, +5) and other kinds by (−5, +7). Positions
            // then wrap into the camera window: with height 320 and cameraY 100, y 425 becomes
            // (425−100+320)%320+100 = 105.
            for (flake = 0; flake < snowCount; ++flake) {
                if (snowActive) {
                    if (snowKind[flake] == 0) {
                        snowY[flake] += 5;
                        snowX[flake] -= 3;
                    } else {
                        snowY[flake] += 7;
                        snowX[flake] -= 5;
                    }

                    snowY[flake] = (snowY[flake] - offsetY + height) % height + offsetY;
                    snowX[flake] = (snowX[flake] - offsetX + width) % width + offsetX;
                    int roll;
                    // Drift does a random walk: it steps up on a high roll and down on a low one.
                    // A negative value is raised to 0, and a value above 5 is set back to 4.
                    if ((roll = Utils.randomInt(0, 10)) > 8) {
                        ++snowDrift[flake];
                    }

                    if (roll < 2) {
                        --snowDrift[flake];
                    }

                    if (snowDrift[flake] < 0) {
                        snowDrift[flake] = 0;
                    }

                    if (snowDrift[flake] > 5) {
                        snowDrift[flake] = 4;
                    }
                }

                // Kind 0 draws as a one-pixel diagonal, and the other kinds draw as a 7-by-13
                // streak.
                if (snowKind[flake] == 0) {
                    g.drawLine(snowX[flake] - offsetX, snowY[flake] - offsetY, snowX[flake] - offsetX - 1, snowY[flake] - offsetY + 1);
                } else {
                    g.drawLine(snowX[flake] - offsetX, snowY[flake] - offsetY, snowX[flake] - offsetX - 7, snowY[flake] - offsetY + 13);
                }
            }
        }

        int leafWidth = viewWidth;
        int leafHeight = viewHeight;
        if (leafActive) {
            int offsetX = cameraX;
            int offsetY = cameraY;
            g.setClip(0, 0, leafWidth, leafHeight);
            // Leaves start at random points inside the current view, with a small random drift and
            // kind. Vertical wind is fixed at 2 pixels a frame.
            if (!leafInitialized) {
                leafX = new int[leafCapacity];
                leafY = new int[leafCapacity];
                leafDrift = new int[leafCapacity];
                leafKind = new byte[leafCapacity];
                windVertical = 2;

                for (flake = 0; flake < leafCapacity; ++flake) {
                    leafX[flake] = (Utils.randomInt(0, 100) * leafWidth / 100) + offsetX;
                    leafY[flake] = (Utils.randomInt(0, 100) * leafHeight / 100) + offsetY;
                    leafDrift[flake] = Utils.randomInt(0, 2);
                    leafKind[flake] = (byte) Utils.randomInt(0, 2);
                }

                leafInitialized = true;
            }

            g.setColor(leafColor);
            if (leafMoving) {
                if (flashTimer > 1) {
                    --flashTimer;
                } else {
                    // When the timer runs out, a new delay is set and windGust is re-rolled until
                    // it is non-zero.
                    flashTimer = flashMinDelay + Utils.randomInt(0, 8);
                    windGust = Utils.randomInt(0, 2);
                    for (; windGust == 0; windGust = Utils.randomInt(0, 2)) {
                    }
                }
            }

            for (flake = 0; flake < leafDrawCount; ++flake) {
                if (leafMoving) {
                    // With width 240 and cameraX 0, a leaf at x 238 with drift 1 moves to 243,
                    // then wraps to 3.
                    leafX[flake] += leafDrift[flake] + windBase;
                    leafY[flake] += windVertical;
                    leafX[flake] = (leafX[flake] - offsetX + leafWidth) % leafWidth + offsetX;
                    leafY[flake] = (leafY[flake] - offsetY + leafHeight) % leafHeight + offsetY;
                    // On the frame the timer has just been reset, each leaf's drift is replaced,
                    // in the else branch by the shared windGust, so the leaves change speed
                    // together.
                    if (flashTimer <= 1) {
                        if (Utils.randomInt(0, 10) < -6) {
                            leafDrift[flake] = Utils.randomInt(0, 2);
                            for (; leafDrift[flake] == 0; leafDrift[flake] = Utils.randomInt(0, 2)) {
                            }
                        } else {
                            leafDrift[flake] = windGust;
                        }
                    }
                }

                if (effectLevel >= 5) {
                    if (leafKind[flake] != 0) {
                        g.drawLine(leafX[flake] - offsetX, leafY[flake] - offsetY, leafX[flake] - offsetX, leafY[flake] - offsetY);
                    } else {
                        g.drawRect(leafX[flake] - offsetX, leafY[flake] - offsetY, 1, 1);
                    }
                } else if (leafKind[flake] == 0) {
                    int px = leafX[flake] - offsetX;
                    int py = leafY[flake] - offsetY;
                    // This setColor call is not undone, so later leaves in the loop draw with the
                    // last colour set here rather than leafColor.
                    g.setColor(16721019);
                    g.drawLine(px - 1, py - 1, px + 1, py + 1);
                    g.drawLine(px - 1, py + 1, px + 1, py - 1);
                    g.setColor(11272261);
                    g.drawLine(px, py, px, py);
                }
            }
        }

        int fishIndex;
        if (fishActive) {
            g.setClip(0, 0, viewWidth, viewHeight);
            g.setColor(16777215);

            for (i = 0; i < fishGroups.size(); ++i) {
                // Fish are drawn only while both images are loaded. Each fish uses the image of
                // its own kind and is skipped when it is outside the view margin.
                if (fishImage1 != null && fishImage2 != null) {
                    for (fishIndex = 0; fishIndex < ((int[]) fishGroups.get(i)).length / 4; ++fishIndex) {
                        int fishX = ((int[]) fishGroups.get(i))[fishIndex << 2];
                        int fishY = ((int[]) fishGroups.get(i))[(fishIndex << 2) + 1];
                        int fishType;
                        if ((fishType = ((int[]) fishGroups.get(i))[(fishIndex << 2) + 2]) == 1 && overlapsView(fishX, fishY, fishImage1.getWidth(), fishImage1.getHeight())) {
                            Utils.drawImageRegion(g, fishImage1, fishX - cameraX, fishY - cameraY, 0, 0, fishImage1.getWidth(), fishImage1.getHeight());
                        }

                        if (fishType == 2 && overlapsView(fishX, fishY, fishImage2.getWidth(), fishImage2.getHeight())) {
                            Utils.drawImageRegion(g, fishImage2, fishX - cameraX, fishY - cameraY, 0, 0, fishImage2.getWidth(), fishImage2.getHeight());
                        }
                    }
                }
            }
        }

        if (fishActive && !GameState.paused) {
            for (i = 0; i < fishGroups.size(); ++i) {
                int[] group = (int[]) fishGroups.get(i);
                // When fishSwimRight is true, x decreases by the speed and a group is removed once
                // every fish is left of −40. Otherwise x increases and a group is removed once its
                // leader passes mapPixelWidth + 40. A leader at x 100 with speed 3 moves to 97.
                if (fishSwimRight) {
                    int gone = 0;

                    for (fishIndex = 0; fishIndex < group.length / 4; ++fishIndex) {
                        if (group[fishIndex << 2] < -40) {
                            ++gone;
                        }
                    }

                    if (gone >= group.length / 4) {
                        fishGroups.removeAt(i);
                        --i;
                        continue;
                    }
                } else if (group[0] > mapPixelWidth + 40) {
                    fishGroups.removeAt(i);
                    --i;
                    continue;
                }

                for (fishIndex = 0; fishIndex < group.length / 4; ++fishIndex) {
                    group[fishIndex << 2] = fishSwimRight ? group[fishIndex << 2] - group[(fishIndex << 2) + 3] : group[fishIndex << 2] + group[(fishIndex << 2) + 3];
                }
            }

            // When the timer reaches 0, at most one group is added, and only if below the cap. The
            // timer is then re-rolled between fishRespawnMin and fishRespawnMax.
            if (fishRespawnTimer > 0) {
                --fishRespawnTimer;
            } else {
                if (fishGroups.size() < maxFishGroups) {
                    CommandList groups = fishGroups;

                    int[] fish = new int[4 * Utils.randomInt(2, 5)];

                    for (fishIndex = 0; fishIndex < fish.length / 4; ++fishIndex) {
                        if (fishIndex != 0) {
                            fish[fishIndex << 2] = fish[0] + (Utils.randomInt(30, 100) << 1);
                            fish[(fishIndex << 2) + 1] = fish[(fishIndex << 2) - 3] + (fish[2] == 1 ? fishImage1.getHeight() : fishImage2.getHeight()) * Utils.randomInt(-1, 2);
                        } else {
                            // With fishSwimRight, the leader enters just past the right edge and
                            // the followers trail further right.
                            fish[0] = fishSwimRight ? mapPixelWidth + 5 : -5 - fishImage1.getWidth();
                            fish[1] = Utils.randomInt(0, mapPixelHeight);
                        }

                        if (Utils.randomInt(0, 100) < 50) {
                            fish[(fishIndex << 2) + 2] = 1;
                        } else {
                            fish[(fishIndex << 2) + 2] = 2;
                        }

                        if (fishIndex == 0) {
                            fish[(fishIndex << 2) + 3] = Utils.randomInt(1, 2) == 1 ? 1 : 3;
                        } else {
                            fish[(fishIndex << 2) + 3] = fish[3];
                        }
                    }

                    groups.add(fish);
                }

                fishRespawnTimer = Utils.randomInt(fishRespawnMin, fishRespawnMax);
            }
        }

        if (shaking) {
            // The camera is saved on the first shaking frame. Each later offset is taken from that
            // saved position, so offsets never add up.
            if (!shakeSaved) {
                savedCameraX = cameraX;
                savedCameraY = cameraY;
                shakeSaved = true;
            }

            // With duration 3, three frames get offsets and the fourth restores the camera. With
            // duration 0 the camera is restored on the first frame. The offset is applied after
            // this frame's drawing, so it shows from the next paint.
            if (shakeStep == shakeDuration) {
                shakeStep = 0;
                shaking = false;
                shakeSaved = false;
                cameraX = savedCameraX;
                cameraY = savedCameraY;
            } else {
                // A range of 0 leaves that axis unchanged. Negative results are raised to 0.
                if (shakeRangeX != 0 && (cameraX = savedCameraX + Utils.randomInt(-shakeRangeX, shakeRangeX)) < 0) {
                    cameraX = 0;
                }

                if (shakeRangeY != 0 && (cameraY = savedCameraY + Utils.randomInt(-shakeRangeY, shakeRangeY)) < 0) {
                    cameraY = 0;
                }

                ++shakeStep;
            }
        }

        if (tintEnabled) {
            Utils.fillAlphaRect(g, 0, 0, 240, 320, tintColor, tintAlpha);
        }

        // Trace from −1: on a trigger frame the screen fills white, flashState becomes 2 and then
        // 1 after the decrement. The next frame it drops to 0, and the frame after that fills
        // white again. So each trigger gives two flashes two frames apart.
        if (snowActive && Utils.randomInt(0, 1000) < 5 || flashState == 0) {
            Utils.fillAlphaRect(g, 0, 0, 240, 320, 16777215, 255);
            if (flashState < 0) {
                flashState = 2;
            }
        }

        --flashState;
        drawMapTitle();
    }

    /**
     * Does one pass over entities for each depth value from start to end. A unit is drawn when it
     * is near the view and its animEnd matches. In scene 33, units whose currentState is 999 are
     * skipped.
     */
    private void drawLayer(Graphics g, int start, int end) {
        for (int currentLayer = start; currentLayer <= end; ++currentLayer) {
            for (int i = 0; i < entities.size(); ++i) {
                Unit unit;
                if (overlapsView((unit = (Unit) entities.get(i)).posX, unit.posY, 0, 0) && unit.animEnd == currentLayer && (GameState.sceneId != 33 || unit.currentState != 999)) {
                    if (!GameState.darkness || unit.isInvincible) {
                        unit.draw(g);
                    }

                    // defense acts as a countdown of frames drawn in view. When it reaches 0, the
                    // unit is removed through game.removeUnit, and i is decremented because that
                    // is expected to shrink entities by one.
                    if (unit.defense > 0) {
                        --unit.defense;
                        if (unit.defense == 0) {
                            game.removeUnit(unit.currentState);
                            --i;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws on GameState.graphics instead of a passed Graphics. The gradient box starts at (3,3)
     * and is as wide as the title plus twice the uiRects[4][2] padding plus 3. The region is then
     * flushed to the screen.
     */
    public final void drawMapTitle() {
        Utils.drawGradient(GameState.graphics, 16773558, 16764528, 3, 3,
                GameState.font.stringWidth(mapTitle) + (GameState.uiRects[4][2] << 1) + 3,
                GameState.font.stringWidth(mapTitle) + (GameState.uiRects[4][2] << 1) + 3,
                GameState.font.getHeight() - 1, true);
        game.drawText(GameState.font.stringWidth(mapTitle) / 2 + GameState.uiRects[4][2] + mapTitle.length() + 1,
                GameState.font.getHeight() / 2 + 4 + 1, mapTitle, 1);
        GameState.flushRegion(2, 2, GameState.font.stringWidth(mapTitle)
                + (GameState.uiRects[4][2] << 1)
                + (mapTitle.length() << 1), GameState.font.getHeight() + 4);
    }

    private static int distance(Unit first, Unit second) {
        return Utils.estimateDistance(first.posX, first.posY, second.posX, second.posY);
    }

    /**
     * Grows the view by 15 pixels on each side, and by the object's size on the far side. With
     * cameraX 100 and width 0, x from 85 to 355 passes.
     */
    private static boolean overlapsView(int x, int y, int width, int height) {
        boolean inView = true;

        if (x + width < cameraX - 15 || x > cameraX + viewWidth + width + 15 || y + height < cameraY - 15 || y > viewHeight + cameraY + height + 15) {
            inView = false;
        }

        return inView;
    }

    private static void resetSnow() {
        snowActive = false;
        // The flag is set to true so paint does not reallocate the arrays. Only setMode(1) clears
        // it again.
        snowInitialized = true;
        snowX = null;
        snowY = null;
        snowDrift = null;
        snowKind = null;
    }

    private static void resetLeaves() {
        // leafInitialized is left unchanged here. setMode(4) clears it when leaves are enabled
        // again.
        if (!leafMoving) {
            return;
        }

        leafActive = false;
        leafMoving = false;
        leafX = null;
        leafY = null;
        leafDrift = null;
        leafKind = null;
    }

    /**
     * The shake starts on the next paint, which saves the camera at that moment.
     */
    public final void startShake(int rangeX, int rangeY, int duration) {
        shaking = true;
        shakeRangeX = rangeX;
        shakeRangeY = rangeY;
        shakeDuration = duration;
    }

    private void stopFish() {
        if (fishActive) {
            fishActive = false;
            fishGroups.clear();
            fishGroups = null;
            fishImage1 = null;
            fishImage2 = null;
        }
    }

    /**
     * The start is the unit's tile, passed row first, from its pixel position capped at the map's
     * last row and column. The target is given as tile coordinates.
     */
    public static void assignPath(Unit unit, int targetX, int targetY, int algorithm) {
        unit.path = pathGrid.findPath(clampRow(unit.posY), clampColumn(unit.posX), targetX, targetY, 16);
    }

    /**
     * Converts a pixel to a column, capped at the last column. Division truncates toward zero, so
     * x from −15 to −1 gives 0 and x of −16 gives −1. Callers treat a negative result as off the
     * map.
     */
    private static int clampColumn(int x) {
        return x / 16 >= mapCols - 1 ? mapCols - 1 : x / 16;
    }

    private static int clampRow(int y) {
        return y / 16 >= mapRows - 1 ? mapRows - 1 : y / 16;
    }

    /**
     * Returns false outside layer 1's bounds or on tile value 1. An entity near the view also
     * blocks the tile when it can move and lies within 16 pixels on both axes. It blocks too when
     * one of its animator frames with value 10 in field 1 has a box overlapping a 12x5 box at the
     * tile centre.
     */
    public final boolean isWalkable(int x, int y) {
        if (x >= 0 && y >= 0 && y < tileMap.getRowCount(1) && x < tileMap.getColumnCount(1)) {
            if (tileMap.getMapTile(1, y, x) == 1) {
                return false;
            } else {
                for (int k = 0; k < entities.size(); ++k) {
                    Unit unit;
                    if (overlapsView((unit = (Unit) entities.get(k)).posX, unit.posY, 0, 0)) {
                        if ((y << 4) + 8 - unit.posX <= 12 && (x << 4) + 8 - unit.posY <= 5) {
                            if (unit.canMove && Math.abs((y << 4) + 8 - unit.posX) < 16 && Math.abs((x << 4) + 8 - unit.posY) < 16) {
                                return false;
                            }

                            if (unit.animator != null && unit.animator.getFrameId() > 0) {
                                for (int frame = 0; frame < unit.animator.getFrameId(); ++frame) {
                                    if (unit.animator.getFrameValue(frame, (byte) 1) == 10 && Utils.intersects((y << 4) + 8, (x << 4) + 8, 12, 5, unit.posX + unit.animator.getFrameValue(frame, (byte) 2), unit.posY + unit.animator.getFrameValue(frame, (byte) 3), unit.animator.getFrameValue(frame, (byte) 4), unit.animator.getFrameValue(frame, (byte) 5))) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Counts steps of stepSize pixels while the layer-1 tile stays non-zero, and returns 0 if the
     * start tile is empty. From x 20 heading right with column 1 set and column 2 empty, it steps
     * to 24, 28 and 32, returning 3. At the right or bottom edge the clamp holds the last tile, so
     * only the 20-step cap ends the walk.
     */
    private int countBlockedSteps(int startX, int startY, int stepSize, int direction) {
        int count = 0;
        int currentX = startX, currentY = startY;
        int row = clampRow(startY);
        int col = clampColumn(startX);

        if (row < 0 || col < 0) {
            return 0;
        }

        while (tileMap.getMapTile(1, row, col) != 0) {
            switch (direction) {
                case 0: // Down
                    currentY += stepSize;
                    break;
                case 1: // Left
                    currentX -= stepSize;
                    break;
                case 2: // Right
                    currentX += stepSize;
                    break;
                case 3: // Up
                    currentY -= stepSize;
                    break;
            }
            ++count;
            row = clampRow(currentY);
            col = clampColumn(currentX);

            if (row < 0 || col < 0 || count > 20) {
                break;
            }
        }
        return count;
    }

    /**
     * Probes both sides across the blocked direction and turns toward the side with the shorter
     * blocked run. Heading down with left 5 and right 2, it picks right (2) and steps 4 pixels if
     * canMove passes and no unit collides. Ties pick right when heading down, down when heading
     * left or right, and left when heading up. level changes even when the step fails, and an
     * unknown direction changes nothing.
     */
    public final void turnEntity(Unit unit, int step, int direction) {
        int result = -100;
        int lookLeftX, lookLeftY, lookRightX, lookRightY;

        int lookLeftDist, lookRightDist;

        switch (direction) {
            case 0: // Down -> compare left vs right
                lookLeftX = unit.posX - 6;
                lookLeftY = unit.posY + 4;

                lookRightX = unit.posX + 6;
                lookRightY = unit.posY + 4;

                lookLeftDist = countBlockedSteps(lookLeftX, lookLeftY, 4, 1);
                lookRightDist = countBlockedSteps(lookRightX, lookRightY, 4, 2);

                if (lookLeftDist >= lookRightDist) {
                    result = 2;
                } else if (lookLeftDist < lookRightDist) {
                    result = 1;
                }
                break;
            case 1: // Left -> compare up vs down
                lookLeftX = unit.posX - 6 - 4;
                lookLeftY = unit.posY;

                lookRightX = unit.posX - 6 - 4;
                lookRightY = unit.posY - 5;

                lookLeftDist = countBlockedSteps(lookLeftX, lookLeftY, 4, 0);

                lookRightDist = countBlockedSteps(lookRightX, lookRightY, 4, 3);

                if (lookLeftDist > lookRightDist) {
                    result = 3;
                } else if (lookLeftDist <= lookRightDist) {
                    result = 0;
                }
                break;
            case 2: // Right -> compare up vs down
                lookLeftX = unit.posX + 6 + 4;
                lookLeftY = unit.posY - 5;

                lookRightX = unit.posX + 6 + 4;
                lookRightY = unit.posY;

                lookLeftDist = countBlockedSteps(lookLeftX, lookLeftY, 4, 3);

                lookRightDist = countBlockedSteps(lookRightX, lookRightY, 4, 0);

                if (lookLeftDist >= lookRightDist) {
                    result = 0;
                } else if (lookLeftDist < lookRightDist) {
                    result = 3;
                }
                break;
            case 3: // Up -> compare left vs right
                lookLeftX = unit.posX - 6;
                lookLeftY = unit.posY - 5 - 4;

                lookRightX = unit.posX + 6;
                lookRightY = unit.posY - 5 - 4;

                lookLeftDist = countBlockedSteps(lookLeftX, lookLeftY, 4, 1);

                lookRightDist = countBlockedSteps(lookRightX, lookRightY, 4, 2);

                if (lookLeftDist > lookRightDist) {
                    result = 2;
                } else if (lookLeftDist <= lookRightDist) {
                    result = 1;
                }
                break;
        }

        if (result != -100) {
            if (canMove(unit, 4, result, 12, 5) && findCollidingEntity(unit, result, 6) < 0) {
                switch (result) {
                    case 0:
                        unit.posY += 4;
                        break;
                    case 1:
                        unit.posX -= 4;
                        break;
                    case 2:
                        unit.posX += 4;
                        break;
                    case 3:
                        unit.posY -= 4;
                        break;
                }
            }
            unit.level = result;
        }
    }

    /**
     * Tests two tile points on the leading edge of a width-by-height foot box shifted offset
     * pixels in the direction. Heading right with posX 100, width 12 and offset 4, the points are
     * at x 110, at posY and posY−height. Negative tile indexes or tile 1 block. canJump raises the
     * probe by one pixel for directions 0 to 2.
     */
    public final boolean canMove(Unit unit, int offset, int direction, int width, int height) {
        int checkX = 0, checkY = 0;
        int tileY1 = 0, tileX1 = 0, tileY2 = 0, tileX2 = 0;

        switch (direction) {
            case 0:
                checkX = unit.posX - width / 2;
                checkY = unit.posY + offset;

                if (unit.canJump) {
                    --checkY;
                }

                tileY1 = clampRow(checkY);
                tileX1 = clampColumn(checkX);
                tileY2 = clampRow(checkY);
                tileX2 = clampColumn(checkX + width);
                break;
            case 1:
                checkX = unit.posX - width / 2 - offset;
                checkY = unit.posY;

                if (unit.canJump) {
                    --checkY;
                }

                tileY1 = clampRow(checkY);
                tileX1 = clampColumn(checkX);
                tileY2 = clampRow(checkY - height);
                tileX2 = clampColumn(checkX);
                break;
            case 2:
                checkX = unit.posX + width / 2 + offset;
                checkY = unit.posY;

                if (unit.canJump) {
                    --checkY;
                }

                tileY1 = clampRow(checkY);
                tileX1 = clampColumn(checkX);
                tileY2 = clampRow(checkY - height);
                tileX2 = clampColumn(checkX);
                break;
            case 3:
                checkX = unit.posX - width / 2;
                checkY = unit.posY - height - offset;

                tileY1 = clampRow(checkY);
                tileX1 = clampColumn(checkX);
                tileY2 = clampRow(checkY);
                tileX2 = clampColumn(checkX + width);
                break;
        }

        if (tileX1 < 0 || tileX2 < 0 || tileY1 < 0 || tileY2 < 0) {
            return false;
        }

        if (tileMap.getMapTile(1, tileY1, tileX1) == 1 || tileMap.getMapTile(1, tileY2, tileX2) == 1) {
            return false;
        }

        Unit other;
        Unit mover;
        int boxHeight = height;
        int boxWidth = width;
        int boxY = checkY;
        int boxX = checkX;
        mover = unit;

        // A unit that can move blocks when the probe box overlaps its 16x17 body box. The box is
        // then moved according to mover.level before a second test against a 14x8 foot box.
        for (int k = 0; k < entities.size(); ++k) {
            if ((other = (Unit) entities.get(k)).canMove) {
                if (Utils.intersects(boxX, boxY, boxWidth, boxHeight, other.posX - 8, other.posY - 16, 16, 17)) {
                    return false;
                }

                if (other.canMove) {
                    if (mover.level == 1 || mover.level == 2) {
                        boxY -= boxHeight / 2;
                    }

                    if (mover.level == 2) {
                        boxX -= boxWidth / 2;
                    }

                    if (Utils.intersects(boxX, boxY, boxWidth, boxHeight, other.posX - 7, other.posY - 8, 14, 8)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns an index into game.units, not entities, or −1. It finds the first unit that can
     * move, has another typeId and whose 16x16 body overlaps the 12x5 foot box pushed 6 pixels in
     * the direction.
     */
    public final int findCollidingEntity(Unit unit, int direction, int distance) {
        for (int i = 0; i < game.units.size(); ++i) {
            Unit other;
            if ((other = (Unit) game.units.get(i)).canMove && other.typeId != unit.typeId && Utils.intersects(computeX(unit, direction, 6, 12), computeY(unit, direction, 6, 5), 12, 5, other.posX - 8, other.posY - 16, 16, 16)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the left edge of a size-wide box centred on posX, shifted for left and right only.
     * With posX 100, size 12 and offset 6: left 88, right 100, up or down 94. Other directions
     * return −1.
     */
    private static int computeX(Unit unit, int direction, int offset, int size) {
        switch (direction) {
            case 1:
                return unit.posX - size / 2 - offset;
            case 2:
                return unit.posX - size / 2 + offset;
            case 0:
            case 3:
                return unit.posX - size / 2;
        }

        return -1;
    }

    /**
     * Returns the top of a size-tall box ending at posY, moved down for 0 and up for 3. With posY
     * 80, size 5 and offset 6: down 81, sideways 75, up 69.
     */
    private static int computeY(Unit unit, int direction, int offset, int size) {
        switch (direction) {
            case 0:
                return unit.posY - size + offset;
            case 1:
            case 2:
                return unit.posY - size;
            case 3:
                return unit.posY - size - offset;
        }

        return -1;
    }

    /**
     * The hero pushes unit id 2 pixels in the hero's facing direction. The unit needs canJump,
     * must be within 4 pixels of the hero on at least one axis, and must pass canMove with a 14x11
     * box. No other non-1001 unit that can move may overlap the target box.
     */
    public final boolean tryMoveEntity(Hero hero, int id, int distance) {
        Unit unit;
        if (!(unit = (Unit) game.units.get(id)).canJump) {
            return false;
        }
        int boxX = computeX(unit, hero.level, 2, 14);
        int boxY = computeY(unit, hero.level, 2, 11);

        boolean blocked;
        if ((Math.abs(unit.posX - hero.posX) > 4 && Math.abs(unit.posY - hero.posY) > 4 ? 0 : 1) != 0
                && canMove(unit, 2, hero.level, 14, 11)) {
            int k = 0;
            while (true) {
                if (k >= game.units.size()) {
                    blocked = false;
                    break;
                }
                Unit other;
                if ((other = (Unit) game.units.get(k)).currentState != unit.currentState && other.canMove && other.typeId != 1001 && Utils.intersects(boxX, boxY, 14, 11, other.posX - 7, other.posY - 11, 14, 11)) {
                    blocked = true;
                    break;
                }

                ++k;
            }

            if (blocked) {
                return false;
            } else {
                // The unit moves only when it is on the far side of the hero: facing right with
                // the unit at x 120 and the hero at 110, it goes to 122. The method returns true
                // even when no move happens.
                switch (hero.level) {
                    case 0:
                        if (unit.posY > hero.posY) {
                            unit.posY += 2;
                        }
                        break;
                    case 1:
                        if (unit.posX < hero.posX) {
                            unit.posX -= 2;
                        }
                        break;
                    case 2:
                        if (unit.posX > hero.posX) {
                            unit.posX += 2;
                        }
                        break;
                    case 3:
                        if (unit.posY < hero.posY) {
                            unit.posY -= 2;
                        }
                        break;
                }

                return true;
            }
        } else {
            return false;
        }
    }
}
