/*
 * Static helpers for drawing, resource loading and integer maths. Most drawing routines set the
 * clip themselves before painting and leave it changed afterwards. The text loaders read UTF-16
 * little-endian characters two bytes at a time, skip a two-byte prefix, and split each line ending
 * in \r\n on delimiter characters. The binary loaders read big-endian values through
 * DataInputStream. Failures are printed or swallowed rather than thrown, and the caller receives
 * null or a partly filled result.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dream.GameState;

// 静态工具方法：绘图、资源读取、整数运算。
public final class Utils {
    /**
     * Seeded once with the current time and shared by every randomInt call.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Holds two rows of identical ARGB pixels. Its first element carries the colour and alpha that
     * the cache check compares against.
     */
    private static int[] fillBuffer;

    // 画半透明矩形：alpha >= 250 直接填充，alpha <= 5 不画，其余用缓存的 ARGB 行每次画两行。
    public static void fillAlphaRect(Graphics graphics, int x, int y, int width, int height, int rgbColor, int alpha) {
        // Alpha 250 and above is treated as opaque and drawn with a plain fill.
        if (alpha >= 250) {
            graphics.setClip(x, y, width, height);
            graphics.setColor(rgbColor);
            graphics.fillRect(x, y, width, height);
            return;
        }

        if (alpha <= 5) {
            return;
        }

        // The ARGB row is rebuilt only when the colour or alpha differs from what the buffer's
        // first element holds, or the buffer is too short for two rows of this width. Otherwise the
        // existing buffer is reused as is.
        if (fillBuffer == null || rgbColor != (fillBuffer[0] & 0xffffff) || alpha != fillBuffer[0] >>> 24
                || fillBuffer.length < width << 1) {
            fillBuffer = new int[width << 1];
            // Example: alpha 128 becomes 0x80000000, and colour 0x112233 then fills the buffer as
            // 0x80112233.
            int alphaBits = ~0xffffff & alpha << 24;
            rgbColor |= alphaBits;

            for (int i = 0; i < fillBuffer.length; i++) {
                fillBuffer[i] = rgbColor;
            }
        }

        // Each pass draws a two-row strip at y + 2i, and the clip hides any rows beyond the
        // rectangle. With height 5, passes 0 to 2 cover rows 0 to 5, and row 5 is cut off.
        for (int i = 0; i <= height / 2; i++) {

            graphics.setClip(x, y, width, height);
            graphics.drawRGB(fillBuffer, 0, width, x, y + (i << 1), width, 2, true);
        }
    }

    // 读 jar 资源文件，返回完整字节数组。
    public static byte[] readResourceBytes(String resourcePath) {
        byte[] result = null;
        try {
            // The lookup goes through String.class, so a name without a leading '/' resolves
            // relative to that class's package. A missing resource makes input null, and the
            // resulting exception prints the message and returns null.
            InputStream input = resourcePath.getClass().getResourceAsStream(resourcePath);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int i = input.read(); i >= 0; i = input.read()) {
                output.write(i);
            }
            input.close();
            result = output.toByteArray();
        } catch (Exception e) {
            System.out.println("Tools::readDataFromJar(), st wrong with the file : " + resourcePath);
        }
        return result;
    }

    // Image.createImage(path)
    public static Image loadImage(String resourcePath) {
        Image image = null;
        try {
            // Any failure, including a missing resource, returns null instead of throwing.
            image = Image.createImage(resourcePath);
        } catch (Exception e) {
        }
        return image;
    }

    // 估算两点之间的距离，用整数开方。
    public static int estimateDistance(int sourceX, int sourceY, int targetX, int targetY) {
        int differX = Math.abs(targetX - sourceX);
        int differY = Math.abs(targetY - sourceY);

        // Distances along a single axis are returned exactly, and only the diagonal case uses the
        // square-root search.
        if (differX == 0 && differY == 0) {
            return 0;
        }

        if (differX == 0) {
            return differY;
        }

        if (differY == 0) {
            return differX;
        }

        // The integer square root of 100 times the squared distance is found by tripling an upper
        // bound and then bisecting. Example: dx 3 and dy 4 give a sum of 2500, the bound grows to
        // 81, the search ends at low 50 and high 51, and (51 - 1) / 10 returns 5. The int sum
        // stays valid only while dx² + dy² is below about 21.4 million.
        int sum = power(differX, 2) + power(differY, 2);
        sum *= 100;
        int sqrthigh = 1;

        while ((long) sqrthigh * sqrthigh < sum) {
            sqrthigh *= 3;
        }
        // The previous bound's square was below sum, so it is a valid lower end for the bisection.
        int sqrtlow = sqrthigh / 3;
        while (sqrthigh - sqrtlow > 1) {
            int sqrtMid = (sqrthigh + sqrtlow) / 2;
            if ((long) sqrtMid * sqrtMid > sum) {
                sqrthigh = sqrtMid;
            } else {
                sqrtlow = sqrtMid;
            }
        }
        return (sqrthigh - 1) / 10;
    }

    // 绘制带切片的渐变矩形。
    // vertical = true 时按宽度渐变；false 时按高度渐变。
    public static void drawGradient(Graphics graphics, int startColor, int endColor, int x, int y, int length, int slices, int thickness, boolean vertical) {
        // The channels are taken from a 0xRRGGBB value. Each slice's colour moves from start to
        // end in proportion to sliceIndex / length, or sliceIndex / thickness when horizontal.
        // Example: red 0 to 255 over length 100 gives 127 at slice 50.
        int startRed = startColor >> 16;
        int startGreen = (startColor & 0xff00) >> 8;
        int startBlue = startColor & 0xff;
        int endRed = endColor >> 16;
        int endGreen = (endColor & 0xff00) >> 8;
        int endBlue = endColor & 0xff;
        int red = 0;
        int green = 0;
        int blue = 0;
        int sliceIndex = 0;

        while (sliceIndex < slices) {
            if (vertical) {
                red = startRed + sliceIndex * (endRed - startRed) / length & 0x7fffff;
                green = startGreen + sliceIndex * (endGreen - startGreen) / length & 0x7fffff;
                blue = startBlue + sliceIndex * (endBlue - startBlue) / length & 0x7fffff;
                graphics.setColor(red, green, blue);
                // 制作切片（直线）
                graphics.setClip(x + sliceIndex - 1, y, 3, thickness + 1);
                // Each slice is a one-pixel line, and the three-pixel clip around it keeps
                // neighbouring pixels untouched.
                graphics.drawLine(x + sliceIndex, y + 1, x + sliceIndex, y + 1 + thickness);
            } else {
                red = startRed + sliceIndex * (endRed - startRed) / thickness & 0x7fffff;
                green = startGreen + sliceIndex * (endGreen - startGreen) / thickness & 0x7fffff;
                blue = startBlue + sliceIndex * (endBlue - startBlue) / thickness & 0x7fffff;
                graphics.setColor(red, green, blue);
                graphics.setClip(x, y + sliceIndex - 1, length + 1, 3);
                graphics.drawLine(x + 1, y + sliceIndex, x + 1 + length, y + sliceIndex);
            }
            sliceIndex++;
        }
    }

    // 按 20 像素一行裁剪绘制图片，裁剪高度为 index * 20 / gridSize。
    public static void drawTiledImage(Graphics graphics, Image image, int x, int y, int index, int gridSize, int areadrawwidth, int maxypos) {
        if (image == null) {
            return;
        }
        // The loop count is the number of 20-pixel bands in the image height. The outer loop runs
        // only once, for column 0.
        int tilesPerRow = image.getHeight() / 20;
        int drawWidth = image.getWidth();
        int drawHeight = index * 20 / gridSize;
        for (int column = 0; column <= 0; column++) {
            for (int row = 0; row < tilesPerRow; row++) {
                graphics.setClip(x + column * 20, y + row * 20, drawWidth, drawHeight);
                // The whole image is drawn at (x, y) with anchor TOP|LEFT, and the clip shows only
                // the top drawHeight pixels of each band. Example: index 5 with gridSize 10
                // reveals the top 10 pixels of every band. A gridSize of 0 throws
                // ArithmeticException.
                graphics.drawImage(image, x, y, 20);
            }
        }
    }

    // AABB 碰撞检测。
    public static boolean intersects(int leftA, int topA, int widthA, int heightA, int leftB, int topB, int widthB, int heightB) {
        // Rectangles that only share an edge do not intersect. Example: A (0,0,10,10) and B
        // (10,0,5,5) fail the test leftA + widthA <= leftB and return false.
        if (topA + heightA <= topB || topA >= topB + heightB || leftA + widthA <= leftB || leftA >= leftB + widthB) {
            return false;
        }
        return true;
    }

    // 整数次方
    private static int power(int value, int amount) {
        // A base of 2 takes a shift. Other bases multiply in a loop, so an amount of 0 gives 1, a
        // negative amount returns the value itself, and overflow wraps silently.
        if (value == 2) {
            return 1 << amount;
        }

        int result = value;
        if (amount == 0) {
            result = 1;
        } else {
            for (int i = 0; i < amount - 1; i++) {
                result *= value;
            }
        }
        return result;
    }

    // 从 res 文件加载 String[][] 表格
    public static String[][] loadStringTable(String resourcePath) {
        String[][] stringTable = null;
        char[] delimiters = new char[]{',', '\t'};
        try {
            DataInputStream input = new DataInputStream("v".getClass().getResourceAsStream(resourcePath));
            input.skip(2);
            String[] fields = readStringFields(input, delimiters);
            // The first field of the header line is the row count. Each later line becomes one row
            // of any length. Because the table is assigned before the rows are read, a failure
            // partway through returns it with null rows.
            stringTable = new String[Integer.parseInt(fields[0])][];
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = readStringFields(input, delimiters);
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stringTable;
    }

    // 从流里读到 \r，按分隔符塞进 Vector。
    private static String[] readStringFields(DataInputStream input, char[] delimiters) throws IOException {
        Vector<String> fields = new Vector<String>();
        StringBuffer sb = new StringBuffer();
        char ch;

        nextChar:
        while ((ch = (char) readLittleEndianShort(input)) != '\r') {
            if (delimiters != null) {
                for (int i = 0; i < delimiters.length; i++) {
                    if (ch == delimiters[i]) {
                        fields.addElement(sb.toString());
                        sb.delete(0, sb.length());
                        continue nextChar;
                    }
                }
            }
            sb.append(ch);
        }
        fields.addElement(sb.toString());
        if (ch == '\r') {
            // Skips the two bytes that follow '\r', which is where the next line begins.
            input.skip(2);
        }

        String[] result = new String[fields.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = fields.elementAt(i);
        }
        return result;
    }

    // 读 short 矩阵：首行给出两个尺寸，之后逐个读取数值。
    public static short[] loadShortMatrix(String resourcePath) {
        short[] shortArray = null;
        char[] delimiters = new char[]{',', '\t'};
        try {
            DataInputStream input = new DataInputStream("v".getClass().getResourceAsStream(resourcePath));
            input.skip(2);
            // The header's first two numbers set the array size, and the values are stored in file
            // order.
            short[] fields = readShortFields(input, delimiters);
            short column = fields[0];
            short row = fields[1];
            shortArray = new short[column * row];
            StringBuffer textBuffer = new StringBuffer();
            char ch;
            for (int i = 0; i < column * row; i++) {
                while ((ch = (char) readLittleEndianShort(input)) != '\r'
                        && ch != ','
                        && ch != '\t'
                        && ch != '\n') {
                    textBuffer.append(ch);
                }
                // An empty token, such as the '\n' right after a '\r', is read once more, so
                // "2\r\n3" yields 2 and then 3. A second empty token in a row fails to parse.
                // Every value, including the last, must end with a delimiter, because hitting the
                // end of the stream throws.
                if (textBuffer.length() == 0) {
                    while ((ch = (char) readLittleEndianShort(input)) != '\r'
                            && ch != ','
                            && ch != '\t'
                            && ch != '\n') {
                        textBuffer.append(ch);
                    }
                }

                shortArray[i] = Short.parseShort(textBuffer.toString());
                textBuffer = new StringBuffer();
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return shortArray;
    }

    public static short[][] loadShortTable(String resourcePath) {
        short[][] shortArray = null;
        // ':' counts as an extra delimiter here, both in the header and in every row.
        char[] delimiters = new char[]{',', '\t', ':'};
        try {
            DataInputStream input = new DataInputStream("v".getClass().getResourceAsStream(resourcePath));
            input.skip(2);
            String[] header = readStringFields(input, delimiters);
            shortArray = new short[Integer.parseInt(header[0])][];
            for (int i = 0; i < shortArray.length; i++) {
                shortArray[i] = readShortFields(input, delimiters);
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return shortArray;
    }

    // 从流里读到 \r，按分隔符解析成 short。
    private static short[] readShortFields(DataInputStream input, char[] delimiters) throws IOException {
        CommandList fields = new CommandList();
        StringBuffer sb = new StringBuffer();
        char ch;

        nextChar:
        while ((ch = (char) readLittleEndianShort(input)) != '\r') {
            if (delimiters != null) {
                for (int i = 0; i < delimiters.length; i++) {
                    if (ch == delimiters[i]) {
                        fields.add(sb.toString());
                        sb.delete(0, sb.length());
                        continue nextChar;
                    }
                }
            }
            sb.append(ch);
        }
        fields.add(sb.toString());
        if (ch == '\r') {
            input.skip(2);
        }
        // Each field must parse as a short. An empty field, made by two adjacent delimiters or a
        // trailing delimiter, throws NumberFormatException to the caller.
        short[] result = new short[fields.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Short.parseShort((String) fields.get(i));
        }

        return result;
    }

    // 读二进制 res 文件里的 short 矩阵，展开成一维数组
    public static short[] loadShortBinary(String resourcePath) {
        short[] shortArray = null;

        try {
            DataInputStream dataInputStream = new DataInputStream("v".getClass().getResourceAsStream(resourcePath));
            // Unlike the text loaders, this one has no skipped prefix and reads big-endian values.
            // The two header shorts give the element count, and a negative product is caught and
            // leaves the result null.
            short columnCount = dataInputStream.readShort();
            short rowCount = dataInputStream.readShort();
            shortArray = new short[columnCount * rowCount];
            for (int i = 0; i < columnCount * rowCount; i++) {
                shortArray[i] = dataInputStream.readShort();
            }
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return shortArray;
    }

    public static int[] loadIntBinary(String resourcePath) {
        int[] intArray = null;

        try {
            DataInputStream dataInputStream = new DataInputStream("v".getClass().getResourceAsStream(resourcePath));
            int columnCount = dataInputStream.readInt();
            int rowCount = dataInputStream.readInt();
            intArray = new int[columnCount * rowCount];

            for (int i = 0; i < columnCount * rowCount; i++) {
                intArray[i] = dataInputStream.readInt();
            }
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intArray;
    }

    // 首行是行数和列数，之后逐行读入，展开成一维数组
    public static String[] loadStringMatrix(String resourcePath) {
        String[] stringArray = null;
        char[] delimiters = new char[]{',', '\t'};
        try {
            DataInputStream input = new DataInputStream("v".getClass().getResourceAsStream(resourcePath));
            input.skip(2);
            String[] header = readStringFields(input, delimiters);
            int rowCount = Integer.parseInt(header[0]);
            int columnCount = Integer.parseInt(header[1]);
            // Cells are stored row-major at i * columnCount + j. Example: with 3 columns, row 1
            // column 2 lands at index 5. A row with fewer than columnCount fields throws and
            // leaves the array partly filled, while extra fields are ignored.
            stringArray = new String[rowCount * columnCount];
            for (int i = 0; i < rowCount; i++) {
                String[] row = readStringFields(input, delimiters);
                for (int j = 0; j < columnCount; j++) {
                    stringArray[i * columnCount + j] = row[j];
                }
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stringArray;
    }

    // 首行：行数加表头字符串（返回值）；之后每行是十六进制整数，写入 GameState.shopRows
    public static String[] loadIndexedStringTable(String resourcePath) {
        char[] delimiters = new char[]{',', '\t'};
        try {
            DataInputStream input = new DataInputStream("v".getClass().getResourceAsStream(resourcePath));
            input.skip(2);
            String[] fields = readStringFields(input, delimiters);
            int rowCount = Integer.parseInt(fields[0]);
            GameState.shopRows = new int[rowCount][];
            // The returned strings are the header fields after the row count.
            String[] stringTable = new String[fields.length - 1];
            for (int i = 1; i < fields.length; i++) {
                stringTable[i - 1] = fields[i];
            }
            for (int i = 0; i < rowCount; i++) {
                String[] indexArray = readStringFields(input, delimiters);
                GameState.shopRows[i] = new int[indexArray.length];
                for (int j = 0; j < indexArray.length; j++) {
                    // Each field is parsed as hexadecimal, so "1F" is stored as 31.
                    GameState.shopRows[i][j] = Integer.parseInt(indexArray[j], 16);
                }
            }
            input.close();
            return stringTable;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure GameState.shopRows may already be replaced by a partly filled table.
            return null;
        }
    }

    // 一个随机工具
    public static int randomInt(int lowerLimit, int upperLimit) {

        // Shifting right by one makes the value non-negative before the modulo, which gives a
        // result from lowerLimit to upperLimit inclusive. Example: 3 and 5 give a range of 3 and
        // values 3, 4 or 5. upperLimit below lowerLimit makes the divisor zero or negative.
        return (random.nextInt() >>> 1) % (upperLimit - lowerLimit + 1) + lowerLimit;
    }

    // 小端字节序读取
    private static short readLittleEndianShort(DataInputStream input) throws IOException {
        int lowByte = input.read();
        int highByte = input.read();

        if (lowByte == -1 || highByte == -1) {
            throw new EOFException();
        }

        // The first byte is the low one. Example: bytes 0x34 and then 0x12 give 0x1234.
        return (short) (lowByte & 0xff | (highByte << 8) & 0xff00);
    }

    // 把整数拆成各位数字
    public static byte[] toDigitBytes(int i) {
        // The digit count comes from the decimal string, and the digits are extracted most
        // significant first. Example: 305 gives divisors 100, 10 and 1, producing [3, 0, 5]. A
        // negative input counts the '-' sign, so -12 gives [0, -1, -2].
        int digitCount = Integer.toString(i).length();

        byte[] digits = new byte[digitCount];

        for (int index = digitCount; index > 0; index--) {
            int divisor = power(10, index - 1);
            digits[digitCount - index] = (byte) (i / divisor);
            i %= divisor;
        }

        return digits;
    }

    // 全屏裁剪后画字符串
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        // The clip is reset to a fixed 240 by 320 area from the origin before each string.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(text, x, y, anchor);
    }

    // 在 (x, y) 画图片中从 (srcX, srcY) 开始、大小为 width x height 的区域
    public static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        graphics.setClip(x, y, width, height);
        // The image is shifted so that source point (srcX, srcY) falls on (x, y), and the clip
        // trims it to width by height. Anchor 20 is TOP|LEFT.
        graphics.drawImage(image, x - srcX, y - srcY, 20);
    }

    public static void drawImageWithRect(Graphics graphics, Image image, int drawX, int drawY, short[] imageData) {
        // imageData supplies srcX, srcY, width and height in its first four entries.
        drawImageRegion(graphics, image, drawX, drawY, imageData[0], imageData[1], imageData[2], imageData[3]);
    }

    public static void drawImageAt(Graphics graphics, Image image, int drawX, int drawY) {
        drawImageRegion(graphics, image, drawX, drawY, 0, 0, image.getWidth(), image.getHeight());
    }

    // 把图片左上角 width x height 的区域按 size 倍放大；srcX、srcY 未使用。
    public static Image scaleImage(Image image, int srcX, int srcY, int width, int height, int size) {
        // A size below 2 or an empty region returns the input image itself, not a copy.
        if (size < 2 || width <= 0 || height <= 0) {
            return image;
        }

        int[] rgbArray = new int[width * height];
        int[] scaled = new int[width * height * size * size];
        image.getRGB(rgbArray, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                for (int scaledY = i * size; scaledY < (i + 1) * size; scaledY++) {
                    for (int scaledX = j * size; scaledX < (j + 1) * size; scaledX++) {
                        // Each source pixel fills a size by size block, and a scaled row is width
                        // * size pixels long. Example: with width 2 and size 3, source pixel (1,
                        // 0) fills x 3 to 5 and y 0 to 2.
                        scaled[scaledY * width * size + scaledX] = rgbArray[i * width + j];
                    }
                }
            }
        }
        return Image.createRGBImage(scaled, width * size, height * size, true);
    }
}
