import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The main menu, its cursor and the items the progress shows.
 */
public class MainMenuTest {

    /** Up from the first item wraps to the last and scrolls to the last page; down wraps back and scrolls with one row of context. */
    @Test
    public void cursorWrapsAndScrolls() throws Exception {
        Phone.toMainMenu();
        assertEquals("80,84,83,108,109,85,106", Phone.items());
        assertEquals(0, Phone.getInt("GameCanvas", "menuCursor"));
        Phone.press(Phone.UP);
        Phone.expect("menuCursor", 6);
        Phone.expect("menuScroll", 2);
        Phone.press(Phone.DOWN);
        Phone.expect("menuCursor", 0);
        Phone.expect("menuScroll", 0);
        for (int i = 1; i <= 4; i++) {
            Phone.press(Phone.DOWN);
            Phone.expect("menuCursor", i);
        }
        Phone.expect("menuScroll", 1);
    }

    /** Level select shows once a story started, bonus levels once a bonus is won, more games while the portal is available. */
    @Test
    public void itemsFollowProgress() throws Exception {
        Phone.toMainMenu();
        Phone.set("GameCanvas", "storyState", (short) 2);
        Phone.refreshMainMenu();
        assertEquals("79,80,84,83,108,109,85,106", Phone.items());
        Phone.set("GameCanvas", "starsMask", (short) 4);
        Phone.refreshMainMenu();
        assertEquals("79,80,82,84,83,108,109,85,106", Phone.items());
        Phone.set("GameCanvas", "storyState", (short) 0);
        Phone.set("IgpBridge", "available", false);
        Phone.refreshMainMenu();
        assertEquals("80,82,84,108,109,85,106", Phone.items());
    }
}
