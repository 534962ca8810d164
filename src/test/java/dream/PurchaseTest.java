package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Enemy;

/**
 * Purchases: the charge window a script opens, and the bought bonuses. Billing is not reached here
 * and answers unpaid; only these tests mark a feature bought.
 */
@RunWith(HostRunner.class)
public class PurchaseTest {

    @After
    public void unbuy() {
        // features is static, so each test starts with nothing bought and leaves nothing bought
        // behind.
        GameState.features = new boolean[GameConfig.MENU_LABELS.length];
    }

    @Test
    public void aScriptsChargeWindowSendsTheSmsAndTheFeatureStaysLocked() throws Exception {
        GameState game = new GameState();
        MapWalkTest.enter(game);
        MapWalkTest.withoutMonsters(game);
        // m01's entry 7 waits for the leader in the bottom-left corner while double exp is unbought.
        game.player.posX = 40;
        game.player.posY = 370;
        // Allows up to three frames for entry 7 to open the window.
        for (int i = 0; i < 3 && !GameState.menuScreen.isOpen(); i++) {
            game.frame();
        }
        assertTrue(GameState.menuScreen.isOpen());
        // Fire sends the message and closes the window.
        game.keyPressed(-5);
        game.frame();
        game.keyReleased(-5);
        game.frame();
        assertFalse(GameState.menuScreen.isOpen());
        // Waits so that an answer to the send would have arrived before the check.
        Thread.sleep(200);
        assertFalse(GameState.hasFeature(2));
    }

    @Test
    public void doubleExpAndFourfoldMoneyApplyOnlyWhenBought() {
        new GameState();
        Enemy slime = new Enemy(3101);
        int exp = slime.getAttackDamage();
        // Twenty rolls sample the random range. Unbought, it stays within 5 to 10.
        for (int i = 0; i < 20; i++) {
            int money = slime.rollGold();
            assertTrue(money >= 5 && money <= 10);
        }
        GameState.features[2] = true;
        GameState.features[3] = true;
        // Feature 2 doubles this value.
        assertEquals(exp * 2, slime.getAttackDamage());
        for (int i = 0; i < 20; i++) {
            int money = slime.rollGold();
            // Feature 3 makes it four times as much: 5 to 10 becomes 20 to 40.
            assertTrue(money >= 20 && money <= 40);
        }
    }
}
