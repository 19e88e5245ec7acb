import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

// Boots the MIDlet in-process on MicroEmulator, as its Headless start does, and drives it with keys.
public class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Common common;

    public interface Condition {
        boolean holds();
    }

    // Starts the MIDlet (again, after it has exited) and waits for the main menu.
    public static void start() {
        // The emulator is built once per JVM; later starts only boot the MIDlet again.
        if (common == null) {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            // The device display needs the context and the context hands out the display, so a
            // one-element array lets the context return it once made.
            final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
            EmulatorContext context = new EmulatorContext() {
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            deviceDisplay[0] = new J2SEDeviceDisplay(context);
            common = new Common(context);
            List<String> params = new ArrayList<String>();
            params.add("--usesystemclassloader");
            // With an in-memory record store nothing persists across JVM runs, so each run starts
            // without saved settings.
            params.add("--rms");
            params.add("memory");
            // The MIDlet class to boot.
            params.add("HugoBDF2");
            common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        // Cleared first so the wait below passes only for the new MIDlet's manager, not one left
        // from a previous start.
        GameManager.instance = null;
        common.initMIDlet(true);
        waitFor("the game manager", () -> GameManager.instance != null && GameManager.instance.ready);
        // A short delay between frames keeps the waits quick.
        GameManager.setFrameDelay(10);
    }

    // Starts the MIDlet once and leaves the first main menu: the welcome bubble and the options page.
    public static void startToMenu() {
        // Only the first call in a JVM boots the game; later tests start in whatever menu the last
        // one left.
        if (GameManager.instance != null) return;
        start();
        waitFor("the main menu", () -> GameManager.instance.getState() == GameManager.STATE_MENU);
        waitFor("the welcome bubble", () -> Dialog.isOpen());
        pause(2500);   // it shows after 2 seconds
        press(FIRE);
        waitFor("the bubble to close", () -> !Dialog.isOpen());
        // The options page opens once the bubble is gone; SOFT_RIGHT then leaves it.
        waitFor("the options page", () -> !Options.openPending);
        press(SOFT_RIGHT);
        pause(200);
    }

    // Starts a new game from the main menu.
    public static void newGame() {
        press(FIRE);
        waitFor("play", () -> GameManager.instance.getState() == GameManager.STATE_GAME && GameManager.instance.level.loaded
            && !GameManager.instance.level.recentering);
    }

    // Presses and releases a key once the game loop has read it, then gives the loop time for a frame.
    public static void press(int keyCode) {
        GameManager.instance.keyPressed(keyCode);
        // Releasing before the loop has latched the press could lose it; every newPresses flag
        // clear means it was read.
        waitFor("the key to be read", () -> {
            for (int k = 0; k < HugoBDF2.newPresses.length; k++) if (HugoBDF2.newPresses[k]) return false;
            return true;
        });
        GameManager.instance.keyReleased(keyCode);
        // Gives the loop at least one frame to act on the press.
        pause(60);
    }

    public static void hold(int keyCode, Condition until) {
        GameManager.instance.keyPressed(keyCode);
        try {
            waitFor("the held key to take effect", until);
        } finally {
            // Released even on a timeout, so the next test does not start with the key held.
            GameManager.instance.keyReleased(keyCode);
        }
    }

    // Stops the game loop (it sleeps after its current tick) so that a test can tick the level itself.
    public static void stopLoop() {
        // The loop sleeps practically forever after its tick; the pause lets that tick end so only
        // the test updates the level.
        GameManager.setFrameDelay(Integer.MAX_VALUE);
        pause(300);
    }

    // One frame of play, as the game loop runs it.
    public static int tick(Level level) {
        // Latching first, as the loop does, makes keys pressed with keyPressed visible to this
        // tick.
        HugoBDF2.latchPresses();
        return level.update(true);
    }

    public static void waitFor(String what, Condition condition) {
        // Each wait gives up after 30 seconds, reporting the game state.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what + " in " + describe(), System.currentTimeMillis() < end);
            pause(5);
        }
    }

    private static String describe() {
        GameManager game = GameManager.instance;
        // Before a start there is no manager, or no menu object yet.
        if (game == null || game.hugo == null) return "no game";
        return "state " + game.getState() + ", menu mode " + game.hugo.mode + ", pending menu " + GameManager.pendingMenu
            + ", level " + game.level.levelIndex + (game.level.loaded ? " loaded" : " not loaded");
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
