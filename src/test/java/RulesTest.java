/*
 * Checks rules reached without phone input. Weapon slots cycle over usable ones for the hero (0 to
 * 4) and the car (5 to 9). One save slot's bytes are saved, restored and cleared without touching
 * its neighbours. Goal progress and failure are counted for stage 0. The fixed-point helpers in
 * Geometry are checked last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    @Test
    public void weaponSlotsCycleOverUsableOnesWithinTheirStageKind() {
        Stage.load(0);
        Enemy hero = GameLevel.hero;
        // Entries of -1 or a positive count are usable and 0 is skipped, so the hero's usable
        // slots are 0, 1, 2 and 4, and the car's are 5 and 8.
        byte[] slots = { -1, -1, -1, 0, 5, -1, 0, 0, 3, 0 };
        System.arraycopy(slots, 0, Enemy.slots, 0, 10);
        hero.slot = 2;
        assertEquals(4, hero.nextSlot());
        hero.slot = 4;
        assertEquals("wraps to the first", 0, hero.nextSlot());
        hero.slot = 0;
        assertEquals("wraps to the last", 4, hero.prevSlot());
        hero.slot = 4;
        assertEquals("skips the empty one", 2, hero.prevSlot());
        // In state 8, nextSlot keeps slot 4 while its count is above 0; at 0 it moves on, here
        // wrapping to 0.
        hero.state = 8;
        assertEquals("kept while firing", 4, hero.nextSlot());
        Enemy.slots[4] = 0;
        assertEquals("unless it ran dry", 0, hero.nextSlot());
        Stage.load(2);
        Rider car = GameLevel.vehicle;
        System.arraycopy(slots, 0, Enemy.slots, 0, 10);
        car.slot = 5;
        assertEquals(8, car.nextSlot());
        assertEquals(8, car.prevSlot());
        car.slot = 8;
        assertEquals("the car wraps within 5 to 9", 5, car.nextSlot());
    }

    @Test
    public void aSaveSlotKeepsStageCreditsAndAmmoApartFromTheOthers() {
        Stage.load(0);
        // Filling the first 80 bytes with 7 marks all five 16-byte slots, so a write into a
        // neighbour would show.
        java.util.Arrays.fill(GameScreen.saveData, 0, 80, (byte) 7);
        GameScreen.saveSlot = 3;
        GameLevel.stage = 6;
        GameLevel.timeLeft = 300;
        for (int i = 0; i < 10; i++)
            Enemy.slots[i] = (byte) (i * 2);
        // Slot 3's stage byte still reads 7 after the save, and restoreProgress takes the stage
        // from it. Credits and ammo come back as set: slots[9] is 9 * 2 = 18.
        GameLevel.saveProgress(true);
        assertEquals(7, GameScreen.saveData[3 * 16]);
        GameLevel.stage = 0;
        GameLevel.timeLeft = 0;
        java.util.Arrays.fill(Enemy.slots, 0, 10, (byte) 0);
        GameLevel.restoreProgress();
        assertEquals(7, GameLevel.stage);
        assertEquals(300, GameLevel.timeLeft);
        assertEquals(18, Enemy.slots[9]);
        assertEquals("other slots untouched", 7, GameScreen.saveData[2 * 16 + 15]);
        assertEquals(7, GameScreen.saveData[4 * 16]);
        // clearProgress zeroes slot 3's stage byte and the short at offset 1.
        GameLevel.clearProgress();
        assertEquals(0, GameScreen.saveData[3 * 16]);
        assertEquals(0, GameScreen.getShort(3 * 16 + 1));
    }

    @Test
    public void goalsCountTheirOwnKindAndFailOnlyWhenOutOfReach() {
        Stage.load(0); // goal kind 4: types 1 and 2 brought to the exit, 10 of 15 on the map
        assertEquals(15, GameLevel.goalProgress);
        // Hit counts of 4 and 5 give progressValue 9, one short of the target 10; 6 makes 10 and
        // true.
        GameLevel.hitCounts[0] = 4;
        GameLevel.hitCounts[1] = 5;
        assertFalse(GameLevel.computeProgress());
        assertEquals(9, GameLevel.progressValue);
        GameLevel.hitCounts[1] = 6;
        assertTrue(GameLevel.computeProgress());
        GameLevel.hitCounts[0] = 0;
        GameLevel.hitCounts[1] = 0;
        // Of 15 on the map, losing 5 leaves 10, still enough; one more loss leaves 9 and checkGoal
        // reports failure.
        GameLevel.scoreCounts[0] = 5;
        assertFalse("ten of fifteen can still be brought", GameLevel.checkGoal());
        GameLevel.scoreCounts[1] = 1;
        assertTrue("with six lost, ten cannot", GameLevel.checkGoal());
    }

    @Test
    public void fixedPointGeometry() {
        // Offsets of 30 and 40 on the two axes give a distance of 50.
        assertEquals(50, Geometry.distance(0, 30, 0, 40));
        assertEquals(100, Geometry.sqrt(10000));
        assertEquals(Geometry.intToFixed(6), Geometry.multiplyFixed(Geometry.intToFixed(2), Geometry.intToFixed(3)));
        assertEquals("no division by zero", 5, Geometry.divideFixed(5, 0));
        int step = Geometry.scaledRatio(0, Geometry.intToFixed(30), Geometry.intToFixed(50), Geometry.intToFixed(10));
        // The tolerance of 16 allows for rounding in the fixed-point steps.
        assertTrue("a tenth of 30 over 50 is about 6.0", Math.abs(step - Geometry.intToFixed(6)) < 16);
        // Sharing the coordinate 10 counts as overlap; starting at 11 does not.
        assertTrue("touching edges overlap", Geometry.rectsOverlap(0, 0, 10, 10, 10, 10, 20, 20));
        assertFalse(Geometry.rectsOverlap(0, 0, 10, 10, 11, 0, 20, 10));
    }
}
