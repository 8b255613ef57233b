import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Cheats in play.
 */
public class PlayCheatTest {

    /** With cheat mode toggled on the main menu (# 6 7 9 6 7 9), # in play sets 99 lives and * ends the level. */
    @Test
    public void hashGivesLivesAndStarEndsTheLevel() throws Exception {
        Phone.toMainMenu();
        for (char c : "#679679".toCharArray()) {
            Phone.press(c);
        }
        assertTrue((Boolean) Phone.get("GameCanvas", "cheatMode"));
        Phone.newGame(104);
        Phone.waitState(17, 90000);
        Phone.press('#');
        Phone.waitFor(() -> Phone.stats()[0] == 99, 2000);
        Phone.press('*');
        Phone.waitState(22, 2000);
        Phone.waitState(24, 60000);
    }
}
