import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
    @Test
    public void winningTheLastStageShowsTheEndingThenTheTitle() {
        Stage.load(12);
        Stage.leadOut(7);
        assertTrue("the officer is led out, then the hero", Stage.until(200, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 0 && GameScreen.menuScene.state == 13;
            }
        }));
        assertEquals(1, GameLevel.coinCount);
        assertEquals("Continue", GameMidlet.okLabel);
        Stage.ok();
        assertEquals(18, GameScreen.menuScene.state);
        for (int page = 0; page < 5 && GameScreen.menuScene.state == 18; page++)
            Stage.ok();
        assertEquals(5, GameScreen.menuScene.state);
    }
}
