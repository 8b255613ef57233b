import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Death, retry from the last checkpoint, game over.
 */
public class DeathTest {

    /** Falling into the pit shows the death (state 19, animation 29) and the retry screen; left soft respawns at the checkpoint with the gate opened before it still open. */
    @Test
    public void retryRespawnsAtTheCheckpointKeepingTheGateOpenedBeforeIt() throws Exception {
        Phone.toPlay(104);
        Phone.place(584, 120);
        Phone.waitFor(() -> Phone.tile(75, 14) == 0, 5000);
        Phone.place(240, 120);
        Phone.waitFor(() -> Phone.getInt("GameObject", "checkpointTileCount") == 4, 5000);
        Phone.place(504, 100);
        Phone.waitState(19, 5000);
        assertEquals(2, Phone.stats()[0]);
        Phone.waitState(18, 10000);
        assertEquals(29, Phone.intOf(Phone.player(), "action"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(17, 5000);
        Object p = Phone.player();
        assertEquals(240, Phone.intOf(p, "posX"));
        assertEquals(120, Phone.intOf(p, "posY"));
        assertArrayEquals(new int[] {2, 3, 0, 0}, Phone.stats());
        assertEquals(0, Phone.tile(75, 14));
        assertEquals(4, Phone.getInt("GameObject", "changedTileCount"));
        Phone.holdUntil(Phone.RIGHT, () -> Phone.intOf(p, "posX") > 260, 5000);
    }

    /** Losing the last life shows game over (state 20); right soft leads to the main menu. */
    @Test
    public void gameOverWithNoLivesLeadsToTheMainMenu() throws Exception {
        Phone.toPlay(104);
        Phone.stats()[0] = 1;
        Phone.place(504, 100);
        Phone.waitState(19, 5000);
        Phone.waitState(20, 10000);
        assertEquals(0, Phone.stats()[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMainMenu(30000);
    }
}
