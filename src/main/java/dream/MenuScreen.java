package dream;

import javax.microedition.lcdui.Graphics;

import unnamed.SmsSender;

/**
 * The system menu with the save screen and the charge window: it opens on a save slot, lists its
 * entries (GameConfig.MENU_LABELS) and asks OK or cancel before it does one. A purchase sends its
 * SMS; the feature is bought only when billing answers paid.
 */
public final class MenuScreen {

    /**
     * The entries shown, by their MENU_LABELS index: the game's own (GameConfig.MENU_IDS: save,
     * load, sound, help, more games), then the purchases.
     */
    private static final int[] ENTRIES = {GameConfig.MENU_IDS[0], GameConfig.MENU_IDS[1], GameConfig.MENU_IDS[2],
            GameConfig.MENU_IDS[3], GameConfig.MENU_IDS[4], 0, 1, 2, 3, 8, 9};

    private boolean open;
    private int slot;
    private int cursor;
    private boolean asking;
    /** The purchase the charge window asks about, or -1. */
    private int charge = -1;

    public void open(int saveSlot) {
        slot = saveSlot;
        open = true;
        cursor = 0;
        asking = false;
        charge = -1;
    }

    /** The charge window: asks whether to buy a feature. */
    public void charge(int feature) {
        open = true;
        asking = true;
        charge = feature;
    }

    public void hide() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Up and down choose an entry, fire or the left soft key asks about it, and OK does it; the
     * right soft key cancels the question or closes the menu. The menu is drawn over the screen.
     */
    public void update(GameState game) {
        // Either key in the mask counts as OK, the same one that asks and then confirms.
        boolean ok = GameState.keys.isPressed(32 | 4096);
        boolean cancel = GameState.keys.isPressed(8192);
        if (asking) {
            if (ok) {
                asking = false;
                // The menu closes before the entry runs, so nothing is drawn this frame.
                hide();
                // The charge window confirms the feature given to charge(); otherwise the
                // highlighted entry runs.
                run(game, charge >= 0 ? charge : ENTRIES[cursor]);
            } else if (cancel) {
                asking = false;
                // Cancelling the charge window closes everything, while cancelling a menu question
                // keeps the menu open.
                open = charge < 0;
            }
        } else if (cancel) {
            hide();
        } else if (ok) {
            asking = true;
        } else if (GameState.keys.isPressed(16388)) {
            // Adding the length first keeps the remainder non-negative: from 0 with 11 entries the
            // cursor wraps to 10.
            cursor = (cursor + ENTRIES.length - 1) % ENTRIES.length;
        } else if (GameState.keys.isPressed(131328)) {
            cursor = (cursor + 1) % ENTRIES.length;
        }
        if (open) {
            draw(GameState.graphics);
        }
    }

    /**
     * Entries are MENU_LABELS indexes. 7 and 10 do nothing here, and any unlisted entry is a
     * purchase.
     */
    private void run(GameState game, int entry) {
        switch (entry) {
            case 4:
                game.saveGame(slot);
                break;
            case 5:
                game.loadGame(slot);
                break;
            case 6:
                game.sceneMusic.setOn(!Music.on);
                break;
            case 7:
            case 10:
                break;
            default:
                if (!GameState.hasFeature(entry)) {
                    // The SMS goes on its own thread, so update returns without waiting. Nothing
                    // is sent for a feature already held.
                    new Thread(new SmsSender()).start();
                }
        }
    }

    /** The entries, the chosen one red, or the charge window's question; OK and cancel while it asks. */
    private void draw(Graphics g) {
        int rowHeight = GameState.font.getHeight() + 4;
        // The charge window shows a single row, the feature's label.
        int count = charge >= 0 ? 1 : ENTRIES.length;
        int height = rowHeight * count + 8;
        // This centres the box on a 320-high screen. With a 16-pixel font, rows are 20, the height
        // is 11 × 20 + 8 = 228, and top is 46.
        int top = (320 - height) / 2;
        // The whole screen is restored because earlier drawing may have left a narrower clip.
        g.setClip(0, 0, 240, 320);
        g.setColor(GameConfig.HIGHLIGHT_COLORS[0]);
        g.fillRect(30, top, 180, height);
        g.setColor(0);
        // drawRect covers width + 1 by height + 1 pixels, so 179 and height - 1 match the filled
        // 180 by height.
        g.drawRect(30, top, 179, height - 1);
        for (int i = 0; i < count; i++) {
            // No row is red in the charge window.
            g.setColor(charge < 0 && i == cursor ? 0xC00000 : 0);
            g.drawString(GameConfig.MENU_LABELS[charge >= 0 ? charge : ENTRIES[i]], 120, top + 4 + i * rowHeight,
                    Graphics.HCENTER | Graphics.TOP);
        }
        if (asking) {
            g.setColor(0xffffff);
            g.drawString(GameConfig.OK_TEXT, 2, 318, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(GameConfig.CANCEL_TEXT, 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
