import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 1: a first start creates IGP_NEW, loads the data, shows the splash, logos and slides.
 */
public class StartTest {

    @Test
    public void firstStartShowsSplashLogosSlidesThenLanguageMenu() throws Exception {
        Phone.start(true);
        Phone.waitState(3, 20000);
        assertNotNull(Phone.get("GameCanvas", "texts"));
        assertEquals(10, ((byte[]) Phone.get("GameCanvas", "configBytes")).length);
        Phone.waitState(4, 5000);
        Phone.waitState(5, 5000);
        assertEquals(0, Phone.getInt("GameCanvas", "pageIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.getInt("GameCanvas", "pageIndex"));
        Phone.waitState(10, 5000);
        assertEquals(9, Phone.getInt("GameCanvas", "menuId"));
        assertTrue(new java.io.File(System.getProperty("user.home"), ".microemulator/suite-Platform game/IGP_NEW.rs").exists());
    }
}
