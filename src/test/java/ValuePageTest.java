import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The two-value page.
 */
public class ValuePageTest {

    /** From the main menu item 109, right/left and 6 switch the value; back returns to the menu. */
    @Test
    public void mainMenuPage() throws Exception {
        Phone.toMainMenu();
        Phone.selectItem(109);
        Phone.waitMenu(7);
        assertEquals(0, Phone.getInt("GameCanvas", "toggleIndex"));
        Phone.press(Phone.RIGHT);
        Phone.expect("toggleIndex", 1);
        Phone.press(Phone.RIGHT);
        Phone.expect("toggleIndex", 0);
        Phone.press(Phone.LEFT);
        Phone.expect("toggleIndex", 1);
        Phone.press('6');
        Phone.expect("toggleIndex", 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(0);
        assertEquals(109, Phone.menuItem());
    }

    /** The pause menu's item 109 opens the same page; left switches it, back closes it. */
    @Test
    public void pauseMenuPage() throws Exception {
        Phone.toPlay(103);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(21, 10000);
        assertEquals("133,137,109,134,135,106", Phone.items());
        Phone.selectItem(109);
        Phone.expect("showingDetails", true);
        assertEquals(0, Phone.getInt("GameCanvas", "toggleIndex"));
        Phone.press(Phone.LEFT);
        Phone.expect("toggleIndex", 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect("showingDetails", false);
        assertEquals(21, Phone.state());
    }
}
