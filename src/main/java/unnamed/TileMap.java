/*
 * Loads a packed tile map resource into parallel arrays and draws it, either one layer at a time
 * or through a scrolling off-screen buffer. loadMap reads resource names, a shared table of
 * coordinate points, per-layer header values and then each kept layer's data block through
 * readLayer and readCellTable. Later lookups index those arrays, with points stored as pairs in
 * pointCoords. paint keeps layer 0 in a buffer that wraps at its own size, draws only the tile
 * columns and rows that scrolling exposes, and copies the buffer to the screen in up to four
 * pieces. drawLayer draws any layer directly without the buffer, and release drops the loaded
 * data.
 */
package unnamed;

import dream.GameState;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Off-screen image holding layer 0 tiles at positions taken modulo its size, so scrolling
     * reuses pixels already drawn.
     */
    private Image buffer;

    private Graphics bufferGraphics;

    /**
     * Set by a successful loadMap so the next paint fills and redraws the whole visible range
     * instead of only the exposed strips.
     */
    private boolean redrawPending;

    /**
     * Column and row range last drawn into the buffer; paint compares the new range against these
     * to find the strips it must draw.
     */
    private int cachedStartCol;

    private int cachedEndCol;

    private int cachedStartRow;

    private int cachedEndRow;

    /**
     * Buffer size in pixels, a multiple of 16 so tile positions wrap evenly.
     */
    private int bufferWidth;

    private int bufferHeight;

    /**
     * Point table: each point is two shorts at index point * pointStride. Layers and cell entries
     * refer to points by index for sizes, offsets and positions.
     */
    private short[] pointCoords;

    private short pointStride = 2;

    /**
     * Per-layer cell data by slot. Types 1 and 3 hold one value per cell in row-major order, and
     * type 2 holds three ints per entry.
     */
    private int[][] layerData;

    // Seven rows of layerCount entries: type, flags, param, size point, color, extra, background flag
    private int[] layerInfo;

    /**
     * Layer total read from the first header block; it is the row length of layerInfo.
     */
    private int layerCount;

    /**
     * Maps a file layer index to the compacted slot assigned in loadMap.
     */
    private int[] layerSlots;

    /**
     * Per-layer entry kind bytes; tile ids and entry slots index into these.
     */
    private byte[][] cellTypes;

    /**
     * Per-layer entry attributes, four shorts per entry.
     */
    private short[][] cellAttrs;

    /**
     * Images loaded from "png" resources, indexed by the remapped image index of kind-1 entries.
     */
    private Image[] tileImages;

    private SpriteSheet[] mapFiles;

    /**
     * Animations made for kind-2 entries of type 2 layers; the first int of such an entry is
     * replaced with its index here.
     */
    private Animation[] mapObjects;

    private int imageCount;

    private int mapFileCount;

    private int objectCount;

    private int tileWidth;

    private int tileHeight;

    /**
     * Images loaded by loadMap, keyed by resource path. Being static it is shared by all
     * instances, and it is cleared on each load and by release.
     */
    public static Hashtable imageCache = new Hashtable();

    /**
     * Pairs of (attribute position plus one, value) built by readCellTable when its kind argument
     * is 4, 3 or 5.
     */
    private short[][] kind4Table;

    private short[][] kind3Table;

    private short[][] kind5Table;

    /**
     * View size in pixels as given to the constructor; it sets the visible tile range in paint and
     * the culling bounds in drawLayer.
     */
    private int viewWidth;

    private int viewHeight;

    public TileMap(int width, int height, int cellWidth, int cellHeight) {
        // Each buffer side is the view side plus 32, rounded down to a multiple of 16. A 176 wide
        // view gives 208, room for the 13 columns paint can expose (176 / 16 + 2).
        bufferWidth = width + 32 & 0xfffffff0;
        bufferHeight = height + 32 & 0xfffffff0;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        // Tiles are fixed at 16 by 16 pixels.
        tileWidth = 16;
        tileHeight = 16;
        viewWidth = width;
        viewHeight = height;
    }

    public final void release() {
        // Clearing the static cache affects every instance, not only this one.
        imageCache.clear();
        bufferGraphics = null;
        buffer = null;
        pointCoords = null;
        layerData = null;
        layerInfo = null;
        cellTypes = null;
        cellAttrs = null;
        tileImages = null;
        mapObjects = null;
        objectCount = 0;
        imageCount = 0;
        mapFileCount = 0;
    }

    /**
     * Row 0 of layerInfo holds the type byte read by readLayer: 1 is drawn as a grid, 2 as placed
     * entries, and 3 is never drawn.
     */
    private int getLayerType(int layer) {
        return layerInfo[0 * layerCount + layer];
    }

    /**
     * Row and column counts are the two coordinates of the size point kept in layerInfo row 3;
     * readLayer sets that row only for type 1 and 3 layers.
     */
    public final int getRowCount(int layer) {
        return pointCoords[layerInfo[3 * layerCount + layer] * pointStride];
    }

    public final int getColumnCount(int layer) {
        return pointCoords[layerInfo[3 * layerCount + layer] * pointStride + 1];
    }

    /**
     * Cells are row-major: row 2, col 5 in a 40 column layer reads index 2 * 40 + 5 = 85.
     */
    private int getTileId(int layer, int row, int col) {
        switch (getLayerType(layer)) {
            case 1:
            case 3:
                if (layer < layerData.length && row * getColumnCount(layer) + col < layerData[layer].length)
                    return layerData[layer][row * getColumnCount(layer) + col];
                throw new ArrayIndexOutOfBoundsException(layer + ", " + layerData.length + "; " + (row * getColumnCount(layer) + col) + ", " + layerData[layer].length);

            case 2:
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Type 2 layers store three ints per entry, and the second int of an entry is its cell-table
     * slot.
     */
    private int getCellSlot(int layer, int entry) {
        switch (getLayerType(layer)) {
            case 2:
                return layerData[layer][(entry << 1) + entry + 1];

            case 1:
            case 3:
            default:
                throw new IllegalArgumentException(layer + ", " + getLayerType(layer) + ", " + layer);
        }
    }

    /**
     * Resolves the cell's tile id to its entry kind. A tile id of -1 would index outside the
     * array, so the drawing loops test for -1 first.
     */
    private int getCellType(int layer, int row, int col) {
        return cellTypes[layer][getTileId(layer, row, col)];
    }

    private int getCellKind(int layer, int entry) {
        return cellTypes[layer][getCellSlot(layer, entry)];
    }

    /**
     * Reads a field of the entry that the cell's tile id points at, using that entry's kind.
     */
    private short getCellAttr(int layer, int row, int col, int field) {
        int tile = getTileId(layer, row, col);
        return lookupCellAttr(layer, field, getCellType(layer, row, col), tile);
    }

    /**
     * Same lookup for a type 2 entry, going through its stored slot instead of a grid cell.
     */
    private short getCellProperty(int layer, int entry, int field) {
        int slot = getCellSlot(layer, entry);
        return lookupCellAttr(layer, field, getCellKind(layer, entry), slot);
    }

    /**
     * Each table entry takes four shorts at slot * 4. For kind 1 these are a flag bit, an image
     * index, an offset point and a size point. For kind 2 they are an object-file slot and a
     * sequence value. Any other pairing of kind and field throws.
     */
    private short lookupCellAttr(int layer, int field, int kind, int slot) {
        switch (kind) {
            case 1:
                switch (field) {
                    case 1:
                        return (short) (cellAttrs[layer][slot << 2] & 1);

                    case 2:
                        return cellAttrs[layer][(slot << 2) + 1];

                    case 3:
                        return cellAttrs[layer][(slot << 2) + 2];

                    case 4:
                        return cellAttrs[layer][(slot << 2) + 3];
                }
                throw new IllegalArgumentException();

            case 2:
                switch (field) {
                    case 5:
                        return cellAttrs[layer][slot << 2];

                    case 6:
                        return cellAttrs[layer][(slot << 2) + 1];
                }
                throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Reads layer slot 1 whatever the layer argument is, and only when that slot is a type 3
     * layer; any other type throws.
     */
    public final int getMapTile(int layer, int row, int col) {
        switch (getLayerType(1)) {
            case 3:
                return layerData[1][row * getColumnCount(1) + col];
        }
        throw new IllegalArgumentException(getLayerType(1) + ", " + 1);
    }

    /**
     * Draws one layer straight to the target. The offsets scrollX and scrollY are the scroll
     * position, and width and height give the area size. Type 3 layers are data only and are
     * never drawn.
     */
    public final void drawLayer(Graphics graphics, int layer, int originX, int originY, int scrollX, int scrollY, int width, int height) {
        switch (getLayerType(layer)) {
            case 3:
                return;

            case 1:
                // Example: scrollX 40 with width 176 gives startCol 2 and endCol 14, clamped to
                // the last column. firstX is 32, so screenX starts at -8.
                int startCol = scrollX / tileWidth;
                int endCol;
                if ((endCol = startCol + width / tileWidth + 1) >= getColumnCount(layer))
                    endCol = getColumnCount(layer) - 1;
                int startRow = scrollY / tileHeight;
                int endRow;
                if ((endRow = startRow + height / tileHeight + 1) >= getRowCount(layer))
                    endRow = getRowCount(layer) - 1;
                // screenX and screenY are screen positions of the first visible tile. They go negative
                // by the scroll remainder, and screenX is reset at the start of each row.
                int firstX = 0 + startCol * tileWidth;
                int firstY = 0 + startRow * tileHeight;
                int screenX = firstX - scrollX;
                int screenY = firstY - scrollY;
                // The fill covers the whole area from (0, 0) and only happens when the layer's
                // background flag is 1.
                fillBackgroundRect(graphics, layer, 0, 0, width, height);
                for (int row = startRow; row <= endRow; row++) {
                    for (int col = startCol; col <= endCol; col++) {
                        // A tile id of -1 marks an empty cell; it is skipped, but screenX still
                        // advances.
                        if (getTileId(layer, row, col) != -1)
                            switch (getCellType(layer, row, col)) {
                                case 1:
                                    short tileOffset = getCellAttr(layer, row, col, 3);
                                    short tileOffsetX = pointCoords[tileOffset * pointStride];
                                    short tileOffsetY = pointCoords[tileOffset * pointStride + 1];
                                    // Clipping to one tile lets the whole tile image be drawn
                                    // shifted by the entry's offset point, so only that tile's
                                    // piece shows. Anchor 20 is TOP | LEFT.
                                    graphics.setClip(screenX, screenY, tileWidth, tileHeight);
                                    graphics.clipRect(screenX, screenY, tileWidth, tileHeight);
                                    graphics.drawImage(tileImages[getCellAttr(layer, row, col, 2)], screenX - tileOffsetX, screenY - tileOffsetY, 20);
                                    break;

                                case 2:
                                    // Kind-2 grid cells draw their animation without advancing it.
                                    mapObjects[getCellAttr(layer, row, col, 5)].draw(graphics, screenX, screenY);
                                    break;
                            }
                        screenX += tileWidth;
                    }

                    screenX = firstX - scrollX;
                    screenY += tileHeight;
                }

                return;

            case 2:
                int entries[];
                int entryInts = (entries = layerData[layer]).length;
                int pos = 0;
                int entry = 0;
                // Walks entries three ints at a time: object index, slot, and point index. entry
                // counts the entries.
                for (; pos < entryInts; entry++) {
                    int point = entries[pos + 2];
                    int entryX = pointCoords[point * pointStride] - scrollX;
                    int entryY = pointCoords[point * pointStride + 1] - scrollY;
                    switch (getCellKind(layer, entry)) {
                        case 1:
                            short offsetPoint = getCellProperty(layer, entry, 3);
                            short offsetX = pointCoords[offsetPoint * pointStride];
                            short offsetY = pointCoords[offsetPoint * pointStride + 1];
                            short sizePoint = getCellProperty(layer, entry, 4);
                            short entryWidth = pointCoords[sizePoint * pointStride];
                            short entryHeight = pointCoords[sizePoint * pointStride + 1];
                            // Entries wholly outside the view are skipped. The test uses viewWidth
                            // and viewHeight, not the width and height arguments.
                            if (entryX + entryWidth >= 0 && entryX <= viewWidth && entryY + entryHeight >= 0 && entryY <= viewHeight) {
                                graphics.setClip(entryX, entryY, entryWidth, entryHeight);
                                graphics.clipRect(entryX, entryY, entryWidth, entryHeight);
                                graphics.drawImage(tileImages[getCellProperty(layer, entry, 2)], entryX - offsetX, entryY - offsetY, 20);
                            }
                            break;

                        case 2:
                            int objectIndex = entries[pos];
                            // Animations here advance one step per drawLayer call before drawing.
                            mapObjects[objectIndex].advance();
                            mapObjects[objectIndex].draw(graphics, entryX, entryY);
                            break;

                        default:
                            throw new IllegalArgumentException(getCellKind(layer, entry) + ", " + layer + ", " + entry);
                    }
                    pos += 3;
                }

                break;
        }
    }

    /**
     * Fills only when layerInfo row 6, the background byte, is 1, using the row 4 color. The
     * previous color is restored, but the clip stays set to the rectangle.
     */
    private void fillBackgroundRect(Graphics graphics, int layer, int x, int y, int width, int height) {
        if (layerInfo[6 * layerCount + layer] != 1)
            return;
        int previousColor = graphics.getColor();
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
        graphics.setColor(layerInfo[4 * layerCount + layer]);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(previousColor);
    }

    /**
     * layers lists the file layer indices to keep, in ascending file order, which is the order the
     * layerSlots matching relies on. The list is copied because it gets reordered below. Any error
     * ends loading silently, and layers read before the error stay in place.
     */
    public final void loadMap(String path, int layers[]) {
        imageCache.clear();
        DataInputStream dataInputStream = null;
        try {
            try {
                // The first 10 bytes of the map are a header that is skipped.
                dataInputStream = ResourceLoader.openStream(path, "/map/map.JFS");
                int[] keptLayers = new int[layers.length];
                System.arraycopy(layers, 0, keptLayers, 0, layers.length);
                dataInputStream.skipBytes(10);
                imageCount = 0;
                mapFileCount = 0;
                Image images[] = new Image[5];
                SpriteSheet sheets[] = new SpriteSheet[5];
                // Resource entries: "png" entries load images and "j10" entries become SpriteSheet
                // paths. entrySlots maps each entry index to its slot in the matching array. Entries
                // of any other type leave 0.
                int entrySlots[] = new int[dataInputStream.readByte()];
                for (int entry = 0; entry < entrySlots.length; entry++) {
                    StringBuffer name = new StringBuffer();
                    dataInputStream.skipBytes(1);
                    // Each resource entry is one skipped byte, a name length byte, a
                    // three-character type, then the name. Each character is a little-endian
                    // 16-bit value.
                    int nameLength = dataInputStream.readByte();
                    int charsLeft = 3;
                    while (--charsLeft >= 0)
                        name.append((char) readUnsignedShort(dataInputStream));
                    if (name.toString().equals("png")) {
                        // ".png" is built first and each name character is inserted before it in
                        // order, then "/" goes in front, so a name "ab" gives "/ab.png".
                        name.insert(0, ".");
                        charsLeft = nameLength;
                        while (--charsLeft >= 0)
                            name.insert(nameLength - charsLeft - 1, (char) readUnsignedShort(dataInputStream));
                        name.insert(0, "/");
                        // The arrays grow by 5 when full; only the first imageCount entries are
                        // copied out later.
                        if (imageCount == images.length) {
                            Image grownImages[] = new Image[imageCount + 5];
                            System.arraycopy(images, 0, grownImages, 0, imageCount);
                            images = grownImages;
                        }
                        try {
                            // imageCount is incremented before the load runs, so a failed load
                            // leaves a null slot that still counts, and entrySlots still points at
                            // it.
                            images[imageCount++] = ResourceLoader.loadImage(name.toString(), "/map/map.JFS");
                            // A grey map draws its tiles in grey.
                            if (GameState.grayscale) {
                                PngImage grey = new PngImage(ResourceLoader.loadBytes(name.toString(), "/map/map.JFS"));
                                grey.toGray(2);
                                images[imageCount - 1] = grey.toImage();
                            }
                            imageCache.put(name.toString(), images[imageCount - 1]);
                        } catch (Exception exception1) {
                            System.out.println("GTSMap::readMap()   catchException  " + exception1);
                        }
                        entrySlots[entry] = imageCount - 1;
                        continue;
                    }
                    if (name.toString().equals("j10")) {
                        name.delete(0, name.length());
                        charsLeft = nameLength;
                        while (--charsLeft >= 0)
                            name.insert(nameLength - charsLeft - 1, (char) readUnsignedShort(dataInputStream));

                        if (mapFileCount == sheets.length) {
                            SpriteSheet grownSheets[] = new SpriteSheet[mapFileCount + 5];
                            System.arraycopy(sheets, 0, grownSheets, 0, mapFileCount);
                            sheets = grownSheets;
                        }
                        // The sheet path is "/map/" + name + ".j10".
                        sheets[mapFileCount] = new SpriteSheet("/map/" + name.toString() + ".j10");
                        entrySlots[entry] = mapFileCount;
                        mapFileCount++;
                    }
                }

                tileImages = new Image[imageCount];
                System.arraycopy(images, 0, tileImages, 0, imageCount);
                mapFiles = new SpriteSheet[mapFileCount];
                System.arraycopy(sheets, 0, mapFiles, 0, mapFileCount);
                // Point table: a 16-bit count, then x and y per point, each a sign-extended short.
                int pointCount = readUnsignedShort(dataInputStream);
                pointCoords = new short[pointCount * pointStride];
                for (int point = 0; point < pointCount; point++) {
                    pointCoords[point * pointStride] = readUnsignedShort(dataInputStream);
                    pointCoords[point * pointStride + 1] = readUnsignedShort(dataInputStream);
                }

                int drawOrder[] = new int[keptLayers.length];
                // Header blocks: each has a layer total and six bytes per layer. Only block 0
                // allocates the per-layer arrays, and kept restarts at 0 for each block, so a
                // later block overwrites the same slots.
                int blockCount = dataInputStream.readByte();
                for (int block = 0; block < blockCount; block++) {
                    int layerTotal = dataInputStream.readByte();
                    int kept = 0;
                    if (block == 0) {
                        layerSlots = new int[layerTotal];
                        layerData = new int[layerTotal][];
                        layerInfo = new int[layerTotal * 7];
                        layerCount = layerTotal;
                        cellTypes = new byte[layerTotal][];
                        cellAttrs = new short[layerTotal][];
                    }
                    for (int layer = 0; layer < layerTotal; layer++) {
                        short background = dataInputStream.readByte();
                        short order = dataInputStream.readByte();
                        short color = readUnsignedShort(dataInputStream);
                        short extra = readUnsignedShort(dataInputStream);
                        // Keeps only the layers listed in keptLayers. kept is the compacted slot that
                        // the kept layer is stored under.
                        if (kept < keptLayers.length && layer == keptLayers[kept]) {
                            // Repack the stored 16-bit color into RGB channel positions
                            layerInfo[4 * layerCount + kept] = (color << 5 & 0x1f0000) + (color << 3 & 0x3f00) + (color & 0x1f);
                            layerInfo[5 * layerCount + kept] = extra;
                            layerInfo[6 * layerCount + kept] = background;
                            // The order byte names the data block that holds this layer.
                            drawOrder[kept] = order;
                            layerSlots[layer] = kept;
                            kept++;
                        }
                    }

                }

                int sortedOrder[] = new int[keptLayers.length];
                for (int index = 0; index < sortedOrder.length; index++)
                    sortedOrder[index] = drawOrder[index];

                // Sorts the order values ascending and swaps keptLayers alongside, so each kept
                // layer stays paired with its block number. Example: keptLayers {0, 2} with orders
                // {3, 1} become {2, 0} with {1, 3}.
                for (int first = 0; first < sortedOrder.length - 1; first++) {
                    for (int second = first + 1; second < sortedOrder.length; second++)
                        if (sortedOrder[first] > sortedOrder[second]) {
                            int swap = sortedOrder[first];
                            sortedOrder[first] = sortedOrder[second];
                            sortedOrder[second] = swap;
                            swap = keptLayers[first];
                            keptLayers[first] = keptLayers[second];
                            keptLayers[second] = swap;
                        }

                }

                // Data blocks: a count byte, a 16-bit size per block, then the blocks in order.
                int layerBlockCount = dataInputStream.readByte();
                int nextKept = 0;
                int blockSizes[] = new int[layerBlockCount];
                for (int index = 0; index < layerBlockCount; index++)
                    blockSizes[index] = readUnsignedShort(dataInputStream);

                // Reads the block whose number equals the next sorted order value and skips the
                // rest by size. Continuing the example, blocks 0 and 2 are skipped, block 1 is
                // read into slot 2 and block 3 into slot 0, and the loop stops after the last kept
                // layer.
                for (int block = 0; block < layerBlockCount && nextKept < keptLayers.length; block++)
                    if (block == sortedOrder[nextKept]) {
                        readLayer(dataInputStream, keptLayers[nextKept], entrySlots);
                        nextKept++;
                    } else {
                        // The mask undoes sign extension, so a stored size of 0xFFFF skips 65535
                        // bytes rather than a negative count.
                        dataInputStream.skipBytes(blockSizes[block] & 0xffff);
                    }

                dataInputStream.close();
                dataInputStream = null;
                System.gc();
                // Makes the next paint rebuild the whole buffer.
                redrawPending = true;
            } catch (Exception exception) {
                System.out.println("GTSMap::readMap()   catch    error");
            }
        } finally {
            try {
                if (dataInputStream != null) {
                    // The stream is still open only when an exception came before the normal
                    // close.
                    System.out.println("GTSMap::readMap()::  final  error");
                    dataInputStream.close();
                }
            } catch (Exception exception2) {
            }
        }
    }

    /**
     * Reads one layer's header, cell table and cell data into the given slot. An error is passed
     * on, so loadMap stops rather than read the next layers from a misaligned stream.
     */
    private void readLayer(DataInputStream in, int layer, int[] entrySlots) {
        try {
            // Header bytes: the type goes into layerInfo row 0 and a flags byte into row 1.
            layerInfo[0 * layerCount + layer] = in.readByte();
            layerInfo[1 * layerCount + layer] = in.readByte();
            switch (layerInfo[0 * layerCount + layer]) {
                case 1:
                    // Type 1 reads a point for row 2 and the size point for row 3. paint
                    // multiplies the row 2 point of layer 0 by the column and row counts and
                    // compares the result with the buffer size.
                    short pointIdx = readUnsignedShort(in);
                    short slotIdx = readUnsignedShort(in);

                    layerInfo[2 * layerCount + layer] = pointIdx;
                    layerInfo[3 * layerCount + layer] = slotIdx;

                    // A size point of (40, 30) gives 1200 cells. The cell table is read with the
                    // layer slot as its kind argument.
                    int cellTotal = pointCoords[slotIdx * pointStride] * pointCoords[slotIdx * pointStride + 1];
                    layerData[layer] = new int[cellTotal];
                    readCellTable(in, layer, layer, entrySlots);
                    for (int cell = 0; cell < cellTotal; cell++) {
                        // Values of 0x8000 and above come back negative, so 0xFFFF reads as -1,
                        // the empty-cell marker.
                        layerData[layer][cell] = readUnsignedShort(in);
                    }
                    break;

                case 2:
                    // Type 2 reads an entry count, three ints per entry, and a mode byte that is
                    // kept in row 2.
                    cellTotal = (readUnsignedShort(in) * 3);
                    byte objEntryMode = in.readByte();
                    layerInfo[2 * layerCount + layer] = objEntryMode;
                    layerData[layer] = new int[cellTotal];
                    readCellTable(in, layer, layer, entrySlots);

                    // The animation array is sized by the first type 2 layer loaded and grows by
                    // 20 after that.
                    if (mapObjects == null) {
                        mapObjects = new Animation[cellTotal / 3];
                    }
                    int pos = 0, cellIdx = 0;

                    while (pos < cellTotal) {
                        layerData[layer][pos++] = readUnsignedShort(in);
                        layerData[layer][pos++] = readUnsignedShort(in);
                        layerData[layer][pos++] = readUnsignedShort(in);

                        switch (getCellKind(layer, cellIdx)) {
                            case 2:
                                if (objectCount == mapObjects.length) {
                                    Animation[] objs = new Animation[objectCount + 20];
                                    System.arraycopy(mapObjects, 0, objs, 0, objectCount);
                                    mapObjects = objs;
                                }
                                // Searches resource entry indices from the highest down for the
                                // one equal to the entry's field 5, and builds the animation from
                                // the sheet at that entry's slot.
                                int index = entrySlots.length;
                                while (--index >= 0)
                                    if (getCellProperty(layer, cellIdx, 5) == index) {
                                        mapObjects[objectCount] = new Animation(mapFiles[entrySlots[index]]);
                                        break;
                                    }
                                // The sequence comes from findLookupValue at the position of the
                                // entry's second short. The layer slot is passed as the table
                                // kind, so only slots 3 to 5 can give a value other than 0.
                                mapObjects[objectCount].setSequence(findLookupValue((getCellSlot(layer, cellIdx) << 2) + 1, layer), (byte) 0);
                                // The entry's first int now names its animation, which drawLayer
                                // reads; entries that are not animated get -1.
                                layerData[layer][pos - 3] = (short) objectCount;
                                objectCount++;
                                break;

                            default:
                                layerData[layer][pos - 3] = -1;
                                break;
                        }
                        cellIdx++;
                    }
                    break;

                case 3:
                    // Type 3 reads a flags byte and a size point. Its cells are never drawn and
                    // are read through getTileId or getMapTile.
                    byte flags = in.readByte();
                    short sizeIdx = readUnsignedShort(in);
                    layerInfo[2 * layerCount + layer] = flags;
                    layerInfo[3 * layerCount + layer] = sizeIdx;
                    cellTotal = pointCoords[sizeIdx * pointStride] * pointCoords[sizeIdx * pointStride + 1];
                    layerData[layer] = new int[cellTotal];
                    // Cell width depends on flags: bytes, shorts, otherwise little-endian ints
                    if ((flags & 1) != 0) {
                        for (int cell = 0; cell < cellTotal; cell++) {
                            layerData[layer][cell] = in.readByte();
                        }
                        return;
                    }
                    if ((flags & 2) != 0) {
                        for (int cell = 0; cell < cellTotal; cell++) {
                            layerData[layer][cell] = readUnsignedShort(in);
                        }
                        return;
                    }
                    for (int cell = 0; cell < cellTotal; cell++) {
                        int b0 = in.read();
                        int b1 = in.read();
                        int b2 = in.read();
                        int b3 = in.read();
                        if ((b0 | b1 | b2 | b3) < 0)
                            throw new EOFException();
                        // Little-endian: the bytes 1, 0, 0, 0 give 1.
                        layerData[layer][cell] = (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
                    }
                    break;

                default:
                    throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * The lookup key is the attribute offset plus one, which matches the pos value recorded in
     * readCellTable. Only the tables for kinds 3 to 5 exist, and a missing table or key gives 0.
     */
    private int findLookupValue(int key, int kind) {
        // Example: for slot 3 the caller passes 13, which becomes 14. That is the position
        // readCellTable stored for entry 3 after writing its second short (4 * 3 + 2).
        key++;
        switch (kind) {
            case 3:
                if (kind3Table == null)
                    return 0;
                for (int row = 0; row < kind3Table.length; row++)
                    if (kind3Table[row][0] == key)
                        return kind3Table[row][1];

                break;

            case 4:
                if (kind4Table == null)
                    return 0;
                for (int row = 0; row < kind4Table.length; row++)
                    if (kind4Table[row][0] == key)
                        return kind4Table[row][1];

                break;

            case 5:
                if (kind5Table == null)
                    return 0;
                for (int row = 0; row < kind5Table.length; row++)
                    if (kind5Table[row][0] == key)
                        return kind5Table[row][1];

                break;
        }
        return 0;
    }

    /**
     * Reads a 16-bit entry count, then each entry into cellTypes under layer and cellAttrs under
     * kind; readLayer passes the same value for both. Each entry takes four shorts. When bit 1 of
     * the kind byte is set, all four fields are read (byte, byte, short, short); otherwise a byte
     * and a short fill the first two and the last two stay 0.
     */
    private void readCellTable(DataInputStream in, int layer, int kind, int[] entrySlots) {
        try {
            short entryCount = readUnsignedShort(in);
            cellTypes[layer] = new byte[entryCount];
            cellAttrs[kind] = new short[entryCount * 4];
            if (kind == 4)
                kind4Table = new short[entryCount][2];
            if (kind == 3)
                kind3Table = new short[entryCount][2];
            if (kind == 5)
                kind5Table = new short[entryCount][2];
            int pos = 0;

            for (int cellIdx = 0; cellIdx < entryCount; cellIdx++) {
                cellTypes[layer][cellIdx] = in.readByte();
                if ((cellTypes[layer][cellIdx] & 1) != 0) {
                    cellAttrs[kind][pos++] = in.readByte();
                    cellAttrs[kind][pos++] = in.readByte();
                    cellAttrs[kind][pos++] = readUnsignedShort(in);
                    cellAttrs[kind][pos++] = readUnsignedShort(in);
                } else {
                    byte type = in.readByte();
                    short value = readUnsignedShort(in);
                    cellAttrs[kind][pos++] = type;

                    cellAttrs[kind][pos++] = value;
                    if (kind == 4) {
                        // Stores pos after the value, which is 4 * cellIdx + 2, the key
                        // findLookupValue matches.
                        kind4Table[cellIdx][0] = (short) pos;
                        kind4Table[cellIdx][1] = value;

                    }
                    if (kind == 3) {
                        kind3Table[cellIdx][0] = (short) pos;
                        kind3Table[cellIdx][1] = value;

                    }
                    if (kind == 5) {
                        kind5Table[cellIdx][0] = (short) pos;
                        kind5Table[cellIdx][1] = value;

                    }
                    pos += 2;
                }
                // If the entry's second short equals a resource entry index, it is replaced by
                // that entry's slot, which turns an image entry index into a tileImages index. The
                // lookup tables above keep the value as it was read.
                int slot = entrySlots.length;
                while (--slot >= 0)
                    if (cellAttrs[kind][pos - 3] == slot) {
                        cellAttrs[kind][pos - 3] = (short) entrySlots[slot];
                        break;
                    }
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    // Reads a little-endian 16-bit value
    private static short readUnsignedShort(DataInputStream in)
            throws IOException {
        // The result is a short, so values of 0x8000 and above come back negative; callers that
        // need the full range mask the result with 0xffff.
        int bl = in.read() & 0xff;
        int bh = in.read() & 0xff;
        if ((bh | bl) < 0)
            throw new EOFException();
        return (short) ((bh << 8) + bl);
    }

    /**
     * Shows the view at scroll (scrollX, scrollY). Only newly exposed tile columns and rows are
     * drawn into the wrapping buffer, which is then copied out in up to four pieces where it wraps.
     */
    public final void paint(Graphics graphics, int scrollX, int scrollY) {
        // Example with a 176 wide view and 208 wide buffer: scrollX 100 gives startCol 6, endCol
        // 18, offsetX 100 and endOffsetX 276 % 208 = 68.
        int startCol = scrollX / tileWidth;
        int endCol = startCol + viewWidth / tileWidth + 1;
        int startRow = scrollY / tileHeight;
        int endRow = startRow + viewHeight / tileHeight + 1;
        int offsetX = scrollX % bufferWidth;
        int offsetY = scrollY % bufferHeight;
        int endOffsetX = (scrollX + viewWidth) % bufferWidth;
        int endOffsetY = (scrollY + viewHeight) % bufferHeight;
        if (endRow >= getRowCount(0))
            endRow = getRowCount(0) - 1;
        if (endCol >= getColumnCount(0))
            endCol = getColumnCount(0) - 1;
        if (redrawPending) {
            // The full background fill is skipped when the row 2 point of layer 0 times the column
            // and row counts covers the buffer on both axes.
            if (pointCoords[layerInfo[2 * layerCount] * pointStride] * getColumnCount(0) >= bufferWidth
                    && pointCoords[layerInfo[2 * layerCount] * pointStride + 1] * getRowCount(0) >= bufferHeight)
                ;
            else
                fillBackgroundRect(bufferGraphics, 0, 0, 0, bufferWidth, bufferHeight);
            redrawPending = false;
            drawTileRange(bufferGraphics, startCol, startRow, endCol, endRow);
            cachedStartCol = startCol;
            cachedStartRow = startRow;
            cachedEndCol = endCol;
            cachedEndRow = endRow;
        }
        // Scrolling right draws the columns past the old end, and scrolling left draws those
        // before the old start; columns already in the buffer are not redrawn.
        if (cachedStartCol != startCol) {
            int fromCol;
            int toCol;
            if (cachedStartCol < startCol) {
                fromCol = cachedEndCol + 1;
                toCol = endCol;
            } else {
                fromCol = startCol;
                toCol = cachedStartCol - 1;
            }
            drawTileRange(bufferGraphics, fromCol, startRow, toCol, endRow);
            cachedStartCol = startCol;
            cachedEndCol = endCol;
        }
        // Rows use the column range already updated above, so the corner exposed by a diagonal
        // scroll is drawn here.
        if (cachedStartRow != startRow) {
            int fromRow = 0;
            int toRow;
            if (cachedStartRow < startRow) {
                fromRow = cachedEndRow + 1;
                toRow = endRow;
            } else {
                fromRow = startRow;
                toRow = cachedStartRow - 1;
            }
            drawTileRange(bufferGraphics, startCol, fromRow, endCol, toRow);
            cachedStartRow = startRow;
            cachedEndRow = endRow;
        }
        // On an axis where the end offset is past the start offset, the view does not cross the
        // buffer's wrap point.
        if (endOffsetX > offsetX) {
            if (endOffsetY > offsetY)
                drawImagePart(graphics, offsetX - 0, offsetY - 0, viewWidth, viewHeight, 0, 0);
            else {
                drawImagePart(graphics, offsetX - 0, offsetY - 0, viewWidth, viewHeight - endOffsetY, 0, 0);
                drawImagePart(graphics, offsetX, 0, viewWidth, endOffsetY, 0, 0 + viewHeight - endOffsetY);
            }
        } else if (endOffsetY > offsetY) {
            // Columns split. In the example, buffer x 100 to 208 goes to screen x 0, and buffer x
            // 0 to 68 goes to screen x 108.
            drawImagePart(graphics, offsetX - 0, offsetY - 0, viewWidth - endOffsetX, viewHeight, 0, 0);
            drawImagePart(graphics, 0, offsetY, endOffsetX, viewHeight, viewWidth - endOffsetX, 0);
        } else {
            // Both axes wrap, so four quadrants are copied, each placed at the screen split point.
            drawImagePart(graphics, offsetX - 0, offsetY - 0, viewWidth - endOffsetX, viewHeight - endOffsetY, 0, 0);
            drawImagePart(graphics, offsetX, 0, viewWidth - endOffsetX, endOffsetY, 0, 0 + viewHeight - endOffsetY);
            drawImagePart(graphics, 0, offsetY, endOffsetX, viewHeight - endOffsetY, viewWidth - endOffsetX, 0);
            drawImagePart(graphics, 0, 0, endOffsetX, endOffsetY, viewWidth - endOffsetX, 0 + viewHeight - endOffsetY);
        }
    }

    /**
     * Copies the buffer region at (srcX, srcY) with size width by height to the screen at (x, y).
     */
    private void drawImagePart(Graphics graphics, int srcX, int srcY, int width, int height, int x, int y) {
        // Drawing the whole buffer shifted by the source offset inside the clip shows only the
        // chosen region.
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(buffer, x - srcX, y - srcY, 20);
    }

    /**
     * Draws layer 0 cells from (fromCol, fromRow) to (toCol, toRow) inclusive into the buffer at
     * pixel positions modulo its size. Example: column 13 in a 208 wide buffer lands at x 0, the
     * spot column 0 used.
     */
    private void drawTileRange(Graphics graphics, int fromCol, int fromRow, int toCol, int toRow) {
        int bufferY = fromRow * tileHeight % bufferHeight;
        for (int row = fromRow; row <= toRow; row++) {
            int bufferX = fromCol * tileWidth % bufferWidth;
            for (int col = fromCol; col <= toCol; col++) {
                graphics.setClip(bufferX, bufferY, tileWidth, tileHeight);
                graphics.clipRect(bufferX, bufferY, tileWidth, tileHeight);
                if (getTileId(0, row, col) != -1) {
                    short offsetPoint = getCellAttr(0, row, col, 3);
                    graphics.drawImage(tileImages[getCellAttr(0, row, col, 2)], bufferX - pointCoords[offsetPoint * pointStride], bufferY - pointCoords[offsetPoint * pointStride + 1], 20);
                } else {
                    // Empty cells are filled only when the background flag of layer 0 is 1;
                    // otherwise the old pixels in that spot remain.
                    fillBackgroundRect(graphics, 0, bufferX, bufferY, tileWidth, tileHeight);
                }
                // Wrapping by one subtraction works because the buffer size is a multiple of the
                // tile size.
                if ((bufferX += tileWidth) >= bufferWidth)
                    bufferX -= bufferWidth;
            }

            if ((bufferY += tileHeight) >= bufferHeight)
                bufferY -= bufferHeight;
        }

    }
}
