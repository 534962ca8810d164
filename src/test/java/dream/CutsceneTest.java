package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.MapScene;
import unnamed.TextLayout;

/**
 * The first cutscene (/gut/m01.gut), which the start script plays, and its dialogue text.
 */
@RunWith(HostRunner.class)
public class CutsceneTest {

    @Test
    public void aCutsceneRunsItsCommandsInOrderAndWaitsOnEachPoll() {
        GameState game = new GameState();
        game.enterFirstMap();
        // The camera pans up first, with no unit to follow; the leader stands.
        for (int i = 0; i < 12; i++) {
            game.frame();
        }
        // No unit is selected while the camera pans alone.
        assertNull(game.selectedUnit);
        assertTrue(MapScene.cameraY < 80);
        assertEquals(248, game.player.posY);
        // Then he walks up and back, then the dialogue waits for the keys.
        int highest = 248;
        for (int i = 0; i < 200; i++) {
            game.frame();
            highest = Math.min(highest, game.player.posY);
        }
        // He walks up 32 px, two tiles, from 248 to 216, and comes back.
        assertEquals(216, highest);
        assertEquals(248, game.player.posY);
        assertFalse(GameState.cutscenes.isFinished());
        // The cutscene is waiting in its dialogue, and sceneId shows which scene that is.
        assertEquals(33, GameState.sceneId);
        // Three presses page through the dialogue; the fade and the focus on the leader follow.
        for (int i = 0; i < 80; i++) {
            // Presses happen only at frames 0, 10 and 20, which gives three pages. The releases
            // continue and are harmless.
            if (i % 10 == 0 && i < 30) {
                game.keyPressed(-5);
            } else if (i % 10 == 2) {
                game.keyReleased(-5);
            }
            game.frame();
        }
        assertTrue(GameState.cutscenes.isFinished());
        assertSame(game.player, game.selectedUnit);
        assertEquals("/spa/m01.spa", game.currentScene);
    }

    @Test
    public void theOverlayCoversTheScreenButForItsRectangleWhichOpens() {
        GameState game = new GameState();
        Image screen = Image.createImage(240, 320);
        GameState.graphics = screen.getGraphics();
        game.enterFirstMap();
        // After the pan the overlay shows 120 x 80 at (60, 100), opening 2 px a frame a side.
        for (int i = 0; i < 100 && !GameState.messages.overlayOn; i++) {
            game.frame();
        }
        game.frame();
        int[] rgb = new int[2];
        // x 40 is left of the rectangle's 60 to 180, so it is still black; x 120 lies inside it.
        screen.getRGB(rgb, 0, 2, 40, 140, 2, 1);
        assertEquals(0, rgb[0] & 0xffffff);
        screen.getRGB(rgb, 0, 2, 120, 140, 2, 1);
        assertTrue((rgb[0] & 0xffffff) != 0);
        // Ten frames at 2 px a side open it by 20 px, to x 40, which uncovers that pixel.
        for (int i = 0; i < 10; i++) {
            game.frame();
        }
        screen.getRGB(rgb, 0, 2, 40, 140, 2, 1);
        assertTrue((rgb[0] & 0xffffff) != 0);
    }

    @Test
    public void aDialogueTextLaysOutIntoPagesWithItsColourRuns() {
        new GameState();
        TextLayout box = new TextLayout(GameState.font.getHeight());
        // The dialogue takes two pages of this box.
        assertEquals(2, GameState.layoutText("/gut/m01.dlg", box, 3, 6, 200, 40));
        Image page = Image.createImage(200, 40);
        Graphics g = page.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 200, 40);
        GameState.graphics = g;
        GameState.drawTextBox(box, 2, 4, 4, 1, 0xffffff);
        assertTrue(EventScriptTest.hasRed(page, 0, 40));
        // A fade from white over 4 frames ends white, and stays so when painting goes on.
        box.setAnimation(0xffffff, 4, 1);
        for (int i = 0; i < 6; i++) {
            box.paint(g, 1, 4, 4);
        }
        assertEquals(0xffffff, box.animColor);
    }

    @Test
    public void aPathLeadsIntoABattleThatTheCutsceneDrivesAndThatEndsOnTheMap() {
        GameState game = new GameState();
        MapWalkTest.enter(game);
        MapWalkTest.withoutMonsters(game);
        // The village's select window leads to the house, whose cutscene walks a slime to the
        // leader.
        game.player.posX = 40;
        game.player.posY = 40;
        for (int i = 0; i < 5; i++) {
            game.frame();
        }
        // Two downs pick the house option, and fire takes it.
        ItemTest.press(game, -2);
        ItemTest.press(game, -2);
        ItemTest.press(game, -5);
        for (int i = 0; i < 40 && !game.battling; i++) {
            game.frame();
        }
        assertTrue(game.battling);
        // The battle is locked, so the cutscene drives it rather than the player.
        assertTrue(game.battle.locked);
        // An attack each side; then the banner asks for the skills (up, fire) and Slash (fire).
        int mana = game.player.mp;
        for (int i = 0; i < 60; i++) {
            game.frame();
        }
        // Up, then fire, opens the skills; the later fire casts Slash.
        ItemTest.press(game, -1);
        ItemTest.press(game, -5);
        for (int i = 0; i < 10; i++) {
            game.frame();
        }
        ItemTest.press(game, -5);
        for (int i = 0; i < 30; i++) {
            game.frame();
        }
        assertTrue(game.player.mp < mana);
        // Fire pages the dialogue; the cutscene ends the battle and itself on the map.
        for (int i = 0; i < 10 && !GameState.cutscenes.isFinished(); i++) {
            ItemTest.press(game, -5);
        }
        assertTrue(GameState.cutscenes.isFinished());
        assertFalse(game.battling);
        assertFalse(game.battle.autoBattle);
        assertSame(game.player, game.selectedUnit);
    }
}
