/*
 * Checks the results screen that follows a main level, with cheat mode used to end each level at
 * once. endLevel turns cheat mode on, presses '*', then waits for state 24 and for popupTimer to
 * fall below zero before any key is sent. Each test then presses left soft and checks where it
 * leads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The results screen after a main level.
 */
public class ResultsTest {

    static void endLevel() throws Exception {
        Phone.set("GameCanvas", "cheatMode", true);
        Phone.press('*');
        Phone.waitState(24, 60000);
        Phone.waitFor(() -> Phone.getInt("GameCanvas", "popupTimer") < 0, 10000);
    }

    /** Left soft on the results goes on to the next main level, keeping lives and coins. */
    @Test
    public void leftSoftGoesOnToTheNextLevel() throws Exception {
        Phone.toPlay(104);
        Phone.place(56, 120);
        // The first coin lies at x 56, so placing the player there raises stats[2] to 1.
        Phone.waitFor(() -> Phone.stats()[2] == 1, 5000);
        endLevel();
        // One coin at difficulty 104 scores 1 x 10 = 10 as level 0's best.
        assertEquals(10, ((int[]) Phone.get("GameCanvas", "levelScores"))[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(16, 5000);
        assertEquals(1, Phone.getInt("GameCanvas", "levelIndex"));
        Phone.waitState(17, 90000);
        // Lives (3) and the coin (1) carry over into the next level.
        assertArrayEquals(new int[] {3, 3, 1, 0}, Phone.stats());
        assertEquals(24, Phone.intOf(Phone.player(), "posX"));
    }

    /** After level 5 left soft opens the about pages (down turns them), right soft returns to the main menu. */
    @Test
    public void afterTheLastLevelTheAboutPagesThenRightSoftToTheMainMenu() throws Exception {
        Phone.toMainMenu();
        Phone.set("GameCanvas", "cheatMode", true);
        Phone.press('*');
        // Outside play, cheat '*' unlocks levels until levelsUnlocked reaches 11.
        Phone.waitFor(() -> Phone.getInt("GameCanvas", "levelsUnlocked") == 11, 3000);
        Phone.selectItem(79);
        Phone.waitFor(() -> Phone.getInt("GameCanvas", "menuId") == 2
                && Phone.getInt("GameCanvas", "popupTimer") <= 0, 10000);
        Phone.selectItem(120);
        Phone.waitFor(() -> Phone.getInt("GameCanvas", "menuId") == 10, 5000);
        Phone.selectItem(104);
        Phone.waitState(17, 90000);
        assertEquals(5, Phone.getInt("GameCanvas", "levelIndex"));
        endLevel();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) Phone.get("GameCanvas", "aboutMode"));
        assertEquals(0, Phone.getInt("GameCanvas", "pageIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt("GameCanvas", "pageIndex"));
        // The about pages still belong to state 24.
        assertEquals(24, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMainMenu(30000);
        assertFalse((Boolean) Phone.get("GameCanvas", "aboutMode"));
    }
}
