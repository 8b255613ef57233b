import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Choosing the language on the first start and from the options.
 */
public class LanguageTest {

    /** The first start lists 7 languages; French loads its texts and title, is saved, the sound question follows and the next start skips the menu. */
    @Test
    public void firstStartChoiceIsLoadedAndSaved() throws Exception {
        Phone.start(true);
        Phone.waitState(10, 30000);
        assertEquals("52,53,54,55,56,57,58", Phone.items());
        String english = Phone.text(90);
        Phone.press(Phone.DOWN);
        Phone.expect("menuCursor", 1);
        Phone.press(Phone.SELECT);
        Phone.waitState(9, 20000);
        assertEquals(1, Phone.getInt("GameCanvas", "language"));
        assertNotEquals(english, Phone.text(90));
        Object[] sets = (Object[]) Phone.get("GameCanvas", "spriteSets");
        assertNotNull("French title", sets[7]);
        assertNull("English title freed", sets[6]);
        Phone.start(false);
        Phone.waitState(9, 30000);
        assertEquals(1, Phone.getInt("GameCanvas", "language"));
    }

    /** Options > Language loads the chosen language there; back returns to the options. */
    @Test
    public void optionsLanguage() throws Exception {
        Phone.toMainMenu();
        String english = Phone.text(91);
        Phone.selectItem(108);
        Phone.waitMenu(5);
        Phone.selectItem(91);
        Phone.waitMenu(9);
        Phone.selectItem(54);
        Phone.waitState(11, 10000);
        Phone.waitState(8, 20000);
        assertEquals(2, Phone.getInt("GameCanvas", "language"));
        assertNotEquals(english, Phone.text(91));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(5);
    }
}
