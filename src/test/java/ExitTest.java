import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit.
 */
public class ExitTest {

    /** Exit asks first (no returns to the menu); yes ends the loop and the MIDlet is destroyed. */
    @Test
    public void exitQuestion() throws Exception {
        Phone.toMainMenu();
        Phone.selectItem(106);
        Phone.waitMenu(4);
        assertEquals(140, Phone.menuItem());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(0);
        assertEquals(106, Phone.menuItem());
        Phone.press(Phone.SELECT);
        Phone.waitMenu(4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.expect("running", false);
        Phone.waitFor(() -> Phone.get("GloftSUUP", "midlet") == null, 10000);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() == null
                || MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != Phone.loader, 10000);
    }
}
