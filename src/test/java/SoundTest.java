import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The sound question and the sound setting.
 */
public class SoundTest {

    /** Left soft on the sound question turns sound on; key 5 on the title opens the main menu. */
    @Test
    public void questionYesTurnsSoundOn() throws Exception {
        Phone.start(true);
        Phone.waitState(10, 30000);
        Phone.press(Phone.SELECT);
        Phone.waitState(9, 20000);
        assertFalse((Boolean) Phone.get("GameCanvas", "soundEnabled"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(12, 10000);
        assertTrue((Boolean) Phone.get("GameCanvas", "soundEnabled"));
        Phone.press('5');
        Phone.waitMenu(0);
    }

    /** Right soft leaves sound off; the options item turns it on and off and shows the setting. */
    @Test
    public void questionNoThenOptionsToggle() throws Exception {
        Phone.toMainMenu();
        assertFalse((Boolean) Phone.get("GameCanvas", "soundEnabled"));
        Phone.selectItem(108);
        Phone.waitMenu(5);
        assertEquals(137, Phone.menuItem());
        Phone.press(Phone.SELECT);
        Phone.expect("soundEnabled", true);
        Phone.waitMenu(5);
        assertEquals(136, Phone.menuItem());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(0);
        Phone.selectItem(108);
        Phone.waitMenu(5);
        assertEquals(136, Phone.menuItem());
        Phone.press(Phone.SELECT);
        Phone.expect("soundEnabled", false);
        assertEquals(137, Phone.menuItem());
    }

    /** The pause menu shows the setting chosen before play and toggles it. */
    @Test
    public void pauseMenuFollowsAndTogglesSetting() throws Exception {
        Phone.toPlay(103);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(21, 10000);
        Phone.selectItem(137);
        Phone.expect("soundEnabled", true);
        assertEquals(136, Phone.menuItem());
        Phone.press(Phone.SELECT);
        Phone.expect("soundEnabled", false);
        assertEquals(137, Phone.menuItem());
    }
}
