/*
 * Tests of the shop, treasure boxes, equipment and consumables, run against GameState. The first
 * two tests enter the first map with MapWalkTest.enter, remove its monsters, place the leader and
 * press keys through press, so each step runs through real frames. The last two tests build a Hero
 * directly and call GameState's static item tables and lists. Gold, items, menuOpen and sceneId
 * are static fields of GameState, so the tests read and set them on the class rather than on the
 * game object.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.CommandList;
import unnamed.FlagStore;
import unnamed.Hero;
import unnamed.Scene;

/**
 * The shop a script opens, equipment and consumables.
 */
@RunWith(HostRunner.class)
public class ItemTest {

    /**
     * Presses and releases one key around a single frame, then runs three more frames so the game
     * has handled the input before the next assertion.
     */
    static void press(GameState game, int key) {
        game.keyPressed(key);
        game.frame();
        game.keyReleased(key);
        for (int i = 0; i < 3; i++) {
            game.frame();
        }
    }

    @Test
    public void theShopkeeperOpensTheShopWhereASwordIsBoughtAndPutOn() {
        GameState game = new GameState();
        MapWalkTest.enter(game);
        MapWalkTest.withoutMonsters(game);
        // 200 gold is enough for the sword; the balance of 80 after buying means 120 was charged.
        GameState.gold = 200;
        Hero hero = game.player;
        int attack = hero.attackBonus;
        // The leader is placed next to the shopkeeper, and one frame runs so the map sees the new
        // position before fire is pressed.
        hero.posX = 264;
        hero.posY = 330;
        game.frame();
        // The scene is remembered so that closing the shop can be checked to return to it.
        int scene = GameState.sceneId;
        press(game, -5);
        assertTrue(GameState.menuOpen);
        assertEquals(40, GameState.sceneId);
        // -4 moves the shop's selection once before the first fire buys the item.
        press(game, -4);
        press(game, -5);
        assertEquals(80, GameState.gold);
        // A second fire puts the bought sword on: slot 0 then holds item 101 and attack rises by
        // 5.
        press(game, -5);
        assertEquals(101, hero.getEquip(0));
        assertEquals(attack + 5, hero.attackBonus);
        // -7, the 8192 action, closes the shop menu.
        press(game, -7);
        assertFalse(GameState.menuOpen);
        assertEquals(scene, GameState.sceneId);
    }

    @Test
    public void aBoxGivesItsItemsOnceAndStaysOpen() throws Exception {
        GameState game = new GameState();
        MapWalkTest.enter(game);
        MapWalkTest.withoutMonsters(game);
        // m01's box 12 holds two potions and an old key (setBox); fire opens it, a second time
        // gives nothing.
        game.player.posX = 56;
        game.player.posY = 216;
        // Both passes make the same assertions, so the second opening of the box adds no items.
        for (int open = 0; open < 2; open++) {
            game.frame();
            press(game, -5);
            // Each entry in items is an int[] whose index 1 is the count, here two potions.
            assertEquals(2, ((int[]) GameState.items.get(0))[1]);
            assertEquals(1, GameState.keyItems.size());
        }
        // The key's name comes from the table of the items 200-299.
        Field lines = Scene.class.getDeclaredField("lines");
        lines.setAccessible(true);
        assertEquals("Potion x 2 Old key x 1 ", ((CommandList) lines.get(GameState.messages)).get(0));
        FlagStore flags = (FlagStore) GameState.map.sprites.get(0);
        assertEquals(1, flags.getFlag(12));
        // The open box keeps one of the store's ten flags, so nine more fit.
        for (int key = 1; key <= 9; key++) {
            flags.setFlag(key, true);
        }
        assertEquals(0, flags.getFlag(9));
    }

    @Test
    public void equipmentAddsItsBonusesOnlyAtItsLevelAndTakingItOffRestoresThem() {
        // Constructing GameState sets up the item tables and equipment that the static calls below
        // use.
        new GameState();
        Hero hero = new Hero(1001, 0, 0, 0);
        hero.recalcStats();
        int attack = hero.attackBonus;
        GameState.addItem(101, 1);
        // Equipping succeeds and uses up the only item, so equipItems is empty afterwards.
        assertTrue(GameState.equip(hero, 101));
        assertEquals(attack + 5, hero.attackBonus);
        assertEquals(0, GameState.equipItems.size());
        // applyItem with -1 takes the equipment off and removes its bonus again.
        GameState.equipment.applyItem(-1, hero);
        assertEquals(attack, hero.attackBonus);

        // The steel sword asks for level 10.
        GameState.addItem(104, 1);
        assertFalse(GameState.equip(hero, 104));
        assertEquals(attack, hero.attackBonus);
        // Setting maxMp2 to 10 meets the steel sword's level, after which it adds 12 attack.
        hero.maxMp2 = 10;
        assertTrue(GameState.equip(hero, 104));
        assertEquals(attack + 12, hero.attackBonus);
    }

    @Test
    public void aConsumableHealsUpToTheMaximumAndARemedyCures() {
        new GameState();
        Hero hero = new Hero(1001, 0, 0, 0);
        hero.recalcStats();
        hero.hp = 10;
        // Item 1 heals 50: hp 10 becomes 60.
        GameState.itemData.applyEffect(1, hero);
        assertEquals(60, hero.hp);
        // From 10 below the maximum, the same heal stops at maxHp.
        hero.hp = hero.maxHp - 10;
        GameState.itemData.applyEffect(1, hero);
        assertEquals(hero.maxHp, hero.hp);
        // Item 3 changes state 2 to state 7.
        hero.state = 2;
        GameState.itemData.applyEffect(3, hero);
        assertEquals(7, hero.state);
    }
}
