/*
 * Holds static tables shared by the game: three highlight and four text colour values as ints,
 * nine MIDI resource paths under /music, eleven menu label strings, a byte array of menu ids, and
 * the confirm and cancel button texts.
 */
package dream;

public final class GameConfig {

    static {
        int[][] statColors = {
            {0x8BC642, 0xFDCB01, 0xFF9421},
            {0xFDCB01, 0xFF9421, 0x8BC642}
        };
        int[] menuColors = {0xFEFDBB, 0xCDA170};
        int[] hpColors = {0xFF0000, 0xBD9160};
    }

    public static final int[] HIGHLIGHT_COLORS = {0xE0C7A2, 0xF2E4BF, 0xF9F7D6};
    /**
     * Resource paths are absolute, so they resolve from the root of the classpath, sg1 to sg9 in
     * order.
     */
    public static final String[] MUSIC_PATHS    = {
        "/music/sg1.mid", "/music/sg2.mid", "/music/sg3.mid",
        "/music/sg4.mid", "/music/sg5.mid", "/music/sg6.mid",
        "/music/sg7.mid", "/music/sg8.mid", "/music/sg9.mid"
    };
    public static final int[] TEXT_COLORS     = {0x000000, 0x26B270, 0x9D00AD, 0x0079C5};
    public static final String[] MENU_LABELS    = {
        "Kích hoạt chính hãng",
        "Giá trị gia tăng các gói",
        "Đôi kinh nghiệm",
        "Mức giảm 4 lần",
        "Instant lưu trữ",
        "Đọc tiến bộ",
        "Âm thanh",
        "Trong số các trò chơi",
        "Mở chuyến bay",
        "Cơ thể Jian-Ling Yu",
        "Help Game"
    };
    /**
     * Unlike the arrays above, MENU_IDS, OK_TEXT and CANCEL_TEXT are not final, so other code may
     * reassign them.
     */
    public static byte[] MENU_IDS = {4, 5, 6, 10, 7};
    public static String OK_TEXT    = "OK";
    public static String CANCEL_TEXT = "Huỷ";
}
