/*
 * Holds a PNG's bytes and edits its palette in place, so the image can be recoloured without
 * decoding pixels. findPalette sets offset to the PLTE chunk's length field. Every editing method
 * reads the entry count from there, rewrites the RGB triples that follow the 8-byte header, and
 * then calls updateCrc so the chunk's CRC matches its new data. toImage decodes the current bytes,
 * so edits must come before it to show in the returned Image.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngImage
{
    public static final int palette[] = {
        0x432519, 0x91553D, 0xDEB95D, 0xFDF6C6
    };
    private byte data[];
    private static int crcTable[];
    /**
     * Position of the PLTE length field, set once by findPalette and shared by all palette edits.
     */
    private int offset;

    public PngImage(String fileName, byte x)
    {
        load(fileName);
    }

    /** A PNG already read, such as one from a resource pack. */
    public PngImage(byte[] png)
    {
        data = png;
        findPalette();
    }

    /**
     * Reads the resource one byte at a time. Any failure, including a missing resource, is
     * printed and returns null. The lookup goes through String's class, so a name needs a
     * leading slash to resolve from the root.
     */
    private static byte[] readResource(String resource)
    {
        byte[] data = null;
        try
        {
            InputStream is = resource.getClass().getResourceAsStream(resource);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int b = is.read(); b >= 0; b = is.read())
            {
                baos.write(b);
            }
            is.close();
            data = baos.toByteArray();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return data;
    }

    private void load(String filename)
    {
        data = readResource(filename);
        findPalette();
    }

    private void findPalette()
    {
        // seek to the start of the PLTE chunk (length field precedes the type)
        while ((offset < data.length) && ((data[(offset + 4)] != 80) || (data[(offset + 5)] != 76) || (data[(offset + 6)] != 84) || (data[(offset + 7)] != 69)))
        {
            offset += 1;
        }
    }

    public final Image toImage()
    {
        return Image.createImage(data, 0, data.length);
    }

    public final void remapColors(int[] oldColors, int[] newColors)
    {
        if (oldColors.length != newColors.length)
        {
            return;
        }

        // Entries start 8 bytes in, after the length and type fields; a 12-byte chunk has 4
        // entries.
        int start = offset;
        int pos = start + 8;
        int colorCount = readInt(data, start) / 3;

        for (int i = 0; i < colorCount; i++)
        {
            int j = i * 3;
            byte r0 = data[(pos + j)];
            byte g0 = data[(pos + 1 + j)];
            byte b0 = data[(pos + 2 + j)];
            int t = 0;
            int idx = 0;
            // Each entry takes the replacement for the first old color it matches; entries with no
            // match stay as they are, and only the low 24 bits of each color are compared.
            do
            {
                if ((r0 == (byte) (oldColors[t] >> 16)) && (g0 == (byte) (oldColors[t] >> 8)) && (b0 == (byte) oldColors[t]))
                {
                    data[(pos + j)] = (byte) (newColors[t] >> 16);
                    data[(pos + 1 + j)] = (byte) (newColors[t] >> 8);
                    data[(pos + 2 + j)] = (byte) newColors[t];
                    idx = 1;
                }
                t++;
            } while ((t < oldColors.length) && (idx == 0));
        }

        updateCrc(data, start);
    }

    // recomputes the CRC-32 of the chunk starting at p and stores it after the chunk data
    private void updateCrc(byte[] chunk, int p)
    {
        // end is where the CRC field starts; the checksum covers the type and data, length + 4
        // bytes from p + 4. For length 12 at p = 33, bytes 37 to 52 are summed and the CRC goes to
        // 53..56.
        int end = p + readInt(chunk, p) + 8;
        int start = end - p - 4;
        int pos = p + 4;

        int c = -1;
        // The CRC-32 table is built on first use and shared by all instances.
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++)
            {
                int r = i;
                for (int k = 8; --k >= 0;)
                {
                    if ((r & 0x1) != 0)
                    {
                        r = (int) (0xEDB88320L ^ r >>> 1);
                    } else
                    {
                        r >>>= 1;
                    }
                }
                crcTable[i] = r;
            }
        }

        for (int i = pos; i < start + pos; i++)
        {
            c = crcTable[((c ^ chunk[i]) & 0xFF)] ^ c >>> 8;
        }

        int crc = ~c;
        // Stored big-endian, and only when the array holds all four bytes.
        if (end + 4 <= chunk.length)
        {
            chunk[end] = (byte) (crc >>> 24);
            chunk[(end + 1)] = (byte) (crc >> 16);
            chunk[(end + 2)] = (byte) (crc >> 8);
            chunk[(end + 3)] = (byte) crc;
        }
    }

    private static int readInt(byte[] in, int start)
    {
        // Returns -1 when fewer than four bytes remain; callers then get -1 / 3 = 0 entries and
        // change no colors.
        if (in.length - start < 4)
        {
            return -1;
        }
        return (in[start] & 0xFF) << 24 | (in[(start + 1)] & 0xFF) << 16 | (in[(start + 2)] & 0xFF) << 8 | in[(start + 3)] & 0xFF;
    }

    public final void toGray(int mode)
    {
        int pos = offset + 8;
        int colorCount = readInt(data, offset) / 3;

        for (int i = 0; i < colorCount; i++)
        {
            int r = data[(pos + i * 3)] & 0xFF;
            int g = data[(pos + 1 + i * 3)] & 0xFF;
            int b = data[(pos + 2 + i * 3)] & 0xFF;

            int gray = 0;
            // Mode 1 averages the largest and smallest channel, and mode 2 weights red, green and
            // blue 30/59/11; any other mode gives 0, a black entry. For 200, 100, 50, mode 1 gives
            // 125 and mode 2 gives 124.
            switch (mode)
            {
                default:
                    break;
                case 1:
                    gray = (max(r, g, b) + min(r, g, b)) / 2;
                    break;
                case 2:
                    gray = (r * 30 + g * 59 + b * 11) / 100;
            }

            int j = i * 3;
            data[(pos + j)] = (data[(pos + 1 + j)] = data[(pos + 2 + j)] = (byte) gray);
        }

        updateCrc(data, offset);
    }

    private static int max(int a, int b, int c)
    {
        int max = a > b ? a : b;
        return max < c ? c : max;
    }

    private static int min(int a, int b, int c)
    {
        int min = a > b ? b : a;
        return min > c ? c : min;
    }

    /**
     * colors are gradient stops. Each stop gets a level computed with the same mode as the palette
     * entries, and each entry is recoloured by linear interpolation between the two stops around
     * its gray value.
     */
    public final void mapGradient(int mode, int[] colors)
    {
        int start = offset;
        int pos = start + 8;
        int colorCount = readInt(data, start) / 3;

        int r = 0;
        int g = 0;
        int b = 0;

        int[] colorsR = new int[colors.length];
        int[] colorsG = new int[colors.length];
        int[] colorsB = new int[colors.length];
        int[] levels = new int[colors.length];
        for (int i = 0; i < colors.length; i++)
        {
            colorsR[i] = (colors[i] >> 16 & 0xFF);
            colorsG[i] = (colors[i] >> 8 & 0xFF);
            colorsB[i] = (colors[i] & 0xFF);
            switch (mode)
            {
                default:
                    break;
                case 1:
                    levels[i] = ((max(colorsR[i], colorsG[i], colorsB[i]) + min(colorsR[i], colorsG[i], colorsB[i])) / 2);
                    break;
                case 2:
                    levels[i] = ((colorsR[i] * 30 + colorsG[i] * 59 + colorsB[i] * 11) / 100);
            }

        }

        for (int iColor = 0; iColor < colorCount; iColor++)
        {
            r = data[(pos + iColor * 3)] & 0xFF;
            g = data[(pos + 1 + iColor * 3)] & 0xFF;
            b = data[(pos + 2 + iColor * 3)] & 0xFF;
            int gray = 0;
            switch (mode)
            {
                default:
                    break;
                case 1:
                    gray = (max(r, g, b) + min(r, g, b)) / 2;
                    break;
                case 2:
                    gray = (30 * r + 59 * g + 11 * b) / 100;
            }

            int index = 0;
            // index ends as the last stop whose level is below gray, so stops are expected in
            // ascending level. With black at level 0 and white at 255, gray 128 picks stop 0, and
            // each channel becomes 0 + 255 * 128 / 255 = 128.
            for (int j = 0; j < colors.length; j++)
            {
                if (gray > levels[j])
                {
                    index = j;
                }
            }
            // Past the last stop, the entry takes the last stop's color.
            if (index != colors.length - 1)
            {
                data[(pos + iColor * 3)] = (byte) (colorsR[index] + (colorsR[(index + 1)] - colorsR[index]) * (gray - levels[index]) / (levels[(index + 1)] - levels[index]));
                data[(pos + 1 + iColor * 3)] = (byte) (colorsG[index] + (colorsG[(index + 1)] - colorsG[index]) * (gray - levels[index]) / (levels[(index + 1)] - levels[index]));
                data[(pos + 2 + iColor * 3)] = (byte) (colorsB[index] + (colorsB[(index + 1)] - colorsB[index]) * (gray - levels[index]) / (levels[(index + 1)] - levels[index]));
            } else
            {
                data[(pos + iColor * 3)] = (byte) colorsR[(colors.length - 1)];
                data[(pos + 1 + iColor * 3)] = (byte) colorsG[(colors.length - 1)];
                data[(pos + 2 + iColor * 3)] = (byte) colorsB[(colors.length - 1)];
            }

        }

        updateCrc(data, start);
    }

    /**
     * Maps every channel linearly into a narrower range, with slope 191/256 plus a fixed offset
     * per channel: red 0 becomes 51 and 255 becomes 241, green spans 49 to 239, and blue spans 52
     * to 243.
     */
    public final void adjustContrast(int v, int vv)
    {
        int start = offset;
        int pos = start + 8;
        int colorCount = readInt(data, start) / 3;
        for (int i = 0; i < colorCount; i++)
        {
            int r = data[(pos + i * 3)] & 0xFF;
            int g = data[(pos + 1 + i * 3)] & 0xFF;
            int b = data[(pos + 2 + i * 3)] & 0xFF;

            data[(pos + i * 3)] = (byte) (r * 191 + 13056 >> 8);
            data[(pos + 1 + i * 3)] = (byte) (g * 191 + 12672 >> 8);
            data[(pos + 2 + i * 3)] = (byte) (b * 191 + 13504 >> 8);
        }

        updateCrc(data, start);
    }
}
