/*
 * Seeds progress fields straight into the running game, saves them through the language menu, then
 * answers the erase question with no and then yes from the options menu. Yes must zero the story,
 * tutorial, stars, badges and first score and drop unlocked levels to 1. A restart that is not
 * fresh then shows whether the reset reached the saved records.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Erase progress from the options.
 */
public class OptionsTest {

    /** Erase asks first (no keeps the progress); yes resets and saves it, and the main menu keeps its cursor on options. */
    @Test
    public void eraseProgress() throws Exception {
        Phone.toMainMenu();
        Phone.set("GameCanvas", "storyState", (short) 1);
        Phone.set("GameCanvas", "levelsUnlocked", (short) 3);
        Phone.set("GameCanvas", "starsMask", (short) 1);
        Phone.set("GameCanvas", "badgeMask", (short) 1);
        Phone.set("GameCanvas", "tutorialState", (short) 1);
        ((int[]) Phone.get("GameCanvas", "levelScores"))[0] = 500;
        // Going to options and back rebuilds the main menu from the seeded progress before options
        // is opened again.
        Phone.refreshMainMenu();
        Phone.selectItem(108);
        Phone.waitMenu(5);
        // choosing English again saves the progress set above
        Phone.selectItem(91);
        Phone.waitMenu(9);
        Phone.press(Phone.SELECT);
        // State 11 follows choosing a language; language menu 9 shows again once it ends.
        Phone.waitState(11, 10000);
        Phone.waitMenu(9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(5);
        Phone.selectItem(92);
        Phone.waitMenu(4);
        assertEquals(95, Phone.menuItem());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(5);
        assertEquals(1, Phone.getInt("GameCanvas", "storyState"));
        Phone.selectItem(92);
        Phone.waitMenu(4);
        // Left soft answers yes; right soft answered no above.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu(5);
        assertEquals(0, Phone.getInt("GameCanvas", "storyState"));
        assertEquals(0, Phone.getInt("GameCanvas", "tutorialState"));
        assertEquals(0, Phone.getInt("GameCanvas", "starsMask"));
        assertEquals(0, Phone.getInt("GameCanvas", "badgeMask"));
        assertEquals(1, Phone.getInt("GameCanvas", "levelsUnlocked"));
        assertEquals(0, ((int[]) Phone.get("GameCanvas", "levelScores"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(0);
        // Level select and bonus levels are gone because storyState and starsMask are now 0.
        assertEquals("80,84,83,108,109,85,106", Phone.items());
        assertEquals(108, Phone.menuItem());
        // Without fresh the saved records stay, so these values are read back from storage.
        Phone.start(false);
        Phone.waitState(9, 30000);
        assertEquals(0, Phone.getInt("GameCanvas", "storyState"));
        assertEquals(1, Phone.getInt("GameCanvas", "levelsUnlocked"));
        assertEquals(0, Phone.getInt("GameCanvas", "starsMask"));
        assertEquals(0, ((int[]) Phone.get("GameCanvas", "levelScores"))[0]);
    }
}
