import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The end of a main level.
 */
public class LevelEndTest {

    /** Reaching the goal with all four collectables plays the end, keeps the score, unlocks level 2 and bonus 0 (popup 86) and saves it all. */
    @Test
    public void goalWithAllCollectablesKeepsScoreUnlocksAndSaves() throws Exception {
        Phone.toPlay(104);
        Phone.takeCollectables();
        Phone.place(696, 120);
        Phone.holdUntil(Phone.RIGHT, () -> Phone.state() == 22, 5000);
        Phone.waitState(23, 15000);
        Phone.waitState(24, 60000);
        assertEquals(86, Phone.getInt("GameCanvas", "popupTextId"));
        Phone.waitFor(() -> Phone.getInt("GameCanvas", "popupTimer") < 0, 10000);
        // the collectables row: "x 4" and "400" stand apart on the screen, with a gap between
        String ink = Phone.ink(76, 39, 40, 12);
        StringBuilder columns = new StringBuilder();
        for (int x = 0; x < 40; x++) {
            boolean lit = false;
            for (int y = 0; y < 12; y++) {
                lit |= ink.charAt(1 + y * 41 + x) == '#';
            }
            columns.append(lit ? '#' : '.');
        }
        assertEquals(columns.toString(), 3, columns.toString().replaceAll("^\\.+|\\.+$", "").split("\\.{3,}").length);
        assertEquals(400, ((int[]) Phone.get("GameCanvas", "levelScores"))[0]);
        assertEquals(2, Phone.getInt("GameCanvas", "levelsUnlocked"));
        assertEquals(1, Phone.getInt("GameCanvas", "badgeMask") & 1);
        assertEquals(1, Phone.getInt("GameCanvas", "starsMask") & 1);
        Phone.start(false);
        Phone.waitFor(() -> Phone.state() >= 8, 60000);
        assertEquals(400, ((int[]) Phone.get("GameCanvas", "levelScores"))[0]);
        assertEquals(2, Phone.getInt("GameCanvas", "levelsUnlocked"));
        assertEquals(1, Phone.getInt("GameCanvas", "starsMask") & 1);
    }
}
