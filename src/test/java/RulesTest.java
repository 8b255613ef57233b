import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The level rules that play rests on: collision, pickups, hazards, death, checkpoints, score. Level 0
 * (the level data in src/main/resources): coins at x 56, 72, 88, 520, 672; collectables 136, 320, (464, 96), 640; hazard
 * 184; checkpoint 240; big pickup 280; pit x 488-519; switch 584 opening the gate in column 75;
 * goal 720; ground at y 120.
 */
public class RulesTest {

    static Object p;

    static void play(int difficulty) throws Exception {
        Phone.toPlay(difficulty);
        p = Phone.player();
    }

    static void at(int x, int y, Phone.Condition then) throws Exception {
        Phone.place(x, y);
        Phone.waitFor(then, 5000);
    }

    /** Rule: the player falls onto the ground and stands; the gate's solid tiles block until the switch empties them. */
    @Test
    public void groundHoldsAndTheGateBlocksUntilTheSwitchOpensIt() throws Exception {
        play(104);
        at(300, 60, () -> Phone.intOf(p, "posY") == 120 && (Boolean) Phone.of(p, "onGround"));
        Thread.sleep(500);
        assertEquals(120, Phone.intOf(p, "posY"));
        at(594, 120, () -> true);
        Phone.hold(Phone.RIGHT, 1500);
        assertEquals(594, Phone.intOf(p, "posX"));
        assertEquals(3, Phone.tile(75, 14));
        at(584, 120, () -> Phone.getInt("GameObject", "changedTileCount") == 4);
        for (int row = 11; row <= 14; row++) {
            assertEquals(0, Phone.tile(75, row));
        }
        assertEquals(3, Phone.tile(75, 15));
        Phone.holdUntil(Phone.RIGHT, () -> Phone.intOf(p, "posX") > 612, 5000);
    }

    /** Rule: the slope pair (376,120)-(440,96) carries a walking player up onto the platform (y 96); the ramp at 544-575 lifts it off the ground. */
    @Test
    public void slopeAndRampCarryThePlayerUp() throws Exception {
        play(104);
        at(380, 120, () -> true);
        Phone.holdUntil(Phone.RIGHT, () -> Phone.intOf(p, "posX") > 408, 5000);
        int y = Phone.intOf(p, "posY");
        assertTrue("on the slope at y " + y, y < 114 && y > 100);
        Phone.holdUntil(Phone.RIGHT, () -> Phone.intOf(p, "posX") > 450, 5000);
        Phone.waitFor(() -> Phone.intOf(p, "speedX") == 0, 3000);
        // the slope's end point is at y 96; its rounding leaves the feet up to 1 px into the platform
        y = Phone.intOf(p, "posY");
        assertTrue("on the platform at y " + y, y == 96 || y == 97);
        assertTrue((Boolean) Phone.of(p, "onGround"));
        assertEquals(8, Phone.stats()[3] & 8);
        at(536, 120, () -> Phone.intOf(p, "posY") == 120);
        Phone.holdUntil(Phone.RIGHT, () -> Phone.intOf(p, "posX") > 566, 5000);
        assertTrue(Phone.intOf(p, "posY") < 114);
    }

    /** Rule: coins count stats[2] (capped at 99) and scoreCounters[0]; a big pickup gives 5 and scoreCounters[2]; collectables set stats[3] bits and count scoreCounters[1]. */
    @Test
    public void pickupsCountInStatsAndScoreCounters() throws Exception {
        play(104);
        at(56, 120, () -> Phone.stats()[2] == 1);
        assertEquals(1, Phone.counters()[0]);
        at(280, 120, () -> Phone.stats()[2] == 6);
        assertEquals(1, Phone.counters()[2]);
        at(136, 120, () -> Phone.stats()[3] == 2);
        at(320, 120, () -> Phone.stats()[3] == 6);
        assertEquals(2, Phone.counters()[1]);
        Phone.stats()[2] = 98;
        at(72, 120, () -> Phone.counters()[0] == 2);
        at(88, 120, () -> Phone.counters()[0] == 3);
        assertEquals(99, Phone.stats()[2]);
        Thread.sleep(500);
        assertArrayEquals(new int[] {3, 2, 1, 0}, Phone.counters());
    }

