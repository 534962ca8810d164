/*
 * Checks the shape of the data tables after GameState.loadData, and that names looked up in them
 * lead to sprite sheets that load and report frames. It also checks that SpriteSheet.drawSprite
 * clips a part to its frame and that Utils.fillAlphaRect blends. The pixel checks draw on a
 * mutable Image, read back with getRGB and mask off alpha.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.SpriteSheet;
import unnamed.Utils;

@RunWith(HostRunner.class)
public class GameDataTest {

    @Test
    public void tablesLoadAndNameTheSheetsThatLoad() {
        GameState.loadData();
        // Hero rows hold 30 values and heroInfo holds 4 per hero. For example, 60 values make 2
        // heroes and 8 info entries. Monster rows hold 29 values with 3 names each.
        assertEquals(0, GameState.heroData.length % 30);
        assertEquals(GameState.heroData.length / 30 * 4, GameState.heroInfo.length);
        assertEquals(0, GameState.monsterTable.length % 29);
        assertEquals(GameState.monsterTable.length / 29 * 3, GameState.enemyNameTable.length);
        assertFalse(GameState.hasFeature(2));

        // Each sheet path is built from a table lookup. A correct frame count shows the lookup
        // named a sheet that exists and parsed.
        SpriteSheet hero = new SpriteSheet("/hero/" + GameState.getResourceName(1001, 2) + ".j10");
        SpriteSheet enemy = new SpriteSheet("/enemy/" + GameState.getEnemyResource(3101, 0) + ".j10");
        SpriteSheet npc = new SpriteSheet("/npc/" + GameState.npcInfoColumn(1, 2) + ".j10");
        assertEquals(2, hero.getFrameCount(0));
        assertEquals(2, enemy.getFrameCount(4));
        assertEquals(3, npc.getFrameProperty(0, 1, (byte) 5));
        // An unknown state such as 99 gives -1 rather than an exception.
        assertEquals(-1, npc.getFrameCount(99));
    }

    @Test
    public void sheetDrawsItsPartsClippedToTheFrame() {
        SpriteSheet sheet = new SpriteSheet("/npc/n1.j10");
        Image screen = Image.createImage(40, 40);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        // The black fill makes any drawn pixel read non-zero against the background.
        g.fillRect(0, 0, 40, 40);
        // Only the frame's top row: the anchor (20, 30) puts the 16x24 part at (12..27, 6..29).
        sheet.drawSprite(g, 20, 30, 0, 0, 0, 0, 0, 1 - 24);
        // (12, 6) must hold the part's colour, while (12, 7) just below and (11, 6) just left stay
        // black. Together these show the draw cut off below the top row and at the part's left
        // edge.
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 12, 6, 1, 1);
        assertEquals(0xC0C0C0, rgb[0] & 0xFFFFFF);
        screen.getRGB(rgb, 0, 1, 12, 7, 1, 1);
        assertEquals(0, rgb[0] & 0xFFFFFF);
        screen.getRGB(rgb, 0, 1, 11, 6, 1, 1);
        assertEquals(0, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void aTranslucentFillCoversAWiderRectangleAfterANarrowerOneOfItsColour() {
        Image screen = Image.createImage(40, 8);
        Graphics g = screen.getGraphics();
        // Mutable images start white. The narrow fill comes first, and the pixel read at x 30 lies
        // only in the wider one. Full red with blue below 0xff there shows the red was blended
        // over white.
        Utils.fillAlphaRect(g, 0, 0, 10, 4, 0xff0000, 100);
        Utils.fillAlphaRect(g, 0, 0, 40, 4, 0xff0000, 100);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 30, 3, 1, 1);
        assertEquals(0xff, rgb[0] >> 16 & 0xff);
        assertTrue((rgb[0] & 0xff) < 0xff);
    }
}
