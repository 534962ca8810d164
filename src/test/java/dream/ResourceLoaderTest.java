/*
 * Reads entries from the test pack /jfs/t.JFS through ResourceLoader. It checks raw bytes, an
 * image decoded from an entry, and null for a missing entry or a missing pack.
 */
package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.ResourceLoader;

@RunWith(HostRunner.class)
public class ResourceLoaderTest {

    @Test
    public void readsEntriesFromEachVolumeOfAPack() {
        // The entry /a.txt holds exactly the bytes of "hello".
        assertArrayEquals("hello".getBytes(), ResourceLoader.loadBytes("/a.txt", "/jfs/t.JFS"));
        // Names are matched without case, in the second volume too.
        Image image = ResourceLoader.loadImage("img.png", "/jfs/t.JFS");
        assertNotNull(image);
        // A width of 2 shows the entry was decoded as an image.
        assertEquals(2, image.getWidth());
    }

    @Test
    public void missingEntryOrPackGivesNull() {
        assertNull(ResourceLoader.loadBytes("/none.txt", "/jfs/t.JFS"));
        // A pack that does not exist makes openStream give null.
        assertNull(ResourceLoader.openStream("/a.txt", "/jfs/none.JFS"));
    }
}
