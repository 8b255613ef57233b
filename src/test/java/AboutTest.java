import static org.junit.Assert.*;

import java.util.jar.JarFile;

import org.junit.Test;

/**
 * The about pages.
 */
public class AboutTest {

    /** The first page shows the JAR's MIDlet-Version; up wraps to the last page, down back; back returns to the menu. */
    @Test
    public void pagesWrapAndShowVersion() throws Exception {
        String version;
        try (JarFile jar = new JarFile(System.getProperty("game.jar"))) {
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        Phone.toMainMenu();
        Phone.selectItem(85);
        Phone.waitMenu(6);
        assertEquals(0, Phone.getInt("GameCanvas", "pageIndex"));
        assertTrue(Phone.text(59), Phone.text(59).contains(version) && !Phone.text(59).contains("X.X.X"));
        Phone.press(Phone.UP);
        Phone.expect("pageIndex", 11);
        Phone.press(Phone.DOWN);
        Phone.expect("pageIndex", 0);
        Phone.press(Phone.DOWN);
        Phone.expect("pageIndex", 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(0);
        assertEquals(85, Phone.menuItem());
    }
}
