import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The saved progress comes back on the next start.
 */
public class ProgressTest {

    /** Language, story, unlocked levels, bonuses, badges and best scores saved by the game come back, and the menu shows them. */
    @Test
    public void progressKept() throws Exception {
        Phone.toMainMenu();
        Phone.set("GameCanvas", "storyState", (short) 1);
        Phone.set("GameCanvas", "levelsUnlocked", (short) 4);
        Phone.set("GameCanvas", "starsMask", (short) 5);
        Phone.set("GameCanvas", "badgeMask", (short) 7);
        ((int[]) Phone.get("GameCanvas", "levelScores"))[3] = 4321;
        Phone.selectItem(108);
        Phone.waitMenu(5);
        Phone.selectItem(91);
        Phone.waitMenu(9);
        Phone.selectItem(56);
        Phone.waitState(11, 10000);
        Phone.waitState(8, 20000);
        Phone.start(false);
        Phone.waitState(9, 30000);
        assertEquals(4, Phone.getInt("GameCanvas", "language"));
        assertEquals(1, Phone.getInt("GameCanvas", "storyState"));
        assertEquals(4, Phone.getInt("GameCanvas", "levelsUnlocked"));
        assertEquals(5, Phone.getInt("GameCanvas", "starsMask"));
        assertEquals(7, Phone.getInt("GameCanvas", "badgeMask"));
        assertEquals(4321, ((int[]) Phone.get("GameCanvas", "levelScores"))[3]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(12, 10000);
        Phone.press(Phone.SELECT);
        Phone.waitMenu(0);
        assertEquals("79,80,82,84,83,108,109,85,106", Phone.items());
    }
}
