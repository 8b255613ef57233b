import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The pause menu in play.
 */
public class PauseTest {

    static void pause() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(21, 3000);
        assertEquals(1, Phone.getInt("GameCanvas", "menuId"));
    }

    static boolean asking() throws Exception {
        return (Boolean) Phone.get("GameCanvas", "showingSubMenu");
    }

    /** Left soft pauses, resume returns to play as it was; restart asks, no keeps the menu, yes starts the level afresh. */
    @Test
    public void resumeReturnsToPlayAndRestartAsksThenStartsAfresh() throws Exception {
        Phone.toPlay(104);
        Phone.place(56, 120);
        Phone.waitFor(() -> Phone.counters()[0] == 1, 5000);
        pause();
        int frame = Phone.getInt("GameCanvas", "frameCount");
        Thread.sleep(500);
        assertEquals(frame, Phone.getInt("GameCanvas", "frameCount"));
        assertEquals(133, Phone.menuItem());
        Phone.press(Phone.SELECT);
        Phone.waitState(17, 3000);
        assertEquals(1, Phone.stats()[2]);
        pause();
        Phone.selectItem(134);
        assertTrue(asking());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(asking());
        assertEquals(21, Phone.state());
        Phone.press(Phone.SELECT);
        assertTrue(asking());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(17, 3000);
        assertEquals(24, Phone.intOf(Phone.player(), "posX"));
        assertEquals(0, Phone.stats()[2]);
        assertEquals(0, Phone.counters()[0]);
    }

    /** Exit and main menu ask first; no returns to the pause menu, yes on main menu loads the main menu. */
    @Test
    public void exitAndMainMenuAskFirst() throws Exception {
        Phone.toPlay(104);
        pause();
        Phone.selectItem(106);
        assertTrue(asking());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(asking());
        Phone.selectItem(135);
        assertTrue(asking());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMainMenu(30000);
        assertTrue((Boolean) Phone.get("GameCanvas", "running"));
    }
}
