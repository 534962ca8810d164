/*
 * Finds a resource by a hash of its name in a packed index file and returns its bytes, a decoded
 * image, or a stream positioned at it. openStream parses the index and stores the volume, offset
 * and length of the match in the static fileInfo. It then opens the volume file named after the
 * index path plus a two-digit suffix and skips to the offset. loadBytes and loadImage call it and
 * read the size back through fileSize, so that size belongs to the most recent lookup and the next
 * call replaces it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 從 JFS 包內按檔名取出資源串流或資料。
 * JFS 格式：
 *   - 索引檔：'G','T','S','P','C' 魔術標頭，後接 4 位元組（略過）與 1 位元組分卷數
 *   - 每個分卷：2 位元組 LE 記錄數 + 若干 (hash 4B, offset 4B, len 4B)
 *   - 資源內容存於 索引檔路徑.01、.02 ... 分卷中，偏移由索引記錄指定
 */
public final class ResourceLoader {

    /** 目前使用的 JFS 索引檔路徑（預設 /map/map.JFS） */
    private static String basePath = "/map/map.JFS";

    /**
     * 最近一次查找結果：
     *   [0] 目標 JFS 分卷編號（1=JFS.01, 2=JFS.02...）
     *   [1] 該資源在分卷中的偏移
     *   [2] 該資源大小（bytes）
     * 尚未查找前為 null；查找失敗時 [2] <= 0。
     */
    private static int[] fileInfo;

    /** 從 JFS 包中讀取指定檔名的影像。 */
    public static final Image loadImage(String fileName, String basePath) {
        Image image = null;
        try {
            byte[] bytes = loadBytes(fileName, basePath);
            // fileSize() is read after loadBytes has run its lookup. When loadBytes returns null,
            // createImage fails inside this try, so the trace and file name are printed and null
            // is returned.
            image = Image.createImage(bytes, 0, fileSize());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(fileName);
        }
        return image;
    }

    /** 從 JFS 包中讀取指定檔名的原始位元組。 */
    public static final byte[] loadBytes(String fileName, String basePath) {
        byte[] bytes = null;
        try {
            DataInputStream dis = openStream(fileName, basePath);
            // A size of zero or less marks a failed lookup: fileInfo[2] stays -1 when the header
            // or the scan fails, and it is 0 when no record matches.
            if (dis == null || fileSize() <= 0) {
                return null;
            }
            bytes = new byte[fileSize()];
            dis.readFully(bytes);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        return bytes;
    }

    /**
     * 開啟指定檔名的資料串流。
     * 名稱比對採檔名（小寫、去掉開頭 '/'）的雜湊值。
     * 找到的偏移會存到 fileInfo 供 {@link #fileSize()} 查詢。
     */
    public static final DataInputStream openStream(String fileName, String basePath) {
        // 重設查找狀態；每次查找都會覆寫，回傳 null 代表未找到
        ResourceLoader.basePath = basePath;
        // Starting every field at -1 means that a wrong magic header, or an exception during the
        // scan, leaves a size of -1, and the check after the catch then returns null.
        fileInfo = new int[]{-1, -1, -1};
        int searchHash = hashString(fileName);

        DataInputStream dis = null;
        try {
            // ── 階段 1：從 JFS header 尋找目標分卷 ───────────────────
            dis = new DataInputStream("a".getClass().getResourceAsStream(ResourceLoader.basePath));
            byte[] magic = new byte[]{'G', 'T', 'S', 'P', 'C'};

            int matched = 0;
            // Stops at the first byte that does not match, so matched reaches 5 only when all five
            // magic bytes arrive in order.
            while (matched < magic.length && dis.read() == magic[matched]) {
                matched++;
            }

            if (matched == magic.length) {
                dis.read();
                dis.read();
                dis.skip(2L);

                // 分卷數量
                int entryCount = dis.read() & 0xFF;
                int volumeNum      = 0;   // 目標所在分卷（0-based）
                int resourceOffset = 0;   // 目標在分卷內的偏移
                int resourceLen    = 0;   // 目標資源長度
                boolean isFound    = false;

                for (; volumeNum < entryCount; volumeNum++) {
                    // The record count is two bytes, low byte first: bytes 0x03 then 0x01 give 3 +
                    // 256 = 259 records of twelve bytes each.
                    int recordCount = (dis.read() & 0xFF) | ((dis.read() & 0xFF) << 8);
                    for (int j = 0; j < recordCount; j++) {
                        int b0 = dis.read();
                        int b1 = dis.read();
                        int b2 = dis.read();
                        int b3 = dis.read();
                        if ((b0 | b1 | b2 | b3) < 0) {
                            throw new EOFException();
                        }
                        // The bytes are combined low byte first, so the value can be compared
                        // directly with the result of hashString.
                        int hash = (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
                        if (hash == searchHash) {
                            resourceOffset = readLittleEndianInt(dis);
                            resourceLen    = readLittleEndianInt(dis);
                            isFound        = true;
                            break;
                        }
                        dis.skipBytes(8);   // 跳過 offset(4B) + 長度(4B)
                    }
                    if (isFound) {
                        break;
                    }
                }
                // When no record matches, the loop ends with volumeNum equal to entryCount and
                // resourceLen still 0, so the size check below treats the lookup as failed.
                fileInfo[0] = volumeNum + 1;    // 分卷編號（1-based）
                fileInfo[1] = resourceOffset;
                fileInfo[2] = resourceLen;
            }
            dis.close();

            // ── 階段 2：對應 JFS.NN，跳到 offset 回傳串流 ────────────────
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                dis.close();
            } catch (Exception closeError) {
            }
        }
        if (fileInfo == null || fileInfo[2] <= 0) {
            return null;
        }
        DataInputStream input;
        try {
            // Pads to two digits: volume 3 opens "/map/map.JFS.03" under the default path, and
            // volume 12 opens "/map/map.JFS.12".
            final String suffix = fileInfo[0] < 10 ? "0" + fileInfo[0] : String.valueOf(fileInfo[0]);
            input = new DataInputStream("v".getClass().getResourceAsStream(basePath + "." + suffix));
            // The returned stream starts at the first byte of the resource, and callers read
            // fileSize() bytes from here.
            input.skipBytes(fileInfo[1]);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        System.gc();
        return input;
    }

    /** 查詢上次 {@link #openStream} 找到的資源大小。 */
    private static int fileSize() {
        return fileInfo == null ? 0 : fileInfo[2];
    }

    /** 小端 4 位元組整數。用於 JFS header 解析（LE）。 */
    private static final int readLittleEndianInt(DataInputStream dis) throws IOException {
        return (dis.read() & 0xFF)
             | ((dis.read() & 0xFF) << 8)
             | ((dis.read() & 0xFF) << 16)
             | (dis.read() << 24);
    }

    // 檔名雜湊：小寫、略過開頭 '/'，h = h * 33 + c
    private static int hashString(String s) {
        s = s.toLowerCase();
        // The name must be non-empty because charAt(0) is read, and only one leading '/' is
        // skipped.
        int start = (s.charAt(0) == '/') ? 1 : 0;
        int h = 0;
        for (int i = start; i < s.length(); i++) {
            // (h << 5) + h equals h * 33. For "ab" this gives 97, then 97 * 33 + 98 = 3299, and
            // long names wrap around as int arithmetic does.
            h = (h << 5) + h + (s.charAt(i) & 0xFFFF);
        }
        return h;
    }
}
