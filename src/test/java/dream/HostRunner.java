package dream;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class the way MicroEmulator runs the game: the test and the game's classes are loaded
 * and instrumented by a MIDletClassLoader, which serves "a".getClass().getResourceAsStream(...).
 */
public final class HostRunner extends BlockJUnit4ClassRunner {

    public HostRunner(Class<?> test) throws Exception {
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws Exception {
        if (DeviceFactory.getDevice() == null) {
            // The headless emulator's device, without a MIDlet: images, fonts and memory RMS.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(new Headless())).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        MIDletClassLoader loader = new MIDletClassLoader(HostRunner.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                return name.startsWith("org.junit.") || name.startsWith("org.hamcrest.")
                        || name.startsWith("junit.") || name.startsWith("org.microemu.") || super.classLoadByParent(name);
            }
        };
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        MIDletResourceLoader.classLoader = loader;
        return loader.loadClass(test.getName());
    }
}
