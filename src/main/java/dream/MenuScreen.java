package dream;

/**
 * The system menu with the save screen: it opens on a save slot and hides again.
 */
public final class MenuScreen {

    private boolean open;
    private int slot;

    public void open(int saveSlot) {
        slot = saveSlot;
        open = true;
    }

    public void hide() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public int getSlot() {
        return slot;
    }
}
