import static org.junit.Assert.*;

import org.junit.Test;

/**
 * New game, its question and the difficulty menu.
 */
public class NewGameTest {

    /** The first new game opens the difficulty menu; locked hard shows popup 88; normal starts level 0 with 3 lives and saves the story start. */
    @Test
    public void firstNewGame() throws Exception {
        Phone.toMainMenu();
        Phone.selectItem(80);
        Phone.waitMenu(10);
        assertEquals("103,104,105", Phone.items());
        Phone.selectItem(105);
        Phone.expect("popupTextId", 88);
        assertEquals(0, Phone.getInt("GameCanvas", "storyState"));
        Phone.expect("popupTextId", -1);
        Phone.waitMenu(10);
        Phone.press(Phone.UP);
        Phone.expect("menuCursor", 1);
        Phone.press(Phone.SELECT);
        Phone.waitState(16, 10000);
        assertEquals(1, Phone.getInt("GameCanvas", "difficulty"));
        assertEquals(0, Phone.getInt("GameCanvas", "levelIndex"));
        assertEquals(2, Phone.getInt("GameCanvas", "storyState"));
        Phone.waitState(17, 120000);
        assertEquals(3, Phone.stats()[0]);
        Phone.start(false);
        Phone.waitState(9, 30000);
        assertEquals(2, Phone.getInt("GameCanvas", "storyState"));
    }

    /** With a story, new game asks first; no keeps it, yes resets it and opens the difficulty menu; unlocked hard gives 1 life. */
    @Test
    public void laterNewGameAsksFirst() throws Exception {
        Phone.toMainMenu();
        Phone.set("GameCanvas", "storyState", (short) 1);
        Phone.set("GameCanvas", "levelsUnlocked", (short) 3);
        Phone.set("GameCanvas", "badgeMask", (short) 1);
        Phone.set("GameCanvas", "tutorialState", (short) 1);
        Phone.selectItem(80);
        Phone.waitMenu(4);
        assertEquals(94, Phone.menuItem());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(0);
        assertEquals(1, Phone.getInt("GameCanvas", "storyState"));
        Phone.selectItem(80);
        Phone.waitMenu(4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu(10);
        assertEquals(0, Phone.getInt("GameCanvas", "storyState"));
        assertEquals(1, Phone.getInt("GameCanvas", "levelsUnlocked"));
        assertEquals(0, Phone.getInt("GameCanvas", "badgeMask"));
        Phone.selectItem(105);
        Phone.waitState(16, 10000);
        assertEquals(2, Phone.getInt("GameCanvas", "difficulty"));
        assertEquals(1, ((int[]) Phone.get("GameCanvas", "defaultState"))[4]);
        assertEquals(2, Phone.getInt("GameCanvas", "storyState"));
    }
}
