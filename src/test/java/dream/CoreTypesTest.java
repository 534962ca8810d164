/*
 * Checks the core game types against the loaded data tables: hero levelling and skill learning,
 * enemy gold and drop rolls, animation frame timing, and path finding on the first map. The
 * table-driven tests call GameState.loadData first. The path test instead builds a GameState and
 * loads the map itself, then walks the returned path back from the start tile to check it.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Animation;
import unnamed.CommandList;
import unnamed.Enemy;
import unnamed.Hero;
import unnamed.MapScene;
import unnamed.Monster2;
import unnamed.SpriteSheet;

/**
 * HostRunner loads this class and the game's classes through the emulator's class loader, so paths
 * such as "/hero/h1001.j10" resolve as they do in the game.
 */
@RunWith(HostRunner.class)
public class CoreTypesTest {

    @Test
    public void heroLevelsAtTheTableThresholdLearnsAndTrainsSkills() {
        GameState.loadData();
        Hero hero = new Hero(1001, 0, 0, 0);
        // Stats are rebuilt before onInit. After both calls the test expects maxMp2 to read 1, the
        // level, and one skill to be known.
        hero.recalcStats();
        hero.onInit();
        assertEquals(1, hero.maxMp2);
        assertEquals(1, hero.skills.size());

        // 99 exp is one short of the next level, so gainExp reports nothing with null. The single
        // point that follows crosses the threshold and returns a one-entry list.
        assertNull(hero.gainExp(99));
        assertEquals(1, hero.maxMp2);
        // Only the level reached is told, not the exp that fell short before it.
        assertEquals(1, hero.gainExp(1).size());
        assertEquals(2, hero.maxMp2);
        // Level 2 adds 25 to the 120 base hp.
        assertEquals(145, hero.maxHp);

        // Level 3 is where the data gives skill 2.
        hero.gainExp(250);
        assertEquals(3, hero.maxMp2);
        assertEquals(2, ((int[]) hero.skills.get(1))[0]);

        // Skill 1 needs 64 progress for level 2.
        hero.addSkillProgress(0, 63);
        assertNull(hero.getLevelUpMessages()[0]);
        hero.addSkillProgress(0, 1);
        assertNotNull(hero.getLevelUpMessages()[0]);
        assertEquals(2, ((int[]) hero.skills.get(0))[1]);
    }

    @Test
    public void enemyRewardsFollowItsRecordWhileNothingIsBought() {
        GameState.loadData();
        Enemy slime = new Enemy(3101);
        // Kind 1 at level 1: the level table's first reward, not doubled.
        assertEquals(15, slime.getAttackDamage());
        // Over 2000 rolls, the expected counts are 1000 for item 1 at 50% and 200 for item 2 at
        // 10%. Any other id fails the test at once.
        int drops1 = 0, drops2 = 0;
        for (int i = 0; i < 2000; i++) {
            int gold = slime.rollGold();
            assertTrue(gold >= 5 && gold <= 10);
            CommandList drops = slime.rollDrops(0);
            for (int d = 0; d < drops.size(); d++) {
                int id = ((int[]) drops.get(d))[0];
                if (id == 1) {
                    drops1++;
                } else {
                    assertEquals(2, id);
                    drops2++;
                }
            }
        }
        // 50% and 10% chances.
        assertTrue(drops1 > 800 && drops1 < 1200);
        // The windows 800..1200 and 120..300 leave room for random spread around 1000 and 200.
        assertTrue(drops2 > 120 && drops2 < 300);
        assertEquals(0, slime.rollDrops(11).size());
        assertFalse(GameState.hasFeature(3));
    }

    @Test
    public void animationStepsThroughFramesByTheirDurations() {
        Animation walk = new Animation(new SpriteSheet("/hero/h1001.j10"));
        // Mode 0 loops. Frame 0 holds through two advances and gives way to frame 1 on the third.
        // Three more advances wrap back to frame 0.
        walk.setState(0, 0, (byte) 0);
        walk.advance();
        walk.advance();
        assertEquals(0, walk.getFrame());
        walk.advance();
        assertEquals(1, walk.getFrame());
        for (int i = 0; i < 3; i++) {
            walk.advance();
        }
        assertEquals(0, walk.getFrame());

        // Mode 1 stops on the last frame and is finished once its time runs out.
        walk.setState(1, 0, (byte) 1);
        // After nine advances in mode 1, the frame stays on the last one and isFinished turns
        // true.
        for (int i = 0; i < 9; i++) {
            walk.advance();
        }
        assertEquals(1, walk.getFrame());
        assertTrue(walk.isFinished());
    }

    @Test
    public void pathFinderWalksAroundAWall() {
        new GameState();
        // The 240 by 320 passed here match the device size that HostRunner starts.
        GameState.map.loadMap("/map/m01.map", 240, 320);
        // The wall runs along row 7 from column 8; the way from (8, 6) to (8, 8) goes round it.
        Monster2 walker = new Monster2(-1, 0);
        // 8 * 16 + 8 = 136 px, the centre of column 8 when tiles are 16 px. Row 6 works the same
        // way and gives 104 px.
        walker.posX = 8 * 16 + 8;
        walker.posY = 6 * 16 + 8;
        MapScene.assignPath(walker, 8, 8, 0);
        CommandList path = walker.path;
        assertNotNull(path);
        // The path is stored goal first: entry 0 must be tile (8, 8), so the walk below reads it
        // from the end.
        int[] last = (int[]) path.get(0);
        assertEquals(8, last[0]);
        assertEquals(8, last[1]);
        int col = 8, row = 6;
        // Starting from (8, 6), each step must be exactly one tile up, down, left or right of the
        // previous one, and walkable on the map.
        for (int i = path.size() - 1; i >= 0; i--) {
            int[] step = (int[]) path.get(i);
            assertEquals(1, Math.abs(step[0] - col) + Math.abs(step[1] - row));
            assertTrue(GameState.map.isWalkable(step[0], step[1]));
            col = step[0];
            row = step[1];
        }
        // The straight way takes only two steps, (8, 7) then (8, 8), so more than two steps shows
        // the path went round the wall.
        assertTrue(path.size() > 2);
    }
}
