package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Hero;
import unnamed.Monster2;

/**
 * Battles as GameState starts and ends them: a map monster's contact, the keys, the results.
 */
@RunWith(HostRunner.class)
public class BattleTest {

    /** A map monster reaching the leader starts the battle; it returns the first map monster. */
    private static Monster2 meetMonster(GameState game) {
        MapWalkTest.enter(game);
        Monster2 monster = (Monster2) game.mapMonsters.get(0);
        // Putting the leader on the monster's position is the contact. A single frame is enough,
        // because the test asserts battling right after.
        game.player.posX = monster.posX;
        game.player.posY = monster.posY;
        game.frame();
        return monster;
    }

    @Test
    public void aMapMonsterStartsABattleThatIsWonWithTheKeys() {
        GameState game = new GameState();
        Monster2 monster = meetMonster(game);
        Hero hero = game.player;
        assertTrue(game.battling);
        // The 2000-frame cap stops the loop if the battle never ends.
        for (int i = 0; i < 2000 && game.battling; i++) {
            // Fire goes down on every tenth frame and up two frames later, so each press is a
            // fresh one.
            if (i % 10 == 0) {
                game.keyPressed(-5);
            } else if (i % 10 == 2) {
                game.keyReleased(-5);
            }
            game.frame();
        }
        // The slime (level 1, kind 1) gives the exp of level 1's kind-1 column and 5 to 10 gold.
        assertEquals(GameState.levelTable[1], hero.exp);
        assertTrue(GameState.gold >= 5 && GameState.gold <= 10);
        assertTrue(hero.hp < hero.maxHp);
        // The slime's attack value must not have been changed by the fight.
        assertEquals(7, monster.attack);
    }

    @Test
    public void aLostBattleEndsTheGameWhichStartsAgain() {
        GameState game = new GameState();
        game.enterFirstMap();
        // With 1 hp the first enemy hit ends the battle. The loop runs until a new game has
        // replaced the leader object.
        game.player.hp = 1;
        meetMonster(game);
        Hero fallen = game.player;
        for (int i = 0; i < 2000 && game.player == fallen; i++) {
            if (i % 10 == 0) {
                game.keyPressed(-5);
            } else if (i % 10 == 2) {
                game.keyReleased(-5);
            }
            game.frame();
        }
        assertNotSame(fallen, game.player);
        assertEquals(game.player.maxHp, game.player.hp);
        // After the restart only the new leader is a global unit.
        assertEquals(1, GameState.globalUnits.size());
    }

    @Test
    public void aSkillCostsItsManaFromTheSkillTable() {
        GameState game = new GameState();
        meetMonster(game);
        Hero hero = game.player;
        int mana = hero.mp;
        int[] skill = (int[]) hero.skills.get(0);
        // These frames let the battle open before the command is given.
        for (int i = 0; i < 30; i++) {
            game.frame();
        }
        // The hero casts his first skill at the slime, as a cutscene's battle command does.
        game.battle.startAttack(1001, 3101, 0, 0, 0, 0);
        for (int i = 0; i < 100; i++) {
            game.frame();
        }
        // The mana drop equals skillData.calcDamage of the skill's id and level, not a fixed cost.
        assertEquals(mana - GameState.skillData.calcDamage(skill[0], skill[1]), hero.mp);
    }

    @Test
    public void aPotionFromTheBattlesItemListHealsTheChosenHeroAndIsUsedUp() {
        GameState game = new GameState();
        MapWalkTest.enter(game);
        // Two potions are added, so one is left after the use.
        GameState.addItem(1, 2);
        meetMonster(game);
        Hero hero = game.player;
        // From 10 hp the potion brings the hero to 60.
        hero.hp = 10;
        for (int i = 0; i < 60; i++) {
            game.frame();
        }
        // Fire takes the hero's turn, left chooses the item, fire opens its list, fire takes the
        // potion and fire the hero.
        ItemTest.press(game, -5);
        ItemTest.press(game, -3);
        ItemTest.press(game, -5);
        ItemTest.press(game, -5);
        ItemTest.press(game, -5);
        for (int i = 0; i < 20; i++) {
            game.frame();
        }
        assertEquals(60, hero.hp);
        assertEquals(1, ((int[]) GameState.items.get(0))[1]);
    }
}
