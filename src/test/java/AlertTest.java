/*
 * Loads stage index 0 and drives it frame by frame through Stage. It checks that a guard brought
 * into view raises the alert, and that the alert falls as its time runs out. It checks that a high
 * alert spawns a tracking enemy and that an enemy close by lowers the hero's hit points. Death
 * must open menu state 14, whose OK retries through the briefing back into stage 0 at full health.
 * droneOnMap scans every map cell for a tracking Enemy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlertTest {
    static boolean droneOnMap() {
        for (int j = 0; j < GameLevel.cells.length; j++)
            for (int i = 0; i < GameLevel.cells[j].objects.size(); i++) {
                Object o = GameLevel.cells[j].objects.elementAt(i);
                // The instanceof test skips every object that is not an Enemy before the cast
                // reads tracking.
                if (o instanceof Enemy && ((Enemy) o).tracking)
                    return true;
            }
        return false;
    }

    @Test
    public void theAlertRisesAndFallsDronesComeAttacksHurtAndDeathFailsTheStage() {
        Stage.load(0);
        // Lifting every other enemy into the pool makes the alert start at 0, so only enemies
        // brought later can change it.
        Stage.alone();
        assertEquals(0, GameLevel.alertLevel);
        Stage.bring(1, 80, 0);
        Stage.frames(3);
        assertEquals("a guard in sight raises the alert", 1, GameLevel.alertLevel);
        // With 5 frames left at level 2, running 6 frames spends the time and the level drops one
        // step, from 2 to 1.
        GameLevel.setAlert(2, 5);
        Stage.frames(6);
        assertEquals("the alert falls as its time runs out", 1, GameLevel.alertLevel);
        // Level 3 for 300 frames stays high through the 75 frames run, which is long enough for
        // one spawn.
        GameLevel.setAlert(3, 300);
        Stage.frames(75);
        assertEquals(1, GameLevel.spawnedFirst);
        assertTrue(droneOnMap());
        final Enemy hero = GameLevel.hero;
        Enemy foe = Stage.bring(2, 32, 0); // inside the shortest range its weapon picks
        foe.waitTimer = 0; // its delay before a first attack is over
        assertTrue("a drone attacks", Stage.until(600, new Phone.Condition() {
            public boolean holds() {
                return hero.hitPoints < 100;
            }
        }));
        // One hit point left lets the next attack end the run; until gives it up to 900 frames to
        // reach the fail menu.
        hero.hitPoints = 1;
        assertTrue("the stage fails", Stage.until(900, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 0 && GameScreen.menuScene.state == 14;
            }
        }));
        assertEquals("Yes", GameMidlet.okLabel);
        Stage.ok();
        assertEquals("retry: the briefing, then the stage again", 12, GameScreen.menuScene.state);
        Stage.ok();
        Stage.frames(3);
        assertEquals(1, GameScreen.gameState);
        assertEquals(100, GameLevel.hero.hitPoints);
        assertEquals(0, GameLevel.stage);
    }
}
