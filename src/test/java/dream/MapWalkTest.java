package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.FlagStore;
import unnamed.Monster2;
import unnamed.Utils;

@RunWith(HostRunner.class)
public class MapWalkTest {

    @Test
    public void arrowKeysWalkTheLeaderAndAWallStopsHim() {
        GameState game = new GameState();
        enter(game);
        int x = game.player.posX, y = game.player.posY;
        // Three frames move him 12 px, 4 px a frame.
        game.keyPressed(-2);
        for (int i = 0; i < 3; i++) {
            game.frame();
        }
        assertEquals(y + 12, game.player.posY);
        assertEquals(x, game.player.posX);
        assertEquals(0, game.player.level);
        // The bottom wall, row 24, stops him: his feet stay above its top edge.
        for (int i = 0; i < 60; i++) {
            game.frame();
        }
        int stopped = game.player.posY;
        // Between 368 and 384, inside row 23, above row 24's top edge.
        assertTrue(stopped < 24 * 16 && stopped > 23 * 16);
        game.frame();
        assertEquals(stopped, game.player.posY);
        game.keyReleased(-2);
        // Walking left into the top end of the wall down column 13 turns him up along it, the
        // shorter way round.
        game.player.posX = 14 * 16 + 8;
        game.player.posY = 8 * 16 + 2;
        game.keyPressed(-3);
        game.frame();
        game.frame();
        assertEquals(14 * 16 + 8, game.player.posX);
        assertEquals(8 * 16 - 2, game.player.posY);
    }

    @Test
    public void aRareMonstersTileTakesOneFreeSlotOfTheMapsStore() {
        GameState game = new GameState();
        game.enterFirstMap();
        // Added before enter, so it becomes sprites element 0, the map's store.
        GameState.map.sprites.add(new FlagStore("/map/m01.map"));
        enter(game);
        FlagStore store = (FlagStore) GameState.map.sprites.get(0);
        assertEquals(6, store.slotKeys[0]);
        assertEquals(4, store.slotKeys[1]);
        // Slot 2 at -1 is the first slot still free.
        assertEquals(-1, store.slotKeys[2]);
    }

    @Test
    public void aMonsterNearTheLeaderChasesHimAndStartsABattle() {
        GameState game = new GameState();
        enter(game);
        Monster2 monster = new Monster2(-1, 0);
        monster.posX = 10 * 16 + 8;
        monster.posY = 13 * 16 + 8;
        // These four fields take the position plus or minus 32 px: x for the first two, y for the
        // last two.
        monster.ticks = monster.posX - 32;
        monster.hitTimer = monster.posX + 32;
        monster.cooldown = monster.posY - 32;
        monster.deathTimer = monster.posY + 32;
        game.mapMonsters.add(monster);
        GameState.map.addEntity(monster);
        // Stops as soon as a battle starts. The 40-frame cap ends a test that never gets one.
        for (int i = 0; i < 40 && !game.battling; i++) {
            game.frame();
        }
        assertTrue(game.battling);
        assertTrue(Utils.estimateDistance(monster.posX, monster.posY, game.player.posX, game.player.posY) < 12);
    }

    @Test
    public void aChasingMonsterThatReachesTheLeadersTileStartsABattle() {
        GameState game = new GameState();
        enter(game);
        // The slime of the upper left comes up to the leader, who stands under the top wall, and
        // stops on his tile 14 px below him.
        Monster2 slime = (Monster2) game.mapMonsters.get(0);
        slime.posX = 72;
        slime.posY = 56;
        game.player.posX = 72;
        game.player.posY = 32;
        for (int i = 0; i < 40 && !game.battling; i++) {
            game.frame();
        }
        assertTrue(game.battling);
    }

    @Test
    public void aBeatenMonsterBlocksTheLeaderNoLongerOnceItIsGone() {
        GameState game = new GameState();
        enter(game);
        Monster2 slime = (Monster2) game.mapMonsters.get(0);
        slime.posX = 72;
        slime.posY = 34;
        game.player.posX = 72;
        game.player.posY = 34;
        // The i < 2 clause runs two frames before battling is checked. Fire is tapped every 10
        // frames to carry the battle through.
        for (int i = 0; i < 2000 && (i < 2 || game.battling); i++) {
            if (i % 10 == 0) {
                game.keyPressed(-5);
            } else if (i % 10 == 2) {
                game.keyReleased(-5);
            }
            game.frame();
        }
        // Released here in case the loop ended while fire was down.
        game.keyReleased(-5);
        // Up from where the slime fell: its body would stop him.
        game.keyPressed(-1);
        for (int i = 0; i < 10; i++) {
            game.frame();
        }
        assertTrue(slime.hidden);
        // He moved above 34, through where the slime lay.
        assertTrue(game.player.posY < 34);
    }

    @Test
    public void aGreyMapDrawsItsTilesGrey() {
        GameState game = new GameState();
        game.enterFirstMap();
        // The "gray" entry greys the map. mapInfo is static, so it is reset to null at the end.
        GameState.mapInfo = new String[]{"m01", "Village", "0", "1", "gray", "3101"};
        enter(game);
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        GameState.map.paint(g);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 100, 200, 1, 1);
        int red = rgb[0] >> 16 & 0xff, green = rgb[0] >> 8 & 0xff, blue = rgb[0] & 0xff;
        assertEquals(red, green);
        assertEquals(green, blue);
        // Equal channels mean grey. A red above 0 rules out an undrawn black pixel.
        assertTrue(red > 0);
        GameState.mapInfo = null;
    }

    /**
     * The start script: the first map, the leader's place, the cutscene (its dialogue paged on
     * with fire), then the map's script.
     */
    static void enter(GameState game) {
        // Only starts the first map when no player exists, so a test that entered it already is
        // not restarted.
        if (game.player == null) {
            game.enterFirstMap();
        }
        // Taps fire every 10 frames, held for 2, to page the dialogue. Stops once the map's script
        // is the current scene. The cap is 1000 frames.
        for (int i = 0; i < 1000 && !"/spa/m01.spa".equals(game.currentScene); i++) {
            if (i % 10 == 0) {
                game.keyPressed(-5);
            } else if (i % 10 == 2) {
                game.keyReleased(-5);
            }
            game.frame();
        }
    }

    /** The map's monsters leave, so that none starts a battle while a test watches the scripts. */
    static void withoutMonsters(GameState game) {
        for (int i = 0; i < game.mapMonsters.size(); i++) {
            GameState.map.removeEntity((unnamed.Unit) game.mapMonsters.get(i));
        }
        // Each monster is taken off the map before the list is cleared.
        game.mapMonsters.removeAllElements();
    }
}