    /** Rule: a hazard costs one energy and gives invincibility (no second hit); with no energy left a hit costs a life: state 19, then 18; right soft there goes to the main menu. */
    @Test
    public void hazardCostsEnergyAndGivesInvincibilityThenTheLastEnergyCostsALife() throws Exception {
        play(104);
        at(184, 120, () -> Phone.stats()[1] == 2);
        assertEquals(1, Phone.counters()[3]);
        assertTrue(Phone.getInt("GameObject", "invincibleTimer") > 0);
        at(184, 120, () -> true);
        Thread.sleep(300);
        assertEquals(2, Phone.stats()[1]);
        at(150, 120, () -> Phone.getInt("GameObject", "invincibleTimer") == 0);
        assertEquals(0, Phone.intOf(p, "flags") & 16384);
        Phone.stats()[1] = 1;
        at(184, 120, () -> Phone.state() == 19);
        assertEquals(2, Phone.stats()[0]);
        assertEquals(0, Phone.stats()[1]);
        Phone.waitState(18, 10000);
        assertEquals(29, Phone.intOf(p, "action"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMainMenu(30000);
    }

    /** Rule: a respawn undoes the tile changes made after the last checkpoint and puts back the counters saved there. */
    @Test
    public void respawnUndoesTileChangesAndPickupsAfterTheCheckpoint() throws Exception {
        play(104);
        at(240, 120, () -> Phone.getInt("Level", "checkpointId") == 1);
        assertEquals(0, Phone.getInt("GameObject", "checkpointTileCount"));
        at(520, 120, () -> Phone.counters()[0] == 1);
        at(584, 120, () -> Phone.tile(75, 14) == 0);
        at(504, 100, () -> Phone.state() == 19);
        Phone.waitState(18, 10000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(17, 5000);
        p = Phone.player();
        assertEquals(240, Phone.intOf(p, "posX"));
        assertEquals(3, Phone.tile(75, 14));
        assertEquals(0, Phone.getInt("GameObject", "changedTileCount"));
        assertArrayEquals(new int[] {2, 3, 0, 0}, Phone.stats());
        assertEquals(0, Phone.counters()[0]);
        at(584, 120, () -> Phone.tile(75, 14) == 0);
    }

    /** Rule: the score is coins x10 and big pickups x50 scaled by difficulty (easy 5/10), collectables x100, hits x-100; kept as the level's best. */
    @Test
    public void scoreFollowsCountersAndDifficulty() throws Exception {
        play(103);
        assertEquals(5, Phone.stats()[0]);
        at(56, 120, () -> Phone.counters()[0] == 1);
        at(136, 120, () -> Phone.counters()[1] == 1);
        at(184, 120, () -> Phone.counters()[3] == 1);
        at(280, 120, () -> Phone.counters()[2] == 1);
        assertEquals(10, Phone.getInt("GameCanvas", "collectibleTotal"));
        at(720, 120, () -> Phone.state() == 22);
        Phone.waitState(24, 60000);
        // 1*10*5/10 + 1*100 + 1*50*5/10 - 100
        assertEquals(30, ((int[]) Phone.get("GameCanvas", "levelScores"))[0]);
        Phone.set("GameCanvas", "difficulty", 2);
        System.arraycopy(new int[] {12, 0, 0, 0}, 0, Phone.counters(), 0, 4);
        assertEquals(180, Phone.call("GameCanvas", "computeScore", new Class<?>[0]));
        System.arraycopy(new int[] {1, 0, 0, 2}, 0, Phone.counters(), 0, 4);
        assertEquals(0, Phone.call("GameCanvas", "computeScore", new Class<?>[0]));
    }
}
