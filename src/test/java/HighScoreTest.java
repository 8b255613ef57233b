import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The high score page.
 */
public class HighScoreTest {

    /** Each main level's row shows its best score, "--" where none; back returns to the menu. */
    @Test
    public void bestScoresAndDashes() throws Exception {
        Phone.toMainMenu();
        ((int[]) Phone.get("GameCanvas", "levelScores"))[1] = 1234;
        Phone.selectItem(84);
        Phone.waitMenu(11);
        Thread.sleep(1000);
        String[] rows = new String[6];
        for (int i = 0; i < 6; i++) {
            rows[i] = Phone.ink(96, 45 + 15 * i - 6, 24, 12);
        }
        assertTrue("row 0 shows something", rows[0].contains("#"));
        for (int i = 2; i < 6; i++) {
            assertEquals("row " + i + " shows -- like row 0", rows[0], rows[i]);
        }
        assertTrue("row 1 shows its score", rows[1].replace(".", "").length() > rows[0].replace(".", "").length() * 2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(0);
        assertEquals(84, Phone.menuItem());
    }
}
