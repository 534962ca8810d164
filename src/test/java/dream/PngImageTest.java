/*
 * Decodes a small test PNG through PngImage, changes its palette or turns it gray, and reads
 * single pixels back through toImage.
 */
package dream;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.PngImage;

@RunWith(HostRunner.class)
public class PngImageTest {

    /**
     * Builds an Image from the current state on each call, reads the pixel at column x of row 0
     * and masks off the alpha byte.
     */
    private static int pixel(PngImage png, int x) {
        Image image = png.toImage();
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void remappedPaletteDecodesWithTheNewColour() {
        PngImage png = new PngImage("/png/p.png", (byte) 0);
        // Blue is remapped to green, so pixel 1 turns green while pixel 0 keeps its colour.
        png.remapColors(new int[]{0x0000FF}, new int[]{0x00FF00});
        assertEquals(0x00FF00, pixel(png, 1));
        assertEquals(0xC86432, pixel(png, 0));
    }

    @Test
    public void grayModesWeighTheChannels() {
        PngImage png = new PngImage("/png/p.png", (byte) 0);
        png.toGray(1);
        // (200 + 50) / 2 = 125
        assertEquals(0x7D7D7D, pixel(png, 0));
        // The image is loaded again so mode 2 starts from the original colours, not the grayed
        // ones.
        png = new PngImage("/png/p.png", (byte) 0);
        png.toGray(2);
        // (200*30 + 100*59 + 50*11) / 100 = 124
        assertEquals(0x7C7C7C, pixel(png, 0));
    }
}
