import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Bonus levels, from the results and from the bonus menu.
 */
public class BonusTest {

    /** With all four collectables the results lead to bonus level 6; its end leads on to main level 1. */
    @Test
    public void bonusFromTheResultsLeadsToTheNextMainLevel() throws Exception {
        Phone.toPlay(104);
        Phone.takeCollectables();
        Phone.set("GameCanvas", "cheatMode", true);
        Phone.press('*');
        Phone.waitState(24, 60000);
        Phone.waitFor(() -> Phone.getInt("GameCanvas", "popupTimer") < 0, 10000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(16, 5000);
        assertEquals(6, Phone.getInt("GameCanvas", "levelIndex"));
        Phone.waitState(17, 90000);
        Phone.place(350, 120);
        Phone.holdUntil(Phone.RIGHT, () -> Phone.state() == 22, 5000);
        Phone.waitState(16, 30000);
        assertEquals(1, Phone.getInt("GameCanvas", "levelIndex"));
        Phone.waitState(17, 90000);
        assertEquals(24, Phone.intOf(Phone.player(), "posX"));
        assertEquals(3, Phone.stats()[0]);
    }

    /** A bonus level started from the bonus menu returns to the main menu when ended. */
    @Test
    public void bonusFromTheBonusMenuReturnsToTheMainMenu() throws Exception {
        Phone.toMainMenu();
        Phone.set("GameCanvas", "cheatMode", true);
        Phone.press('*');
        Phone.selectItem(82);
        Phone.waitFor(() -> Phone.getInt("GameCanvas", "menuId") == 3, 5000);
        Phone.selectItem(122);
        Phone.waitState(17, 90000);
        assertEquals(7, Phone.getInt("GameCanvas", "levelIndex"));
        assertEquals(1, Phone.stats()[0]);
        Phone.place(350, 120);
        Phone.holdUntil(Phone.RIGHT, () -> Phone.state() == 22, 5000);
        Phone.waitMainMenu(60000);
    }
}
