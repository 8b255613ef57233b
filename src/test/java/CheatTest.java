import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The cheats on the main menu.
 */
public class CheatTest {

    static void keys(String s) throws Exception {
        for (char c : s.toCharArray()) {
            Phone.press(c);
        }
    }

    /** # 6 7 9 6 7 9 turns cheat mode on, * unlocks everything (menu shows it), the sequence again turns it off. */
    @Test
    public void sequenceTogglesAndStarUnlocksAll() throws Exception {
        Phone.toMainMenu();
        keys("#679679");
        Phone.expect("cheatMode", true);
        Phone.press('*');
        Phone.expect("levelsUnlocked", 11);
        Phone.expect("starsMask", 255);
        Phone.expect("badgeMask", 255);
        Phone.expect("storyState", 2);
        assertEquals("79,80,82,84,83,108,109,85,106", Phone.items());
        keys("#679679");
        Phone.expect("cheatMode", false);
    }

    /** A wrong key breaks the sequence; # then unlocks the next level with its bonus. */
    @Test
    public void wrongKeyBreaksAndHashUnlocksNext() throws Exception {
        Phone.toMainMenu();
        keys("#6719679");
        Thread.sleep(300);
        assertFalse((Boolean) Phone.get("GameCanvas", "cheatMode"));
        keys("#679679");
        Phone.expect("cheatMode", true);
        int bonus = ((int[]) Phone.get("GameCanvas", "levelIds"))[1];
        Phone.press('#');
        Phone.expect("levelsUnlocked", 2);
        Phone.expect("starsMask", 1 << bonus);
        Phone.expect("badgeMask", 1 << bonus);
        Phone.expect("storyState", 2);
    }
}
