import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Level select and bonus levels.
 */
public class LevelSelectTest {

    /** Only unlocked levels are listed; the first visit shows hint 89 and is recorded; a level goes through the difficulty menu to its loading. */
    @Test
    public void unlockedLevelsHintAndChoice() throws Exception {
        Phone.toMainMenu();
        Phone.set("GameCanvas", "storyState", (short) 2);
        Phone.set("GameCanvas", "levelsUnlocked", (short) 3);
        Phone.refreshMainMenu();
        Phone.selectItem(79);
        Phone.waitMenu(2);
        assertEquals("115,116,117", Phone.items());
        Phone.expect("popupTextId", 89);
        Phone.expect("popupTextId", -1);
        Phone.expect("storyState", 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(0);
        Phone.press(Phone.SELECT);
        Phone.waitMenu(2);
        Thread.sleep(500);
        assertEquals("no hint on the second visit", -1, Phone.getInt("GameCanvas", "popupTextId"));
        Phone.selectItem(117);
        Phone.waitMenu(10);
        Phone.press(Phone.SELECT);
        Phone.waitState(16, 10000);
        assertEquals(2, Phone.getInt("GameCanvas", "levelIndex"));
        assertEquals(0, Phone.getInt("GameCanvas", "difficulty"));
    }

    /** Bonus levels lists the bonuses won; choosing one starts its level (6-9) in play. */
    @Test
    public void bonusLevels() throws Exception {
        Phone.toMainMenu();
        Phone.set("GameCanvas", "starsMask", (short) 10);
        Phone.refreshMainMenu();
        Phone.selectItem(82);
        Phone.waitMenu(3);
        assertEquals("122,124", Phone.items());
        Phone.selectItem(124);
        Phone.waitState(16, 10000);
        assertEquals(9, Phone.getInt("GameCanvas", "levelIndex"));
        assertTrue((Boolean) Phone.get("GameCanvas", "bonusLevel"));
        Phone.waitState(17, 120000);
    }
}
