import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet JAR in MicroEmulator without a display, presses its keys, and reads the
 * running game's classes through the MIDlet's own class loader (the test's classes are others).
 */
public final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static ClassLoader loader;

    /**
     * Start the game; a fresh start first drops the saved records.
     */
    static void start(boolean fresh) throws Exception {
        if (loader != null) {
            set("GameCanvas", "running", false);
            waitFor(() -> MIDletBridge.getCurrentMIDlet() == null
                    || MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != loader, 5000);
        }
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        ClassLoader old = loader;
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "128", "160", System.getProperty("game.jar")});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != old, 10000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /**
     * Fresh start through the language menu (English), the sound question (no) and the title
     * screen to the main menu.
     */
    static void toMainMenu() throws Exception {
        start(true);
        waitState(10, 30000);
        press(SELECT);
        waitState(9, 10000);
        press(RIGHT_SOFT);
        waitState(12, 5000);
        press(SELECT);
        waitState(8, 5000);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + (loader == null ? "-" : get("GameCanvas", "gameState")));
            }
            Thread.sleep(20);
        }
    }

    static void waitState(int state, long ms) throws Exception {
        waitFor(() -> state() == state, ms);
    }

    static int state() throws Exception {
        return (Integer) get("GameCanvas", "gameState");
    }

    static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /**
     * A field of an object of the game, e.g. of the player.
     */
    static Object of(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    static Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static Object player() throws Exception {
        return get("GameObject", "player");
    }

    static int[] stats() throws Exception {
        return (int[]) of(player(), "stats");
    }

    static String text(int i) throws Exception {
        return ((String[]) get("GameCanvas", "texts"))[i];
    }

    /**
     * The text of the selected menu item.
     */
    static int menuItem() throws Exception {
        return ((short[]) get("GameCanvas", "menuItems"))[getInt("GameCanvas", "menuCursor") * 2];
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Press and release a key, long enough for one frame to take it.
     */
    static void press(int key) throws Exception {
        hold(key, 150);
        Thread.sleep(150);
    }

    static void hold(int key, long ms) throws Exception {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
    }

    /**
     * Move the menu cursor down to the item with the given text.
     */
    static void selectItem(int text) throws Exception {
        for (int i = 0; i < 12 && menuItem() != text; i++) {
            press(DOWN);
        }
        if (menuItem() != text) {
            throw new AssertionError("no menu item " + text);
        }
        press(SELECT);
    }
}
