package unnamed;

import dream.GameState;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map renderer that keeps a wrapping off-screen buffer of the background layer and draws
 * other layers directly. Layer tables are filled by loadMap and must be loaded before any draw or
 * paint call.
 */
public final class TileMap {

    private Image buffer;

    private Graphics bufferGraphics;

    private boolean redrawPending;

    private int cachedStartCol;

    private int cachedEndCol;

    private int cachedStartRow;

    private int cachedEndRow;

    private int bufferWidth;

    private int bufferHeight;

    private short[] pointCoords;

    /**
     * Each point is an (x, y) pair of shorts, so point n starts at index n * 2.
     */
    private short pointStride = 2;

    private int[][] layerData;

    // Seven rows of layerCount entries: type, flags, param, size point, color, extra, background flag
    private int[] layerInfo;

    private int layerCount;

    private int[] layerSlots;

    private byte[][] cellTypes;

    private short[][] cellAttrs;

    private Image[] tileImages;

    private SpriteSheet[] mapFiles;

    private Animation[] mapObjects;

    private int imageCount;

    private int mapFileCount;

    private int objectCount;

    private int tileWidth;

    private int tileHeight;

    public static Hashtable imageCache = new Hashtable();

    private short[][] kind4Table;

    private short[][] kind3Table;

    private short[][] kind5Table;

    private int viewWidth;

    private int viewHeight;

    public TileMap(int i, int j, int k, int l) {
        // Rounds the view size plus 32 down to a multiple of 16, so the buffer holds at least one
        // spare tile column beyond the view. For a 176-pixel view: 176 + 32 = 208, and 208 & ~15 =
        // 208.
        bufferWidth = i + 32 & 0xfffffff0;
        // Same rounding for height. For a 208-pixel view: 208 + 32 = 240, which is already a
        // multiple of 16.
        bufferHeight = j + 32 & 0xfffffff0;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        tileWidth = 16;
        tileHeight = 16;
        viewWidth = i;
        viewHeight = j;
    }

