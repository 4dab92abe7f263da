/*
 * Writes stage 4 and 25 credits into save slot 1 (bytes 16 to 18). It checks that the empty slot 0
 * is refused, while slot 1 resumes at that stage and credit count in a vehicle stage of level type
 * 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadGameTest {
    @Test
    public void anEmptySlotIsRefusedAndASavedOneResumesAtItsStage() {
        Phone.toTitle();
        GameScreen.saveData[16] = 4;
        GameScreen.putShort(16 + 1, 25);
        Phone.choose(1);
        Phone.waitForMenu(7);
        // OK on the first entry, slot 0, whose stage byte is 0, leaves the menu at state 7.
        Phone.ok();
        Phone.sleep(300);
        assertEquals(7, GameScreen.menuScene.state);
        Phone.choose(1);
        Phone.waitForMenu(9);
        assertEquals(4, GameLevel.stage);
        assertEquals(25, GameLevel.timeLeft);
        Phone.play();
        assertEquals(4, GameLevel.stage);
        assertEquals(6, GameLevel.levelType);
        assertTrue(GameLevel.vehicle != null);
    }
}
