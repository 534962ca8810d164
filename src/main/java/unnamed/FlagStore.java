/*
 * Holds a name, five slots of two int keys and one flag each, and up to ten int keys paired with
 * booleans, and writes or reads them all as fixed-size binary data. save writes the name and then
 * the arrays, while load reads only the arrays, so a caller must consume the name before calling
 * load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// ════════════════════════════════════════════════════════════════════════════
// FlagStore
// 狀態存儲
// ════════════════════════════════════════════════════════════════════════════

public final class FlagStore {

    public  String    name;
    private static int slotCount = 5;

    /** 每個槽佔兩個 int：[slot*2]、[slot*2+1]，另有 slotFlags[slot] */
    public int[]     slotKeys;
    public boolean[] slotFlags;

    private static int flagCount = 10;    // 狀態旗標數量

    private int[] flagKeys;

    private boolean[] flagValues;


    public FlagStore(String name) {
        this.name      = name;
        this.slotKeys   = new int[slotCount << 1];
        this.slotFlags  = new boolean[slotCount];
        this.flagKeys   = new int[flagCount];
        this.flagValues = new boolean[flagCount];

        // Slot keys start at -1, while flag keys keep Java's default 0, which setFlag treats as a
        // free entry.
        for (int i = 0; i < slotKeys.length;  i++) slotKeys[i]  = -1;
        for (int i = 0; i < slotFlags.length; i++) slotFlags[i] = false;
    }

    /**
     * Scans from index 0 and updates a key in place where it already sits, or else puts it in the
     * first free entry; when all ten entries hold other keys, nothing is stored.
     */
    public final void setFlag(int key, boolean val) {
        for (int i = 0; i < flagKeys.length; i++) {
            // A key of 0 is never stored distinctly, since 0 marks an empty slot.
            if (flagKeys[i] == key) {
                flagValues[i] = val;    // 重設為新值
                return;
            }
            if (flagKeys[i] == 0) {
                flagKeys[i]   = key;
                flagValues[i] = val;
                return;
            }
        }
    }

    public final int getFlag(int key) {
        for (int i = 0; i < flagKeys.length; i++) {
            if (flagKeys[i] == key) {
                return flagValues[i] ? 0 : 1; // true=0, false=1
            }
        }
        return -1; // 無此狀態
    }

    // ── 存檔讀檔 ──────────────────────────────────────────────────────────

    public final void save(DataOutputStream dos) throws IOException {
        // For a two-character name the record is 1 + 2×2 + 5×9 + 10×5 = 100 bytes: one length
        // byte, two bytes per char, int+int+boolean per slot and int+boolean per flag.
        dos.writeByte(name.length());
        dos.writeChars(name);

        for (int i = 0; i < slotCount; i++) {
            dos.writeInt(slotKeys[i << 1]);
            dos.writeInt(slotKeys[(i << 1) + 1]);
            dos.writeBoolean(slotFlags[i]);
        }
        for (int i = 0; i < flagCount; i++) {
            dos.writeInt(flagKeys[i]);
            dos.writeBoolean(flagValues[i]);
        }
    }

    public final void load(DataInputStream dis) throws IOException {
        // 注意：名字由呼叫端讀取
        for (int i = 0; i < slotCount; i++) {
            slotKeys [i << 1]     = dis.readInt();
            slotKeys [(i << 1)+1] = dis.readInt();
            slotFlags[i]          = dis.readBoolean();
        }
        for (int i = 0; i < flagCount; i++) {
            flagKeys  [i] = dis.readInt();
            flagValues[i] = dis.readBoolean();
        }
    }
}