    /**
     * Clears the shared static image cache, so images cached by any other TileMap are also
     * dropped. mapFiles and layerSlots are kept.
     */
    public final void release() {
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

    private int getLayerType(int i) {
        return layerInfo[0 * layerCount + i];
    }

    public final int getRowCount(int i) {
        // Layer sizes are stored as point indices, with the rows in the x slot and the columns in
        // the y slot.
        return pointCoords[layerInfo[3 * layerCount + i] * pointStride];
    }

    public final int getColumnCount(int i) {
        return pointCoords[layerInfo[3 * layerCount + i] * pointStride + 1];
    }

    /**
     * Only layers of type 1 and 3 are grids in row-major order. The index is row * columns + col.
     */
    private int getTileId(int i, int j, int k) {
        switch (getLayerType(i)) {
            case 1:
            case 3:
                if (i < layerData.length && j * getColumnCount(i) + k < layerData[i].length)
                    return layerData[i][j * getColumnCount(i) + k];
                throw new ArrayIndexOutOfBoundsException(i + ", " + layerData.length + "; " + (j * getColumnCount(i) + k) + ", " + layerData[i].length);

            case 2:
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Type 2 layers store three ints per entry, and the second int of entry j is its cell-table
     * slot.
     */
    private int getCellSlot(int i, int j) {
        switch (getLayerType(i)) {
            case 2:
                return layerData[i][(j << 1) + j + 1];

            case 1:
            case 3:
            default:
                throw new IllegalArgumentException(i + ", " + getLayerType(i) + ", " + i);
        }
    }

    private int getCellType(int i, int j, int k) {
        return cellTypes[i][getTileId(i, j, k)];
    }

    private int getCellKind(int i, int j) {
        return cellTypes[i][getCellSlot(i, j)];
    }

    private short getCellAttr(int i, int j, int k, int l) {
        int i1 = getTileId(i, j, k);
        return lookupCellAttr(i, l, getCellType(i, j, k), i1);
    }

    private short getCellProperty(int i, int j, int k) {
        int i1 = getCellSlot(i, j);
        return lookupCellAttr(i, k, getCellKind(i, j), i1);
    }

    /**
     * Each table entry takes four shorts at l * 4. For kind 1 these are a flag bit, an image
     * index, an offset point and a size point. For kind 2 they are an object-file slot and a
     * sequence value. Any other pairing of kind and field throws.
     */
    private short lookupCellAttr(int i, int j, int k, int l) {
        switch (k) {
            case 1:
                switch (j) {
                    case 1:
                        return (short) (cellAttrs[i][l << 2] & 1);

                    case 2:
                        return cellAttrs[i][(l << 2) + 1];

                    case 3:
                        return cellAttrs[i][(l << 2) + 2];

                    case 4:
                        return cellAttrs[i][(l << 2) + 3];
                }
                throw new IllegalArgumentException();

            case 2:
                switch (j) {
                    case 5:
                        return cellAttrs[i][l << 2];

                    case 6:
                        return cellAttrs[i][(l << 2) + 1];
                }
                throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Reads from layer 1 regardless of the layer parameter, and works only when layer 1 is type 3.
     * The first argument is ignored.
     */
    public final int getMapTile(int i, int j, int k) {
        switch (getLayerType(1)) {
            case 3:
                return layerData[1][j * getColumnCount(1) + k];
        }
        throw new IllegalArgumentException(getLayerType(1) + ", " + 1);
    }

    /**
     * Draws one layer straight to the target. The offsets l and i1 are the scroll position, and j1
     * and k1 give the area size. Type 3 layers are data only and are never drawn.
     */
    public final void drawLayer(Graphics graphics, int i, int j, int k, int l, int i1, int j1, int k1) {
        int l1 = l;
        int i2 = i1;
        switch (getLayerType(i)) {
            case 3:
                return;

            case 1:
                int startCol = l1 / tileWidth;
                int j2;
                // The end column and end row are clamped to the last valid index, but the start is
                // not clamped, so negative scroll positions are not handled.
                if ((j2 = startCol + j1 / tileWidth + 1) >= getColumnCount(i))
                    j2 = getColumnCount(i) - 1;
                int startRow = i2 / tileHeight;
                int l2;
                if ((l2 = startRow + k1 / tileHeight + 1) >= getRowCount(i))
                    l2 = getRowCount(i) - 1;
                // k4 and j5 are screen positions of the first visible tile. They go negative by
                // the scroll remainder, and k4 is reset at the start of each row.
                int k3 = 0 + startCol * tileWidth;
                int i4 = 0 + startRow * tileHeight;
                int k4 = k3 - l1;
                int j5 = i4 - i2;
                fillBackgroundRect(graphics, i, 0, 0, j1, k1);
                for (int k5 = startRow; k5 <= l2; k5++) {
                    for (int l5 = startCol; l5 <= j2; l5++) {
                        int i6;
                        if ((i6 = getTileId(i, k5, l5)) != -1)
                            switch (getCellType(i, k5, l5)) {
                                case 1:
                                    short word0 = getCellAttr(i, k5, l5, 3);
                                    short word1 = pointCoords[word0 * pointStride];
                                    short word2 = pointCoords[word0 * pointStride + 1];
                                    // setClip followed by clipRect limits the draw to one tile.
                                    // The image is then shifted by the offset point so that only
                                    // the wanted frame of the tile sheet shows.
                                    graphics.setClip(k4, j5, tileWidth, tileHeight);
                                    graphics.clipRect(k4, j5, tileWidth, tileHeight);
                                    graphics.drawImage(tileImages[getCellAttr(i, k5, l5, 2)], k4 - word1, j5 - word2, 20);
                                    break;

                                case 2:
                                    mapObjects[getCellAttr(i, k5, l5, 5)].draw(graphics, k4, j5);
                                    break;
                            }
                        k4 += tileWidth;
                    }

                    k4 = k3 - l1;
                    j5 += tileHeight;
                }

                return;

            case 2:
                int ai[];
                int j6 = (ai = layerData[i]).length;
                Animation aks[] = mapObjects;
                int k6 = 0;
                int j3 = 0;
                // Walks entries three ints at a time: object index, slot, and point index. j3
                // counts the entries.
                for (; k6 < j6; j3++) {
                    int l6 = ai[k6 + 2];
                    int j7 = pointCoords[l6 * pointStride] - l1;
                    int k7 = pointCoords[l6 * pointStride + 1] - i2;
                    switch (getCellKind(i, j3)) {
                        case 1:
                            short word4 = getCellProperty(i, j3, 3);
                            short word5 = pointCoords[word4 * pointStride];
                            short word6 = pointCoords[word4 * pointStride + 1];
                            short word3 = getCellProperty(i, j3, 4);
                            short word9 = pointCoords[word3 * pointStride];
                            short word7 = pointCoords[word3 * pointStride + 1];
                            // Culls entries lying fully outside the view before drawing them.
                            if (j7 + word9 >= 0 && j7 <= viewWidth && k7 + word7 >= 0 && k7 <= viewHeight) {
                                graphics.setClip(j7, k7, word9, word7);
                                graphics.clipRect(j7, k7, word9, word7);
                                graphics.drawImage(tileImages[getCellProperty(i, j3, 2)], j7 - word5, k7 - word6, 20);
                            }
                            break;

                        case 2:
                            // For object entries, readLayer replaced the first int with the index
                            // into mapObjects.
                            int k2 = ai[k6];
                            // Objects are advanced on every draw, so drawing the same layer twice
                            // in a frame advances the animation twice.
                            aks[k2].advance();
                            aks[k2].draw(graphics, j7, k7);
                            break;

                        default:
                            throw new IllegalArgumentException(getCellKind(i, j3) + ", " + i + ", " + j3);
                    }
                    k6 += 3;
                }

                break;
        }
    }

    /**
     * Fills the rectangle with the layer's color only when its background flag equals 1. The
     * previous color is restored afterwards, but the clip is left changed.
     */
    private void fillBackgroundRect(Graphics graphics, int i, int j, int k, int l, int i1) {
        if (layerInfo[6 * layerCount + i] != 1)
            return;
        int j1 = graphics.getColor();
        graphics.setClip(j, k, l, i1);
        graphics.clipRect(j, k, l, i1);
        graphics.setColor(layerInfo[4 * layerCount + i]);
        graphics.fillRect(j, k, l, i1);
        graphics.setColor(j1);
    }

    /**
     * ai lists the file layer indices to keep, in ascending file order, which is the order the
     * layerSlots matching relies on. The list is copied because it gets reordered below. Any error
     * ends loading silently, and layers read before the error stay in place.
     */
    public final void loadMap(String s, int ai[]) {
        imageCache.clear();
        DataInputStream dataInputStream = null;
        try {
            try {
                dataInputStream = ResourceLoader.openStream(s, "/map/map.JFS");
                int[] ai1 = new int[ai.length];
                System.arraycopy(ai, 0, ai1, 0, ai.length);
                dataInputStream.skipBytes(10);
                imageCount = 0;
                mapFileCount = 0;
                Image aimg[] = new Image[5];
                SpriteSheet afs[] = new SpriteSheet[5];
                // Resource entries: "png" entries load images and "j10" entries become SpriteSheet
                // paths. ai2 maps each entry index to its slot in the matching array. Entries of
                // any other type leave 0.
                int ai2[] = new int[dataInputStream.readByte()];
                for (int l = 0; l < ai2.length; l++) {
                    StringBuffer stringbuffer = new StringBuffer();
                    dataInputStream.skipBytes(1);
                    int k = dataInputStream.readByte();
                    int i1 = 3;
                    while (--i1 >= 0)
                        stringbuffer.append((char) readUnsignedShort(dataInputStream));
                    if (stringbuffer.toString().equals("png")) {
                        stringbuffer.insert(0, ".");
                        i1 = k;
                        while (--i1 >= 0)
                            stringbuffer.insert(k - i1 - 1, (char) readUnsignedShort(dataInputStream));
                        stringbuffer.insert(0, "/");
                        if (imageCount == aimg.length) {
                            Image aimg1[] = new Image[imageCount + 5];
                            System.arraycopy(aimg, 0, aimg1, 0, imageCount);
                            aimg = aimg1;
                        }
                        try {
                            aimg[imageCount++] = ResourceLoader.loadImage(stringbuffer.toString(), "/map/map.JFS");
                            // A grey map draws its tiles in grey.
                            if (GameState.grayscale) {
                                PngImage grey = new PngImage(ResourceLoader.loadBytes(stringbuffer.toString(), "/map/map.JFS"));
                                grey.toGray(2);
                                aimg[imageCount - 1] = grey.toImage();
                            }
                            imageCache.put(stringbuffer.toString(), aimg[imageCount - 1]);
                        } catch (Exception exception1) {
                            System.out.println("GTSMap::readMap()   catchException  " + exception1);
                        }
                        ai2[l] = imageCount - 1;
                        continue;
                    }
                    if (stringbuffer.toString().equals("j10")) {
                        stringbuffer.delete(0, stringbuffer.length());
                        i1 = k;
                        while (--i1 >= 0)
                            stringbuffer.insert(k - i1 - 1, (char) readUnsignedShort(dataInputStream));

                        if (mapFileCount == afs.length) {
                            SpriteSheet afs1[] = new SpriteSheet[mapFileCount + 5];
                            System.arraycopy(afs, 0, afs1, 0, mapFileCount);
                            afs = afs1;
                        }
                        afs[mapFileCount] = new SpriteSheet("/map/" + stringbuffer.toString() + ".j10");
                        ai2[l] = mapFileCount;
                        mapFileCount++;
                    }
                }

                tileImages = new Image[imageCount];
                System.arraycopy(aimg, 0, tileImages, 0, imageCount);
                mapFiles = new SpriteSheet[mapFileCount];
                System.arraycopy(afs, 0, mapFiles, 0, mapFileCount);
                int nPointCount = readUnsignedShort(dataInputStream);
                pointCoords = new short[nPointCount * pointStride];
                for (int i2 = 0; i2 < nPointCount; i2++) {
                    pointCoords[i2 * pointStride] = readUnsignedShort(dataInputStream);
                    pointCoords[i2 * pointStride + 1] = readUnsignedShort(dataInputStream);
                }

                int ai3[] = new int[ai1.length];
                int j2 = dataInputStream.readByte();
                for (int j3 = 0; j3 < j2; j3++) {
                    int k3 = dataInputStream.readByte();
                    int l3 = 0;
                    if (j3 == 0) {
                        layerSlots = new int[k3];
                        layerData = new int[k3][];
                        layerInfo = new int[k3 * 7];
                        layerCount = k3;
                        cellTypes = new byte[k3][];
                        cellAttrs = new short[k3][];
                    }
                    for (int j4 = 0; j4 < k3; j4++) {
                        short word0 = dataInputStream.readByte();
                        short word1 = dataInputStream.readByte();
                        short word2 = readUnsignedShort(dataInputStream);
                        short word3 = readUnsignedShort(dataInputStream);
                        // Keeps only the layers listed in ai1. l3 is the compacted slot that the
                        // kept layer is stored under.
                        if (l3 < ai1.length && j4 == ai1[l3]) {
                            // Repack the stored 16-bit color into RGB channel positions
                            layerInfo[4 * layerCount + l3] = (word2 << 5 & 0x1f0000) + (word2 << 3 & 0x3f00) + (word2 & 0x1f);
                            layerInfo[5 * layerCount + l3] = word3;
                            layerInfo[6 * layerCount + l3] = word0;
                            ai3[l3] = word1;
                            layerSlots[j4] = l3;
                            l3++;
                        }
                    }

                }

                int ai4[] = new int[ai1.length];
                for (int k4 = 0; k4 < ai4.length; k4++)
                    ai4[k4] = ai3[k4];

                // Selection-sorts the draw-order keys and reorders the layer ids with them, so
                // both arrays stay paired.
                for (int i1 = 0; i1 < ai4.length - 1; i1++) {
                    for (int l4 = i1 + 1; l4 < ai4.length; l4++)
                        if (ai4[i1] > ai4[l4]) {
                            int i5 = ai4[i1];
                            ai4[i1] = ai4[l4];
                            ai4[l4] = i5;
                            i5 = ai1[i1];
                            ai1[i1] = ai1[l4];
                            ai1[l4] = i5;
                        }

                }

                int i3 = dataInputStream.readByte();
                int k1 = 0;
                int ai5[] = new int[i3];
                for (int l5 = 0; l5 < i3; l5++)
                    ai5[l5] = readUnsignedShort(dataInputStream);

                // Reads a layer block only when its position matches the next sorted key. Other
                // blocks are skipped by their stored byte length, so the stored sizes must be
                // exact.
                for (int i6 = 0; i6 < i3 && k1 < ai1.length; i6++)
                    if (i6 == ai4[k1]) {
                        readLayer(dataInputStream, ai1[k1], ai2);
                        k1++;
                    } else {
                        dataInputStream.skipBytes(ai5[i6] & 0xffff);
                    }

                dataInputStream.close();
                dataInputStream = null;
                // Set only on success, so the next paint rebuilds the whole buffer.
                System.gc();
                redrawPending = true;
            } catch (Exception exception) {
                System.out.println("GTSMap::readMap()   catch    error");
            }
        } finally {
            try {
                if (dataInputStream != null) {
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
            layerInfo[0 * layerCount + layer] = in.readByte();
            layerInfo[1 * layerCount + layer] = in.readByte();
            switch (layerInfo[0 * layerCount + layer]) {
                case 1:
                    short pointIdx = readUnsignedShort(in);
                    short slotIdx = readUnsignedShort(in);

                    layerInfo[2 * layerCount + layer] = pointIdx;
                    layerInfo[3 * layerCount + layer] = slotIdx;

                    int cellTotal = pointCoords[slotIdx * pointStride] * pointCoords[slotIdx * pointStride + 1];
                    layerData[layer] = new int[cellTotal];
                    readCellTable(in, layer, layer, entrySlots);
                    for (int o = 0; o < cellTotal; o++) {
                        layerData[layer][o] = readUnsignedShort(in);
                    }
                    break;

                case 2:
                    cellTotal = (readUnsignedShort(in) * 3);
                    byte objEntryMode = in.readByte();
                    layerInfo[2 * layerCount + layer] = objEntryMode;
                    layerData[layer] = new int[cellTotal];
                    readCellTable(in, layer, layer, entrySlots);

                    if (mapObjects == null) {
                        // mapObjects is shared across all type 2 layers, and later layers append
                        // to it, growing it by 20 when full.
                        mapObjects = new Animation[cellTotal / 3];
                    }
                    int i2 = 0, cellIdx = 0;

                    while (i2 < cellTotal) {
                        layerData[layer][i2++] = readUnsignedShort(in);
                        layerData[layer][i2++] = readUnsignedShort(in);
                        layerData[layer][i2++] = readUnsignedShort(in);

                        switch (getCellKind(layer, cellIdx)) {
                            case 2:
                                if (objectCount == mapObjects.length) {
                                    Animation[] objs = new Animation[objectCount + 20];
                                    System.arraycopy(mapObjects, 0, objs, 0, objectCount);
                                    mapObjects = objs;
                                }
                                int index = entrySlots.length;
                                while (--index >= 0)
                                    if (getCellProperty(layer, cellIdx, 5) == index) {
                                        mapObjects[objectCount] = new Animation(mapFiles[entrySlots[index]]);
                                        break;
                                    }
                                mapObjects[objectCount].setSequence(findLookupValue((getCellSlot(layer, cellIdx) << 2) + 1, layer), (byte) 0);
                                // The first int of the entry is overwritten with the object index,
                                // or with -1 for entries that are not objects.
                                layerData[layer][i2 - 3] = (short) objectCount;
                                objectCount++;
                                break;

                            default:
                                layerData[layer][i2 - 3] = -1;
                                break;
                        }
                        cellIdx++;
                    }
                    break;

                case 3:
                    byte flags = in.readByte();
                    short sizeIdx = readUnsignedShort(in);
                    layerInfo[2 * layerCount + layer] = flags;
                    layerInfo[3 * layerCount + layer] = sizeIdx;
                    cellTotal = pointCoords[sizeIdx * pointStride] * pointCoords[sizeIdx * pointStride + 1];
                    layerData[layer] = new int[cellTotal];
                    // Cell width depends on flags: bytes, shorts, otherwise little-endian ints
                    if ((flags & 1) != 0) {
                        for (int o = 0; o < cellTotal; o++) {
                            layerData[layer][o] = in.readByte();
                        }
                        return;
                    }
                    if ((flags & 2) != 0) {
                        for (int o = 0; o < cellTotal; o++) {
                            layerData[layer][o] = readUnsignedShort(in);
                        }
                        return;
                    }
                    for (int o = 0; o < cellTotal; o++) {
                        int b0 = in.read();
                        int b1 = in.read();
                        int b2 = in.read();
                        int b3 = in.read();
                        if ((b0 | b1 | b2 | b3) < 0)
                            throw new EOFException();
                        // Assembles a little-endian int. For example, bytes 01 00 00 00 give 1.
                        layerData[layer][o] = (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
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
     * The lookup key is the attribute offset plus one, which matches the i2 value recorded in
     * readCellTable. Only the tables for kinds 3 to 5 exist, and a missing table or key gives 0.
     */
    private int findLookupValue(int i, int j) {
        i++;
        switch (j) {
            case 3:
                if (kind3Table == null)
                    return 0;
                for (int i1 = 0; i1 < kind3Table.length; i1++)
                    if (kind3Table[i1][0] == i)
                        return kind3Table[i1][1];

                break;

            case 4:
                if (kind4Table == null)
                    return 0;
                for (int j1 = 0; j1 < kind4Table.length; j1++)
                    if (kind4Table[j1][0] == i)
                        return kind4Table[j1][1];

                break;

            case 5:
                if (kind5Table == null)
                    return 0;
                for (int k1 = 0; k1 < kind5Table.length; k1++)
                    if (kind5Table[k1][0] == i)
                        return kind5Table[k1][1];

                break;
        }
        return 0;
    }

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
            int i2 = 0;

            for (int cellIdx = 0; cellIdx < entryCount; cellIdx++) {
                cellTypes[layer][cellIdx] = in.readByte();
                // Odd type bytes store four fields. Other types store a byte and a short, leaving
                // two unused shorts so that every entry is still four shorts wide.
                if ((cellTypes[layer][cellIdx] & 1) != 0) {
                    cellAttrs[kind][i2++] = in.readByte();
                    cellAttrs[kind][i2++] = in.readByte();
                    cellAttrs[kind][i2++] = readUnsignedShort(in);
                    cellAttrs[kind][i2++] = readUnsignedShort(in);
                } else {
                    byte b = in.readByte();
                    short word0 = readUnsignedShort(in);
                    cellAttrs[kind][i2++] = b;

                    cellAttrs[kind][i2++] = word0;
                    if (kind == 4) {
                        kind4Table[cellIdx][0] = (short) i2;
                        kind4Table[cellIdx][1] = word0;

                    }
                    if (kind == 3) {
                        kind3Table[cellIdx][0] = (short) i2;
                        kind3Table[cellIdx][1] = word0;

                    }
                    if (kind == 5) {
                        kind5Table[cellIdx][0] = (short) i2;
                        kind5Table[cellIdx][1] = word0;

                    }
                    i2 += 2;
                }
                int k2 = entrySlots.length;
                while (--k2 >= 0)
                    if (cellAttrs[kind][i2 - 3] == k2) {
                        cellAttrs[kind][i2 - 3] = (short) entrySlots[k2];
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
        // Because of the & 0xff, the EOF check below can never fire, and reading past the end
        // yields 0xFFFF instead.
        int bl = in.read() & 0xff;
        int bh = in.read() & 0xff;
        if ((bh | bl) < 0)
            throw new EOFException();
        return (short) ((bh << 8) + bl);
    }

    /**
     * Shows the view at scroll (i, j). Only newly exposed tile columns and rows are drawn into the
     * wrapping buffer, which is then copied out in up to four pieces where it wraps.
     */
    public final void paint(Graphics graphics, int i, int j) {
        Graphics graphics1 = bufferGraphics;
        int l = i / tileWidth;
        int i1 = l + viewWidth / tileWidth + 1;
        int j1 = j / tileHeight;
        int k1 = j1 + viewHeight / tileHeight + 1;
        int i3 = i % bufferWidth;
        int offsetY = j % bufferHeight;
        int k3 = (i + viewWidth) % bufferWidth;
        int l3 = (j + viewHeight) % bufferHeight;
        if (k1 >= getRowCount(0))
            k1 = getRowCount(0) - 1;
        if (i1 >= getColumnCount(0))
            i1 = getColumnCount(0) - 1;
        if (redrawPending) {
            // Clears the whole buffer first only when the background layer does not cover the
            // buffer in both directions.
            if (pointCoords[layerInfo[2 * layerCount] * pointStride] * getColumnCount(0) >= bufferWidth
                    && pointCoords[layerInfo[2 * layerCount] * pointStride + 1] * getRowCount(0) >= bufferHeight)
                ;
            else
                fillBackgroundRect(graphics1, 0, 0, 0, bufferWidth, bufferHeight);
            redrawPending = false;
            drawTileRange(graphics1, l, j1, i1, k1);
            cachedStartCol = l;
            cachedStartRow = j1;
            cachedEndCol = i1;
            cachedEndRow = k1;
        }
        if (cachedStartCol != l) {
            int k;
            int l1;
            // Scrolling right draws only the columns past the cached end, and scrolling left draws
            // only those before the cached start. A jump wider than the buffer would leave stale
            // tiles.
            if (cachedStartCol < l) {
                k = cachedEndCol + 1;
                l1 = i1;
            } else {
                k = l;
                l1 = cachedStartCol - 1;
            }
            drawTileRange(graphics1, k, j1, l1, k1);
            cachedStartCol = l;
            cachedEndCol = i1;
        }
        if (cachedStartRow != j1) {
            int l_ = 0;
            int i2_;
            if (cachedStartRow < j1) {
                l_ = cachedEndRow + 1;
                i2_ = k1;
            } else {
                l_ = j1;
                i2_ = cachedStartRow - 1;
            }
            drawTileRange(graphics1, l, l_, i1, i2_);
            cachedStartRow = j1;
            cachedEndRow = k1;
        }
        // When the end offset is not greater than the start offset, the view wraps past the buffer
        // edge on that axis, so the copy is split at the seam.
        if (k3 > i3) {
            if (l3 > offsetY)
                drawImagePart(graphics, i3 - 0, offsetY - 0, viewWidth, viewHeight, 0, 0);
            else {
                drawImagePart(graphics, i3 - 0, offsetY - 0, viewWidth, viewHeight - l3, 0, 0);
                drawImagePart(graphics, i3, 0, viewWidth, l3, 0, 0 + viewHeight - l3);
            }
        } else if (l3 > offsetY) {
            drawImagePart(graphics, i3 - 0, offsetY - 0, viewWidth - k3, viewHeight, 0, 0);
            drawImagePart(graphics, 0, offsetY, k3, viewHeight, viewWidth - k3, 0);
        } else {
            drawImagePart(graphics, i3 - 0, offsetY - 0, viewWidth - k3, viewHeight - l3, 0, 0);
            drawImagePart(graphics, i3, 0, viewWidth - k3, l3, 0, 0 + viewHeight - l3);
            drawImagePart(graphics, 0, offsetY, k3, viewHeight - l3, viewWidth - k3, 0);
            drawImagePart(graphics, 0, 0, k3, l3, viewWidth - k3, 0 + viewHeight - l3);
        }
    }

    /**
     * Copies the buffer region at (i, j) with size k by l to the screen at (i1, j1).
     */
    private void drawImagePart(Graphics graphics, int i, int j, int k, int l, int i1, int j1) {
        graphics.setClip(i1, j1, k, l);
        graphics.clipRect(i1, j1, k, l);
        graphics.drawImage(buffer, i1 - i, j1 - j, 20);
    }

    private void drawTileRange(Graphics graphics, int i, int j, int k, int l) {
        int i1;
        // Buffer positions are tile positions taken modulo the buffer size, and they wrap as the
        // loops advance.
        int l1 = (i1 = j * tileHeight) % bufferHeight;
        for (int k1 = j; k1 <= l; k1++) {
            int j1;
            int i2 = (j1 = i * tileWidth) % bufferWidth;
            for (int j2 = i; j2 <= k; j2++) {
                graphics.setClip(i2, l1, tileWidth, tileHeight);
                graphics.clipRect(i2, l1, tileWidth, tileHeight);
                int k2;
                if ((k2 = getTileId(0, k1, j2)) != -1) {
                    short word0 = getCellAttr(0, k1, j2, 3);
                    graphics.drawImage(tileImages[getCellAttr(0, k1, j2, 2)], i2 - pointCoords[word0 * pointStride], l1 - pointCoords[word0 * pointStride + 1], 20);
                } else {
                    fillBackgroundRect(graphics, 0, i2, l1, tileWidth, tileHeight);
                }
                if ((i2 += tileWidth) >= bufferWidth)
                    i2 -= bufferWidth;
            }

            if ((l1 += tileHeight) >= bufferHeight)
                l1 -= bufferHeight;
        }

    }
}
