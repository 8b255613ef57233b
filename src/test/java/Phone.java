import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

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
        toMainMenu(false);
    }

    /**
     * The same, answering the sound question with yes (left soft) or no.
     */
    static void toMainMenu(boolean sound) throws Exception {
        toMainMenu(sound, SELECT);
    }

    /**
     * The same, leaving the title screen with the given key.
     */
    static void toMainMenu(boolean sound, int titleKey) throws Exception {
        start(true);
        waitState(10, 30000);
        press(SELECT);
        waitState(9, 10000);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitState(12, 5000);
        press(titleKey);
        waitState(8, 5000);
    }

    /**
     * From a fresh start to play of level 0: New game, the given difficulty item (103 easy,
     * 104 normal), loading, state 17.
     */
    static void toPlay(int difficulty) throws Exception {
        toMainMenu();
        newGame(difficulty);
        waitState(17, 90000);
    }

    /**
     * On the main menu: New game, then the difficulty item.
     */
    static void newGame(int difficulty) throws Exception {
        selectItem(80);
        waitFor(() -> getInt("GameCanvas", "menuId") == 10, 5000);
        selectItem(difficulty);
    }

    /**
     * Take the four collectables of a main level (stats[3] bits 1-4).
     */
    static void takeCollectables() throws Exception {
        int[][] at = {{136, 120}, {320, 120}, {464, 96}, {640, 120}};
        for (int i = 0; i < 4; i++) {
            int bits = 2 * ((1 << (i + 1)) - 1);
            place(at[i][0], at[i][1]);
            waitFor(() -> stats()[3] == bits, 5000);
        }
    }

    /**
     * Put the player's feet at world pixel (x, y).
     */
    static void place(int x, int y) throws Exception {
        Object p = player();
        setOf(p, "posX", x);
        setOf(p, "posY", y);
        setOf(p, "speedX", 0);
        setOf(p, "speedY", 0);
        // the camera jumps there on the next frame, so the objects around become active
        set("GameCanvas", "cameraSnap", false);
    }

    static void setOf(Object target, String name, Object value) throws Exception {
        Class<?> c = target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    static int intOf(Object target, String name) throws Exception {
        return ((Number) of(target, name)).intValue();
    }

    /**
     * Collision type of map cell (column, row).
     */
    static int tile(int col, int row) throws Exception {
        return (Integer) call("GameCanvas", "getCollisionType", new Class<?>[] {int.class, int.class}, col, row);
    }

    static int[] counters() throws Exception {
        return (int[]) get("GameCanvas", "scoreCounters");
    }

    /**
     * Press a key given by its character, e.g. '*' or '#'.
     */
    static void press(char key) throws Exception {
        press((int) key);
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

    /**
     * Wait for the main menu (state 8, menu 0); the menu is entered in the frame after the state.
     */
    static void waitMainMenu(long ms) throws Exception {
        waitState(8, ms);
        try {
            waitFor(() -> getInt("GameCanvas", "menuId") == 0, 3000);
        } catch (AssertionError e) {
            throw new AssertionError("state 8 shows menu " + getInt("GameCanvas", "menuId") + " (depth "
                    + getInt("GameCanvas", "menuDepth") + "), not the main menu 0");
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
        // a method handle: repeated Method.invoke makes the JVM generate an accessor class in the
        // MIDlet's class loader, which cannot see jdk.internal.reflect (NoClassDefFoundError)
        try {
            return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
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

    /**
     * Wait until a field of the game has the value, or fail naming the value it has.
     */
    static void expect(String cls, String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Object v;
        while (!(v = get(cls, name)).equals(value) && !(v instanceof Number && value instanceof Number
                && ((Number) v).longValue() == ((Number) value).longValue())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + name + " expected " + value + " but was " + v);
            }
            Thread.sleep(20);
        }
    }

    static void expect(String name, Object value) throws Exception {
        expect("GameCanvas", name, value);
    }

    /**
     * Wait for menu id to show in state 8.
     */
    static void waitMenu(int id) throws Exception {
        waitFor(() -> state() == 8 && getInt("GameCanvas", "menuId") == id, 10000);
    }

    /**
     * The texts of the items of the shown menu.
     */
    static String items() throws Exception {
        short[] m = (short[]) get("GameCanvas", "menuItems");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < m.length; i += 2) {
            b.append(i == 0 ? "" : ",").append(m[i]);
        }
        return b.toString();
    }

    /**
     * Options and back: the main menu is built again from the progress.
     */
    static void refreshMainMenu() throws Exception {
        selectItem(108);
        waitMenu(5);
        press(RIGHT_SOFT);
        waitMenu(0);
    }

    /**
     * The bright (text) pixels of a box of the screen, '#' each, rows split by '/'.
     */
    static String ink(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, w, x, y, w, h);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rgb.length; i++) {
            b.append(i % w == 0 ? "/" : "").append((rgb[i] >> 16 & 0xff) > 160 ? '#' : '.');
        }
        return b.toString();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Press and release a key, long enough for one frame to take it; menus drop keys while the
     * bar slides, so wait for that first.
     */
    static void press(int key) throws Exception {
        waitFor(() -> getInt("GameCanvas", "slideOffset") == 0, 3000);
        hold(key, 150);
        Thread.sleep(150);
    }

    /**
     * Hold a key until the condition is met (an AssertionError after ms).
     */
    static void holdUntil(int key, Condition c, long ms) throws Exception {
        display().keyPressed(key);
        try {
            waitFor(c, ms);
        } finally {
            display().keyReleased(key);
            // a press in the same frame as this release would be dropped with it
            Thread.sleep(150);
        }
    }

    static void hold(int key, long ms) throws Exception {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
    }

    /**
     * Move the menu cursor down to the item with the given text and choose it.
     */
    static void selectItem(int text) throws Exception {
        for (int i = 0; i < 20 && menuItem() != text; i++) {
            int c = getInt("GameCanvas", "menuCursor");
            press(DOWN);
            try {
                waitFor(() -> getInt("GameCanvas", "menuCursor") != c, 2000);
            } catch (AssertionError lost) {
                // a busy machine dropped the press; the loop presses again
            }
        }
        if (menuItem() != text) {
            throw new AssertionError("no menu item " + text + " in " + items());
        }
        press(SELECT);
    }
}
