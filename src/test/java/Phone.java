import java.lang.reflect.Field;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// Test helper: the phone host (MicroEmulator, headless) in the test JVM, and the Siemens keys.
public class Phone {
    static final int LSK = -1, RSK = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    // Starts GameMIDlet in the host; without a MIDlet only the host's launcher runs, so that
    // a test can call the game's classes itself (with the screen size GameCanvas sets) and
    // no render thread beside it.
    static void start(boolean midlet) {
        if (midlet) {
            // The system class loader gives the MIDlet the test's own classes, so statics such as
            // GameMIDlet.canvas are shared.
            Headless.main(new String[] {"--usesystemclassloader", "--device", "siemens/device.xml", "GameMIDlet"});
        } else {
            Headless.main(new String[] {"--device", "siemens/device.xml"});
            // These are the sizes GameCanvas would set, set by hand because no MIDlet runs.
            GameCanvas.screenWidth = 128;
            GameCanvas.screenHeight = 176;
        }
    }

    // The colour the phone shows at (x, y) of the game area.
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        MutableImage image = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        // This returns -1 before the host has a display image.
        if (image == null) {
            return -1;
        }
        image.getRGB(rgb, 0, 1, x + GameCanvas.offsetX, y + GameCanvas.offsetY, 1, 1);
        // The alpha byte is dropped.
        return rgb[0] & 0xffffff;
    }

    static void press(int keyCode) {
        GameMIDlet.canvas.keyPressed(keyCode);
        // Each edge waits for its own frame, so a press and release are never read together as no
        // change.
        frameTakesKeys();
        GameMIDlet.canvas.keyReleased(keyCode);
        frameTakesKeys();
    }

    // GameCanvas reads the keys once a frame, and a slow frame would miss a short press:
    // waits (up to 5 s) for the frame that takes the change in, then lets the game run on it.
    static void frameTakesKeys() {
        long end = System.currentTimeMillis() + 5000;
        // After 5 s it goes on without that frame. The 120 ms afterwards lets the game act on the
        // key.
        while (GameCanvas.keysHeld != GameCanvas.keysDown && System.currentTimeMillis() < end) {
            sleep(5);
        }
        sleep(120);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    // Waits until the condition holds; fails after the given seconds.
    static void waitFor(String what, int seconds, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        // Only fields declared on the object's own class are found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // An int field of the current scene; -1 while GameCanvas switches scenes.
    static int menu(String name) throws Exception {
        MenuScreen game = GameMIDlet.canvas.game;
        // The named field must be an int.
        return game == null ? -1 : ((Integer) get(game, name)).intValue();
    }
}
