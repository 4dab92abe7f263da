/*
 * With every other enemy lifted off stage 0, places pickups of types 12 to 15, 20 and 30 just
 * ahead of the hero and walks into each. It checks what each one changes and whether it leaves the
 * map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    static boolean onMap(GameObject o) {
        return GameLevel.cellAt(o).objects.contains(o);
    }

    /** Steps the hero right into a pickup put just ahead of it. */
    static GameObject walkInto(int type) {
        GameObject pickup = Stage.put(type, 16, 0);
        Stage.hold(Stage.screen.rightKey, 2);
        return pickup;
    }

    @Test
    public void pickupsActAndVanishAndOneThatWouldChangeNothingStays() {
        Stage.load(0);
        Stage.alone();
        Enemy hero = GameLevel.hero;
        GameObject health = walkInto(12);
        assertTrue("full health keeps the pickup", onMap(health));
        hero.hitPoints = 30;
        // Stepping off and back on takes the pickup left on the first touch now that health is
        // low: 30 plus 50 gives 80.
        Stage.hold(Stage.screen.leftKey, 4);
        Stage.hold(Stage.screen.rightKey, 4);
        assertEquals(80, hero.hitPoints);
        assertFalse(onMap(health));
        // 70 plus the same 50 would be 120, so the gain stops at 100.
        hero.hitPoints = 70;
        walkInto(12);
        assertEquals("capped at 100", 100, hero.hitPoints);
        hero.hitPoints = 10;
        walkInto(13);
        assertEquals(100, hero.hitPoints);
        Rider.shield = 20;
        walkInto(14);
        assertEquals(100, Rider.shield);
        // With the alert at 0, type 15 has nothing to reset and stays on the map; it is taken once
        // setAlert raises it.
        GameObject calm = walkInto(15);
        assertTrue("no alarm, nothing to reset", onMap(calm));
        GameLevel.setAlert(2, 100);
        Stage.hold(Stage.screen.leftKey, 4);
        Stage.hold(Stage.screen.rightKey, 4);
        assertEquals(0, GameLevel.alertLevel);
        assertFalse(onMap(calm));
        // Type 16 + 4 fills weapon 4's slot to 10, and the type 26 + 4 pickup for that now full
        // weapon stays.
        walkInto(16 + 4);
        assertEquals(10, Enemy.slots[4]);
        GameObject more = walkInto(26 + 4);
        assertTrue("a full weapon keeps the pickup", onMap(more));
    }
}
