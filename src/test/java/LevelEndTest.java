import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 21: the end of a main level.
 */
public class LevelEndTest {

    /** Job 21: reaching the goal with all four collectables plays the end, keeps the score, unlocks level 2 and bonus 0 (popup 86) and saves it all. */
    @Test
    public void goalWithAllCollectablesKeepsScoreUnlocksAndSaves() throws Exception {
        Phone.toPlay(104);
        Phone.takeCollectables();
        Phone.place(696, 120);
        Phone.holdUntil(Phone.RIGHT, () -> Phone.state() == 22, 5000);
        Phone.waitState(23, 15000);
        Phone.waitState(24, 60000);
        assertEquals(86, Phone.getInt("GameCanvas", "popupTextId"));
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
