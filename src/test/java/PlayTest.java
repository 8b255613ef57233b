import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Loading a level, then playing it under the keys.
 */
public class PlayTest {

    /** New game shows the loading screen of level 0 with its bar, then play starts with the level music. */
    @Test
    public void loadingShowsBarThenPlayStartsWithLevelMusic() throws Exception {
        Phone.toMainMenu(true);
        Phone.newGame(104);
        Phone.waitState(16, 10000);
        assertEquals(0, Phone.getInt("GameCanvas", "levelIndex"));
        Phone.waitFor(() -> Phone.getInt("GameCanvas", "progress") > 20, 30000);
        assertEquals(16, Phone.state());
        Phone.waitState(17, 90000);
        Phone.waitFor(() -> !(Boolean) Phone.get("GameCanvas", "loadingDone"), 3000);
        assertEquals(100, Phone.getInt("GameCanvas", "progress"));
        assertEquals(8, Phone.getInt("GameCanvas", "currentSound"));
        assertArrayEquals(new int[] {3, 3, 0, 0}, Phone.stats());
    }

    /** Right walks and picks up coins (HUD counter), up jumps and lands on the ground, the camera follows; cheat keys do nothing without cheat mode. */
    @Test
    public void keysMoveAndJumpThePlayerAndTheHudCountsCoins() throws Exception {
        Phone.toPlay(104);
        Object p = Phone.player();
        assertEquals(24, Phone.intOf(p, "posX"));
        assertEquals(120, Phone.intOf(p, "posY"));
        Phone.holdUntil(Phone.RIGHT, () -> Phone.intOf(p, "posX") > 80, 10000);
        Phone.waitFor(() -> Phone.intOf(p, "speedX") == 0, 3000);
        int x = Phone.intOf(p, "posX");
        assertEquals(120, Phone.intOf(p, "posY"));
        // coins at 56, 72, 88 (8 wide); the player is 12 wide around posX
        int coins = (x + 5 >= 52 ? 1 : 0) + (x + 5 >= 68 ? 1 : 0) + (x + 5 >= 84 ? 1 : 0);
        assertEquals(coins, Phone.stats()[2]);
        assertEquals(coins, Phone.counters()[0]);
        // the soft key label leaves the coin counter whole: it reads like the lives counter
        assertEquals(3, coins);
        assertEquals(Phone.ink(35, 9, 14, 8), Phone.ink(35, 146, 14, 8));
        assertTrue(Phone.getInt("GameCanvas", "cameraX") > 0);
        Phone.press(Phone.UP);
        Phone.waitFor(() -> Phone.intOf(p, "posY") < 100, 3000);
        Phone.waitFor(() -> (Boolean) Phone.of(p, "onGround"), 5000);
        assertEquals(120, Phone.intOf(p, "posY"));
        Phone.press('*');
        Phone.press('#');
        Thread.sleep(500);
        assertEquals(17, Phone.state());
        assertEquals(3, Phone.stats()[0]);
    }
}
