/*
 * Checks how KeyState turns host key codes into game action bit flags, and how it tracks keys from
 * frame to frame. pressKey and releaseKey record input, and update takes one snapshot per frame.
 * isPressed is true only in the frame a key went down, while isKeyDown stays true until the key is
 * released. The static GameState.menuOpen changes what the '5' key maps to.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.KeyState;

@RunWith(HostRunner.class)
public class KeyStateTest {

    @Test
    public void hostKeysMapToGameFlags() {
        // Each known negative code maps to one power-of-two flag; the unknown code -99 gives -1.
        assertEquals(4, KeyState.toGameAction(-1));
        assertEquals(256, KeyState.toGameAction(-2));
        assertEquals(16, KeyState.toGameAction(-3));
        assertEquals(64, KeyState.toGameAction(-4));
        assertEquals(32, KeyState.toGameAction(-5));
        assertEquals(4096, KeyState.toGameAction(-6));
        assertEquals(8192, KeyState.toGameAction(-7));
        assertEquals(-1, KeyState.toGameAction(-99));
    }

    @Test
    public void fiveIsMenuKeyWhileMenuOpen() {
        // menuOpen is static, so it is set back to false afterwards to leave other tests
        // unaffected.
        GameState.menuOpen = false;
        assertEquals(32, KeyState.toGameAction('5'));
        GameState.menuOpen = true;
        assertEquals(262144, KeyState.toGameAction('5'));
        GameState.menuOpen = false;
    }

    @Test
    public void pressIsNewOnlyInItsFrameAndHeldUntilReleased() {
        KeyState keys = new KeyState();
        keys.pressKey(64);
        keys.update();
        assertTrue(keys.isPressed(64));
        // In the second update the key is no longer new but is still held.
        keys.update();
        assertFalse(keys.isPressed(64));
        assertTrue(keys.isKeyDown(64));
        keys.releaseKey(64);
        keys.update();
        assertFalse(keys.isKeyDown(64));
    }

    @Test
    public void queueKeepsAQuickTapAndDropsWhenFull() {
        KeyState keys = new KeyState();
        // A press and release before any update is still reported as pressed in the next frame.
        keys.pressKey(32);
        keys.releaseKey(32);
        keys.update();
        assertTrue(keys.isPressed(32));
        keys.update();
        assertFalse(keys.isKeyDown(32));

        // Four presses with no update in between queue more snapshots than fit.
        keys.pressKey(4);
        keys.pressKey(16);
        keys.pressKey(64);
        keys.pressKey(256);
        keys.update();
        keys.update();
        keys.update();
        keys.update();
        // The fourth snapshot was dropped, but the pending state still carries the key.
        assertTrue(keys.isKeyDown(256));
    }
}
