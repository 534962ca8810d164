package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator (headless) and watches its canvas.
 */
public class GameStartTest {

    @Test
    public void midletShowsGameStateWhichRunsItsLoop() throws Exception {
        // Runs the real MIDlet on a headless 240 by 320 device.
        Headless.main(new String[]{"--resizableDevice", "240", "320", "dream.GameMIDlet"});
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable current = null;
        // Waits up to 100 times 50 ms, 5 s, for a screen to be shown.
        for (int i = 0; i < 100 && current == null; i++) {
            Thread.sleep(50);
            current = display.getCurrent();
        }
        assertEquals("dream.GameState", current.getClass().getName());

        // The start brings the leader into the first map: the camera, centred on him, shows its
        // floor tile at map (100, 300), screen (52, 292).
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Thread.sleep(300);
        int[] rgb = new int[1];
        ((Image) buffer.get(current)).getRGB(rgb, 0, 1, 52, 292, 1, 1);
        assertEquals(0x90B070, rgb[0] & 0xFFFFFF);

        // A key press reaches the game's KeyState through the loop.
        Method keyPressed = current.getClass().getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        // keyPressed is protected, so it is invoked by reflection. The assertion checks key code
        // -4 shows up as 64 in the keys object.
        keyPressed.invoke(current, -4);
        Thread.sleep(300);
        Object keys = current.getClass().getField("keys").get(null);
        assertTrue((Boolean) keys.getClass().getMethod("isKeyDown", int.class).invoke(keys, 64));
    }
}
