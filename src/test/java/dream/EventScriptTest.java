/*
 * Runs the first map's event scripts through GameState frames, then saves and loads through the
 * MIDP record store. GameState keeps saveSlot and paused in static fields, and saves persist in
 * the store, so every test leaves behind state the next one would see. The @After method resets
 * both fields and empties slots 2 and 3. writeRecord puts raw bytes into a chosen slot, and hasRed
 * detects the red text of a highlighted option.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.FlagStore;
import unnamed.Unit;

/**
 * The shipped event scripts of the first map (/spa/m01.spa) as GameState runs them, and saving.
 */
@RunWith(HostRunner.class)
public class EventScriptTest {

    /**
     * aMissingOrShortSaveStartsANewGame needs slot 3 without a usable save. The static saveSlot
     * and paused must also go back to their defaults for the next test's GameState.
     */
    @After
    public void clearTestSlots() throws Exception {
        writeRecord(2, new byte[0]);
        writeRecord(3, new byte[0]);
        GameState.saveSlot = 1;
        GameState.paused = false;
    }

    @Test
    public void aScriptActsOnceItsConditionHoldsAndAKindTwoScriptRepeats() {
        GameState game = new GameState();
        MapWalkTest.enter(game);
        MapWalkTest.withoutMonsters(game);
        // Entry 2 waits for the leader in the top-left corner; then it plays music and pauses.
        game.frame();
        game.frame();
        assertFalse(GameState.paused);
        game.player.posX = 40;
        game.player.posY = 40;
        for (int i = 0; i < 3; i++) {
            game.frame();
        }
        assertTrue(GameState.paused);

        // Entry 5 (kind 2) sees the guard talked to and clears the mark, each time.
        Unit guard = game.getSprite(10);
        // Talking twice checks that the kind-2 entry fires again. After each selection and three
        // frames, the guard must be hidden.
        for (int talk = 0; talk < 2; talk++) {
            game.selectUnit(game.units.indexOf(guard));
            for (int i = 0; i < 3; i++) {
                game.frame();
            }
            assertFalse(guard.visible);
        }
    }

    @Test
    public void aSavedGameLoadsBackIntoItsScriptProgressAndMapFlags() {
        // saveSlot is set before the GameState is built, so both saveGame and the later load use
        // slot 2.
        GameState.saveSlot = 2;
        GameState game = new GameState();
        MapWalkTest.enter(game);
        MapWalkTest.withoutMonsters(game);
        game.player.posX = 40;
        game.player.posY = 40;
        Image screen = Image.createImage(240, 320);
        GameState.graphics = screen.getGraphics();
        for (int i = 0; i < 10; i++) {
            game.frame();
        }
        // Entry 2's select window draws the chosen option red, the other in black.
        int row = (320 - GameState.panelHeight + 2 * GameState.uiRects[0][3]) / 2;
        assertTrue(hasRed(screen, row, GameState.font.getHeight()));
        assertFalse(hasRed(screen, row + GameState.font.getHeight() + 2, GameState.font.getHeight()));
        // Fire takes the first option, which entry 3 acts on.
        game.keyPressed(-5);
        for (int i = 0; i < 8; i++) {
            game.frame();
        }
        game.keyReleased(-5);
        assertTrue(GameState.eventScripts.checkSlot(2, 1));
        assertTrue(game.flags[0]);
        // A flag, gold and a potion stack are set just before saving, so the loaded game can show
        // each one came back.
        FlagStore store = (FlagStore) GameState.map.sprites.get(0);
        store.slotFlags[0] = true;
        GameState.gold = 7;
        GameState.addItem(1, 2);
        game.saveGame(2);

        // saveSlot is still 2, so entering the first map loads that save instead of starting
        // fresh.
        GameState loaded = new GameState();
        loaded.enterFirstMap();
        MapWalkTest.withoutMonsters(loaded);
        assertEquals("/spa/m01.spa", loaded.currentScene);
        assertTrue(GameState.eventScripts.checkSlot(2, 1));
        assertEquals(40, loaded.player.posX);
        assertEquals(7, GameState.gold);
        assertEquals(2, ((int[]) GameState.items.get(0))[1]);
        FlagStore flags = (FlagStore) GameState.map.sprites.get(0);
        assertEquals("/map/m01.map", flags.name);
        assertTrue(flags.slotFlags[0]);
        // Entry 2 is done: the leader stands in its corner and nothing opens.
        for (int i = 0; i < 6; i++) {
            // Entry 2 is recorded as done in the save, so six frames with the leader in its corner
            // must not pause.
            loaded.frame();
        }
        assertFalse(GameState.paused);
    }

    @Test
    public void aMissingOrShortSaveStartsANewGame() throws Exception {
        GameState.saveSlot = 3;
        GameState game = new GameState();
        MapWalkTest.enter(game);
        assertEquals("/spa/m01.spa", game.currentScene);

        // A three-byte record is too short to be a save. The game falls back to a new game, whose
        // leader starts at x 168.
        writeRecord(3, new byte[]{0, 4, '/'});
        GameState cut = new GameState();
        MapWalkTest.enter(cut);
        assertEquals("/spa/m01.spa", cut.currentScene);
        assertEquals(168, cut.player.posX);
    }

    /**
     * A pixel counts as red when its red channel is above 0x80 and its green and blue are both
     * below 0x60. The scan covers full-width rows from y down for height rows.
     */
    static boolean hasRed(Image screen, int y, int height) {
        int[] rgb = new int[screen.getWidth() * height];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, y, screen.getWidth(), height);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] >> 16 & 0xff) > 0x80 && (rgb[i] >> 8 & 0xff) < 0x60 && (rgb[i] & 0xff) < 0x60) {
                return true;
            }
        }
        return false;
    }

    /**
     * Record ids start at 1 and addRecord hands them out in order. Empty records are added until
     * the slot id exists, then setRecord replaces its bytes.
     */
    private static void writeRecord(int slot, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("ice_game_save", true);
        while (store.getNumRecords() < slot) {
            store.addRecord(null, 0, 0);
        }
        store.setRecord(slot, data, 0, data.length);
        store.closeRecordStore();
    }
}
