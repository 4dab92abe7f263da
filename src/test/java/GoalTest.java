import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GoalTest {
    static boolean inMenu(int state) {
        return GameScreen.gameState == 0 && GameScreen.menuScene.state == state;
    }

    @Test
    public void followersIntoTheExitCountTheMetGoalWinsAndALostOneFails() {
        // Stage 1: a drained guard led onto the exit pad counts on the HUD.
        Stage.load(0);
        Stage.leadOut(1);
        Stage.frames(30);
        assertEquals(1, GameLevel.hitCounts[0]);
        assertEquals(1, GameLevel.progressValue);
        assertEquals(10, GameLevel.goalTarget);
        assertEquals(0, GameLevel.enemyCount);
        // Stage 4's goal is met from the start: walking onto its exit ends it.
        Stage.load(3);
        Stage.alone();
        Stage.frame();
        assertTrue(GameLevel.actionReady);
        Stage.hold(Stage.screen.downKey, 54);
        Stage.hold(Stage.screen.leftKey, 42);
        assertTrue("stage complete", Stage.until(60, new Phone.Condition() {
            public boolean holds() {
                return inMenu(13);
            }
        }));
        Stage.ok();
        assertEquals("the next stage is saved", 4, GameScreen.saveData[0]);
        assertEquals(4, GameLevel.stage);
        // Stage 13 needs its officer: once he falls it can no longer be won.
        Stage.load(12);
        Stage.press(Stage.screen.rightKey);
        Stage.press(Stage.PREVIOUS_WEAPON);
        final Enemy officer = Stage.bring(7, 40, 0);
        Stage.fireUntil(new Phone.Condition() {
            public boolean holds() {
                return inMenu(14) || GameScreen.menuScene.nextState == 14;
            }
        });
        assertTrue(officer.removed);
    }
}
