package dream;

import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class the way MicroEmulator runs the game: the test and the game's classes are loaded
 * and instrumented by a MIDletClassLoader, which serves "a".getClass().getResourceAsStream(...).
 */
public final class HostRunner extends BlockJUnit4ClassRunner {

    public HostRunner(Class<?> test) throws Exception {
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws Exception {
        // The emulator starts only once per JVM, when no MIDlet is running yet.
        if (MIDletBridge.getCurrentMIDlet() == null) {
            // The host itself, headless: its device, and the game's MIDlet, through which
            // Image.createImage finds the game's images.
            Headless.main(new String[]{"--resizableDevice", "240", "320", "dream.GameMIDlet"});
        }
        MIDletClassLoader loader = new MIDletClassLoader(HostRunner.class.getClassLoader()) {
            // JUnit, Hamcrest and MicroEmulator stay with the parent loader so the runner and the
            // test share one copy of their classes. A second copy would not match the runner's
            // annotations.
            public boolean classLoadByParent(String name) {
                return name.startsWith("org.junit.") || name.startsWith("org.hamcrest.")
                        || name.startsWith("junit.") || name.startsWith("org.microemu.") || super.classLoadByParent(name);
            }
        };
        // The compiled game and test classes are loaded through this loader and instrumented.
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        // Game resource lookups then go through this loader.
        MIDletResourceLoader.classLoader = loader;
        // The runner runs the copy loaded here, not the one the test was named by.
        return loader.loadClass(test.getName());
    }
}
