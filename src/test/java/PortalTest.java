import static org.junit.Assert.*;

import org.junit.Test;

/**
 * More games, the portal stand-in.
 */
public class PortalTest {

    /** More games opens the portal (also after key 5 left the title) and sets the IGP_NEW record (marker stops); back returns to the menu; select opens the link. */
    @Test
    public void portalOpensSetsRecordAndLeaves() throws Exception {
        Phone.toMainMenu(false, '5');
        Phone.waitMenu(0);
        assertFalse((Boolean) Phone.get("GloftSUUP", "recordFlag"));
        Phone.selectItem(83);
        Phone.waitState(14, 10000);
        Thread.sleep(500);
        assertEquals(14, Phone.state());
        assertTrue((Boolean) Phone.get("GloftSUUP", "recordFlag"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(0);
        assertEquals(83, Phone.menuItem());
        Phone.press(Phone.SELECT);
        Phone.waitState(14, 10000);
        Phone.press(Phone.SELECT);
        Phone.waitMenu(0);
        assertEquals("http://127.0.0.1/", Phone.get("PlatformRequester", "url"));
        Phone.expect("PlatformRequester", "requested", false);
        Phone.start(false);
        Phone.waitState(9, 30000);
        assertTrue("IGP_NEW record kept", (Boolean) Phone.get("GloftSUUP", "recordFlag"));
    }
}
